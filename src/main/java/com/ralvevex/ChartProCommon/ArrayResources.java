/*
 * Re-exports array resource ids from R as named constants. Other code, such as Timeframe's display
 * names, reads the ids through these names.
 */
package com.ralvevex.ChartProCommon;

/**
 * Array resource ids by name.
 */
public abstract class ArrayResources {
	public static final int chartPeriodTitles = R.array.chartPeriodTitles;
	public static final int chartPeriodValues = R.array.chartPeriodValues;
	/**
	 * Indexed by Timeframe codes, so its entries must stay in code order, 0 to 10.
	 */
	public static final int compressionNames = R.array.compressionNames;
	public static final int dailyRangeLabels = R.array.dailyRangeLabels;
	public static final int intradayChartPeriodTitles = R.array.intradayChartPeriodTitles;
	public static final int intradayChartPeriodValues = R.array.intradayChartPeriodValues;
	public static final int intradayRangeLabels = R.array.intradayRangeLabels;
	public static final int itemActions = R.array.itemActions;
	public static final int joinOperators = R.array.joinOperators;
	public static final int operand1FieldNames = R.array.operand1FieldNames;
	public static final int operand1FieldValues = R.array.operand1FieldValues;
	public static final int operand2FieldNames = R.array.operand2FieldNames;
	public static final int operand2FieldValues = R.array.operand2FieldValues;
	public static final int operators = R.array.operators;
	public static final int orderPeriods = R.array.orderPeriods;
	public static final int sortOptions = R.array.sortOptions;
	public static final int templateList = R.array.templateList;
}
