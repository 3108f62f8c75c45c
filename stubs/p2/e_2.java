/*
 * Stand-in for the ad request (AdRequest) and its builder, under the names the code uses.
 * The ads SDK is closed and not rebuilt here: the request carries nothing and is never sent.
 */
package p2;

public final class e_2 {

    private e_2() {
    }

    /** The request's builder. */
    public static final class a_2 {

        /** Builds the request. */
        public e_2 c() {
            return new e_2();
        }
    }
}
