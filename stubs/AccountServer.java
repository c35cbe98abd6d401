/*
 * Stand-in for the account server: HTTPS on loopback with a certificate for 127.0.0.1 that it
 * makes at start (keytool), not the real server. Users, their profiles and their PCs come from a
 * data file (stubs/accounts.txt). It tells the app's POST forms apart by their fields:
 *   usrname, passwrd (login)  -> "lsuccess:<user id>", or "lfailed:" for a wrong name or password
 *   ck=<user id> (profile)    -> "ok:" and a JSON array holding the user's profile, else "error:"
 *   idu=<user id> (PC list)   -> a JSON array of the user's PCs, "[]" for an unknown id
 * Usage: java stubs/AccountServer.java [--port 8443] [--data stubs/accounts.txt] [--dir <folder>]
 * It writes <folder>/truststore.p12 (password "changeit"), the trust store for the app side.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountServer {
    static final String[] PROFILE_KEYS = {"fname", "lname", "email", "city", "country", "gender", "birthdate", "area"};
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int port = 8443;
        Path data = Path.of("stubs", "accounts.txt");
        Path dir = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--data": data = Path.of(args[++i]); break;
                case "--dir": dir = Path.of(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        dir = dir == null ? Files.createTempDirectory("account-stand-in") : Files.createDirectories(dir);

        Map<String, String[]> users = new HashMap<>();
        Map<String, List<String[]>> pcs = new HashMap<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("user"))
                users.put(f[1], f);
            else if (f[0].equals("pc"))
                pcs.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f);
        }

        Path keyStore = dir.resolve("server.p12"), cert = dir.resolve("server.pem"), trustStore = dir.resolve("truststore.p12");
        for (Path p : new Path[] {keyStore, cert, trustStore})
            Files.deleteIfExists(p);
        keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", keyStore.toString());
        keytool("-exportcert", "-rfc", "-alias", "stand-in", "-file", cert.toString(), "-keystore", keyStore.toString());
        keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.toString(), "-keystore", trustStore.toString());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String reply;
            if (form.containsKey("usrname")) {
                String[] user = users.get(form.get("usrname"));
                boolean ok = user != null && user[2].equals(form.get("passwrd"));
                reply = ok ? "lsuccess:" + user[3] : "lfailed:Invalid username or password";
                System.out.println("login " + form.get("usrname") + ": " + (ok ? "accepted" : "refused"));
            } else if (form.containsKey("ck")) {
                String[] user = byId(users, form.get("ck"));
                reply = user == null ? "error:unknown session" : "ok:[" + profile(user) + "]";
                System.out.println("profile " + form.get("ck") + ": " + (user == null ? "unknown" : user[1]));
            } else if (form.containsKey("idu")) {
                String[] user = byId(users, form.get("idu"));
                StringBuilder list = new StringBuilder();
                for (String[] pc : user == null ? List.<String[]>of() : pcs.getOrDefault(user[1], List.of())) {
                    list.append(list.length() == 0 ? "" : ",").append(String.format("{\"name\":%s,\"os\":%s,\"online\":%s,\"localip\":%s}",
                            quote(pc[2]), quote(pc[3]), pc[4].equals("1"), quote(pc[5])));
                }
                reply = "[" + list + "]";
                System.out.println("PC list " + form.get("idu") + ": " + reply);
            } else {
                reply = "error:unknown request";
                System.out.println("unknown request " + form.keySet());
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Account stand-in listening on https://127.0.0.1:" + server.getAddress().getPort()
                + "/ trust store " + trustStore.toAbsolutePath());
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", new String(PASSWORD)));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + out);
    }

    static String[] byId(Map<String, String[]> users, String id) {
        for (String[] user : users.values())
            if (user[3].equals(id))
                return user;
        return null;
    }

    static String profile(String[] user) {
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < PROFILE_KEYS.length; i++)
            json.append(i == 0 ? "{" : ",").append(quote(PROFILE_KEYS[i])).append(':').append(quote(user[4 + i]));
        return json.append('}').toString();
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
