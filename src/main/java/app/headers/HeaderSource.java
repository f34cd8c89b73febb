/*
 * A read-only view of named headers, their keys and an optional raw body.
 */
package app.headers;

import java.util.Iterator;

public interface HeaderSource {
    String getHeader(String header);

    Iterator<String> keys();

    byte[] getBody();

    boolean hasHeader(String header);
}
