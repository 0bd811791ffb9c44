/*
 * Validates an integer preference against an inclusive range, 1 to 999 by default; allowsEmpty is
 * true only when the minimum is negative.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

public class IntPref implements PrefValidator{

	private int min, max;
	
	public IntPref() {
		this(1, 999);
	}
	
	public IntPref(int min, int max){
		super();
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean allowsEmpty() {		
		return min < 0;
	}

	@Override
	public boolean isValid(Object newValue) {		
		int i = Integer.parseInt(newValue.toString());
		return i >= min && i <= max;
	}	
}
