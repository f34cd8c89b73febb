package socketclient;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.enums.Role;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import app.headers.ValueHeaderMap;
import app.headers.ValueSource;

/**
 * A WebSocket client over Java-WebSocket. run() connects, wss included, and reads until the
 * connection ends; whoever starts it on a thread of its own keeps that thread in connectReadThread.
 * The server's handshake reaches onOpen as a ValueHeaderMap: its headers, and the status line as
 * value.
 */
public abstract class WebSocketClientBase extends WebSocketClient {
    public Thread connectReadThread;

    private final Engine engine = new Engine();

    public WebSocketClientBase(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }

    public Engine getEngine() {
        return engine;
    }

    @Override
    public final void onOpen(ServerHandshake handshake) {
        ValueHeaderMap answer = new ValueHeaderMap();
        for (Iterator<String> names = handshake.iterateHttpFields(); names.hasNext(); ) {
            String name = names.next();
            answer.headers.put(name, handshake.getFieldValue(name));
        }
        answer.value = handshake.getHttpStatus() + " " + handshake.getHttpStatusMessage();
        onOpen(answer);
    }

    public abstract void onOpen(ValueSource handshake);

    /**
     * The connection's WebSocketImpl, with the members a client drives it by.
     */
    public final class Engine {
        private WebSocketImpl connection() {
            return (WebSocketImpl) getConnection();
        }

        public Draft getDraft() {
            return connection().getDraft();
        }

        // WebSocketImpl keeps its role to itself; a client's engine always has this one.
        public Role getRole() {
            return Role.CLIENT;
        }

        public void sendFrame(Collection<Framedata> frames) {
            connection().sendFrame(frames);
        }

        public void close(int code, String message, boolean remote) {
            connection().close(code, message, remote);
        }
    }
}
