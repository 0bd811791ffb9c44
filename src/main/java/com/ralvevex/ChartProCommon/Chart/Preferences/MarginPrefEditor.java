/*
 * Validates a margin percentage: when inclusive, 0 to 100 inclusive passes; otherwise both ends
 * are excluded, so 0 and 100 fail. Empty input is refused.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

public class MarginPrefEditor implements PrefValidator {

	private boolean inclusive = false;
			
	public MarginPrefEditor() {
		this(Boolean.FALSE);
	}
		
	public MarginPrefEditor(Boolean inclusive) {		
		this.inclusive = inclusive;
	}

	@Override
	public boolean allowsEmpty() {
		return false;
	}

	@Override
	public boolean isValid(Object newValue) {
		double v = Double.parseDouble(newValue.toString());
		return (inclusive ? (v >= 0) : (v > 0)) && (inclusive ? (v <= 100) : (v < 100));		
	}

}
