/*
 * A header source that also exposes a wildcard string.
 */
package app.headers;

public interface WildcardSource extends HeaderSource {
    String getWildcard();
}
