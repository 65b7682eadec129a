/*
 * Serves UG2 requests over HTTP from a fixed directory of seven objects and a change log holding
 * versions 101 to 103. Every reply is sent with HTTP status 200, and a failed request gets a reply
 * whose status field holds the error code, or FAIL when the exception carries none.
 */
package se.kth.iss.ug2.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.SequenceInputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.kth.iss.ug2.Ug2ChangeLogEntry;
import se.kth.iss.ug2.Ug2Client;
import se.kth.iss.ug2.Ug2Exception;
import se.kth.iss.ug2.Ug2Msg;
import se.kth.iss.ug2.UgObject;
import se.kth.iss.ug2.test.MockTransport;
import se.kth.iss.ug2.test.UgObjectTestData;

/**
 * Stand-in for the UG2 directory server, which can't be had here. An HTTP server on 127.0.0.1 that
 * parses each posted form with Ug2Msg, checks its authenticator with the key of the empty
 * password, hands it to the test kit's MockTransport and writes MockTransport's reply. Every
 * answer comes from MockTransport; the directory it serves is built at start from UgObjectTestData.
 */
public class Ug2ServerStub {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("UG2 stand-in server listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the server on the given port of 127.0.0.1, any free port for 0.
     */
    public static HttpServer start(int port) throws IOException, Ug2Exception {
        MockTransport transport = new MockTransport(directory(), changeLog());
        byte[] key = Ug2Client.stringToKey("");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Ug2Msg request = null;
            Ug2Msg reply;
            // The parser needs a line end after the last field, which a form body lacks.
            try (InputStream body = new SequenceInputStream(exchange.getRequestBody(), new ByteArrayInputStream(new byte[]{'\n'}))) {
                request = new Ug2Msg(body, StandardCharsets.ISO_8859_1.name());
                request.checkAuthenticator(key);
                reply = transport.rpc(request);
            } catch (Ug2Exception e) {
                reply = Ug2Msg.makeEmptyMsg();
                reply.addStringNoCheck("status", e.statusCode() != null ? e.statusCode() : "FAIL");
                reply.addStringNoCheck("details", e.getMessage());
            }
            System.out.println((request != null ? request.readStringNoThrow("operation") : null) + " " + reply.readStringNoThrow("status"));
            exchange.sendResponseHeaders(200, 0);
            try (Writer writer = new OutputStreamWriter(exchange.getResponseBody(), StandardCharsets.ISO_8859_1)) {
                reply.write(writer);
            }
        });
        server.start();
        return server;
    }

    private static List<UgObject> directory() throws Ug2Exception {
        List<UgObject> objects = new ArrayList<>();
        objects.add(UgObjectTestData.createUgUser1());
        objects.add(UgObjectTestData.createUgUser3());
        objects.add(UgObjectTestData.createUgUser6());
        objects.add(UgObjectTestData.createUserUgObject("u1member", "Mia", "Medlem", "mia", Arrays.asList("202020"),
                null, "mia@example.com", null, null, Arrays.asList("app.pa.foo")));
        objects.add(UgObjectTestData.createGroup("u2rootgr", "app", null, Arrays.asList("u2pagrou")));
        objects.add(UgObjectTestData.createGroup("u2pagrou", "app.pa", Arrays.asList("u1foobar"), Arrays.asList("u2foogro")));
        objects.add(UgObjectTestData.createGroup("u2foogro", "app.pa.foo", Arrays.asList("u1qwerty", "u1member")));
        return objects;
    }

    private static List<Ug2ChangeLogEntry> changeLog() {
        List<Ug2ChangeLogEntry> entries = new ArrayList<>();
        entries.add(changeLogEntry(101, "user", "u1foobar", "given_name", "Kalle"));
        entries.add(changeLogEntry(102, "group", "u2foogro", "member", "u1member"));
        entries.add(changeLogEntry(103, "user", "u1qwerty", "email_address", "malle@example.com"));
        return entries;
    }

    private static Ug2ChangeLogEntry changeLogEntry(long version, String ug2class, String kthid, String attribute, String value) {
        Ug2ChangeLogEntry entry = new Ug2ChangeLogEntry();
        entry.setDbVersion(version);
        entry.setTime(System.currentTimeMillis());
        entry.setUg2class(ug2class);
        entry.setKthid(kthid);
        entry.setAttribute(attribute);
        entry.setValue(value);
        entry.setOperation("add");
        entry.setOperator("stub");
        entry.setFacility("stub");
        entry.setSession("1");
        entry.setRequest("stub-" + version);
        entry.setTransactionId(version);
        return entry;
    }
}
