package source;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;

import java.util.Collection;

/**
 * The indicator catalogue handed to ChartCore: the configs on offer, the premium filter on them
 * and the limit on indicator panels.
 */
public interface IndicatorSource {
    /** Number of indicator panels. */
    int getSize();

    /** New initialized configs, one per indicator. */
    Collection buildConfigs();

    /** The config, or null when it is withheld; with notify the purchase screen opens. */
    IndicatorConfig filterConfig(IndicatorConfig config, boolean notify);

    /** Whether panel i may be used; if not, the purchase screen opens and false is returned. */
    boolean checkAndPromptIndicator(int i);

    boolean isWithinLimit(int i);
}
