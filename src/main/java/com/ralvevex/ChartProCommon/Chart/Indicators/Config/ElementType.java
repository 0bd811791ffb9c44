/*
 * Maps each element type to and from the lowercase tag string that IndicatorElement stores under
 * its ElementType JSON key.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

/**
 * 変数の型
 */
public enum ElementType { Int, Number, Color, Enum, ;
	public static String toTag(ElementType elementType){
		String tag;
		switch(elementType){
		case Int:
			tag = "int";
			break;
		case Number:
			tag = "number";
			break;
		case Color:
			tag = "color";
			break;
		case Enum:
			tag = "enum";
			break;
		default:
			tag = "";			
		}
		return tag;
	}
	
	public static ElementType parse(String elementTypeTag){
		ElementType et;
		// Matching is exact and case-sensitive. Any unrecognised tag falls back to Int, and a null
		// tag throws NullPointerException.
		if ( elementTypeTag.compareTo("int") == 0) et = ElementType.Int;
		else if ( elementTypeTag.compareTo("number") == 0) et = ElementType.Number;
		else if ( elementTypeTag.compareTo("color") == 0) et = ElementType.Color;
		else if ( elementTypeTag.compareTo("enum") == 0) et = ElementType.Enum;
		else et = ElementType.Int;
		return et;
	}
}
