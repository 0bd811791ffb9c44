/*
 * Holds a public numeric code and message, with no behavior.
 */
package com.ralvevex.ChartProCommon.Chart;

class ParseError {
    public int code;
    public String message;
}
