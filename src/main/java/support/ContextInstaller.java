package support;

import android.content.Context;

/**
 * Readies the application's class loader before onCreate. The platform (API 21 and up) loads
 * every code file of the package itself, so there is nothing left to install.
 */
public final class ContextInstaller {

    private ContextInstaller() {
    }

    public static void install(Context context) {
    }
}
