/*
 * An Enum-typed element that also holds an array of option values and an array of display names.
 * Both arrays are passed in and returned as the same references.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

public class EnumIndicatorElement extends IndicatorElement {
	private Object[] options;
	private String[] optionNames;
	
	public EnumIndicatorElement(String name, Object value, boolean useInName, int zOrder, boolean visible, Object[] options, String[] optionNames){
		super(name, value, ElementType.Enum, useInName, zOrder, visible);
		this.options = options;
		this.optionNames = optionNames;
	}
	
	/**
	 * The short form leaves zOrder at -1 and visible at true, through the base four-argument
	 * constructor.
	 */
	public EnumIndicatorElement(String name, Object value, boolean useInName, Object[] options, String[] optionNames){
		super(name, value, ElementType.Enum, useInName);
		this.options = options;
		this.optionNames = optionNames;
	}
	
	@Override
	public IndicatorElement copy(){
		// The copy shares the options and optionNames arrays with this element instead of cloning
		// them.
		return new EnumIndicatorElement(
		getName(),
		getValue(),
		isUseInName(),
		getZOrder(),
		isVisible(),
		options,
		optionNames);
	}
	
	public Object[] getOptions(){
		return options;
	}
	
	public String[] getOptionNames(){
		return optionNames;
	}
}
