package se.kth.iss.ug2.test;

import java.util.List;

import se.kth.iss.ug2.Ug2ChangeLogEntry;
import se.kth.iss.ug2.Ug2Client;
import se.kth.iss.ug2.Ug2Exception;
import se.kth.iss.ug2.UgObject;

/**
 * Constructs a mocked client. The user defines the objects and change log entries for the client.
 * This can be used in testing.
 */
public class MockUgClient extends Ug2Client {

    public MockUgClient(List<UgObject> ugObjects, List<Ug2ChangeLogEntry> changeLogEntries)
            throws Ug2Exception {
        // Empty strings are passed for both leading arguments, and no operator or facility is
        // given to the transport.
        super("",
                "",
                new MockTransport(ugObjects, changeLogEntries), null);
    }

}
