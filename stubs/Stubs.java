// Stand-in servers for the app, not the real network: the master list, the room list and the
// radioid and US-trust lookups over HTTPS on port 443, and a UDP master on port 6667 that logs
// clients in, pings them and relays voice within a room. Everything is served from stubs/data.
// Run by stubs/run.sh: java stubs/Stubs.java DATA_DIR KEYSTORE PASSWORD

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {
    static final int HTTPS_PORT = 443;
    static final int MASTER_PORT = 6667;
    static final int PING_SECONDS = 5;

    static Path data;
    static DatagramSocket master;
    /** Logged-in clients and the room each last named in a PONG ("" until then). */
    static final Map<SocketAddress, String> clients = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]);
        startHttps(args[1], args[2].toCharArray());
        startMaster();
        System.out.println("stubs ready");
    }

    // HTTPS

    static void startHttps(String keystore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Stubs::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    static void serve(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body;
            if (path.equals("/masters.json") || path.equals("/api/rooms4.json")) {
                body = Files.readString(data.resolve(path.substring(path.lastIndexOf('/') + 1)));
            } else if (path.equals("/api/dmr/user/")) {
                body = dmrUsers(parameter(query, "callsign"));
            } else if (path.equals("/api/search.php")) {
                boolean found = lines("trusted.txt").contains(parameter(query, "call").toUpperCase());
                body = "[{\"found\": \"" + found + "\"}]";
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Every entry of users.csv (id,callsign,fname) for the callsign: one callsign may hold several ids. */
    static String dmrUsers(String callsign) throws Exception {
        List<String> results = new ArrayList<>();
        List<String> users = lines("users.csv");
        for (String line : users.subList(1, users.size())) {
            String[] user = line.split(",", 3);
            if (user[1].equalsIgnoreCase(callsign)) {
                // Each result here carries only id, callsign and fname, while radioid.net's DMR
                // user lookup also returns fields such as surname, city, state and country.
                results.add("{\"id\": " + user[0] + ", \"callsign\": \"" + user[1] + "\", \"fname\": \"" + user[2] + "\"}");
            }
        }
        return "{\"count\": " + results.size() + ", \"results\": [" + String.join(", ", results) + "]}";
    }

    static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8).trim();
                }
            }
        }
        return "";
    }

    static List<String> lines(String file) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file))) {
            if (!line.isBlank()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    // UDP master

    static void startMaster() throws Exception {
        master = new DatagramSocket(new InetSocketAddress("127.0.0.1", MASTER_PORT));
        new Thread(Stubs::receive, "master").start();
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            for (SocketAddress client : clients.keySet()) {
                send("PING".getBytes(StandardCharsets.US_ASCII), client);
            }
        }, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
    }

    static void receive() {
        byte[] buffer = new byte[1024];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                master.receive(packet);
                handle(packet.getSocketAddress(), Arrays.copyOf(buffer, packet.getLength()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Fields are fixed-width and right-aligned: LOGIN call(8) code(8), PONG call(8) room(8), DPCM call(8) room(8) at 4. */
    static void handle(SocketAddress from, byte[] frame) throws Exception {
        String packet = new String(frame, StandardCharsets.ISO_8859_1);
        if (packet.startsWith("LOGIN") && packet.length() >= 21) {
            String call = packet.substring(5, 13).trim();
            String code = packet.substring(13, 21).trim();
            boolean known = lines("accounts.txt").contains(call + " " + code);
            if (known) {
                clients.putIfAbsent(from, "");
            }
            System.out.println("LOGIN " + call + (known ? " accepted" : " refused"));
            send((known ? "ACK" : "REFU").getBytes(StandardCharsets.US_ASCII), from);
        } else if (packet.startsWith("PONG") && packet.length() >= 20 && clients.containsKey(from)) {
            clients.put(from, packet.substring(12, 20).trim());
        } else if (packet.startsWith("LOGOUT")) {
            clients.remove(from);
        } else if (packet.startsWith("DPCM") && packet.length() >= 20 && clients.containsKey(from)) {
            String room = packet.substring(12, 20).trim();
            clients.forEach((client, clientRoom) -> {
                if (!client.equals(from) && clientRoom.equals(room)) {
                    send(frame, client);
                }
            });
        }
    }

    static void send(byte[] data, SocketAddress to) {
        try {
            master.send(new DatagramPacket(data, data.length, to));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
