// Stand-in for the game's high-score server: nicknames and scores kept in memory, for local testing.
// Run: java stubs/RankServer.java [port] (default 8765, loopback only). Each request is a POST with
// the query op=N; the reply is one status byte, then for some a writeUTF string:
//   op 3 (is the service there?) -> 0
//   op 2, body the nickname -> 0 registered, 3 + an offered free name when taken, 5 when refused
//   op 1, body writeUTF(nickname) and four shorts (the test's area scores), and op 0 with the
//   nickname alone -> 2 unknown nickname, 1 no scores yet, or 0 + "rank;name;date;rank;points;..."
//   anything else -> 6 + one error byte
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one shared map of registered players, in registration order, that every handler reads and
 * updates; a nickname must go through op 2 before op 1 or 0 accept it. A submitted total, the sum
 * of the four shorts, replaces the stored best only when it is higher, and then stamps today's
 * date and a running sequence number. The ranking sorts players with a total by highest total,
 * ties going to whoever set theirs first, and the reply gives the caller's place followed by at
 * most ten entries.
 */
public class RankServer {
    private static final class Player {
        final String name;
        Integer total;
        String date;
        long order;

        Player(String name) {
            this.name = name;
        }
    }

    private static final Map<String, Player> players = new LinkedHashMap<>();
    private static long scoreCount = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", RankServer::handle);
        server.start();
        System.out.println("RankServer listening on localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String op = opOf(exchange.getRequestURI().getQuery());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        String note;
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                throw new IOException("not a POST");
            }
            note = switch (op) {
                case "3" -> check(out);
                case "2" -> register(new String(body, StandardCharsets.UTF_8), out);
                case "1", "0" -> score(op.equals("1"), new DataInputStream(new ByteArrayInputStream(body)), out);
                default -> throw new IOException("unknown op");
            };
        } catch (IOException e) {
            reply.reset();
            out.write(6);
            out.write(1);
            note = e.toString();
        }
        byte[] bytes = reply.toByteArray();
        System.out.println(exchange.getRequestMethod() + " op=" + op + " (" + body.length + " bytes) -> status "
                + bytes[0] + ": " + note);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    private static String opOf(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("op=")) {
                    return pair.substring(3);
                }
            }
        }
        return "";
    }

    private static String check(DataOutputStream out) throws IOException {
        out.write(0);
        return "service up";
    }

    private static String register(String name, DataOutputStream out) throws IOException {
        if (name.length() < 3 || !name.chars().allMatch(c -> c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '\u00d1')) {
            out.write(5);
            return "bad nickname " + name;
        }
        if (players.containsKey(name)) {
            int n = 1;
            while (players.containsKey(name + n)) {
                ++n;
            }
            out.write(3);
            out.writeUTF(name + n);
            return name + " taken, offered " + name + n;
        }
        players.put(name, new Player(name));
        out.write(0);
        return "registered " + name;
    }

    private static String score(boolean submit, DataInputStream in, DataOutputStream out) throws IOException {
        String name = in.readUTF();
        Player player = players.get(name);
        if (player == null) {
            out.write(2);
            return "unknown nickname " + name;
        }
        String note = "ranking for " + name;
        if (submit) {
            int total = in.readShort() + in.readShort() + in.readShort() + in.readShort();
            note = name + " scored " + total;
            if (player.total == null || total > player.total) {
                player.total = total;
                player.date = LocalDate.now().toString();
                player.order = scoreCount++;
            }
        }
        List<Player> ranking = new ArrayList<>();
        for (Player p : players.values()) {
            if (p.total != null) {
                ranking.add(p);
            }
        }
        if (ranking.isEmpty()) {
            out.write(1);
            return note + ", no scores yet";
        }
        ranking.sort(Comparator.comparingInt((Player p) -> -p.total).thenComparingLong(p -> p.order));
        StringBuilder text = new StringBuilder();
        text.append(ranking.indexOf(player) + 1);
        for (int i = 0; i < ranking.size() && i < 10; ++i) {
            Player p = ranking.get(i);
            text.append(';').append(p.name).append(';').append(p.date).append(';').append(i + 1).append(';').append(p.total);
        }
        out.write(0);
        out.writeUTF(text.toString());
        return note + ", reply " + text;
    }
}
