// Stand-in for the game's online ranking service: a plain JDK HTTP server on 127.0.0.1 that
// answers ScoreClient's requests (PacketCodec packets) and keeps the scores in memory while it runs.
//   java -cp target/classes RankingServer [port]      (default port 18080)

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RankingServer {
    private static final int MAX_ROWS = 5; // HighscoreTable holds five rows per board

    // "gameId board" -> nick -> best score (higher is better: the client sends negated times)
    private final Map<String, Map<String, Integer>> boards = new HashMap<String, Map<String, Integer>>();
    private final Random random = new Random();
    private int lastSession;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        RankingServer rs = new RankingServer();
        rs.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Ranking server on http://127.0.0.1:" + rs.getPort() + "/");
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free port (see getPort). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        TypedValue request = null;
        if (body.length >= 6) {
            // readPacket reads a fixed number of values per tag (1 for tags 1 and 2), fewer than the
            // requests carry; under tag 4 it reads every value up to the end, so parse it as that.
            byte tag = body[1];
            body[1] = 4;
            request = PacketCodec.readPackets(new ByteArrayInputStream(body), 1, "UTF-8")[0];
            if (request != null) {
                request.tag = tag;
            }
        }
        if (!"POST".equals(ex.getRequestMethod()) || request == null) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        TypedValue reply = answer(request.tag, request.args);
        ex.getResponseHeaders().set("X-count", reply == null ? "0" : "1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (reply != null) {
            PacketCodec.writePacket(out, reply, "UTF-8");
        }
        ex.sendResponseHeaders(200, out.size() == 0 ? -1 : out.size());
        if (out.size() > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(out.toByteArray());
            os.close();
        }
        ex.close();
    }

    private TypedValue answer(byte tag, Object[] args) {
        switch (tag) {
        case 0: // login {gameId, language} -> {sessionId, token}
            return new TypedValue((byte) 0, new Object[] { new Integer(++lastSession), Long.toHexString(random.nextLong()) });
        case 1: { // {gameId, board, sessionId, nick (left out when null), score, check, param, rows}
            Map<String, Integer> board = board(args[0] + " " + args[1]);
            String nick = args.length >= 8 ? (String) args[3] : "null";
            Integer score = (Integer) args[args.length - 4];
            Integer best = board.get(nick);
            if (best == null || score.intValue() > best.intValue()) {
                board.put(nick, score);
            }
            List<Map.Entry<String, Integer>> rows = ranked(board);
            int position = 0;
            while (!rows.get(position).getKey().equals(nick)) {
                position++;
            }
            return table(rows, position + 1, 1, MAX_ROWS);
        }
        case 2: // {gameId, board, 0, info, first rank, rows}
            return table(ranked(board(args[0] + " " + args[1])), -1, ((Integer) args[4]).intValue(), ((Integer) args[5]).intValue());
        default:
            return null;
        }
    }

    private Map<String, Integer> board(String key) {
        Map<String, Integer> board = boards.get(key);
        if (board == null) {
            board = new HashMap<String, Integer>();
            boards.put(key, board);
        }
        return board;
    }

    private static List<Map.Entry<String, Integer>> ranked(Map<String, Integer> board) {
        List<Map.Entry<String, Integer>> rows = new ArrayList<Map.Entry<String, Integer>>(board.entrySet());
        rows.sort((x, y) -> y.getValue().compareTo(x.getValue()));
        return rows;
    }

    // Reply tag 1: one Object[] {position, count, count x (rank, name, score)}
    private static TypedValue table(List<Map.Entry<String, Integer>> rows, int position, int first, int max) {
        List<Object> values = new ArrayList<Object>();
        values.add(new Integer(position));
        values.add(null);
        int count = 0;
        for (int r = Math.max(first, 1); r <= rows.size() && count < Math.min(max, MAX_ROWS); r++, count++) {
            values.add(new Integer(r));
            values.add(rows.get(r - 1).getKey());
            values.add(rows.get(r - 1).getValue());
        }
        values.set(1, new Integer(count));
        return new TypedValue((byte) 1, new Object[] { values.toArray() });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
