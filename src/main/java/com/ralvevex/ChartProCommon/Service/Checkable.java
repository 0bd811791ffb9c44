package com.ralvevex.ChartProCommon.Service;

/**
 * A single yes/no test. What true means is left to each implementation.
 */
public interface Checkable {
    boolean check();
}
