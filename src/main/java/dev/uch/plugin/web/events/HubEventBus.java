package dev.uch.plugin.web.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * In-process fan-out of hub events; a failing subscriber does not stop the others.
 */
public final class HubEventBus {

    private static final Logger LOG = Logger.getLogger(HubEventBus.class.getName());

    /**
     * Copy-on-write, so publish walks a snapshot and subscribing or closing a handle mid-publish
     * does not throw.
     */
    private final List<Consumer<HubEvent>> subscribers = new CopyOnWriteArrayList<>();

    /** Closing the returned handle ends the subscription. */
    public AutoCloseable subscribe(Consumer<HubEvent> subscriber) {
        subscribers.add(subscriber);
        // remove drops one registration only, so a consumer subscribed twice needs both handles
        // closed.
        return () -> subscribers.remove(subscriber);
    }

    public void publish(HubEvent event) {
        for (Consumer<HubEvent> s : subscribers) {
            try {
                s.accept(event);
            } catch (RuntimeException e) {
                LOG.warning("UCH: event subscriber failed: " + e);
            }
        }
    }
}
