/*
 * Maps names to layout resource ids from R, one constant per layout file. Screens and adapters use
 * it to inflate layouts by a name kept in one class. The class is abstract and holds only
 * constants. Most constants are camel-case forms of the lower-case file names, but a few keep the
 * file name as it is.
 */
package com.ralvevex.ChartProCommon;

/**
 * Layout resource ids by name (file names are lower case).
 */
public abstract class LayoutRes {
	public static final int P = R.layout.p;
	public static final int Q = R.layout.q;
	/**
	 * From here on each constant is the camel-case form of its layout file's name.
	 */
	public static final int actionBarCustom = R.layout.action_bar_custom;
	public static final int addOrder = R.layout.add_order;
	public static final int addTransaction = R.layout.add_transaction;
	public static final int addAlertDialog = R.layout.add_alert_dialog;
	public static final int alertConditionRow = R.layout.alert_condition_row;
	public static final int alertEditor = R.layout.alert_editor;
	public static final int alertHelp = R.layout.alert_help;
	public static final int alertHelpSection1 = R.layout.alert_help_section1;
	public static final int alertHelpSection2 = R.layout.alert_help_section2;
	public static final int alertHelpSection3 = R.layout.alert_help_section3;
	public static final int alertListItem = R.layout.alert_list_item;
	public static final int c = R.layout.c;
	public static final int changesLayout = R.layout.changes_layout;
	public static final int checkboxLayout = R.layout.checkbox_layout;
	public static final int chooseAlert = R.layout.choose_alert;
	public static final int chooseIndicator = R.layout.choose_indicator;
	public static final int d = R.layout.d;
	public static final int f = R.layout.f;
	public static final int i0 = R.layout.i0;
	public static final int indicatorConfigEditor = R.layout.indicator_config_editor;
	public static final int indicatorList = R.layout.indicator_list;
	public static final int indicatorListGroup = R.layout.indicator_list_group;
	public static final int indicatorListItem = R.layout.indicator_list_item;
	public static final int indicatorRow = R.layout.indicator_row;
	public static final int itemListRow = R.layout.item_list_row;
	public static final int itemListScreen = R.layout.item_list_screen;
	public static final int j0 = R.layout.j0;
	public static final int oauthLogin = R.layout.oauth_login;
	/**
	 * The operator spinner has two layouts, one for the item shown and one for the drop-down rows.
	 * toolSpinnerItem follows the same split.
	 */
	public static final int operatorSpinnerDropDownItem = R.layout.operator_spinner_drop_down_item;
	public static final int operatorSpinnerItem = R.layout.operator_spinner_item;
	public static final int orderDetails = R.layout.order_details;
	public static final int orderDetailsDefault = R.layout.order_details_default;
	public static final int orderList = R.layout.order_list;
	public static final int orderPreview = R.layout.order_preview;
	public static final int orderRow = R.layout.order_row;
	public static final int orderSearch = R.layout.order_search;
	public static final int panelSection = R.layout.panel_section;
	public static final int positionMenu = R.layout.position_menu;
	public static final int positionView = R.layout.position_view;
	public static final int preference = R.layout.preference;
	/**
	 * preference and preference_category keep their file names unchanged as constant names.
	 */
	public static final int preference_category = R.layout.preference_category;
	public static final int premiumBanner = R.layout.premium_banner;
	public static final int spinnerDropdownItem = R.layout.spinner_dropdown_item;
	public static final int symbolView = R.layout.symbol_view;
	public static final int templateListItem = R.layout.template_list_item;
	public static final int themeListItem = R.layout.theme_list_item;
	public static final int toolSpinnerIconItem = R.layout.tool_spinner_icon_item;
	public static final int toolSpinnerItem = R.layout.tool_spinner_item;
	/**
	 * Same layout as LayoutIds.transaction_row, reached under a different name.
	 */
	public static final int transactionRow = R.layout.transaction_row;
	/**
	 * Shares its name with the UrlConfirmNotRobot screen that ChartApplication starts.
	 */
	public static final int urlConfirmNotRobot = R.layout.url_confirm_not_robot;
}
