/*
 * A header source that also exposes one string value.
 */
package app.headers;

public interface ValueSource extends HeaderSource {
    String getValue();
}
