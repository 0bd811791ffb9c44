package com.ralvevex.ChartProCommon;

/**
 * Colour and drawable resource ids by name.
 */
public abstract class ColorIds {
	public static final int candlestickPattern = R.color.candlestickPattern;
	public static final int dmsExtraLine = R.color.dmsExtraLine;
	public static final int middleLine = R.color.middleLine;
	public static final int inactiveText = R.color.inactiveText;
	public static final int alternateRowBackground = R.color.alternateRowBackground;
	public static final int green = R.color.green;
	public static final int yellow = R.color.yellow;
	public static final int red = R.color.red;
}
