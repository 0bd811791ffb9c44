/*
 * Declares 24 abstract methods, with no fields and no default bodies, so every build that
 * implements it must supply each of them. The rest of the app reaches the build only through these
 * calls. Workspace saving and loading hand their outcome to the handler object passed in, besides
 * returning an int.
 */
package variant;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvevex.ChartProCommon.Service.WorkspaceLoadHandler;
import com.ralvevex.ChartProCommon.Service.WorkspaceSaveHandler;

/**
 * What one build of the app adds to the common screens: menus, purchase-dependent limits,
 * workspace sync, trading, consent and prompts. Reached through core.ChartCore.getSettings().
 */
public interface AppVariant {
    boolean isFeatureEnabled();

    boolean isAvailable();

    boolean isActive();

    void stopWorkspaceSync();

    void setWorkspaceKey(String key);

    /**
     * The time is passed separately from the workspace text, so the String argument carries no
     * timestamp of its own.
     */
    int saveWorkspace(String workspace, long time, WorkspaceSaveHandler callback);

    int loadWorkspace(WorkspaceLoadHandler callback);

    void exportWorkspace(Activity activity, String filePickerAction, int requestCode);

    void requestConsent(Activity activity);

    void checkConsent(Activity activity);

    void onActivityResumed(Activity activity);

    void onPrepareMenu(Menu menu);

    void onMenuItemSelected(Context context, MenuItem item);

    void onSymbolChanged(Context context, String symbol);

    void startAddOrder(Activity activity, String dataProvider, String account, String symbol, int requestCode);

    String[] getFeatureKeys();

    /**
     * The period arrives as a long interval, not a Timeframe value, so callers convert before
     * asking.
     */
    boolean isPeriodAllowed(long interval);

    boolean isThemeAllowed(Context context, int index);

    View setPremiumVisibility(Activity activity, int id);

    void addPremiumBanner(Activity activity, ViewGroup parent);

    void showRatePrompt(Activity activity);

    void showChangesIfUpdated(Activity activity);

    void onReset();

    String getStoreUrl();
}
