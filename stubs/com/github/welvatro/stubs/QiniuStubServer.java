/*
 * A stand-in for the Qiniu object storage service, for tests only: the cloud can't be reached
 * from here. It hosts one bucket in memory and answers the requests that the real Qiniu SDK sends
 * for the calls QiNiuOssFileSystem makes: stat, the v2 listing, form upload, move, delete and
 * download, all as plain HTTP on one loopback port. The SDK first asks a region service on a fixed
 * name over HTTPS; a small CONNECT relay, set as the JVM's https proxy, hands that to an HTTPS
 * server here (key and certificate in stubs/qiniu-stub.p12), whose answer names this server for
 * every other service. It ignores signatures.
 */
package com.github.welvatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QiniuStubServer implements AutoCloseable {

    public static final String KEY_STORE = "stubs/qiniu-stub.p12";

    public static final String KEY_STORE_PASSWORD = "changeit";

    /** An object's bytes, MIME type and upload time in units of 100 ns, as Qiniu gives it. */
    private record Blob(byte[] data, String mimeType, long putTime) {
    }

    private final String bucket;

    private final NavigableMap<String, Blob> objects = new ConcurrentSkipListMap<>();

    private final HttpServer http;

    private final HttpsServer uc;

    private final ServerSocket relay;

    public QiniuStubServer(String bucket) throws Exception {
        this.bucket = bucket;
        InetSocketAddress loopback = new InetSocketAddress("127.0.0.1", 0);
        http = HttpServer.create(loopback, 0);
        http.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        http.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        uc = HttpsServer.create(loopback, 0);
        uc.setHttpsConfigurator(new HttpsConfigurator(ssl));
        uc.createContext("/v3/query", exchange -> {
            try (exchange) {
                String host = "\"" + endpoint() + "\"";
                String service = "{\"src\":{\"main\":[" + host + "]},\"acc\":{\"main\":[" + host + "]}}";
                StringBuilder region = new StringBuilder("{\"hosts\":[{\"region\":\"z0\",\"ttl\":0");
                for (String name : new String[]{"up", "rs", "rsf", "api", "uc", "io", "io_src"}) {
                    region.append(",\"").append(name).append("\":").append(service);
                }
                json(exchange, 200, region.append("}]}").toString());
            }
        });
        uc.start();

        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::relay, "qiniu-stub-relay");
        accept.setDaemon(true);
        accept.start();
    }

    /** The plain HTTP address of every service, the download domain included. */
    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The port of the CONNECT relay, to be set as https.proxyPort. */
    public int proxyPort() {
        return relay.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        relay.close();
        uc.stop(0);
        http.stop(0);
    }

    /** Answers each CONNECT and then copies bytes both ways to the HTTPS server. */
    private void relay() {
        while (!relay.isClosed()) {
            try {
                Socket client = relay.accept();
                InputStream in = client.getInputStream();
                for (int matched = 0, b; matched < 4 && 0 <= (b = in.read()); ) {
                    matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
                }
                Socket server = new Socket(InetAddress.getLoopbackAddress(), uc.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, server.getOutputStream(), server);
                pipe(server.getInputStream(), client.getOutputStream(), client);
            } catch (IOException closed) {
                // the relay socket is closed, or one connection failed
            }
        }
    }

    private static void pipe(InputStream in, OutputStream out, Socket closeWhenDone) {
        Thread thread = new Thread(() -> {
            try (closeWhenDone) {
                in.transferTo(out);
            } catch (IOException done) {
                // the other side is gone
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("GET".equals(exchange.getRequestMethod())) {
            Blob blob = objects.get(path.substring(1));
            if (null == blob) {
                json(exchange, 404, "{\"error\":\"Document not found\"}");
                return;
            }
            exchange.getResponseHeaders().set("X-Reqid", "stub");
            exchange.getResponseHeaders().set("Content-Type", blob.mimeType);
            exchange.sendResponseHeaders(200, 0 == blob.data.length ? -1 : blob.data.length);
            exchange.getResponseBody().write(blob.data);
        } else if ("stat".equals(parts[0])) {
            String key = key(parts[1]);
            Blob blob = null != key ? objects.get(key) : null;
            if (null == blob) {
                json(exchange, 612, "{\"error\":\"no such file or directory\"}");
                return;
            }
            json(exchange, 200, "{" + info(blob) + "}");
        } else if ("delete".equals(parts[0])) {
            String key = key(parts[1]);
            json(exchange, null != key && null != objects.remove(key) ? 200 : 612,
                    null != key ? "{}" : "{\"error\":\"no such file or directory\"}");
        } else if ("move".equals(parts[0])) {
            String from = key(parts[1]), to = key(parts[2]);
            boolean force = 5 <= parts.length && "true".equals(parts[4]);
            if (null == from || null == to || !objects.containsKey(from)) {
                json(exchange, 612, "{\"error\":\"no such file or directory\"}");
            } else if (!force && objects.containsKey(to)) {
                json(exchange, 614, "{\"error\":\"file exists\"}");
            } else {
                objects.put(to, objects.remove(from));
                json(exchange, 200, "{}");
            }
        } else if ("v2".equals(parts[0]) && "list".equals(parts[1])) {
            Map<String, String> query = OssStubServer.query(exchange.getRequestURI().getRawQuery());
            query.putAll(OssStubServer.query(new String(body, StandardCharsets.UTF_8)));
            if (!bucket.equals(query.get("bucket"))) {
                json(exchange, 631, "{\"error\":\"no such bucket\"}");
                return;
            }
            list(exchange, query);
        } else if (parts[0].isEmpty()) {
            upload(exchange, body);
        } else {
            json(exchange, 400, "{\"error\":\"unknown request " + path + "\"}");
        }
    }

    /** The key of an entry, base64 of "bucket:key", or null where the bucket is another. */
    private String key(String entry) {
        String decoded = new String(Base64.getUrlDecoder().decode(entry), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 || !bucket.equals(decoded.substring(0, colon)) ? null : decoded.substring(colon + 1);
    }

    private static String info(Blob blob) {
        return "\"hash\":\"" + OssStubServer.etag(blob.data) + "\",\"fsize\":"
                + blob.data.length + ",\"putTime\":" + blob.putTime + ",\"mimeType\":\"" + blob.mimeType
                + "\",\"type\":0";
    }

    /** A page of keys after the marker, one JSON object a line, rolled up at the delimiter. */
    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.getOrDefault("marker", "");
        String delimiter = query.getOrDefault("delimiter", "");
        int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
        OssStubServer.Page page = OssStubServer.page(objects, prefix, marker, delimiter, limit);
        StringBuilder lines = new StringBuilder();
        for (String name : page.names()) {
            boolean dir = OssStubServer.isCommonPrefix(name, prefix, delimiter);
            boolean last = name.equals(page.names().get(page.names().size() - 1));
            lines.append(0 < lines.length() ? "\n" : "").append("{\"item\":")
                    .append(dir ? "null" : "{\"key\":\"" + escape(name) + "\"," + info(objects.get(name)) + "}")
                    .append(",\"marker\":\"").append(last && !page.truncated() ? "" : escape(name))
                    .append("\",\"dir\":\"").append(dir ? escape(name) : "").append("\"}");
        }
        json(exchange, 200, lines.toString());
    }

    /** A multipart form upload of the parts file, key and token. */
    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String form = new String(body, StandardCharsets.ISO_8859_1);
        String key = null, token = null, mimeType = "application/octet-stream";
        byte[] data = null;
        for (String part : form.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) {
                continue;
            }
            String headers = part.substring(0, split);
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            switch (name.group(1)) {
                case "key" -> key = new String(value, StandardCharsets.UTF_8);
                case "token" -> token = new String(value, StandardCharsets.UTF_8);
                case "file" -> {
                    data = value;
                    Matcher type = Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(headers);
                    mimeType = type.find() ? type.group(1) : mimeType;
                }
                default -> {
                }
            }
        }
        String[] token3 = null != token ? token.split(":") : new String[0];
        String policy = 3 == token3.length
                ? new String(Base64.getUrlDecoder().decode(token3[2]), StandardCharsets.UTF_8) : "";
        Matcher scope = Pattern.compile("\"scope\":\"([^\":]*)").matcher(policy);
        // Only the bucket part of the policy's scope is checked here, and its deadline is not read
        // at all. Qiniu itself rejects an upload whose token has expired. With a "bucket:key"
        // scope, it also rejects a key other than the one named.
        if (null == key || null == data || !scope.find() || !bucket.equals(scope.group(1))) {
            json(exchange, 401, "{\"error\":\"bad upload: key, file or token\"}");
            return;
        }
        // Any existing object under the key is always replaced here. Qiniu, given a scope of just
        // the bucket, treats the upload as add-only. It refuses a key that already holds different
        // content and answers 614.
        objects.put(key, new Blob(data, mimeType, System.currentTimeMillis() * 10000));
        json(exchange, 200, "{\"hash\":\"" + OssStubServer.etag(data)
                + "\",\"key\":\"" + escape(key) + "\"}");
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void json(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", "stub");
        exchange.sendResponseHeaders(status, 0 == bytes.length ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
