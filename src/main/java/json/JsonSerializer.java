package json;

import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * Writes a map, with its nested maps, lists and values, as JSON text through json-smart.
 */
public final class JsonSerializer {
    public static String serialize(Map<String, ?> map, JsonOptions options) {
        return JSONObject.toJSONString(map, options.style);
    }
}
