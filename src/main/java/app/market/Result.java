/*
 * Carries either a value or an error: the value constructor leaves the error flag false and the
 * code 0, while both int constructors set the flag, the second also storing a message.
 */
package app.market;

public class Result<T> {
    private T value;
    private String message;
    private int code;
    private boolean error;

    public Result(T value) {
        this.value = value;
    }

    public Result(int code) {
        this(code, null);
    }

    public Result(int code, String message) {
        this.code = code;
        this.error = true;
        this.message = message;
    }

    public T getValue() {
        return value;
    }
    public int getCode() { return code; }
    public String getMessage() { return message; }
    public boolean isError() { return error; }
}
