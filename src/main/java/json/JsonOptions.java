package json;

import net.minidev.json.JSONStyle;

/**
 * How JsonSerializer writes JSON, as one of json-smart's styles.
 */
public final class JsonOptions {
    // Plain JSON: every key and string quoted.
    public static final JsonOptions DEFAULT = new JsonOptions(JSONStyle.NO_COMPRESS);

    public final JSONStyle style;

    public JsonOptions(JSONStyle style) {
        this.style = style;
    }
}
