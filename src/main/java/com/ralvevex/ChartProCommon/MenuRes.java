/*
 * Copies the generated R.menu ids into named constants on an abstract holder. Each value follows
 * its resource file name, so renaming a menu file changes only the right-hand side here.
 */
package com.ralvevex.ChartProCommon;

/**
 * Menu resource ids by name (file names are lower case).
 */
public abstract class MenuRes {
	public static final int alertHelp = R.menu.alert_help;
	public static final int g = R.menu.g;
	public static final int generalSettingsMenu = R.menu.general_settings_menu;
	public static final int indicatorList = R.menu.indicator_list;
	public static final int itemListMenu = R.menu.item_list_menu;
	public static final int orderList = R.menu.order_list;
	public static final int symbolViewMenu = R.menu.symbol_view_menu;
}
