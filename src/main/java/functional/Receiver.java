/*
 * Marker interface in the FunctionType family that declares no methods.
 */
package functional;

import functions.FunctionType;

public interface Receiver extends FunctionType {
}
