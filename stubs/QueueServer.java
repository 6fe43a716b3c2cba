/*
 * Stand-in for the outside analytics queue server, for runs and tests on this machine. It accepts
 * POST /events, GET /simple.gif and POST /append, prints one line per hit (method, path, the query
 * or the body, then the User-Agent) and answers 200; anything else gets 404 and a printed line.
 * Run as: java stubs/QueueServer.java PORT (0 picks a free port; the first line names it).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class QueueServer {
    private static final Set<String> ROUTES = Set.of("POST /events", "GET /simple.gif", "POST /append");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", QueueServer::handle);
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        int status = ROUTES.contains(route) ? 200 : 404;
        String detail = route.startsWith("GET") ? String.valueOf(query) : body;
        synchronized (System.out) {
            System.out.println((status == 404 ? "404 not found " : "") + route + " " + detail + " ua=" + userAgent);
            System.out.flush();
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
