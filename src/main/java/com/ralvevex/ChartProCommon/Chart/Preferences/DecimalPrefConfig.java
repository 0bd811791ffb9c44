/*
 * Validates a decimal preference strictly between 0 and 20, e.g. 0.5 passes and 20 fails; empty
 * input is refused.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

public class DecimalPrefConfig implements PrefValidator {								
	
	public DecimalPrefConfig() {
		super();
	}

	@Override
	public boolean allowsEmpty() {
		return false;
	}

	@Override
	public boolean isValid(Object newValue) {
		double d = Double.parseDouble(newValue.toString());
		return d > 0 && d < 20;
	}
	
}
