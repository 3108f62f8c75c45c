/*
 * Turns on AppCompat vector drawables from resources when the class loads, then sets up the Mobile
 * Ads SDK with a default request configuration when the app process starts.
 */
package fm.file.manager;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import androidx.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
        // The completion callback is empty, so nothing waits for the ads setup to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        });

    }
}
