/*
 * Accepts a number in an inclusive min to max range; a negative minimum also makes allowsEmpty
 * true.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

public class RangePreference implements PrefValidator {

	private double min, max;
	
	public RangePreference(int min, int max){		
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean allowsEmpty() {		
		return min < 0;
	}

	@Override
	public boolean isValid(Object newValue) {
		double d = Double.parseDouble(newValue.toString());
		return d >= min && d <= max;
	}

}
