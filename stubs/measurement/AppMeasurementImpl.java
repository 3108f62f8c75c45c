/*
 * Stand-in for the measurement (analytics) backend that app.analytics.AppMeasurementWrapper
 * forwards to. The real backend comes with a closed analytics SDK that can't be had here, so this
 * small replacement keeps in memory what each forwarded call sets and answers the getters from it
 * (nothing is sent anywhere).
 */
package measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.analytics.AppMeasurementWrapper;

public final class AppMeasurementImpl {

    /** Names that start with this prefix are internal: listed only when asked to include them. */
    private static final String INTERNAL_PREFIX = "_";
    /** The internal user property that holds the user id. */
    private static final String USER_ID_PROPERTY = "_id";
    /** How many user properties the app may set in one namespace. */
    private static final int MAX_USER_PROPERTIES = 25;

    private static AppMeasurementImpl instance;

    private final String appId;
    private final String gmpAppId;
    private final String appInstanceId;
    private final AppMeasurementWrapper wrapper = new AppMeasurementWrapper(this);

    private final List<Bundle> events = new ArrayList<>();
    /** User properties by namespace, then by name. */
    private final Map<String, Map<String, Object>> userProperties = new LinkedHashMap<>();
    private final List<Bundle> conditionalUserProperties = new ArrayList<>();
    private final Bundle defaultEventParameters = new Bundle();
    private final Bundle consent = new Bundle();
    private String currentScreenName;
    private String currentScreenClass;

    private AppMeasurementImpl(String appId, String gmpAppId, String appInstanceId) {
        this.appId = appId;
        this.gmpAppId = gmpAppId;
        this.appInstanceId = appInstanceId;
    }

    /**
     * Returns the one instance of the process, made on the first call from its app id (the
     * namespace of its own properties), Google app id and app instance id; later calls get the
     * same instance. The context and the bundle of settings are not needed in memory.
     */
    public static synchronized AppMeasurementImpl getInstance(Context context, String appId,
            String gmpAppId, String appInstanceId, Bundle bundle) {
        if (instance == null) {
            instance = new AppMeasurementImpl(appId, gmpAppId, appInstanceId);
        }
        return instance;
    }

    public AppMeasurementWrapper getWrapper() {
        return wrapper;
    }

    /** Keeps the user id as the internal user property "_id" of the app's own namespace. */
    public void setUserId(String id) {
        setUserProperty(appId, USER_ID_PROPERTY, id, false);
    }

    /** Keeps the event with its processed parameters and the time it was logged. */
    public void logEvent(String name, String type, Bundle value) {
        Bundle event = new Bundle();
        event.putString("name", name);
        event.putString("type", type);
        event.putBundle("params", processBundle(value, true));
        event.putLong("timestamp", System.currentTimeMillis());
        events.add(event);
    }

    /** Ends the session: the current screen is forgotten. */
    public void endSession(String name) {
        currentScreenName = null;
        currentScreenClass = null;
    }

    /** Returns when the last event was logged, or 0 when none was. */
    public long getTimestamp() {
        return events.isEmpty() ? 0 : events.get(events.size() - 1).getLong("timestamp");
    }

    public String getAppInstanceId() {
        return appInstanceId;
    }

    public String getGmpAppId() {
        return gmpAppId;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Returns copies of the conditional user properties in the namespace (any namespace for null)
     * whose name starts with filter (all for null or empty).
     */
    public List<Bundle> getConditionalUserProperties(String namespace, String filter) {
        List<Bundle> result = new ArrayList<>();
        for (Bundle property : conditionalUserProperties) {
            if ((namespace == null || namespace.equals(property.getString("namespace")))
                    && (filter == null || property.getString("name").startsWith(filter))) {
                result.add(new Bundle(property));
            }
        }
        return result;
    }

    public String getCurrentScreenClass() {
        return currentScreenClass;
    }

    public String getCurrentScreenName() {
        return currentScreenName;
    }

    /** Returns how many user properties the app may set in the namespace. */
    public int getMaxUserProperties(String namespace) {
        return MAX_USER_PROPERTIES;
    }

    /**
     * Returns the user properties of the namespace (all namespaces for null) whose name starts with
     * name (all for null or empty); internal ("_"-prefixed) ones only when includePrefixedProperties.
     */
    public Map<String, Object> getUserProperties(String namespace, String name,
            boolean includePrefixedProperties) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> space : userProperties.entrySet()) {
            if (namespace != null && !namespace.equals(space.getKey())) {
                continue;
            }
            for (Map.Entry<String, Object> property : space.getValue().entrySet()) {
                String key = property.getKey();
                if ((name == null || key.startsWith(name))
                        && (includePrefixedProperties || !key.startsWith(INTERNAL_PREFIX))) {
                    result.put(key, property.getValue());
                }
            }
        }
        return result;
    }

    /** Keeps a copy of the bundle as the conditional user property name of the namespace. */
    public void setConditionalUserProperty(String namespace, String name, Bundle bundle) {
        Bundle property = new Bundle(bundle);
        property.putString("namespace", namespace);
        property.putString("name", name);
        for (int i = 0; i < conditionalUserProperties.size(); i++) {
            Bundle old = conditionalUserProperties.get(i);
            if (name.equals(old.getString("name")) && namespace.equals(old.getString("namespace"))) {
                conditionalUserProperties.set(i, property);
                return;
            }
        }
        conditionalUserProperties.add(property);
    }

    /**
     * Processes event parameters when a result is asked for: returns the default event parameters
     * with the bundle's over them, the keys without a value left out. Else clears: removes the
     * conditional user property whose namespace and name the bundle carries, and returns null.
     */
    public Bundle processBundle(Bundle bundle, boolean returnResult) {
        if (!returnResult) {
            for (int i = 0; i < conditionalUserProperties.size(); i++) {
                Bundle old = conditionalUserProperties.get(i);
                if (old.getString("name").equals(bundle.getString("name"))
                        && old.getString("namespace").equals(bundle.getString("namespace"))) {
                    conditionalUserProperties.remove(i);
                    return null;
                }
            }
            return null;
        }
        Bundle processed = new Bundle(defaultEventParameters);
        if (bundle != null) {
            merge(processed, bundle);
        }
        return processed;
    }

    /** Merges the bundle into the default event parameters; a key without a value is removed. */
    public void setDefaultEventParameters(Bundle bundle) {
        merge(defaultEventParameters, bundle);
    }

    /** Merges the bundle into the consent settings; a key without a value is removed. */
    public void setConsent(Bundle bundle) {
        merge(consent, bundle);
    }

    /** Keeps the screen; without a class, the activity's class name stands for it. */
    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        currentScreenName = screenName;
        currentScreenClass = (screenClass != null) ? screenClass : activity.getClass().getSimpleName();
    }

    /**
     * Keeps value as the user property name of the namespace; a null value removes it. A new
     * property set by the app (fromApp) is refused once the namespace holds the most it may.
     */
    public void setUserProperty(String namespace, String name, Object value, boolean fromApp) {
        Map<String, Object> properties = userProperties.get(namespace);
        if (properties == null) {
            properties = new LinkedHashMap<>();
            userProperties.put(namespace, properties);
        }
        if (value == null) {
            properties.remove(name);
            return;
        }
        if (fromApp && !properties.containsKey(name)) {
            int count = 0;
            for (String key : properties.keySet()) {
                if (!key.startsWith(INTERNAL_PREFIX)) {
                    count++;
                }
            }
            if (count >= MAX_USER_PROPERTIES) {
                return;
            }
        }
        properties.put(name, value);
    }

    /** Puts the bundle's entries into target; a key without a value is removed from it. */
    private static void merge(Bundle target, Bundle bundle) {
        Bundle values = new Bundle(bundle);
        for (String key : bundle.keySet()) {
            if (bundle.get(key) == null) {
                target.remove(key);
                values.remove(key);
            }
        }
        target.putAll(values);
    }
}
