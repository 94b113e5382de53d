/*
 * Tests DatasetChangeTracker against a profile's database. DataSession first creates a table named
 * by the resource guid and inserts two rows. One tracker then updates a row as the page would. A
 * second tracker, on a new session, reads the pending changes and commits them. Because the second
 * tracker sees the first one's edit, the test shows that pending changes are kept in the database
 * rather than inside a tracker.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.sql.RawDataSetColumn;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatasetChangeTrackerTest {

    /**
     * A data set the sync loaded is edited by the page: the edit shows at once and waits, in the
     * profile's database, until the sync has sent it.
     */
    @Test
    public void editsWaitUntilTheSyncCommitsThem() throws Exception {
        Resource resource = new Gson().fromJson("{guid:'ds-1'}", Resource.class);
        // Each column has a position, a name and a type. The rows inserted below list their values
        // in this order.
        ArrayList<RawDataSetColumn> columns = new ArrayList<>(Arrays.asList(
                new RawDataSetColumn(1, "shop", "nvarchar"), new RawDataSetColumn(2, "visits", "int")));
        DataSession session = new DataSession(RuntimeEnvironment.getApplication(), "p1");
        SQLiteDatabase db = session.openDatabase();
        DataSession.createTableWithColumns(db, resource.getGuid(), columns);
        DataSession.insertRow(db, resource.getGuid(), columns, new JSONArray("[\"Main street\", 3]"));
        DataSession.insertRow(db, resource.getGuid(), columns, new JSONArray("[\"Station\", 1]"));
        // The session is closed before the trackers open their own sessions on the same "p1"
        // database.
        session.close();

        DatasetChangeTracker page = new DatasetChangeTracker(new DataSession(RuntimeEnvironment.getApplication(), "p1"));
        // update returns the number of rows matched: only one row has shop = 'Station'.
        assertEquals(Integer.valueOf(1), page.update(resource, "shop = 'Station'", "{\"visits\": 2}"));
        // The ? placeholder is filled from the JSON array. The updated count comes back as the
        // long 2.
        assertEquals(2L, page.select(resource, "shop = ?", "[\"Station\"]").get(0).get("visits"));

        DatasetChangeTracker sync = new DatasetChangeTracker(new DataSession(RuntimeEnvironment.getApplication(), "p1"));
        JSONArray changes = new JSONArray(sync.getDataChanges(resource));
        assertEquals(1, changes.length());
        assertEquals("update", changes.getJSONObject(0).getString("action"));
        sync.commit(resource);
        // After commit there are no pending changes left, and getDataChanges returns null rather
        // than an empty array.
        assertNull(sync.getDataChanges(resource));
        // Committing keeps the data set's table. Only the pending changes are cleared.
        assertTrue(DataSession.hasResource(session.openDatabase(), "ds-1"));
        session.close();
    }
}
