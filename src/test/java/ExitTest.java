/*
 * Checks that menu item 5 exits: the MIDlet's table of open record stores empties, and a store
 * taken from it beforehand then refuses to report its records.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

public class ExitTest extends PhoneTest {

    @Test
    public void exitEndsTheMidletWithItsRecordStoresClosed() throws Exception {
        // The reference is taken before exiting, because afterwards the table holds no entry to
        // fetch it by.
        RecordStore scores = (RecordStore) app.recordStores.get("ScoreData");
        choose(5);
        assertTrue(app.recordStores.isEmpty());
        try {
            scores.getNumRecords();
            fail("ScoreData is still open");
        } catch (RecordStoreNotOpenException e) {
        }
    }
}
