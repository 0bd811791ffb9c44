package com.ralvevex.ChartProCommon;

/**
 * Drawable resource ids of icons.
 */
public abstract class Icons {
	public static final int notificationIcon = R.drawable.small_icon;
}
