package app.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

public final class GoogleAppIdLookup {

    /**
     * A non-empty packageName picks the package to search, otherwise the resource package is used.
     * Returns null when google_app_id is not defined.
     */
    public static String getGoogleAppId(Context context, String str, String packageName) {
        Preconditions.checkNotNull(context);
        return ResourceLookup.getStringResource("google_app_id", context.getResources(), !TextUtils.isEmpty(packageName) ? packageName : ResourceLookup.getResourcePackageName(context));
    }
}
