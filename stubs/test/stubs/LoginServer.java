/*
 * Stand-in for the login server, a sign-in service outside the app: a small HTTPS server on
 * 127.0.0.1:443 (stubs/hosts points server.example here) that answers the app's key request for
 * the users listed in stubs/users.csv. Tests and the start run it in-process; main() runs it alone.
 * Its certificate is made by build/resources.sh.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LoginServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;
    /** The headers of the last request answered. */
    public static volatile Headers lastHeaders;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/weigh/api/goldKeyApplication", LoginServer::answer);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** GET ?getGoldKeyUser&cellphone=X: the user's key for a listed cellphone, else code 1. */
    private static void answer(HttpExchange exchange) throws IOException {
        lastHeaders = exchange.getRequestHeaders();
        String cellphone = null;
        for (String part : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            if (part.startsWith("cellphone=")) {
                cellphone = URLDecoder.decode(part.substring("cellphone=".length()), StandardCharsets.UTF_8);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", 1);
        for (String line : Files.readAllLines(Paths.get("stubs/users.csv"))) {
            String[] user = line.split(",");
            if (!line.startsWith("#") && user[0].equals(cellphone)) {
                Map<String, String> data = new LinkedHashMap<>();
                data.put("goldKeyUser", user[1]);
                data.put("serialNumber", user[2]);
                data.put("hex", user[3]);
                reply.put("code", 0);
                reply.put("data", data);
            }
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("login server stand-in on https://127.0.0.1:443/");
    }
}
