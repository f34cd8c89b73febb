/*
 * A header map that carries a wildcard string. The constructor sets it to "*", and the public
 * field can be reassigned afterward.
 */
package app.headers;

public class WildcardHeaderMap extends HeaderMap
        implements HeaderSource, WildcardSource {
    public WildcardHeaderMap() {
        this.wildcard = "*";
    }

    @Override
    public String getWildcard() {
        return this.wildcard;
    }

    public String wildcard;
}
