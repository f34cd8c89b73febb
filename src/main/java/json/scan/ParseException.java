package json.scan;

/**
 * A JSON text that cannot be read. errorType 0 is an unexpected character (unexpectedObject holds
 * it), 3 an input that ends too early.
 */
public class ParseException extends Exception {
    public final int position;
    public final int errorType;
    public final Object unexpectedObject;

    public ParseException(int position, int errorType, Object unexpectedObject) {
        super((errorType == 3 ? "Unexpected end of input" : "Unexpected '" + unexpectedObject + "'")
                + " at position " + position);
        this.position = position;
        this.errorType = errorType;
        this.unexpectedObject = unexpectedObject;
    }
}
