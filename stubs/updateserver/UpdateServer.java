/*
 * Stand-in for the update server (not its code), which can't be had here: it serves version.json
 * and the firmware files under firmware/, both next to this class, over HTTPS at the app's own
 * URLs (https://updates.vendor.example/...). It listens on a free port of 127.0.0.1 and makes
 * itself this JVM's HTTPS proxy (https.proxyHost, https.proxyPort), so each request keeps its URL
 * and host name: the JVM asks for a tunnel to updates.vendor.example:443, and the stand-in answers
 * in that tunnel with the certificate in standin.p12, made for that name. The JVM trusts it by
 * -Djavax.net.ssl.trustStore=stubs/updateserver/standin.p12 -Djavax.net.ssl.trustStorePassword=standin
 * (surefire's argLine). After stop() the JVM still points at the closed port, so requests are
 * refused as by a server that is down.
 */
package updateserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class UpdateServer {

    public static final String HOST = "updates.vendor.example";
    private static final char[] PASSWORD = "standin".toCharArray();
    /**
     * How long a connection may stay silent before the stand-in drops it.
     */
    private static final int TIMEOUT = 10000;

    private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final SSLSocketFactory tls;

    private UpdateServer() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = UpdateServer.class.getResourceAsStream("standin.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
    }

    /**
     * Starts the stand-in and points this JVM's HTTPS requests at it.
     */
    public static UpdateServer start() throws IOException, GeneralSecurityException {
        UpdateServer server = new UpdateServer();
        Thread thread = new Thread(server::accept, "update-server");
        thread.setDaemon(true);
        thread.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.serverSocket.getLocalPort()));
        return server;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "update-server-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * One connection: a tunnel to HOST:443 (anything else is refused), then one GET in it.
     */
    private void serve(Socket socket) {
        try (Socket proxied = socket) {
            proxied.setSoTimeout(TIMEOUT);
            if (!readHead(proxied.getInputStream()).startsWith("CONNECT " + HOST + ":443 ")) {
                proxied.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            proxied.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket tunnel = (SSLSocket) tls.createSocket(proxied, HOST, 443, false)) {
                tunnel.setUseClientMode(false);
                String[] request = readHead(tunnel.getInputStream()).split(" ");
                // Only the data files: version.json and firmware/*.zip.
                String path = request.length > 1 ? request[1] : "";
                InputStream file = request[0].equals("GET") && path.matches("/(version\\.json|firmware/\\w+\\.zip)")
                        ? UpdateServer.class.getResourceAsStream(path.substring(1)) : null;
                respond(tunnel.getOutputStream(), file, path.endsWith(".json") ? "application/json; charset=utf-8" : "application/zip");
            }
        } catch (IOException e) {
            // The client went away or stayed silent; the connection ends.
        }
    }

    private static void respond(OutputStream out, InputStream file, String type) throws IOException {
        if (file == null) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = file) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.size()
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.writeTo(out);
        out.flush();
    }

    /**
     * Reads a request head up to its empty line, byte by byte so that nothing after it is taken,
     * and returns its first line.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        for (int b; (b = in.read()) >= 0 && head.size() < 16384; ) {
            head.write(b);
            last = last << 8 | b;
            if (last == 0x0D0A0D0A) {
                break;
            }
        }
        String text = head.toString("US-ASCII");
        int end = text.indexOf("\r\n");
        return end >= 0 ? text.substring(0, end) : text;
    }
}
