/*
 * Generic callback mapping six arguments to one result of type R.
 */
package functional;

import functions.FunctionType;

public interface HexaFunction<T1, T2, T3, T4, T5, T6, R> extends FunctionType {
    R apply(T1 first, T2 second, T3 third, T4 forth, T5 fifth, T6 sixth);
}
