package socketdraft;

import org.java_websocket.drafts.Draft_6455;

/**
 * The WebSocket protocol the SDKs speak: RFC 6455, as Java-WebSocket implements it.
 */
public class DraftProtocol extends Draft_6455 {
}
