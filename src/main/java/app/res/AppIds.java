/*
 * Holds integer IDs for the toolbar, menu and dialog entries.
 */
package app.res;

public abstract class AppIds {
    public static final int toolbarId = 2130968623;
    public static final int menuId = 2130969164;
    public static final int dialogId = 2130969385;
}
