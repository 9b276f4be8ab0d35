package dev.uch.plugin.web.events;

import io.javalin.websocket.WsCloseContext;
import io.javalin.websocket.WsConnectContext;
import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsErrorContext;
import io.javalin.websocket.WsMessageContext;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the open WebSocket sessions and sends each event to all of them as JSON. */
public final class WebSocketBroadcaster {

    /**
     * Concurrent set because connect, close and error callbacks can run while broadcast iterates.
     */
    private final Set<WsContext> sessions = ConcurrentHashMap.newKeySet();

    public void onConnect(WsConnectContext ctx) { sessions.add(ctx); }

    public void onClose(WsCloseContext ctx) { sessions.remove(ctx); }

    /**
     * An errored session is dropped like a closed one, so broadcast stops sending to it.
     */
    public void onError(WsErrorContext ctx) { sessions.remove(ctx); }

    /** Clients only listen; what they send is ignored. */
    public void onMessage(WsMessageContext ctx) {}

    public void broadcast(HubEvent event) {
        for (WsContext s : sessions) {
            // Sessions that closed without reaching onClose are pruned lazily; the concurrent set
            // permits removal during iteration.
            if (s.session.isOpen()) s.send(event);
            else sessions.remove(s);
        }
    }
}
