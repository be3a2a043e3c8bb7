// Stand-in for the merchant server's widgetDashboard endpoint, which can't be had here.
// Start: java stubs/server/WidgetDashboardServer.java PORT DIR   (listens on 127.0.0.1 only)
// GET /widgetDashboard?token=T (or with the header X-App-Token: T) answers
// {"code":1,"msg":"ok","data":...} with the shop's dashboard from DIR/T.json, read again on every
// request; a token with no file under DIR gets HTTP 401 with code 0 and a msg.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class WidgetDashboardServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/widgetDashboard", exchange -> answer(exchange, dir));
        server.start();
        System.out.println("widgetDashboard on http://127.0.0.1:" + port + "/widgetDashboard, shops in " + dir);
    }

    private static void answer(HttpExchange exchange, Path dir) throws IOException {
        String token = queryParameter(exchange.getRequestURI().getRawQuery(), "token");
        if (token == null || token.isEmpty()) {
            token = exchange.getRequestHeaders().getFirst("X-App-Token");
        }
        Path shop = token != null && token.matches("[A-Za-z0-9_-]+") ? dir.resolve(token + ".json") : null;
        int status = 401;
        String body = "{\"code\":0,\"msg\":\"登录已失效，请重新登录\"}";
        if (shop != null && Files.isRegularFile(shop)) {
            status = 200;
            body = "{\"code\":1,\"msg\":\"ok\",\"data\":" + Files.readString(shop, StandardCharsets.UTF_8).trim() + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String queryParameter(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
