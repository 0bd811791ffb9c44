package functions;

/**
 * Marker type shared by the function interfaces in functional/.
 */
public interface FunctionType {
}
