package com.ralvevex.ChartProCommon;

/**
 * Colour and drawable resource ids by name.
 */
public abstract class ColorIds {
}
