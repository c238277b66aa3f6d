/*
 * Stand-in for the game server and the Seq log server (neither can be had here), JDK only.
 * Serves, from a data folder:
 *   GET  /api/version           versions.json, with {base} replaced by this server's address
 *   GET  /modules/NAME.zip      the folder modules/NAME zipped
 *   POST /api/order/create      code 1000 with a new order_code for a product in prices.properties
 *   POST /api/order/status      code 1000 for an order it created; status_type 2 adds data.amount,
 *                               the product's price in cents
 *   POST /seq/api/events/raw    Seq ingestion (compact JSON, one event a line): prints each event
 * Run: java stubs/server/gameserver/StandInServer.java [dataDir] [port]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    public static final int DEFAULT_PORT = 18765;

    private final File dataDir;
    private final HttpServer server;
    private final Properties prices = new Properties();
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final AtomicInteger orderCount = new AtomicInteger();

    public StandInServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        try (InputStream in = new FileInputStream(new File(dataDir, "prices.properties"))) {
            prices.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/version", this::version);
        server.createContext("/modules/", this::module);
        server.createContext("/api/order/create", this::createOrder);
        server.createContext("/api/order/status", this::orderStatus);
        server.createContext("/seq/api/events/raw", this::seqEvents);
        server.start();
        System.out.println("[server] listening on " + base());
    }

    public String base() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void version(HttpExchange ex) throws IOException {
        String json = Files.readString(new File(dataDir, "versions.json").toPath()).replace("{base}", base());
        send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void module(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/modules/".length()).replace(".zip", "");
        Path folder = new File(dataDir, "modules/" + name).toPath();
        if (name.contains("..") || !Files.isDirectory(folder)) {
            send(ex, 404, new byte[0]);
            return;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped); Stream<Path> files = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                if (Files.isRegularFile(p)) {
                    zip.putNextEntry(new ZipEntry(folder.relativize(p).toString().replace(File.separatorChar, '/')));
                    zip.write(Files.readAllBytes(p));
                    zip.closeEntry();
                }
            }
        }
        System.out.println("[server] module " + name + ", " + zipped.size() + " bytes");
        send(ex, 200, zipped.toByteArray());
    }

    private void createOrder(HttpExchange ex) throws IOException {
        String body = body(ex);
        String productId = field(body, "product_id");
        String answer;
        if (productId == null || !prices.containsKey(productId)) {
            answer = "{\"code\":1001,\"msg\":\"unknown product\"}";
        } else {
            String orderCode = "OC" + System.currentTimeMillis() + "-" + orderCount.incrementAndGet();
            orders.put(orderCode, productId);
            answer = "{\"code\":1000,\"data\":{\"order_code\":\"" + orderCode + "\",\"product_id\":\"" + productId + "\"}}";
        }
        System.out.println("[server] create order " + body + " -> " + answer);
        send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void orderStatus(HttpExchange ex) throws IOException {
        String body = body(ex);
        String orderCode = field(body, "order_code");
        String productId = orderCode == null ? null : orders.get(orderCode);
        String answer;
        if (productId == null) {
            answer = "{\"code\":1002,\"msg\":\"unknown order\"}";
        } else if ("2".equals(field(body, "status_type"))) {
            answer = "{\"code\":1000,\"data\":{\"order_code\":\"" + orderCode + "\",\"amount\":" + prices.getProperty(productId).trim() + "}}";
        } else {
            answer = "{\"code\":1000,\"data\":{\"order_code\":\"" + orderCode + "\"}}";
        }
        System.out.println("[server] order status " + body + " -> " + answer);
        send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void seqEvents(HttpExchange ex) throws IOException {
        // Lines are printed unparsed here, so a malformed event is still answered 201, where Seq
        // rejects a payload it cannot read.
        for (String line : body(ex).split("\n")) {
            if (!line.isBlank()) {
                System.out.println("[seq] " + line);
            }
        }
        send(ex, 201, "{}".getBytes(StandardCharsets.UTF_8));
    }

    /** The value of "name" in a flat JSON object, string or number, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"([^\"]*)\"|(-?[0-9]+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(3);
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        new StandInServer(dataDir, port);
    }
}
