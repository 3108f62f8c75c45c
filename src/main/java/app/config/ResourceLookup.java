package app.config;

import android.content.Context;
import android.content.res.Resources;

import fm.file.manager.R;

public final class ResourceLookup {

    /**
     * Resolves the package that owns the app's resources via R.string.app_name, which can
     * differ from the application package, and falls back to the application package when that
     * marker is missing.
     */
    public static String getResourcePackageName(Context context) {
        String packageName;
        try {
            packageName = context.getResources().getResourcePackageName(R.string.app_name);
            return packageName;
        } catch (Resources.NotFoundException e) {
            return context.getPackageName();
        }
    }

    public static final String getStringResource(String name, Resources resources, String packageName) {
        int identifier = resources.getIdentifier(name, "string", packageName);
        // getIdentifier returns 0 for an unknown name, so 0 means "not found" and null is
        // returned.
        if (identifier != 0) {
            try {
                return resources.getString(identifier);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
