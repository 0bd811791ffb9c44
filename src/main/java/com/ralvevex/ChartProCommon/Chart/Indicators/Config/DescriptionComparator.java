/*
 * Orders IndicatorConfig objects alphabetically by description, using the natural String order of
 * getDescription.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import java.util.Comparator;

class DescriptionComparator implements Comparator{
	public int compareDescriptions(IndicatorConfig a, IndicatorConfig b){
		return a.getDescription().compareTo(b.getDescription());
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		// Arguments that are not IndicatorConfig throw ClassCastException.
		return compareDescriptions((IndicatorConfig) o1, (IndicatorConfig) o2);
	}
}
