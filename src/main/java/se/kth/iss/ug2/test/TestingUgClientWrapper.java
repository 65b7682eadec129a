package se.kth.iss.ug2.test;

import java.util.List;

import se.kth.iss.ug2.Ug2ChangeLogEntry;
import se.kth.iss.ug2.Ug2Exception;
import se.kth.iss.ug2.UgClientWrapper;
import se.kth.iss.ug2.UgObject;

/**
 * A client wrapper for testing.
 */
public class TestingUgClientWrapper extends UgClientWrapper {

    public TestingUgClientWrapper(List<UgObject> ugObjects, List<Ug2ChangeLogEntry> changeLogEntries)
            throws Ug2Exception {
        // The parent constructor is given no real client; the mock client and its schema are
        // assigned right after.
        super(false, null);
        ugclient = new MockUgClient(ugObjects, changeLogEntries);
        // Loads the schema through the mock's getSchema rpc, so it always equals
        // TestSchema.createSchema().
        schema = ugclient.getSchema(this.requestId);
    }

    /**
     * The reconnect method normally should not do anything for the mock client
     */
    @Override
    public void reconnect() {

    }
}
