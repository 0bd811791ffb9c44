package com.ralvevex.ChartProCommon;

/**
 * Drawable and colour resource ids by name.
 */
public abstract class ColorIds2 {
}
