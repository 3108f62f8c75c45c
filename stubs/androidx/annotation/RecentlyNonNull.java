/*
 * Stand-in for androidx.annotation.RecentlyNonNull, which the Android SDK's android.jar carries
 * but no served artifact does: a plain marker annotation, so the code that uses it compiles.
 */
package androidx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface RecentlyNonNull {
}
