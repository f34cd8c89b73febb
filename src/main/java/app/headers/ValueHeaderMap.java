/*
 * A header map that also carries a single public string value, which stays null until the caller
 * assigns it.
 */
package app.headers;

public class ValueHeaderMap extends HeaderMap
        implements HeaderSource, ValueSource {
    public ValueHeaderMap() {
    }

    @Override
    public String getValue() {
        return this.value;
    }

    public String value;
}
