/*
 * Gathers colour resource ids from R under fixed names so other code can read them from one class.
 * The class is abstract, holds only constants and is never instantiated directly.
 */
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
	/**
	 * The green, yellow and red ids sit next to each other here.
	 */
	public static final int green = R.color.green;
	public static final int yellow = R.color.yellow;
	public static final int red = R.color.red;
	public static final int selectedItemBackground = R.color.selectedItemBackground;
	public static final int customColor1 = R.color.customColor1;
	public static final int customColor2 = R.color.customColor2;
	public static final int b = R.color.b;
	public static final int e = R.color.e;
	public static final int text = R.color.text;
}
