/*
 * Marker interface in the FunctionType family, declaring no methods at all.
 */
package functional;

import functions.FunctionType;

public interface Validator extends FunctionType {
}
