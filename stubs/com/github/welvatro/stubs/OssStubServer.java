/*
 * A stand-in for the Aliyun OSS service, for tests only: the cloud can't be reached from here.
 * It keeps objects in memory and answers, path-style, the requests that the real OSS SDK sends for
 * the calls AliyunOssFileSystem makes: bucket stat, object head, get, put, copy, delete, batch
 * delete and a delimited, paged listing. It ignores signatures.
 */
package com.github.welvatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OssStubServer implements AutoCloseable {

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private static final DateTimeFormatter ISO_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** An object's bytes and the time it was stored. */
    private record Blob(byte[] data, Instant modified) {
    }

    /** "bucket/key" to object, in key order. */
    private final NavigableMap<String, Blob> objects = new ConcurrentSkipListMap<>();

    private final HttpServer server;

    public OssStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Blob blob = objects.get(bucket + "/" + key);
        if (key.isEmpty() && query.containsKey("stat")) {
            long size = 0, count = 0;
            for (Blob b : bucket(bucket).values()) {
                size += b.data.length;
                count++;
            }
            xml(exchange, 200, "<BucketStat><Storage>" + size + "</Storage><ObjectCount>" + count
                    + "</ObjectCount><MultipartUploadCount>0</MultipartUploadCount><LastModifiedTime>"
                    + Instant.now().getEpochSecond() + "</LastModifiedTime></BucketStat>");
        } else if (key.isEmpty() && "GET".equals(method)) {
            list(exchange, bucket, query);
        } else if (key.isEmpty() && query.containsKey("delete")) {
            StringBuilder deleted = new StringBuilder("<DeleteResult>");
            Matcher keys = Pattern.compile("<Key>(.*?)</Key>").matcher(new String(body, StandardCharsets.UTF_8));
            while (keys.find()) {
                String deletedKey = unescape(keys.group(1));
                objects.remove(bucket + "/" + deletedKey);
                deleted.append("<Deleted><Key>").append(escape(deletedKey)).append("</Key></Deleted>");
            }
            xml(exchange, 200, deleted.append("</DeleteResult>").toString());
        } else if ("HEAD".equals(method)) {
            if (null == blob) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            headers(exchange, blob);
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(blob.data.length));
            exchange.sendResponseHeaders(200, -1);
        } else if ("GET".equals(method)) {
            if (null == blob) {
                xml(exchange, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist."
                        + "</Message><RequestId>0</RequestId><Key>" + escape(key) + "</Key></Error>");
                return;
            }
            headers(exchange, blob);
            exchange.sendResponseHeaders(200, 0 == blob.data.length ? -1 : blob.data.length);
            exchange.getResponseBody().write(blob.data);
        } else if ("PUT".equals(method)) {
            String source = exchange.getRequestHeaders().getFirst("x-oss-copy-source");
            if (null != source) {
                Blob copied = objects.get(URLDecoder.decode(source.substring(1).replace("+", "%2B"), StandardCharsets.UTF_8));
                if (null == copied) {
                    xml(exchange, 404, "<Error><Code>NoSuchKey</Code><Message>" + escape(source) + "</Message></Error>");
                    return;
                }
                blob = new Blob(copied.data, Instant.now());
                objects.put(bucket + "/" + key, blob);
                xml(exchange, 200, "<CopyObjectResult><ETag>\"" + etag(blob.data) + "\"</ETag><LastModified>"
                        + ISO_DATE.format(blob.modified) + "</LastModified></CopyObjectResult>");
                return;
            }
            blob = new Blob(body, Instant.now());
            objects.put(bucket + "/" + key, blob);
            headers(exchange, blob);
            exchange.sendResponseHeaders(200, -1);
        } else if ("DELETE".equals(method)) {
            objects.remove(bucket + "/" + key);
            exchange.sendResponseHeaders(204, -1);
        } else {
            xml(exchange, 400, "<Error><Code>InvalidRequest</Code><Message>" + method + "</Message></Error>");
        }
    }

    /** One page of a bucket's keys under prefix after marker, rolled up at the delimiter. */
    private void list(HttpExchange exchange, String bucket, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.getOrDefault("marker", "");
        String delimiter = query.getOrDefault("delimiter", "");
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "100"));
        NavigableMap<String, Blob> keys = bucket(bucket);
        Page page = page(keys, prefix, marker, delimiter, maxKeys);
        StringBuilder contents = new StringBuilder();
        StringBuilder prefixes = new StringBuilder();
        for (String name : page.names) {
            if (isCommonPrefix(name, prefix, delimiter)) {
                prefixes.append("<CommonPrefixes><Prefix>").append(escape(name)).append("</Prefix></CommonPrefixes>");
                continue;
            }
            Blob blob = keys.get(name);
            contents.append("<Contents><Key>").append(escape(name)).append("</Key><LastModified>")
                    .append(ISO_DATE.format(blob.modified)).append("</LastModified><ETag>\"").append(etag(blob.data))
                    .append("\"</ETag><Type>Normal</Type><Size>").append(blob.data.length)
                    .append("</Size><StorageClass>Standard</StorageClass><Owner/></Contents>");
        }
        StringBuilder xml = new StringBuilder("<ListBucketResult><Name>").append(bucket).append("</Name><Prefix>")
                .append(escape(prefix)).append("</Prefix><Marker>").append(escape(marker)).append("</Marker><MaxKeys>")
                .append(maxKeys).append("</MaxKeys><Delimiter>").append(escape(delimiter))
                .append("</Delimiter><IsTruncated>").append(page.truncated).append("</IsTruncated>");
        if (page.truncated) {
            xml.append("<NextMarker>").append(escape(page.names.get(page.names.size() - 1))).append("</NextMarker>");
        }
        xml.append(contents).append(prefixes);
        xml(exchange, 200, xml.append("</ListBucketResult>").toString());
    }

    /** One page of a listing, keys and common prefixes in key order, and whether more follow. */
    record Page(List<String> names, boolean truncated) {
    }

    /** Whether a name of a page is a common prefix rather than a key. */
    static boolean isCommonPrefix(String name, String prefix, String delimiter) {
        return !delimiter.isEmpty() && 0 <= name.indexOf(delimiter, prefix.length());
    }

    /**
     * Up to limit keys under prefix after marker; a key that holds the delimiter beyond the prefix
     * is rolled up to its common prefix, up to and with the delimiter.
     */
    static Page page(NavigableMap<String, ?> keys, String prefix, String marker, String delimiter, int limit) {
        List<String> names = new ArrayList<>();
        for (String key : keys.tailMap(marker, false).keySet()) {
            int end = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String name = end < 0 ? key : key.substring(0, end + delimiter.length());
            if (!key.startsWith(prefix) || name.compareTo(marker) <= 0 || names.contains(name)) {
                continue;
            }
            if (names.size() == limit) {
                return new Page(names, true);
            }
            names.add(name);
        }
        return new Page(names, false);
    }

    /** The bucket's objects, keyed by their keys alone. */
    private NavigableMap<String, Blob> bucket(String bucket) {
        NavigableMap<String, Blob> keys = new ConcurrentSkipListMap<>();
        for (Map.Entry<String, Blob> entry : objects.subMap(bucket + "/", bucket + "0").entrySet()) {
            keys.put(entry.getKey().substring(bucket.length() + 1), entry.getValue());
        }
        return keys;
    }

    private static void headers(HttpExchange exchange, Blob blob) {
        exchange.getResponseHeaders().set("ETag", "\"" + etag(blob.data) + "\"");
        exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(blob.modified));
        exchange.getResponseHeaders().set("x-oss-storage-class", "Standard");
        exchange.getResponseHeaders().set("x-oss-object-type", "Normal");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    }

    /** A tag of the bytes, as the ETag of OSS and the hash of Qiniu. */
    static String etag(byte[] data) {
        return Integer.toHexString(Arrays.hashCode(data));
    }

    private static void xml(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (null != rawQuery) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
