/*
 * Holds integer resource IDs for title and margin dimensions.
 */
package app.res;

public abstract class AppDimens {
    public static final int titleSizeDimen = 2131165288;
    public static final int marginSizeDimen = 2131165289;
}
