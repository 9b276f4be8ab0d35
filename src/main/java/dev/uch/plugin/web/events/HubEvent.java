package dev.uch.plugin.web.events;

/**
 * Something that happened in the hub, e.g. type "config.saved" for one plugin's config file;
 * at is epoch milliseconds.
 */
public record HubEvent(String type, String plugin, String config, String detail, long at) {

    /**
     * Stamps the current wall-clock time; plugin, config and detail may be null, as the rescan
     * event shows.
     */
    public static HubEvent of(String type, String plugin, String config, String detail) {
        return new HubEvent(type, plugin, config, detail, System.currentTimeMillis());
    }
}
