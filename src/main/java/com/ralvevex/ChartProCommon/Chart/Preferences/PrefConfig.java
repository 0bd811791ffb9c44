package com.ralvevex.ChartProCommon.Chart.Preferences;

/**
 * Pairs a group name with a validator. A null validator means the text is never checked.
 */
public class PrefConfig{
	public String name;
	public Preference2 validator;
	
	public PrefConfig(String name, Preference2 validator){
		this.name = name;
		this.validator = validator;
	}				
}
