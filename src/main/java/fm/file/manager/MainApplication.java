package fm.file.manager;

import c.d_2;

import com.google.android.gms.ads.c_2;

import p2.l_2;

import s0.b_2;

public class MainApplication extends b_2 {
    static {
        d_2.A(true);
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
