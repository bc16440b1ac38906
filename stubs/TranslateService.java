// Stand-in for the translation web service at translate.google.com, which can't be had here: http
// on port 80. POST /translate_t reads langpair and text from the form and answers a page with two
// textareas, the second holding the text marked with the pair, such as "[fr|en] text", HTML-escaped.
// Empty text gets an HTTP error. Run: java stubs/TranslateService.java
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TranslateService {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 80), 0);
        server.createContext("/translate_t", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String text = form.getOrDefault("text", "");
            if (text.isEmpty()) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            String page = "<html><body><form><textarea name=text>" + escape(text) + "</textarea></form>"
                    + "<div><textarea name=result readonly>" + escape("[" + form.get("langpair") + "] " + text)
                    + "</textarea></div></body></html>";
            byte[] body = page.getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Translation stand-in on http port " + server.getAddress().getPort());
    }

    // Markup characters and everything beyond ASCII become character references.
    static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '<' || c == '>' || c == '&' || c == '"' || c == '\'' || c > 126) {
                sb.append("&#").append((int) c).append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
