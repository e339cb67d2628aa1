import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the score server at www.scoreserver.example, another company's server that can't
 * be had here. It answers /asp/uploadscore.asp and appends each upload's fields, one upload a
 * line, to a record file.
 *
 * Run: java stubs/ScoreServer.java [port] [record file]   (defaults: 8765, stubs/uploads.txt)
 * The game reaches it through the JVM's proxy settings, -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=8765: the request comes with its absolute URL, whose path this context matches.
 */
public class ScoreServer {

    static final String[] FIELDS = { "Game_Id", "player_phone", "player_avatar", "player_name", "Score" };

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        final String record = args.length > 1 ? args[1] : "stubs/uploads.txt";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/asp/uploadscore.asp", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                StringBuffer line = new StringBuffer();
                for (int i = 0; i < FIELDS.length; i++) {
                    line.append(i == 0 ? "" : " ").append(FIELDS[i]).append('=').append(field(query, FIELDS[i]));
                }
                synchronized (ScoreServer.class) {
                    PrintWriter out = new PrintWriter(new FileWriter(record, true));
                    out.println(line);
                    out.close();
                }
                System.out.println("upload: " + line);
                byte[] body = "OK".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        System.out.println("score server stand-in on 127.0.0.1:" + port + ", recording to " + record);
    }

    /** The decoded value of one query parameter, or an empty string when it is absent. */
    static String field(String query, String name) throws IOException {
        if (query == null) {
            return "";
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0 && pairs[i].substring(0, eq).equals(name)) {
                return URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
            }
        }
        return "";
    }
}
