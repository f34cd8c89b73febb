/*
 * Stores headers in a case-insensitive sorted map and serves them through HeaderSource. A missing
 * header reads as an empty string, and there is never a body.
 */
package app.headers;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

public class HeaderMap
        implements HeaderSource {
    public TreeMap<String, String> headers;

    public HeaderMap() {
        // CASE_INSENSITIVE_ORDER makes "Content-Type" and "content-type" the same key, so a later
        // put replaces the earlier value.
        this.headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public String getHeader(String header) {
        String value = this.headers.get(header);
        if (value == null) {
            return "";
        }
        return value;
    }

    @Override
    public Iterator<String> keys() {
        return Collections.unmodifiableSet(this.headers.keySet()).iterator();
    }

    @Override
    public byte[] getBody() {
        return null;
    }

    @Override
    public boolean hasHeader(String header) {
        return this.headers.containsKey(header);
    }
}
