/*
 * Runs Ug2Client over real HTTP against a stub server that each test starts on a fresh port and
 * stops afterwards. Each test writes its settings to a properties file in a temporary folder and
 * passes that path to the client. The tests cover a normal session and the shared instance that
 * UgClientWrapper picks up. They also cover a configuration error for a malformed URL, a transport
 * used after close, and the socket timeout against a listener that never answers.
 */
package se.kth.iss.ug2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.squareup.okhttp.OkHttpClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.kth.iss.ug2.stub.Ug2ServerStub;

public class HttpClientTest {

    /**
     * JUnit deletes the folder and the properties files written into it after each test, so names
     * can repeat across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String url;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, so the URL has to be built from the address the
        // server actually bound.
        server = Ug2ServerStub.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Writes serverURL, system and an empty password, then the extra lines joined by newlines,
     * into a file named after the argument, and returns its path. With no extra lines, the join
     * writes nothing further.
     */
    private String configuration(String name, String serverURL, String... lines) throws IOException {
        File file = folder.newFile(name + ".properties");
        try (Writer writer = new FileWriter(file)) {
            writer.write("ugclient3.serverURL=" + serverURL + "\nugclient3.system=test\nugclient3.password=\n");
            writer.write(String.join("\n", lines));
        }
        return file.getPath();
    }

    @Test
    public void opensSessionsFromAConfigurationOverHttp() throws Exception {
        String configuration = configuration("ugclient3", url);
        Ug2Client client = new Ug2Client(configuration, "T");
        assertArrayEquals(new String[][]{{"kalle"}}, client.getData("user", "kthid", new String[]{"u1foobar"}, "username", "T"));
        client.terminateSession("T");

        // The wrapper is built without a path, yet the assertion requires it to use the very
        // instance getInstance returned for this configuration.
        Ug2Client instance = Ug2Client.getInstance(configuration);
        UgClientWrapper wrapper = new UgClientWrapper(true, "W");
        assertSame(instance, wrapper.getUgclient());
        assertEquals("Malle", wrapper.getData("user", "kthid", "u1qwerty", Collections.singleton("given_name"))
                .getUgAttribute("given_name").getSingleValue());
        wrapper.close();
    }

    @Test
    public void refusesBadUrlsAndClosedTransports() throws Exception {
        assertEquals("CONFIGERROR", assertThrows(Ug2Exception.class, () -> new Ug2Client(configuration("bad", "no url"), "T")).statusCode());

        HttpTransport transport = new HttpTransport(new URL(url), new OkHttpClient());
        transport.close();
        // A closed transport refuses rpc with TransportClosedException, which still reports
        // RPCFAILED as its status code.
        Ug2Exception e = assertThrows(TransportClosedException.class, () -> transport.rpc(Ug2Msg.makeEmptyMsg()));
        assertEquals(Ug2Exception.RPCFAILED, e.statusCode());
    }

    @Test
    public void timesOutReadsAfterTheConfiguredSocketTimeout() throws Exception {
        // Takes the connection but never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With a backlog of one on loopback, the connection is accepted at the socket level
            // but nothing is ever read or written, so only the one-second timeout can end the
            // call.
            String configuration = configuration("silent", "http://127.0.0.1:" + silent.getLocalPort() + "/",
                    "ugclient3.socketTimeOutInSeconds=1");
            long start = System.nanoTime();
            assertEquals(Ug2Exception.RPCFAILED, assertThrows(Ug2Exception.class, () -> new Ug2Client(configuration, "T")).statusCode());
            // The five-second bound leaves room for setup but would fail if the client waited far
            // past its one-second setting.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        }
    }
}
