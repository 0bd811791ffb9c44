package com.ralvevex.ChartProCommon;

/**
 * Drawable and colour resource ids by name.
 */
public abstract class ColorIds2 {
	public static final int lineOptionFirstIcon = R.drawable.line_option_first_icon;
	public static final int lineOptionSecondIcon = R.drawable.line_option_second_icon;
	public static final int lineOptionThirdIcon = R.drawable.line_option_third_icon;
	public static final int textOptionFirstIcon = R.drawable.text_option_first_icon;
	public static final int textOptionSecondIcon = R.drawable.text_option_second_icon;
	public static final int textOptionThirdIcon = R.drawable.text_option_third_icon;
	public static final int headerBackground = R.drawable.header_background;
}
