/*
 * Public int resource identifiers kept as static constants; three of them copy dimension entries
 * from R.dimen.
 */
package com.ralvevex.ChartProCommon;

public abstract class ChartResources {
	public static final int RES_7F07005E = 2131165278;
	public static final int RES_7F07005F = 2131165279;
	public static final int RES_7F070060 = 2131165280;
	public static final int RES_7F070341 = 2131166017;
	public static final int edgeMargin = R.dimen.edgeMargin;
	public static final int headingTextSize = R.dimen.headingTextSize;
	public static final int tickLabelSize = R.dimen.tickLabelSize;
}
