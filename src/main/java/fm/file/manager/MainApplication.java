package fm.file.manager;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.c_2;

import p2.l_2;

import androidx.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        l_2.b(new c_2.a_2().a());
        // The status passed to this callback is ignored, so startup does not wait for it.
        l_2.a(this, new u2.c_2() {
            @Override
            public void a(u2.b_2 status) {
            }
        });

    }
}
