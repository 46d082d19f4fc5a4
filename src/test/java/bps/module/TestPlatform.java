/*
 * Starts the platform on first use and shares it across the test JVM, giving access to its Spring
 * beans and sending HTTP requests to its port. Each request carries Basic credentials for the
 * named user. One HttpClient with its own cookie store is kept per user name, so a session cookie
 * set for one user is never sent for another. get, post and multipart return the body as text,
 * while download returns raw bytes.
 */
package bps.module;

import bps.core.application.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Test helper: the platform started once for all tests, as the README's start does, on a free port
 * with an in-memory database (test.properties); HTTP requests signed in as a seeded user, each user
 * keeping his own session.
 */
public final class TestPlatform {

    /**
     * Null until the first platform() call, then kept for the rest of the JVM.
     */
    private static Launcher launcher;
    /**
     * Only touched inside the synchronized client method.
     */
    private static final Map<String, HttpClient> clients = new HashMap<>();

    private TestPlatform() {
    }

    public static synchronized Launcher platform() {
        if (launcher == null) {
            // If the resource is missing the stream is null, load throws, and the error is
            // rethrown as IllegalStateException.
            try (InputStream in = TestPlatform.class.getResourceAsStream("/test.properties")) {
                Properties p = new Properties();
                p.load(in);
                // Copied into system properties before start so that Launcher.start sees them; an
                // existing property with the same key is overwritten.
                p.forEach((k, v) -> System.setProperty((String) k, (String) v));
                // If start fails, launcher stays null and the next call tries again.
                launcher = Launcher.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return launcher;
    }

    public static <T> T bean(Class<T> type) {
        return platform().getContext().getBean(type);
    }

    public static HttpResponse<String> get(String user, String path) throws Exception {
        return send(user, request(user, path).GET());
    }

    /**
     * A form post; params are name, value, name, value...
     */
    public static HttpResponse<String> post(String user, String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // Takes pairs, so an odd count fails at params[i + 1]. Example: "a", "x y", "b", "1" gives
        // a=x+y&b=1, because URLEncoder turns a space into +.
        for (int i = 0; i < params.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(params[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return send(user, request(user, path).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    /**
     * A multipart post; a byte[] value is sent as a file named after its field.
     */
    public static HttpResponse<String> multipart(String user, String path, Object... parts) throws Exception {
        // A random boundary makes it unlikely that the delimiter also occurs inside a part.
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i += 2) {
            String name = (String) parts[i];
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"").getBytes(StandardCharsets.UTF_8));
            if (parts[i + 1] instanceof byte[]) {
                // Example: field "file" is sent with the filename file.bin.
                body.write(("; filename=\"" + name + ".bin\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.write((byte[]) parts[i + 1]);
            } else {
                // Other values are joined in as text, so a null value is sent as the four letters
                // null.
                body.write(("\r\n\r\n" + parts[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The trailing -- closes the multipart body.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(user, request(user, path).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
    }

    public static HttpResponse<byte[]> download(String user, String path) throws Exception {
        return client(user).send(request(user, path).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static HttpRequest.Builder request(String user, String path) {
        // The password is "admin" for the admin user and "user" for every other login.
        return HttpRequest.newBuilder(URI.create("http://localhost:" + platform().getPort() + path))
                .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((user + ":" + ("admin".equals(user) ? "admin" : "user")).getBytes(StandardCharsets.UTF_8)));
    }

    private static HttpResponse<String> send(String user, HttpRequest.Builder request) throws IOException, InterruptedException {
        return client(user).send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static synchronized HttpClient client(String user) {
        // The client is created once per user name and reused, which keeps that user's session
        // cookie.
        return clients.computeIfAbsent(user, u -> HttpClient.newBuilder().cookieHandler(new CookieManager()).build());
    }
}
