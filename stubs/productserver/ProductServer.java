/*
 * Stand-in for the audio product server that product/ProductApi talks to, which can't be had here.
 * It serves a data folder (stubs/productserver/data) with one folder per product, named by the
 * product's server id, holding product.json and the product's sample files:
 *   GET  /product?locale=          the JSON array of every product.json, with an Etag; 304 when
 *                                  If-None-Match matches it (one catalog for every locale)
 *   POST /purchase, /purchase/amazon  records a purchase of the free product (type 0) named by
 *                                  "productId" and answers {"purchaseId": ...}; an unknown product
 *                                  gets 404, a paid one 402: no store receipt can be verified here,
 *                                  so a paid product stays unpaid
 *   GET  /purchase/<id>            a zip of the purchased product's sample files, named by
 *                                  Content-Disposition; an unknown purchase gets 404
 *   GET  /assets/sample/<file>     one sample file
 * Run alone: java -cp target/classes productserver.ProductServer [port] [data folder]
 */
package productserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ProductServer {
    private static final Pattern PRODUCT_ID = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern FREE = Pattern.compile("\"type\"\\s*:\\s*0\\b");

    private final HttpServer server;
    private final File data;
    /** Purchase id to the product folder it bought. */
    private final Map<String, File> purchases = new ConcurrentHashMap<>();

    /** Starts serving data on this machine's loopback address; port 0 takes a free port. */
    public ProductServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ProductServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** The base URL for the product_server_url setting. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(method) && path.equals("/product")) {
                catalog(exchange);
            } else if ("POST".equals(method) && (path.equals("/purchase") || path.equals("/purchase/amazon"))) {
                purchase(exchange);
            } else if ("GET".equals(method) && path.startsWith("/purchase/")) {
                download(exchange, purchases.get(path.substring("/purchase/".length())));
            } else if ("GET".equals(method) && path.startsWith("/assets/sample/")) {
                sample(exchange, path.substring("/assets/sample/".length()));
            } else {
                send(exchange, 404, null, null);
            }
        } finally {
            exchange.close();
        }
    }

    private void catalog(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (File product : products()) {
            File info = new File(product, "product.json");
            if (info.isFile()) {
                json.append(json.length() > 1 ? "," : "").append(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8).trim());
            }
        }
        byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + sha1(body) + "\"";
        exchange.getResponseHeaders().set("Etag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null, null);
        } else {
            send(exchange, 200, "application/json; charset=UTF-8", body);
        }
    }

    private void purchase(HttpExchange exchange) throws IOException {
        Matcher matcher = PRODUCT_ID.matcher(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        File product = matcher.find() ? product(matcher.group(1)) : null;
        if (product == null) {
            send(exchange, 404, "application/json", "{\"error\":\"unknown product\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!FREE.matcher(new String(Files.readAllBytes(new File(product, "product.json").toPath()), StandardCharsets.UTF_8)).find()) {
            send(exchange, 402, "application/json", "{\"error\":\"payment required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String purchaseId = UUID.randomUUID().toString();
        purchases.put(purchaseId, product);
        send(exchange, 200, "application/json", ("{\"purchaseId\":\"" + purchaseId + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange, File product) throws IOException {
        if (product == null) {
            send(exchange, 404, null, null);
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (File file : samples(product)) {
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"product" + product.getName() + ".zip\"");
        send(exchange, 200, "application/zip", zip.toByteArray());
    }

    private void sample(HttpExchange exchange, String name) throws IOException {
        for (File product : products()) {
            for (File file : samples(product)) {
                if (file.getName().equals(name)) {
                    send(exchange, 200, "audio/wav", Files.readAllBytes(file.toPath()));
                    return;
                }
            }
        }
        send(exchange, 404, null, null);
    }

    private File[] products() {
        File[] products = data.listFiles(File::isDirectory);
        products = products != null ? products : new File[0];
        Arrays.sort(products);
        return products;
    }

    private File product(String serverId) {
        for (File product : products()) {
            if (product.getName().equals(serverId)) {
                return product;
            }
        }
        return null;
    }

    private static File[] samples(File product) {
        File[] files = product.listFiles(f -> f.isFile() && !f.getName().equals("product.json"));
        files = files != null ? files : new File[0];
        Arrays.sort(files);
        return files;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/productserver/data");
        System.out.println("Product server on " + new ProductServer(port, data).url() + " serving " + data);
    }
}
