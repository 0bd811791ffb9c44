/*
 * Reuses the up and down color settings of VolumeIndicatorConfig unchanged, only supplying
 * defaults of green for up and red for down.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.graphics.Color;

public class FractalIndicatorConfig extends VolumeIndicatorConfig
{
	public FractalIndicatorConfig()
	{
		this("", "", Color.GREEN, Color.RED, "");
	}
	
	public FractalIndicatorConfig(String name, String rootName, int upColor, int downColor, String indicatorId)
	{
		super(name, rootName, upColor, downColor, indicatorId);
	}
}
