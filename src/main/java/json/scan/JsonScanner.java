package json.scan;

/**
 * Reads JSON text: new JsonScanner(text).parse() gives a JSONObject, a JSONArray, a String, a number,
 * a Boolean or null.
 */
public class JsonScanner extends AbstractStringScanner {
    public final String input;
    // The last string read.
    public String value;

    public JsonScanner(String input) {
        super(0);
        this.input = input;
    }

    @Override
    protected void next() {
        ch = ++pos < input.length() ? input.charAt(pos) : EOI;
    }

    @Override
    protected String scannedString() {
        return value;
    }
}
