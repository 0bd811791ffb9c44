/*
 * Checks an edited value; allowsEmpty decides whether the editor's key listener accepts a sign.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

public interface PrefValidator {
	boolean allowsEmpty();
	boolean isValid(Object newValue);
}
