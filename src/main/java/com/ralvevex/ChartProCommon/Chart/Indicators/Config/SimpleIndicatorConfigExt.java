/*
 * Identical to SimpleIndicatorConfig except that both constructors mark the config as for
 * indicators only. The no-argument constructor first takes the parent's defaults, which are a red
 * color and empty strings, and then sets the flag.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

/** インジケータ専用の基本的なインジケータの設定 */
public class SimpleIndicatorConfigExt extends SimpleIndicatorConfig {
	public SimpleIndicatorConfigExt(){
		// The parent's no-argument constructor runs implicitly before this line, so the defaults
		// are already in place when the flag is set.
		setIsForIndicatorsOnly(true);
	}

	public SimpleIndicatorConfigExt(String name, String rootName, int color, String group){
		super(name, rootName, color, group);
		setIsForIndicatorsOnly(true);
	}
}
