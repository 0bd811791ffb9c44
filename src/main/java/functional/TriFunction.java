/*
 * Generic callback mapping three arguments to one result of type R.
 */
package functional;

import functions.FunctionType;

public interface TriFunction<T1, T2, T3, R> extends FunctionType {
    R apply(T1 first, T2 second, T3 third);
}
