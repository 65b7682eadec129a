package se.kth.iss.ug2;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import se.kth.iss.ug2.test.MockTransport;

/**
 * Hands each request to a MockTransport over the test directory, keeps the requests, and lets a
 * test change a reply before the client sees it.
 */
public class RecordingTransport implements Transport {

    public final List<Ug2Msg> requests = new ArrayList<>();
    private final MockTransport mock;
    private final BiConsumer<Ug2Msg, Ug2Msg> tamper;

    public RecordingTransport(BiConsumer<Ug2Msg, Ug2Msg> tamper) throws Ug2Exception {
        this.mock = new MockTransport(TestDirectory.objects(), TestDirectory.changeLog());
        this.tamper = tamper;
    }

    public RecordingTransport() throws Ug2Exception {
        this((request, reply) -> { });
    }

    @Override
    public Ug2Msg rpc(Ug2Msg message) throws Ug2Exception {
        // The request is kept before the mock sees it, so count also includes requests whose rpc
        // throws.
        requests.add(message);
        Ug2Msg reply = mock.rpc(message);
        // tamper runs after the mock has built the reply and before the client reads it, and
        // changes the reply in place.
        tamper.accept(message, reply);
        return reply;
    }

    public long count(String operation) {
        // operation.equals is called on the argument, so requests without an operation never
        // match.
        return requests.stream().filter(r -> operation.equals(r.readStringNoThrow("operation"))).count();
    }

    @Override
    public String server() {
        return null;
    }

    @Override
    public void close() {
    }
}
