package updateserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-in for the app's update server, https://print-updates.example/, which can't be had here:
 * okhttp's MockWebServer on this machine's port 443 serving, over HTTPS, the files a test or run
 * hands it (check.txt, the city zip, c.txt) and 404 for anything else. The host name reaches it
 * through stubs/hosts (surefire's -Djdk.net.hosts.file); its certificate, made when it starts, is
 * trusted through the JVM's trust-store setting. It is compiled for the tests, not into the app.
 */
public final class UpdateServer {
    public static final String HOST = "print-updates.example";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();

    /** Serves body at path (such as "/check.txt") from now on. */
    public void serve(String path, byte[] body) {
        files.put(path, body);
    }

    public void start() throws IOException, GeneralSecurityException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        trust(certificate);
        HandshakeCertificates handshake = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server.useHttps(handshake.sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                byte[] body = files.get(request.getPath());
                if (body == null) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setBody(new Buffer().write(body));
            }
        });
        server.start(443);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Makes the JVM's default trust store one that holds the server's certificate. */
    private static void trust(HeldCertificate certificate) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry(HOST, certificate.certificate());
        File file = File.createTempFile("update-server", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }
}
