/*
 * Generic callback mapping four arguments to one result of type R.
 */
package functional;

import functions.FunctionType;

public interface QuadFunction<T1, T2, T3, T4, R> extends FunctionType {
    R apply(T1 first, T2 second, T3 third, T4 forth);
}
