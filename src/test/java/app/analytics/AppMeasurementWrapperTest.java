/*
 * Runs the analytics wrapper under Robolectric and checks that events, user properties, the user
 * id and conditional user properties written through it can be read back through the same wrapper.
 */
package app.analytics;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppMeasurementWrapperTest {

    /** Calls made through create(...)'s wrapper reach the implementation and read back. */
    @Test
    public void eventAndUserPropertyReadBackThroughWrapper() {
        AppMeasurementWrapper w = AppMeasurementWrapper.create(RuntimeEnvironment.getApplication(),
                "app", "1:gmp", "instance", new Bundle());
        // Taken before logEvent, so any timestamp the event records during the call passes the
        // lower bound.
        long before = System.currentTimeMillis();
        Bundle params = new Bundle();
        params.putString("screen", "home");
        w.logEvent("open", "app", params);
        assertTrue(w.getTimestamp() >= before);

        w.setUserProperty("app", "theme", "dark");
        w.setUserId("u1");
        assertEquals("dark", w.getUserProperties("app", null, false).get("theme"));
        // With false, the id set just above is left out of the map; with true it comes back under
        // "_id".
        assertFalse(w.getUserProperties("app", null, false).containsKey("_id"));
        assertEquals("u1", w.getUserProperties("app", null, true).get("_id"));

        w.setConditionalUserProperty("fm.file.manager", "vip", new Bundle());
        w.setConditionalUserProperty("fm.file.manager", "level", new Bundle());
        // Two conditional properties are stored; clearing the Bundle returned for "vip" leaves
        // one, which the null-name lookup returns as "level".
        w.clearConditionalUserProperty(w.getConditionalUserProperties("fm.file.manager", "vip").get(0));
        assertEquals(1, w.getConditionalUserProperties("fm.file.manager", null).size());
        assertEquals("level", w.getConditionalUserProperties("fm.file.manager", null).get(0).getString("name"));
    }
}
