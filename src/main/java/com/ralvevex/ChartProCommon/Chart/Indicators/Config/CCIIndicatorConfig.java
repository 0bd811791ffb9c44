/*
 * Oscillator settings with a period and two levels, defaulting to 14, 70, 30 and a light gray
 * line. The name shows only the period, so root "CCI" with period 14 gives "CCI(14)".
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.graphics.Color;

public class CCIIndicatorConfig extends OscIndicatorConfig {

    public CCIIndicatorConfig() {
        this("", "", 14, 70, 30, Color.LTGRAY,"");
    }

    public CCIIndicatorConfig(String name, String rootName, int n,
                              double upperLevel, double minusLevel, int lineColor, String group) {
        super(name, rootName, n, upperLevel, minusLevel, lineColor, group);
        setAllowAllMarginValues(true);
    }

    @Override
    public void updateName() {
        setName(getRootName() + "(" + getN() + ")");
    }
}
