/*
 * Forwards every analytics call to one AppMeasurementImpl held in a final field, adding no logic
 * of its own apart from fixing one argument of setUserProperty and routing two methods through
 * processBundle. An instance comes either from the constructor, with a delegate supplied by the
 * caller, or from create. create asks AppMeasurementImpl.getInstance for an instance and returns
 * the wrapper that instance hands back, so whether repeated calls share one wrapper depends on
 * getInstance.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import java.util.List;
import java.util.Map;

import measurement.AppMeasurementImpl;

public class AppMeasurementWrapper {

  /**
   * Set once at construction and read by every public method, so a null delegate only shows up as
   * a NullPointerException on the first call.
   */
  private final AppMeasurementImpl delegate;


  public AppMeasurementWrapper(AppMeasurementImpl appMeasurement) {
    this.delegate = appMeasurement;
  }

  @RecentlyNonNull
  public static AppMeasurementWrapper create(@RecentlyNonNull Context context,
      @RecentlyNonNull String primary, @RecentlyNonNull String secondary, String tertiary, @RecentlyNonNull Bundle bundle) {
    // The context and the four configuration values go to AppMeasurementImpl.getInstance, and the
    // result is that instance's own getWrapper, not a wrapper built here.
    return AppMeasurementImpl.getInstance(context, primary, secondary, tertiary, bundle).getWrapper();
  }

  public void setUserId(@RecentlyNonNull String id) {
    delegate.setUserId(id);
  }

  public void logEvent(
      @RecentlyNonNull String name, String type, Bundle value) {
    delegate.logEvent(name, type, value);
  }

  public void endSession(@RecentlyNonNull String cacheName) {
    delegate.endSession(cacheName);
  }

  public long getTimestamp() {
    return delegate.getTimestamp();
  }

  @RecentlyNullable
  public String getAppInstanceId() {
    return delegate.getAppInstanceId();
  }

  @RecentlyNullable
  public String getGmpAppId() {
    return delegate.getGmpAppId();
  }

  @RecentlyNonNull
  public List<Bundle> getConditionalUserProperties(String namespace, String filter) {
    return delegate.getConditionalUserProperties(namespace, filter);
  }

  @RecentlyNullable
  public String getAppId() {
    return delegate.getAppId();
  }

  @RecentlyNullable
  public String getCurrentScreenClass() {
    return delegate.getCurrentScreenClass();
  }

  @RecentlyNullable
  public String getCurrentScreenName() {
    return delegate.getCurrentScreenName();
  }

  public int getMaxUserProperties(@RecentlyNonNull String eventName) {
    return delegate.getMaxUserProperties(eventName);
  }

  @RecentlyNonNull
  public Map<String, Object> getUserProperties(
      String namespace, String name, boolean includePrefixedProperties) {
    return delegate.getUserProperties(namespace, name, includePrefixedProperties);
  }

  public void setConditionalUserProperty(@RecentlyNonNull String namespace, @RecentlyNonNull String name, @RecentlyNonNull Bundle bundle) {
    delegate.setConditionalUserProperty(namespace, name, bundle);
  }

  @RecentlyNullable
  public void clearConditionalUserProperty(@RecentlyNonNull Bundle bundle) {
    // Passes false to processBundle, the routine that sanitizeEventParams calls with true, and
    // returns nothing from it.
    delegate.processBundle(bundle, false);
  }

  @RecentlyNullable
  public Bundle sanitizeEventParams(@RecentlyNonNull Bundle bundle) {
    // Returns whatever processBundle yields for the true flag, which the annotation allows to be
    // null.
    return delegate.processBundle(bundle, true);
  }

  public void setDefaultEventParameters(@RecentlyNonNull Bundle bundle) {
    delegate.setDefaultEventParameters(bundle);
  }

  public void setConsent(@RecentlyNonNull Bundle bundle) {
    delegate.setConsent(bundle);
  }

  public void setCurrentScreen(@RecentlyNonNull Activity activity, String screenName, String screenClass) {
    delegate.setCurrentScreen(activity, screenName, screenClass);
  }

  public void setUserProperty(@RecentlyNonNull String namespace, @RecentlyNonNull String name, @RecentlyNonNull Object value) {
    // The fourth argument is always true, so callers of this wrapper cannot pass the other value.
    delegate.setUserProperty(namespace, name, value, true);
  }

}
