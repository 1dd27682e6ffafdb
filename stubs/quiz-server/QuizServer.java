// Stand-in for the quiz server at https://quiz-api.example/ (a game's and sign-in server, not
// rebuilt here). It serves game/api.php, game/auth.php and the images in img/ over HTTPS on
// 127.0.0.1:443, answering from questions.txt (served in order to each session) and accounts.txt
// beside it. Run it through ./run, which starts it with its folder as the argument.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QuizServer {
    static final List<String[]> items = new ArrayList<>();
    static final Map<String, String> accounts = new HashMap<>();
    /** The next item of each game session, by session_id. */
    static final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** The user sessions that auth.php has issued. */
    static final Set<String> userSessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        for (String line : Files.readAllLines(dir.resolve("questions.txt"))) items.add(line.split("\\|"));
        for (String line : Files.readAllLines(dir.resolve("accounts.txt"))) {
            String[] account = line.split(" ");
            accounts.put(account[0], account[1]);
        }
        char[] password = "quizpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("quiz.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/game/api.php", exchange -> reply(exchange, question(params(exchange))));
        server.createContext("/game/auth.php", exchange -> reply(exchange, auth(params(exchange))));
        server.createContext("/img/", exchange -> {
            Path image = dir.resolve("img").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(image)) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, 200, Files.readAllBytes(image));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Quiz server stand-in listening on 127.0.0.1:443");
    }

    /** The query's parameters and the form-encoded body's fields together. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** game/api.php: the session's next question or message; an unknown session gets a new one. */
    static String question(Map<String, String> params) {
        String user = params.get("user_session");
        if (user != null && !userSessions.contains(user)) return "{\"error\":\"Unknown user session\"}";
        String id = params.getOrDefault("session_id", "0");
        if (!sessions.containsKey(id)) {
            id = UUID.randomUUID().toString();
            sessions.put(id, 0);
        }
        String[] item = items.get((sessions.merge(id, 1, Integer::sum) - 1) % items.size());
        String body;
        if (item[0].equals("message")) {
            body = "\"message\":{\"img\":" + json(item[1]) + ",\"text\":" + json(item[2]) + "}";
        } else {
            body = "\"question\":{\"img\":" + json(item[1]) + ",\"answer\":" + json(item[2]) + ",\"games\":["
                    + json(item[3]) + "," + json(item[4]) + "," + json(item[5]) + "," + json(item[6]) + "]}";
        }
        return "{\"response\":{\"session_id\":" + json(id) + "," + body + "}}";
    }

    /** game/auth.php: a new user session for a known mail and its password. */
    static String auth(Map<String, String> params) {
        String password = accounts.get(params.get("username"));
        if (password == null || !password.equals(params.get("password"))) {
            return "{\"error\":\"Wrong mail or password\"}";
        }
        String session = UUID.randomUUID().toString();
        userSessions.add(session);
        return "{\"response\":{\"user_session\":" + json(session) + "}}";
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
