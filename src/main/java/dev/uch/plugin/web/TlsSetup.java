package dev.uch.plugin.web;

import com.uch.shaded.jetty.server.Server;

import java.util.logging.Logger;

/**
 * Jetty {@code Server} customization for HTTPS. In this build no TLS
 * wiring is applied; it only logs that the step was skipped.
 */
public final class TlsSetup {

    private TlsSetup() {}

    public static void configure(Server server, WebConfig cfg, Logger log) {
        log.info("UCH: TLS setup skipped in skeleton build");
    }
}
