/*
 * Generic callback mapping two arguments to one result of type R.
 */
package functional;

import functions.FunctionType;

public interface BiFunction<T1, T2, R> extends FunctionType {
    R apply(T1 first, T2 second);
}
