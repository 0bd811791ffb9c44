package com.ralvevex.ChartProCommon;

/**
 * Layout resource ids by name (portfolio screens).
 */
public abstract class LayoutIds {
	public static final int set_split = R.layout.set_split;
	public static final int transaction_list = R.layout.transaction_list;
	public static final int transaction_row = R.layout.transaction_row;
}
