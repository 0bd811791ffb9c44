package settings;

import app.provider.SetupMenuActivity;

/**
 * The app variant of this build, registered with ChartCore at start.
 */
public class SettingsAction extends SetupMenuActivity {
}
