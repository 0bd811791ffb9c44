/*
 * Accepts any value that parses as a number greater than zero; empty input is refused.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

public class NumberPreference implements PrefValidator {
	
	public NumberPreference() {
		super();
	}		

	@Override
	public boolean allowsEmpty() {		
		return false;
	}

	@Override
	public boolean isValid(Object newValue) {		
		return Double.parseDouble(newValue.toString()) > 0;
	}

}
