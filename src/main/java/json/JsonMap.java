package json;

import net.minidev.json.JSONObject;

/**
 * A JSON object as JsonScanner reads it; being json-smart's JSONObject, toString writes it back as
 * JSON.
 */
public class JsonMap extends JSONObject {
}
