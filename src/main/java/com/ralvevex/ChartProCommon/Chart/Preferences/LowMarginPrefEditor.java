package com.ralvevex.ChartProCommon.Chart.Preferences;

public class LowMarginPrefEditor extends MarginPrefEditor{

	public LowMarginPrefEditor() {
		super();
	}	

	@Override
	public boolean allowsEmpty() {
		return true;
	}

	@Override
	public boolean isValid(Object newValue) {
		// Only negative values pass, and only if their magnitude lies strictly between 0 and 100.
		// For example, -5 passes; 0 and -100 fail.
		boolean ret = false;
		double v = Double.parseDouble(newValue.toString());
		if(v < 0){
			// Only negative values are accepted; their magnitude is checked as a margin
			ret = super.isValid(Math.abs(v));
		}
		return ret;
	}

}
