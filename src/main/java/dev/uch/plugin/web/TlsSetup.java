package dev.uch.plugin.web;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Logger;

/**
 * Jetty {@code Server} customization for HTTPS: one TLS connector on the configured bind address
 * and port, with the PEM certificate chain and PKCS#8 private key named in config.yml.
 */
public final class TlsSetup {

    private TlsSetup() {}

    public static void configure(Server server, WebConfig cfg, Logger log) {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        // The key store is built in memory from the PEM files.
        ssl.setKeyStore(keyStore(Path.of(cfg.tlsCertPath()), Path.of(cfg.tlsKeyPath())));
        ssl.setKeyStorePassword("");

        HttpConfiguration https = new HttpConfiguration();
        https.setSendServerVersion(false);
        https.setSendDateHeader(false);
        // Makes requests on this connector report as secure, with the https scheme.
        https.addCustomizer(new SecureRequestCustomizer());
        ServerConnector connector = new ServerConnector(server,
                new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
        connector.setHost(cfg.bindAddress());
        connector.setPort(cfg.port());
        server.addConnector(connector);
        log.info("UCH: TLS enabled with " + cfg.tlsCertPath());
    }

    private static KeyStore keyStore(Path certPem, Path keyPem) {
        try {
            // An empty PEM yields no certificates. chain[0] below then throws
            // ArrayIndexOutOfBoundsException, which is caught and wrapped.
            Certificate[] chain = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(Files.readAllBytes(certPem)))
                    .toArray(new Certificate[0]);
            // Strips the BEGIN/END lines; the MIME decoder skips line breaks. Only unencrypted
            // PKCS#8 keys parse; other formats fail with InvalidKeySpecException.
            byte[] der = Base64.getMimeDecoder().decode(Files.readString(keyPem)
                    .replaceAll("-----[A-Z ]+-----", ""));
            // The leaf certificate comes first. Its key algorithm, e.g. RSA or EC, selects the
            // KeyFactory.
            String algorithm = chain[0].getPublicKey().getAlgorithm();
            PrivateKey key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // A KeyStore must be loaded before use; null input creates an empty store.
            ks.load(null, null);
            ks.setKeyEntry("uch", key, new char[0], chain);
            return ks;
        } catch (IOException | GeneralSecurityException | ArrayIndexOutOfBoundsException e) {
            throw new IllegalStateException("UCH: cannot load TLS certificate " + certPem + " / key " + keyPem + ": " + e, e);
        }
    }
}
