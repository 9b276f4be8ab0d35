package dev.uch.plugin.web.events;

import io.javalin.http.sse.SseClient;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the open SSE clients and sends each event to all of them. */
public final class SseBroadcaster {

    private final Set<SseClient> clients = ConcurrentHashMap.newKeySet();

    public void register(SseClient client) {
        // keepAlive holds the response open after the handler returns, so later broadcasts can
        // still reach the client.
        client.keepAlive();
        client.onClose(() -> clients.remove(client));
        clients.add(client);
    }

    public void broadcast(HubEvent event) {
        for (SseClient c : clients) {
            // Terminated clients that never fired onClose are dropped here; the concurrent key set
            // permits removal while iterating.
            if (c.terminated()) clients.remove(c);
            else c.sendEvent(event.type(), event);
        }
    }
}
