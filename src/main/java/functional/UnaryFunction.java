package functional;

import functions.FunctionType;

public interface UnaryFunction<I, O> extends FunctionType {
    O apply(I input);
}
