/*
 * Pairs a preference group name with an optional validator for its text input.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

public class PrefConfig{
	public String name;
	public PrefValidator validator;
	
	public PrefConfig(String name, PrefValidator validator){
		this.name = name;
		this.validator = validator;
	}				
}
