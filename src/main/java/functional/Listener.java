/*
 * Marker interface joining the FunctionType family without declaring any methods.
 */
package functional;

import functions.FunctionType;

public interface Listener extends FunctionType {
}
