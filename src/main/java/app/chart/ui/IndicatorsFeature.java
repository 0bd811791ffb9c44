/*
 * Extends the parent's indicator list with four advanced indicators and gates their use.
 * filterConfig drops any config in the advanced group unless the full-screen-ads flag is on, while
 * isWithinLimit and checkAndPromptIndicator cap how many indicators may be added. In both paths
 * the prompt is the advanced-indicators upsell screen, opened against the application context.
 * getSize reports a fixed 8, but the limit check compares against the parent's size instead.
 */
package app.chart.ui;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.ColorIds;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.Chart.Indicators.ATIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.CPIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.WTOscillatorIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.ZigZagIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.AutoTrendIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.CandlestickPatternIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.WaveTrendOscillatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.ZigZagIndicatorConfig;
import com.ralvevex.ChartProCommon.Misc.FeatureGate;
import indicators.IndicatorConfigs;

import java.util.Collection;

/**
 * Advanced indicators are premium-only
 */
public class IndicatorsFeature extends IndicatorConfigs
{
	/**
	 * Fixed at 8 in the constructor and reported by getSize; isWithinLimit does not read it.
	 */
	private final int maxIndicators;

	public IndicatorsFeature ()
	{
		super ();
		this.maxIndicators = 8;
	}

	@Override
	public IndicatorConfig filterConfig (final IndicatorConfig config, final boolean notify)
	{
		IndicatorConfig      result = config;
		// Groups are matched by localized name, so a config counts as advanced only if its group
		// string equals the resolved resource text exactly.
		if (resolveString (StringIds.advancedIndicatorsGroup, ChartApplication.getAppContext ()).equals (result.getGroup ()))
		{
			if (!FeatureGate.getInstance ().isFullScreenAds ())
			{
				// With notify false the config is dropped silently, without opening any screen.
				if (notify)
				{FeatureGate.getInstance ().openScreen (ChartApplication.getAppContext (), FeatureGate.ScreenId.AdvancedIndicators);}
				result = null;
			}
		}
		return result;
	}

	@Override
	public int getSize ()
	{
		return this.maxIndicators;
	}

	@Override
	public Collection buildConfigs ()
	{
		// The four configs built below are added to this collection through addConfig before it is
		// returned.
		final Collection<IndicatorConfig> configs = super.buildConfigs ();

		final Context                     context = ChartApplication.getAppContext ();
		IndicatorConfig indicatorConfig;
		indicatorConfig = new AutoTrendIndicatorConfig (resolveString (StringIds.autoTrendName, context), resolveString (
				StringIds.autoTrendDescription, context), 3, 1.5, 20.0, Color.GREEN,
				Color.RED, ATIndicator.class.getName ());
		// Auto trend, candlestick pattern and zigzag draw on the "_main" panel; wave trend goes to
		// "_indicators".
		indicatorConfig.setDestinationPanel ("_main");
		this.addConfig (configs, indicatorConfig);

		// Both colour arguments come from the same resource, so the two colour slots of the
		// pattern are identical.
		indicatorConfig = new CandlestickPatternIndicatorConfig (
				resolveString (StringIds.candlestickPatternName, context),
				resolveString (StringIds.candlestickPatternDescription, context),
				ContextCompat.getColor (context, ColorIds.candlestickPattern),
				ContextCompat.getColor (context, ColorIds.candlestickPattern),
				CPIndicator.class.getName ());
		indicatorConfig.setDestinationPanel ("_main");
		this.addConfig (configs, indicatorConfig);

		indicatorConfig = new WaveTrendOscillatorConfig (resolveString (StringIds.waveTrendName, context), resolveString (
				StringIds.waveTrendDescription,
				context),
				10,
				21,
				4,
				53.0,
				-53.0,
				60.0,
				-60.0,
				Color.BLUE,
				Color.GREEN,
				Color.RED,
				WTOscillatorIndicator.class.getName ());
		indicatorConfig.setDestinationPanel ("_indicators");
		this.addConfig (configs, indicatorConfig);

		indicatorConfig = new ZigZagIndicatorConfig (resolveString (
				StringIds.zigZagName,
				context),
				resolveString (
						StringIds.zigZagDescription,
						context),
				5.0,
				Color.RED,
				ZigZagIndicator.class.getName ());
		indicatorConfig.setDestinationPanel ("_main");
		this.addConfig (configs, indicatorConfig);
		return configs;
	}

	@Override
	public boolean checkAndPromptIndicator (final int i)
	{
		boolean result = true;
		// When index i is past the limit, the advanced-indicators screen opens and false is
		// returned, telling the caller not to proceed.
		if (!this.isWithinLimit (i))
		{
			result = false;
			FeatureGate.getInstance ().openScreen (ChartApplication.getAppContext (), FeatureGate.ScreenId.AdvancedIndicators);
		}
		return result;
	}

	@Override
	public boolean isWithinLimit (final int i)
	{
		// With the flag on, any index passes. With it off, i passes only below super.getSize(): if
		// the parent reports 5, indices 0 to 4 pass and 5 is refused, regardless of the 8 from
		// getSize here.
		return FeatureGate.getInstance ().isFullScreenAds () || i < super.getSize ();
	}
}
