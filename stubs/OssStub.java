/*
 * OssStub：阿里云 OSS 的本地替身（stand-in），不是 OSS 本身。
 * 对象只存在内存中，只监听 127.0.0.1，只提供 CepingFileServiceOss 调用到的接口（路径风格 /<bucket>/<key>）：
 * 上传对象、下载对象（不存在时 404 NoSuchKey）、初始化分片上传、上传分片、完成分片上传（按分片号拼接），
 * 以及预签名 URL 的 GET。不校验签名。
 * 单独运行：java stubs/OssStub.java PORT（PORT 为 0 时随机选端口），启动后打印实际监听的地址。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class OssStub {
    /** 对象：路径 /<bucket>/<key> 到内容 */
    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();
    /** 分片上传：uploadId 到（分片号到内容），分片号有序 */
    private static final Map<String, Map<Integer, byte[]>> UPLOADS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", OssStub::handle);
        server.start();
        System.out.println("OssStub listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // HttpServer 已解开 chunked 编码
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            if ("PUT".equals(method) && query.containsKey("uploadId")) {
                // An unknown uploadId throws here, while OSS answers 404 NoSuchUpload.
                UPLOADS.get(query.get("uploadId")).put(Integer.valueOf(query.get("partNumber")), body);
                send(exchange, 200, etag(body), new byte[0]);
            } else if ("PUT".equals(method)) {
                OBJECTS.put(path, body);
                send(exchange, 200, etag(body), new byte[0]);
            } else if ("POST".equals(method) && query.containsKey("uploads")) {
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                UPLOADS.put(uploadId, new ConcurrentSkipListMap<>());
                sendXml(exchange, 200, "<InitiateMultipartUploadResult>" + location(path)
                        + "<UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if ("POST".equals(method) && query.containsKey("uploadId")) {
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                // The part list in the request body is ignored and every stored part is joined in
                // part-number order, while OSS assembles only the parts that list names.
                for (byte[] part : UPLOADS.remove(query.get("uploadId")).values()) {
                    joined.write(part);
                }
                OBJECTS.put(path, joined.toByteArray());
                // The ETag is the MD5 of the whole joined object, while OSS gives multipart
                // objects an ETag that is not a plain content MD5.
                sendXml(exchange, 200, "<CompleteMultipartUploadResult>" + location(path)
                        + "<ETag>" + etag(joined.toByteArray()) + "</ETag></CompleteMultipartUploadResult>");
            } else if ("GET".equals(method) && OBJECTS.containsKey(path)) {
                byte[] data = OBJECTS.get(path);
                send(exchange, 200, etag(data), data);
            } else if ("GET".equals(method)) {
                sendXml(exchange, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist."
                        + "</Message><RequestId>stub</RequestId><HostId>127.0.0.1</HostId></Error>");
            } else {
                // Methods such as HEAD and DELETE get 405 here, while OSS supports both.
                send(exchange, 405, null, new byte[0]);
            }
        }
    }

    /** 路径 /<bucket>/<key> 拆成 Bucket 和 Key 两个元素 */
    private static String location(String path) {
        String[] bucketKey = path.substring(1).split("/", 2);
        return "<Bucket>" + bucketKey[0] + "</Bucket><Key>" + bucketKey[1] + "</Key>";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
        }
        return query;
    }

    private static String etag(byte[] data) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
            return "\"" + String.format("%032X", new BigInteger(1, md5)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, status, null, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String etag, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("x-oss-request-id", "stub");
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", etag);
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        exchange.getResponseBody().write(data);
    }
}
