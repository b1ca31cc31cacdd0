// Stand-in for the game's online leaderboard server (which can't be had): a small in-memory server on this machine.
// Run: java stubs/server/LeaderboardServer.java [port]   (default 8765, bound to 127.0.0.1 only; GloftCAOF.jad's XPlayerURL points here)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LeaderboardServer {
    /** Error codes: 1 a request it can't read, 5 a name taken (a free one follows), 25 a player with no name. */
    private static final String BAD_REQUEST = "e|1|";
    private static final String NO_NAME = "e|25|";

    private final HttpServer http;
    /** uuid -> the player's name. */
    private final Map<String, String> players = new HashMap<>();
    /** level (-1 when none was sent) -> uuid -> that player's best score on it, in the order players first scored. */
    private final Map<Integer, Map<String, Score>> boards = new HashMap<>();

    private static final class Score {
        final String uuid;
        final int level;
        int score = Integer.MIN_VALUE;
        int type;

        Score(String uuid, int level) {
            this.uuid = uuid;
            this.level = level;
        }
    }

    private LeaderboardServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port (0: a free one). */
    public static LeaderboardServer start(int port) throws IOException {
        return new LeaderboardServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LeaderboardServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Leaderboard stand-in at http://127.0.0.1:" + server.port() + "/leaderboard");
    }

    /** Every request is a GET with b=<the encoded payload>&v=1; every answer a 200 with a |-separated record. */
    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String payload = "";
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("b=")) {
                    payload = decode(parameter.substring(2));
                }
            }
        }
        byte[] body = answer(payload).getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The inverse of the client's encodePayload: characters a-z A-Z 0-9 _ - carry 6 bits each, least significant first. */
    static String decode(String text) {
        StringBuilder out = new StringBuilder();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int value = c >= 'a' && c <= 'z' ? c - 'a'
                    : c >= 'A' && c <= 'Z' ? c - 'A' + 26
                    : c >= '0' && c <= '9' ? c - '0' + 52
                    : c == '_' ? 62 : 63;
            bits |= value << count;
            count += 6;
            if (count >= 8) {
                out.append((char) (bits & 0xFF));
                bits >>= 8;
                count -= 8;
            }
        }
        return out.toString();
    }

    /** The payload is f|<request>| then key|value| pairs; the answer is f|<request>|<GGI>| then s|... or e|<code>|... */
    private synchronized String answer(String payload) {
        String[] parts = payload.split("\\|", -1);
        Map<String, String> fields = new HashMap<>();
        for (int i = 2; i + 1 < parts.length; i += 2) {
            fields.put(parts[i], parts[i + 1]);
        }
        String request = parts.length > 1 ? parts[1] : "";
        String head = "f|" + request + "|" + fields.getOrDefault("i", "") + "|";
        try {
            switch (request) {
                case "11":
                    return head + register(fields.get("u"), fields.getOrDefault("n", ""));
                case "0":
                    return head + score(fields);
                case "12":
                    return head + top(fields);
                case "13":
                    return head + around(fields);
                default:
                    return head + BAD_REQUEST;
            }
        } catch (RuntimeException e) {
            return head + BAD_REQUEST;
        }
    }

    /** Request 11: names the player, or answers the name it has when none is sent. */
    private String register(String uuid, String name) {
        String stored = players.get(uuid);
        if (name.isEmpty()) {
            return stored == null ? NO_NAME : "s|n|" + stored + "|";
        }
        if (!name.equals(stored) && players.containsValue(name)) {
            String free;
            int number = 1;
            do {
                free = name + number++;
            } while (players.containsValue(free));
            return "e|5|n|" + free + "|";
        }
        players.put(uuid, name);
        return "s|n|" + name + "|";
    }

    /** Request 0: keeps the player's best score on the level and answers its rank. */
    private String score(Map<String, String> fields) {
        String uuid = fields.get("u");
        if (!players.containsKey(uuid)) {
            return NO_NAME;
        }
        int level = level(fields);
        int score = Integer.parseInt(fields.get("s"));
        int type = Integer.parseInt(fields.get("t"));
        Score best = boards.computeIfAbsent(level, key -> new LinkedHashMap<>()).computeIfAbsent(uuid, key -> new Score(uuid, level));
        if (score > best.score) {
            best.score = score;
            best.type = type;
        }
        return "s|" + (fields.containsKey("l") ? "l|" + level + "|" : "") + "r|" + (ranked(level).indexOf(best) + 1) + "|";
    }

    /** Request 12: y|rank|name|score|level|type| for the player's own entry (n| when it has none), then the top entries. */
    private String top(Map<String, String> fields) {
        List<Score> board = ranked(level(fields));
        int own = indexOf(board, fields.get("u"));
        StringBuilder out = new StringBuilder("s|");
        if (own < 0) {
            out.append("n|");
        } else {
            Score entry = board.get(own);
            out.append("y|").append(own + 1).append('|').append(players.get(entry.uuid)).append('|')
                    .append(entry.score).append('|').append(entry.level).append('|').append(entry.type).append('|');
        }
        return entries(out, board, 0, size(fields));
    }

    /** Request 13: the entries around the player's own (from the top when it has none). */
    private String around(Map<String, String> fields) {
        List<Score> board = ranked(level(fields));
        int size = size(fields);
        int start = Math.max(0, Math.min(indexOf(board, fields.get("u")) - size / 2, board.size() - size));
        return entries(new StringBuilder("s|"), board, start, size);
    }

    /** Entries as score|name|rank| followed by two extras, level|type|. */
    private String entries(StringBuilder out, List<Score> board, int start, int size) {
        for (int i = start; i < Math.min(board.size(), start + size); i++) {
            Score entry = board.get(i);
            out.append(entry.score).append('|').append(players.get(entry.uuid)).append('|').append(i + 1).append('|')
                    .append(entry.level).append('|').append(entry.type).append('|');
        }
        return out.toString();
    }

    /** The number of entries asked for (p), at most 10. */
    private static int size(Map<String, String> fields) {
        return Math.min(10, Integer.parseInt(fields.get("p")));
    }

    private static int level(Map<String, String> fields) {
        return fields.containsKey("l") ? Integer.parseInt(fields.get("l")) : -1;
    }

    /** The level's best scores, highest first; equal scores keep the order they were first sent in. */
    private List<Score> ranked(int level) {
        List<Score> board = new ArrayList<>(boards.getOrDefault(level, new LinkedHashMap<>()).values());
        board.sort((first, second) -> Integer.compare(second.score, first.score));
        return board;
    }

    private static int indexOf(List<Score> board, String uuid) {
        for (int i = 0; i < board.size(); i++) {
            if (board.get(i).uuid.equals(uuid)) {
                return i;
            }
        }
        return -1;
    }
}
