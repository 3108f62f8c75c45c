/*
 * Checks GoogleAppIdLookup.getGoogleAppId under Robolectric, comparing its result with the running
 * app's own string resource.
 */
package app.config;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fm.file.manager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GoogleAppIdLookupTest {

    /** The app's own google_app_id; null for a package that has none. */
    @Test
    public void googleAppIdFromAppResourcesOrNull() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.google_app_id), GoogleAppIdLookup.getGoogleAppId(context, null, ""));
        // For the framework package "android" the call returns null, so a package without the
        // resource gives null rather than an exception.
        assertNull(GoogleAppIdLookup.getGoogleAppId(context, null, "android"));
    }
}
