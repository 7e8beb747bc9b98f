// Stand-in für den Spielserver (der echte wird hier nicht nachgebaut): nur JDK, nur Loopback.
// Vergibt Räume und Plätze, hält je Platz einen Ereignisstrom offen und spielt bei jedem Zug den
// nächsten Stand aus STATES_DIR (JSON-Dateien in Namensfolge) ab; Spielregeln kennt er keine.
// Aufruf: java stubs/Spielserver.java PORT STATES_DIR ART_DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Spielserver {
    static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final SecureRandom ZUFALL = new SecureRandom();
    static final Map<String, Raum> RAEUME = new ConcurrentHashMap<>();
    static List<Path> staende;
    static Path art;

    /** Ein offener Strom: sein Platz und die Ereignisse, die noch zu schreiben sind. */
    record Strom(int sitz, BlockingQueue<String> ereignisse) {}

    static class Raum {
        final String code;
        final String[] tokens = new String[2];
        final List<Strom> stroeme = new CopyOnWriteArrayList<>();
        int schritt = 0;
        Raum(String code) { this.code = code; }

        /** Der Platz zu [token], oder -1; ein leerer Ausweis hat keinen. */
        int sitz(String token) { return token.isEmpty() ? -1 : Arrays.asList(tokens).indexOf(token); }

        boolean online(int sitz) { return stroeme.stream().anyMatch(s -> s.sitz == sitz); }

        String stand(int sitz) throws IOException {
            String json = Files.readString(staende.get(schritt)).trim().replaceAll("\\s*\\n\\s*", " ");
            return "{\"room\":\"" + code + "\",\"you\":" + sitz + ",\"online\":[" + online(0) + "," + online(1) + "],"
                + json.substring(1);
        }

        /** Jedem offenen Strom seinen Stand schicken. */
        synchronized void senden() throws IOException {
            for (Strom s : stroeme) s.ereignisse.add("event: state\ndata: " + stand(s.sitz) + "\n\n");
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (var dateien = Files.list(Path.of(args[1]))) {
            staende = dateien.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        }
        art = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Spielserver::bearbeiten);
        server.start();
        System.out.println("Spielserver auf http://127.0.0.1:" + port + " mit " + staende.size() + " Ständen");
    }

    static void bearbeiten(HttpExchange x) throws IOException {
        try {
            String pfad = x.getRequestURI().getPath();
            String[] teile = pfad.split("/");
            if (pfad.equals("/join")) beitreten(x);
            else if (pfad.equals("/art")) {
                try (var dateien = Files.list(art)) {
                    antworten(x, 200, "[" + String.join(",", dateien.map(p -> p.getFileName().toString())
                        .filter(n -> n.endsWith(".png")).sorted().map(n -> "\"" + n.substring(0, n.length() - 4) + "\"").toList()) + "]");
                }
            } else if (pfad.startsWith("/art/") && Files.isRegularFile(art.resolve(teile[2]))) {
                byte[] bild = Files.readAllBytes(art.resolve(teile[2]));
                x.getResponseHeaders().set("Content-Type", "image/png");
                x.sendResponseHeaders(200, bild.length);
                x.getResponseBody().write(bild);
            } else if (teile.length == 4 && teile[1].equals("rooms") && RAEUME.containsKey(teile[2])) {
                Raum raum = RAEUME.get(teile[2]);
                String query = x.getRequestURI().getQuery(), body = teile[3].equals("stream") ? "" : lesen(x);
                String token = body.isEmpty() ? (query == null ? "" : query.replaceFirst("^token=", "")) : feld(body, "token");
                int sitz = raum.sitz(token);
                if (sitz < 0) fehler(x, 403, "Unbekannter Ausweis");
                else if (teile[3].equals("stream")) strom(x, raum, sitz);
                else if (teile[3].equals("action")) zug(x, raum, sitz, body);
                else fehler(x, 404, "Unbekannt: " + pfad);
            } else fehler(x, 404, "Unbekannt: " + pfad);
        } finally {
            x.close();
        }
    }

    static void beitreten(HttpExchange x) throws IOException {
        String body = lesen(x), code = feld(body, "room"), token = feld(body, "token");
        Raum raum;
        if (code.isEmpty()) {
            do {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 4; i++) b.append(CODE_CHARS.charAt(ZUFALL.nextInt(CODE_CHARS.length())));
                code = b.toString();
            } while (RAEUME.containsKey(code));
            raum = new Raum(code);
            RAEUME.put(code, raum);
        } else if ((raum = RAEUME.get(code)) == null) {
            fehler(x, 404, "Raum " + code + " gibt es nicht");
            return;
        }
        int sitz;
        synchronized (raum) {
            sitz = raum.sitz(token);
            if (sitz < 0) sitz = Arrays.asList(raum.tokens).indexOf(null);
            if (sitz < 0) {
                fehler(x, 409, "Raum " + code + " ist voll");
                return;
            }
            if (raum.tokens[sitz] == null) raum.tokens[sitz] = UUID.randomUUID().toString();
        }
        System.out.println("Beitritt: Raum " + code + ", Platz " + sitz + ", Name " + feld(body, "name"));
        antworten(x, 200, "{\"room\":\"" + code + "\",\"token\":\"" + raum.tokens[sitz] + "\",\"seat\":" + sitz + "}");
    }

    /** Hält den Strom offen: erst der Stand, dann jedes neue Ereignis, bis der Leser geht. */
    static void strom(HttpExchange x, Raum raum, int sitz) throws IOException {
        Strom s = new Strom(sitz, new LinkedBlockingQueue<>());
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        OutputStream aus = x.getResponseBody();
        raum.stroeme.add(s);
        try {
            raum.senden();
            while (true) {
                String e = s.ereignisse.poll(10, TimeUnit.SECONDS);
                aus.write((e == null ? ": da\n\n" : e).getBytes(StandardCharsets.UTF_8));
                aus.flush();
            }
        } catch (IOException | InterruptedException e) {
            // Der Leser ist gegangen.
        } finally {
            raum.stroeme.remove(s);
            raum.senden();
        }
    }

    static void zug(HttpExchange x, Raum raum, int sitz, String body) throws IOException {
        System.out.println("Zug: Raum " + raum.code + ", Platz " + sitz + ", " + body);
        synchronized (raum) {
            if (raum.schritt + 1 < staende.size()) {
                raum.schritt++;
                raum.senden();
            } else {
                String meldung = "event: error\ndata: {\"message\":\"Der Stand-in hat keinen weiteren Stand\"}\n\n";
                for (Strom s : raum.stroeme) if (s.sitz == sitz) s.ereignisse.add(meldung);
            }
        }
        antworten(x, 200, "{}");
    }

    static String lesen(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Ein Textfeld aus einem flachen JSON-Objekt, leer wenn es fehlt. */
    static String feld(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static void fehler(HttpExchange x, int status, String meldung) throws IOException {
        antworten(x, status, "{\"message\":\"" + meldung + "\"}");
    }

    static void antworten(HttpExchange x, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
    }
}
