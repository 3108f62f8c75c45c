/*
 * Stand-in for the ads' initialization status (InitializationStatus), under the name the code
 * uses. The ads SDK is closed and not rebuilt here; the code reads nothing from the status.
 */
package u2;

public interface b_2 {
}
