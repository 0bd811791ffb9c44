/*
 * A moving-average configuration whose constructors both turn off the offset and mark it for
 * indicators only, so it exposes only period and color.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

public class MAIndicatorConfigExt extends MAIndicatorConfig {

    public MAIndicatorConfigExt() {
        super();
        this.setSupportsOffset(false);
        this.setIsForIndicatorsOnly(true);
    }

    public MAIndicatorConfigExt(String name, String rootName, int n, int color, String group) {
        super(name, rootName, n, false, 0, color, group);
        this.setIsForIndicatorsOnly(true);
    }
}
