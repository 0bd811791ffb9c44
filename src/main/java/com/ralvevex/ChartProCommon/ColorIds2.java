/*
 * Gathers drawable resource ids from R under fixed names: line and text option icons, theme
 * previews, sort arrows and other interface images. The class is abstract and holds only
 * constants, so it serves purely as a lookup table.
 */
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
	/**
	 * The four theme preview images are grouped together: classic, modern, dark and night.
	 */
	public static final int classicThemePreview = R.drawable.classic_theme_preview;
	public static final int modernThemePreview = R.drawable.modern_theme_preview;
	public static final int darkThemePreview = R.drawable.dark_theme_preview;
	public static final int nightThemePreview = R.drawable.night_theme_preview;
	public static final int dividerHandle = R.drawable.divider_handle;
	public static final int sortAscending = R.drawable.sort_ascending;
	public static final int sortDescending = R.drawable.sort_descending;
	public static final int homeIndicator = R.drawable.home_indicator;
	/**
	 * This constant keeps the file's underscore name, unlike the camel-case names around it.
	 */
	public static final int right_panel_icon = R.drawable.right_panel_icon;
	/**
	 * Same drawable as Icons.notificationIcon.
	 */
	public static final int smallIcon = R.drawable.small_icon;
}
