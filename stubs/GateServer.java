// Stand-in for the remote-access server and the gate, which cannot be had here: it answers
// check.php from the accounts in stubs/accounts, by the host that it is asked at, and serves
// a plain page for the gate's web pages. Start it alone from the project's root (as root, port 80):
//   java stubs/GateServer.java [name of the gate on the local network, default home]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GateServer {

    static final String DOMAIN = "remote-access.example";
    static final Set<String> PAGES = Set.of("/signin.php", "/signup.php", "/forgot.php");

    final List<String[]> accounts;
    final String localGate;
    final HttpServer server;

    GateServer(String localGate) throws IOException {
        this.localGate = localGate;
        accounts = Files.readAllLines(Path.of("stubs/accounts")).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.trim().split("\\s+")).collect(Collectors.toList());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
    }

    public static GateServer start(String localGate) throws IOException {
        GateServer gate = new GateServer(localGate);
        gate.server.start();
        return gate;
    }

    public void stop() {
        server.stop(0);
    }

    // remote-access.example names the user's gate, <gate>.remote-access.example signs in there,
    // any other host is the gate on the local network
    String check(String host, String email, String password) {
        boolean remote = host.equals(DOMAIN);
        boolean local = !remote && !host.endsWith("." + DOMAIN);
        String gate = remote ? null : local ? localGate : host.substring(0, host.length() - DOMAIN.length() - 1);
        List<String[]> known = accounts.stream().filter(a -> gate == null || a[2].equals(gate)).collect(Collectors.toList());
        if (local && email.equals("reg") && password.equals("reg")) {
            return known.isEmpty() ? "oyHOpPWASg49reg" : "return";
        }
        String[] account = known.stream().filter(a -> a[0].equals(email)).findFirst().orElse(null);
        if (account == null) {
            return "oyHOpPWASg49login";
        }
        if (!account[1].equals(password)) {
            return "oyHOpPWASg49pass";
        }
        return remote ? "oyHOpPWASg49tonnel#" + account[2] + "#" : "oyHOpPWASg49#" + (local ? "local" : gate) + "#";
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        int status = 200;
        if (path.equals("/check.php") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0].toLowerCase();
            body = check(host, form.getOrDefault("email", ""), form.getOrDefault("password", ""));
        } else if (PAGES.contains(path)) {
            body = "<html><body><h1>Gate</h1><p>" + path.substring(1) + "</p></body></html>";
        } else {
            status = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // no kept-alive connections, which would outlive a stopped stand-in in the client's pool
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "home");
        System.out.println("Stand-in gate server on http://127.0.0.1:80");
    }
}
