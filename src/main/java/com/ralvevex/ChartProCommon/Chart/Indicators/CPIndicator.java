package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.CandlestickPatternIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;
import app.chart.SeriesType;

import java.util.ArrayList;
import java.util.List;

/**
 * Two mark curves: curve 0 marks bullish reversal patterns and curve 1 marks bearish ones. Each
 * pattern is drawn across the bars it spans.
 */
public class CPIndicator
    extends IndicatorBase
{    
    /**
     * Shared by every instance. A detector writes it only when it matches, so it holds the name
     * from the latest successful match and must be read straight after that call.
     */
    private static String _lastRecognizedPattern; // Name of latest recognized pattern.
    
    // Constructor.
    public CPIndicator() {
        setCurveCount(2);
        setCalculationDirection(false);
        IndicatorConfig config = new CandlestickPatternIndicatorConfig("CP", "Candlestick Pattern", -1, -1, getClass().getName());
		setConfig(config);
	}

	// Average high-low range of the 'start' bars before index 'end'.
	private static double getAvgHighLow(List<PriceBar> pbArray, int start, int end)
	{
		double sum = 0.0;

		// Sums the ranges of bars end-start through end-1, then divides by start as the count.
		// Example: start=10, end=15 averages bars 5..14. Callers guard i >= 10 so the index never
		// goes negative.
		for(int i = end - start; i < end; i++) {
			sum += pbArray.get(i).high - pbArray.get(i).low;
		}

		return sum / start;
	}

	public static boolean isBlackCandle(PriceBar pb)
	{
		// A bar whose close equals its open is neither black nor white, so it fails every color
		// test.
		return pb.close < pb.open;
	}

	public static boolean isWhiteCandle(PriceBar pb)
	{
		return pb.close > pb.open;
	}

	public static boolean hasLongBody(PriceBar pb)
	{
		double body = Math.abs(pb.open - pb.close);
		// The body must exceed twice the combined shadows. Example: high 10, low 0, open 1, close
		// 9 gives body 8 against shadows 2, so the test passes.
		return body > (Math.abs(pb.high - pb.low) - body) * 2;
	}

	public static boolean isDoji(PriceBar pb)
	{
		double body = Math.abs(pb.open - pb.close);
		// The body must be under a tenth of the shadows. A bar with high == low gives 0 < 0, which
		// is false.
		return body < (Math.abs(pb.high - pb.low) - body) / 10;
	}

	/*
	    Trend reversal candlestick patterns:
	    - Bullish engulfing
	    - Piercing
	    - Harami
	    - Hammer
	    - Morning star
	    - Bullish abandoned baby
	 */
	
	public static int getBullTrendReversalPattern(List<PriceBar> pbArray, int i)
	{
		// The first detector that matches wins and supplies both the length and the pattern name.
		// Reordering the calls changes which pattern a bar is labelled with. Returns 0 when
		// nothing matches.
		int patternLength = getBullishEngulfingPattern(pbArray, i);
		
		if(patternLength == 0)
			patternLength = getPiercingPattern(pbArray, i);
		if(patternLength == 0)
			patternLength = getHaramiPattern(pbArray, i);
		if(patternLength == 0)
			patternLength = getHammerPattern(pbArray, i);
		if(patternLength == 0)
			patternLength = getMorningStarPattern(pbArray, i);
		if(patternLength == 0)
			patternLength = getBullishAbandonedBaby(pbArray, i);
		
		return patternLength;
	}

	/*
	    Trend reversal candlestick patterns:
	    - Bearish engulfing
	    - Dark cloud cover
	    - Harami
	    - Shooting star
	    - Evening star
	    - Bearish abandoned baby
	 */
	public static int getBearTrendReversalPattern(List<PriceBar> pbArray, int i)
	{
		int patternLength = getBearishEngulfingPattern(pbArray, i);
		
		if(patternLength == 0)
			patternLength = getDarkCloudCover(pbArray, i);
		// Harami has no color condition, so one bar can also be marked on the bullish curve.
		if(patternLength == 0)
			patternLength = getHaramiPattern(pbArray, i);
		if(patternLength == 0)
			patternLength = getShootingStar(pbArray, i);
		if(patternLength == 0)
			patternLength = getEveningStar(pbArray, i);
		if(patternLength == 0)
			patternLength = getBearishAbandonedBaby(pbArray, i);

		return patternLength;
	}

	// Bullish engulfing
	public static int getBullishEngulfingPattern(List<PriceBar> pbArray, int i)
	{
		boolean isPattern = true;
	
		// Two-bar patterns need a previous bar.
		if(i < 1) {
		    return 0;
		}
	
	/*
	         Condition #1
	         Currently second (latest) candlestick has a higher close than the previous one.
	         Prev Candle: BLACK
	         Curr Candle: WHITE
	 */
	    if(!isBlackCandle(pbArray.get(i-1)) || isDoji(pbArray.get(i-1)) || !isWhiteCandle(pbArray.get(i)))
	        isPattern = false;
	
	/*
	         Condition #2
	         Second candlestick body entirely engulfs the first.
	         Notice that the shadows are not considered.
	 */
	    if(isPattern && !(pbArray.get(i).open < pbArray.get(i-1).close &&
	        pbArray.get(i).close > pbArray.get(i-1).open))
	    {
	        isPattern = false;
	    }
	
	/*
	    Update pattern string.
	*/
	    if(isPattern)
	        _lastRecognizedPattern = "Bullish engulfing";
	
		return isPattern ? 2 : 0;
	}

	// Bearish engulfing
	public static int getBearishEngulfingPattern(List<PriceBar> pbArray, int i)
	{
		boolean isPattern = true;
	
		if(i < 1) {
		    return 0;
		}
	
	/*
	         Condition #1
	         Currently second (latest) candlestick has a lower close than the previous one.
	         Prev Candle: WHITE
	         Curr Candle: BLACK
	 */
	    if(!isWhiteCandle(pbArray.get(i-1)) || isDoji(pbArray.get(i-1)) || !isBlackCandle(pbArray.get(i)))
	        isPattern = false;
	
	/*
	         Condition #2
	         Second candlestick body entirely engulfs the first.
	         Notice that the shadows are not considered.
	 */
	    if(isPattern && !(pbArray.get(i).open > pbArray.get(i-1).close &&
	        pbArray.get(i).close < pbArray.get(i-1).open))
	    {
	        isPattern = false;
	    }
	
	/*
	    Update pattern string.
	 */
	    if(isPattern)
	        _lastRecognizedPattern = "Bearish engulfing";
	
		return isPattern ? 2 : 0;
	}
	
	// Piercing
	public static int getPiercingPattern(List<PriceBar> pbArray, int i)
	{
		boolean isPattern = true;
	
		if(i < 1) {
		    return 0;
		}
	
	/*
	        First candle should be black, second one white.
	*/
	    if(!isBlackCandle(pbArray.get(i-1)) || !hasLongBody(pbArray.get(i-1)) ||
	        !isWhiteCandle(pbArray.get(i)) || !hasLongBody(pbArray.get(i)))
	    {
	        isPattern = false;
	    }
	
	/*
	        Second candle's open must be below the first candle's close.
	*/
	    if(isPattern && !(pbArray.get(i).open < pbArray.get(i-1).close))
	    {
	        isPattern = false;
	    }
	
	/*
	        The white candle should close at least halfway along the first candlestick's real body.
	*/
	    if(isPattern)
	    {
	        // Midpoint of the prior black body. Example: open 10, close 6 gives 8, so the white
	        // close must be above 8.
	        double half = pbArray.get(i-1).close + (pbArray.get(i-1).open - pbArray.get(i-1).close) / 2;
	        if(!(pbArray.get(i).close > half))
	            isPattern = false;
	    }
	
	/*
	        Update pattern string.
	*/
	    if(isPattern)
	        _lastRecognizedPattern = "Piercing";
	
		return isPattern ? 2 : 0;
	}

	// Morning star
	public static int getMorningStarPattern(List<PriceBar> pbArray, int i)
	{
		boolean isPattern = true;
	
		if(i < 2) {
		    return 0;
		}
	
	/*
	        Condition #1
	        First candle has a long body.
	        First candle is black.
	*/
	    if(!isBlackCandle(pbArray.get(i-2)) || !hasLongBody(pbArray.get(i-2)))
	        isPattern = false;
	
	/*
	        Condition #2
	        Small second candle whose high is not above the close of the previous longer candle.
	        The range of the second candle is small:
	        - it is reasonable to assume that the smaller the second candle, the stronger the possible reversal.
	        - it is not important the color of the candle.
	*/
	    if(isPattern)
	    {
	        // These are full high-low ranges, not bodies. The first range must exceed three times
	        // the second, and the third must exceed 0.90 times the first.
	        double bodyFirst = pbArray.get(i-2).high - pbArray.get(i-2).low;
	        double bodySecond = pbArray.get(i-1).high - pbArray.get(i-1).low;
	        if(!(pbArray.get(i-1).high <= pbArray.get(i-2).close &&
	            bodyFirst > bodySecond * 3))
	        {
	            isPattern = false;
	        }
	    }
	
	/*
	        Condition #3
	        Third candle has a long range (comparable, at least, to that of the first one).
	        Third candle is white.
	*/
	    if(isPattern && !(isWhiteCandle(pbArray.get(i)) &&
	        (pbArray.get(i).high - pbArray.get(i).low > 0.90 * (pbArray.get(i-2).high - pbArray.get(i-2).low))))
	    {
	        isPattern = false;
	    }
	
	/*
	        Update pattern string.
	*/
	    if(isPattern)
	        _lastRecognizedPattern = "Morning star";
	
		return isPattern ? 3 : 0;
	}

	// Evening star
	public static int getEveningStar(List<PriceBar> pbArray, int i)
	{
		boolean isPattern = true;
	
		if(i < 2) {
		    return 0;
		}
	
	/*
	        Condition #1
	        First candle has a long body.
	        First candle is white.
	*/
	    if(!isWhiteCandle(pbArray.get(i-2)) || !hasLongBody(pbArray.get(i-2)))
	        isPattern = false;
	
	/*
	        Condition #2
	        Small second candle whose low is above the close of the previous longer candle.
	        The range of the second candle is small.
	        It is not important the color of the candle.
	*/
	    if(isPattern)
	    {
	        double bodyFirst = pbArray.get(i-2).high - pbArray.get(i-2).low;
	        double bodySecond = pbArray.get(i-1).high - pbArray.get(i-1).low;
	        if(!(pbArray.get(i-1).low > pbArray.get(i-2).close &&
	            bodyFirst > bodySecond * 3.0))
	        {
	            isPattern = false;
	        }
	    }
	
	/*
	        Condition #3
	        Third candle has a long range (comparable, at least, to that of the first one).
	        Third candle is black.
	*/
	    if(isPattern && !(isBlackCandle(pbArray.get(i)) &&
	        (pbArray.get(i).high - pbArray.get(i).low > 0.90 * (pbArray.get(i-2).high - pbArray.get(i-2).low))))
	    {
	        isPattern = false;
	    }
	
	/*
	        Update pattern string.
	*/
	    if(isPattern)
	        _lastRecognizedPattern = "Evening star";
	
		return isPattern ? 3 : 0;
	}

	// Harami
	public static int getHaramiPattern(List<PriceBar> pbArray, int i)
	{
		boolean isPattern = true;
	
		if(i < 1) {
		    return 0;
		}
	
	/*
	        Second candle is small body:
	        It is not important if the second candle is black or white.
	*/
	    double bodyFirst = Math.abs(pbArray.get(i-1).close - pbArray.get(i-1).open);
	    double bodySecond = Math.abs(pbArray.get(i).close - pbArray.get(i).open);
	    if(!(bodyFirst > bodySecond * 5))
	        isPattern = false;
	
	/*
	        When the trading range of the second candle is entirely contained inside the body of the previous one.
	*/
	    if(!(pbArray.get(i).high < Math.max(pbArray.get(i-1).close, pbArray.get(i-1).open) &&
	            pbArray.get(i).low > Math.min(pbArray.get(i-1).close, pbArray.get(i-1).open)))
	        isPattern = false;
	
	/*
	        Update pattern string.
	*/
	    if(isPattern)
	        _lastRecognizedPattern = "Harami";
	
		return isPattern ? 2 : 0;
	}

	// Shooting star
	public static int getShootingStar(List<PriceBar> pbArray, int i)
	{
		final int BACK_DAYS = 10;
		final double ADJUST = 1.3;
		boolean isPattern = true;

		if(i < BACK_DAYS) {
			return 0;
		}
	
	/*
		Range must exceed the average range of the previous bars.
	*/
		double avgHighLow = getAvgHighLow(pbArray, BACK_DAYS, i);
		// The range must exceed 1.3 times the average of the previous 10 ranges. Example: an
		// average of 2 needs a range above 2.6.
		if(!((pbArray.get(i).high - pbArray.get(i).low) > avgHighLow * ADJUST))
			isPattern = false;
			
	/*
		Upper shadow at least 5 times the lower shadow and twice the real body.
	*/
		double shadowUpper = pbArray.get(i).high - Math.max(pbArray.get(i).open, pbArray.get(i).close);
		double body = Math.abs(pbArray.get(i).close - pbArray.get(i).open);
		double shadowLower = Math.min(pbArray.get(i).open, pbArray.get(i).close) - pbArray.get(i).low;


		// A single-bar pattern, so it returns length 1.
		if(!(shadowUpper > shadowLower * 5 && shadowUpper > body * 2) ) {
		    isPattern = false;
		}
	
	/*
	    Update pattern string.
	*/
	    if(isPattern) {
	        _lastRecognizedPattern = "Shooting star";
	    }
	
		return isPattern ? 1 : 0;
	}

	// Dark cloud cover
	public static int getDarkCloudCover(List<PriceBar> pbArray, int i)
	{
		final int BACK_DAYS = 10;
		final double ADJUST = 1.3;
		boolean isPattern = false;
	
		if(i < BACK_DAYS) {
		    return 0;
		}
	
		// Both bars' full ranges must exceed 1.3 times the average of the 10 bars before i,
		// including bar i-1 itself.
		double avgHighLow = getAvgHighLow(pbArray, BACK_DAYS, i);
		double body1 = pbArray.get(i-1).high - pbArray.get(i-1).low;
		double body2 = pbArray.get(i).high - pbArray.get(i).low;
	/*
	    * First candle is white
	    * Second candle is black
	    * SecondBody > 1.3 * AvgHighLow
	    * FirstBody > 1.3 * AvgHighLow
	 */
		if(body2 > ADJUST * avgHighLow && body1 > ADJUST * avgHighLow && 
			isWhiteCandle(pbArray.get(i-1)) && isBlackCandle(pbArray.get(i))) {
	/*
		 * Open above close of prior candle, close below the middle of its body
	*/
			double half = pbArray.get(i-1).open + (pbArray.get(i-1).close - pbArray.get(i-1).open) / 2;
			// The midpoint here is taken on the prior white body. Example: open 6, close 10 gives
			// 8, so the black close must be below 8.
			if(pbArray.get(i).open > pbArray.get(i-1).close &&
				pbArray.get(i).close < half) {
				isPattern = true;
			}
		}
	
	/*
		Update pattern string.
	*/
			if(isPattern) {
				_lastRecognizedPattern = "Dark cloud cover";
			}
		
	
		return isPattern ? 2 : 0;
	}

	// Bullish abandoned baby
	public static int getBullishAbandonedBaby(List<PriceBar> pbArray, int i)
	{
		boolean isPattern = true;
	
		if(i < 2) {
		    return 0;
		}
	
	/*
	        Condition #1
	        First candle has a long body.
	        First candle is black.
	*/
	    if(!(isBlackCandle(pbArray.get(i-2)) && hasLongBody(pbArray.get(i-2))))
	        isPattern = false;
	
	/*
	        Condition #2
	        The second is Doji.
	        The second is gap down.
	*/
	    if(isPattern && !(isDoji(pbArray.get(i-1)) && (pbArray.get(i-1).high < pbArray.get(i-2).low)))
	    {
	        isPattern = false;
	    }
	
	/*
	        Condition #3
	        Large third candle.
	        Third candle is white.
	        Third candle's low above the second candle's high.
	*/
	    if(isPattern)
	    {
	        // The third range must exceed 0.9 times the first. Its low must lie above the doji's
	        // high, a second gap after the one checked above.
	        double bodyFirst = pbArray.get(i-2).high - pbArray.get(i-2).low;
	        double bodyThird = pbArray.get(i).high - pbArray.get(i).low;
	        if(!(isWhiteCandle(pbArray.get(i)) && bodyThird > bodyFirst * 0.9 && pbArray.get(i).low > pbArray.get(i-1).high))
	            isPattern = false;
	    }
	
	/*
	    Update pattern string.
	*/
	    if(isPattern)
	        _lastRecognizedPattern = "Bullish abandoned baby";
	
		return isPattern ? 3 : 0;
	}

	// Bearish abandoned baby
	public static int getBearishAbandonedBaby(List<PriceBar> pbArray, int i)
	{
		boolean isPattern = true;
	
		if(i < 2) {
		    return 0;
		}
	
	/*
	        Condition #1
	        First candle has a long body.
	        First candle is white.
	*/
	    if(!(isWhiteCandle(pbArray.get(i-2)) && hasLongBody(pbArray.get(i-2))))
	        isPattern = false;
	
	/*
	        Condition #2
	        The second is Doji.
	        The second is gap up.
	*/
	    if(isPattern && !(isDoji(pbArray.get(i-1)) && (pbArray.get(i-1).low > pbArray.get(i-2).high)))
	    {
	        isPattern = false;
	    }
	
	/*
	        Condition #3
	        Large third candle.
	        Third candle is black.
	        Third candle's high below the second candle's low.
	*/
	    if(isPattern)
	    {
	        // Mirror of the bullish case: the third high must lie below the doji's low.
	        double bodyFirst = pbArray.get(i-2).high - pbArray.get(i-2).low;
	        double bodyThird = pbArray.get(i).high - pbArray.get(i).low;
	        if(!(isBlackCandle(pbArray.get(i)) && bodyThird > bodyFirst * 0.9 && pbArray.get(i).high < pbArray.get(i-1).low))
	            isPattern = false;
	    }
	
	/*
	        Update pattern string.
	*/
	    if(isPattern)
	        _lastRecognizedPattern = "Bearish abandoned baby";
	
		return isPattern ? 3 : 0;
	}

	// Hammer
	public static int getHammerPattern(List<PriceBar> pbArray, int i)
	{
		final int BACK_DAYS = 10;
		final double ADJUST = 1.3;
		boolean isPattern = true;
	
		if(i < BACK_DAYS) {
		    return 0;
	    }
	
	    if(isPattern)
	    {
			// Lower shadow over 5 times the upper shadow and over twice the body, with the range
			// above 1.3 times the 10-bar average.
			double avgHighLow = getAvgHighLow(pbArray, BACK_DAYS, i);
			double shadowUpper = pbArray.get(i).high - Math.max(pbArray.get(i).open, pbArray.get(i).close);
			double shadowLower = Math.min(pbArray.get(i).open, pbArray.get(i).close) - pbArray.get(i).low;
			double body = Math.abs(pbArray.get(i).close - pbArray.get(i).open);
	/*
	        The range must exceed the average range, the lower shadow should be
	        at least 5 times the upper shadow and two times as large as the body of the candlestick.
	*/
			if(!((pbArray.get(i).high - pbArray.get(i).low) > ADJUST * avgHighLow && 
				(shadowLower > 5 * shadowUpper) &&
				(shadowLower > 2 * body) ) ) {
			isPattern = false;
	                
		    }
	    }
	/*
			Update pattern string.
	*/
	    if(isPattern)
	        _lastRecognizedPattern = "Hammer";
	
		return isPattern ? 1 : 0;
	}
	
    @Override
		// Set indicator configuration and reset curve color.
		public void setConfig(IndicatorConfig newConfig)
		{
			// Reset indicator's configuration.
			if(newConfig == null || 
				!(newConfig instanceof CandlestickPatternIndicatorConfig) ||
			    newConfig.getInstanceClassName().compareTo(getClass().getName()) != 0) {
				return;
			}
			
			// Configs of another type or built for another class are ignored, leaving the current
			// settings untouched.
			CandlestickPatternIndicatorConfig config = (CandlestickPatternIndicatorConfig)newConfig;
			// Color order must match the curve order: index 0 for REVERSAL+, index 1 for
			// REVERSAL-.
			ArrayList<Integer> colors = new ArrayList<Integer>();
			colors.add(config.getUpTrendReversalColor());
			colors.add(config.getDownTrendReversalColor());
			setColors(colors);

			super.setConfig(newConfig);
		}


	@Override
	protected int getForwardDirectionMinValue(int barCount) 
	{
		return 0;
	}
	
	@Override
	protected int getFetchLength(int barCount)
	{
		// No bars are fetched before the first shown one. Detectors that need 10 earlier bars
		// return 0 near the start.
		return barCount;
	}

	@Override
	protected boolean isArrayCompleted(int indicatorCurveIndex, int newArrayLength)
	{
		// Completed once the index reaches the new array length.
		return indicatorCurveIndex >= newArrayLength;
	}

	@Override
	protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> OC, List<PriceBar> prices,
			                                                                                int i, int indicatorCurveIndex)
	{
		int length = 0;
		
		switch(indicatorCurveIndex)
		{
		case 0:
			length = getBullTrendReversalPattern(prices, i);
			break;
		case 1:
			length = getBearTrendReversalPattern(prices, i);
			break;
		default:
			break;
		}

		// A pattern whose earlier bars already carry a mark on this curve is dropped, so
		// overlapping patterns are not drawn twice. This expects this curve's points to already
		// hold entries at i-length+1..i-1.
		if( length > 0) {
			// The earlier bars of the pattern must not carry another mark.
			boolean validPattern = true;
			for(int j = 0; j < length - 1; j++) {
			   if(!((PriceBar) OC.get(indicatorCurveIndex).points.get(i - j - 1)).empty) {
				   validPattern = false;
				   break;
			   }
			}	
			
			if(validPattern) {
				double max = Double.MIN_VALUE;
			    double min = Double.MAX_VALUE;

		    	// Bounds cover the whole pattern, the length bars ending at i.
		    	for(int j = 0; j < length; j++) {
				   max = Math.max(max, prices.get(i - j).high);
				   min = Math.min(min, prices.get(i - j).low);
				}

				// Make pattern mark dash-line represenstation
				double open = max; // Only the first bar of the mark gets an open price.
				double high = max;
				double low = min;
				// Layout for length 3: bar i-2 has open=max and close NaN, bar i-1 has both NaN,
				// and bar i has open NaN and close=min, forming one line from top to bottom.
				double close = low;

			   // Clear curve value
				for(int j = i - length + 1; j < i; j++) {

				  // Remove the Bar for j index. 
				  OC.get(indicatorCurveIndex).points.remove(j);

				  // Insert new Bar
			      OC.get(indicatorCurveIndex).points.add(j, new PriceBar(open, high, low, Double.NaN, 0.0, prices.get(j).time, false, _lastRecognizedPattern));
			      open = Double.NaN;
				}			

			
			   // A single-bar pattern gets its open price on the last bar.
		       if(length <= 1) {
			       open = high;
		       }

			   // The label is the name set by the detector that just returned length.
			   PriceBar p = new PriceBar(open, high, low, close, 0.0, prices.get(i).time, false, _lastRecognizedPattern);

			   // Real drawing data.
			   return p;
			}
		}
		
		// No pattern, or an overlap with an existing mark, leaves this bar without a point.
		return null;
	}

	@Override
	protected SeriesType getCurveType(int indicatorCurveIndex) {
		return SeriesType.MarkBars;
	}

	@Override
	protected void initializeCurveNames() {
       ArrayList<String> names = new ArrayList<String>();
       names.add("REVERSAL+");
       names.add("REVERSAL-");
       setCurveNames(names);
   }
}
