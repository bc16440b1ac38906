// Stand-in for the account-registration web service of www.messenger.example, which can't be had
// here: https on port 443 (self-signed certificate from stubs/stubs.jks, made with keytool when
// missing; the client takes the same file as its trust store). It keeps the accounts in memory.
// Run: java stubs/RegistrationService.java
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RegistrationService {
    static final String KEYSTORE = "stubs/stubs.jks";
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        if (!new File(KEYSTORE).exists()) {
            new ProcessBuilder("keytool", "-genkeypair", "-keystore", KEYSTORE, "-storepass", "changeit",
                    "-keypass", "changeit", "-alias", "www.messenger.example", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=www.messenger.example", "-ext", "SAN=dns:www.messenger.example")
                    .inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(new FileInputStream(KEYSTORE), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Set<String> accounts = new HashSet<>();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/index.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String error = null;
            for (String field : new String[] {"name", "username", "email", "password", "password2"}) {
                if (form.getOrDefault(field, "").isEmpty()) {
                    error = "Please fill in the field " + field;
                }
            }
            if (error == null && !form.get("password").equals(form.get("password2"))) {
                error = "The passwords do not match";
            }
            synchronized (accounts) {
                if (error == null && !accounts.add(form.get("username").toLowerCase())) {
                    error = "This username is already registered";
                }
            }
            String page = error == null ? "<html><body><h1>Registration Complete</h1></body></html>"
                    : "<html><body><script>alert('" + error + ".');window.history.go(-1);</script></body></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Registration stand-in on https port " + server.getAddress().getPort());
    }
}
