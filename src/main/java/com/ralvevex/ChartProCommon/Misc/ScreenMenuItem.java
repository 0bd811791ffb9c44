/*
 * Value object describing one menu entry: a key, display label, target class and
 * FeatureRegistry.Feature, all set once by the constructor and read through getters.
 */
package com.ralvevex.ChartProCommon.Misc;

public class ScreenMenuItem {
	
	private Class target;
	private String label;
	private String key;
	private FeatureRegistry.Feature screen;
	private boolean requiresPremium;

	public ScreenMenuItem(String key, String label, FeatureRegistry.Feature screen, Class target, boolean requiresPremium) {
		
		this.key=key;
		this.label=label;
		this.screen=screen;
		this.target=target;
		this.requiresPremium=requiresPremium;
	}

	public String getLabel() {
		
		return label;
	}

	public Class getTarget() {
		
		return target;
	}
	
	public String getKey() { 
		
		return key;
	}
	
	public FeatureRegistry.Feature getScreen() { 
		
		return screen;
	}
}
