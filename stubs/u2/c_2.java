/*
 * Stand-in for the ads' initialization-complete listener (OnInitializationCompleteListener),
 * under the name the code uses. The ads SDK is closed and not rebuilt here.
 */
package u2;

public interface c_2 {

    /** Called once the ads are initialized. */
    void a(b_2 status);
}
