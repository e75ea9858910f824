// Stand-in for the library's backend server, for tests and the example host: answers from a campaigns
// file and records the requests. Arguments: <port> <campaigns file>
import com.sun.net.httpserver.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import static java.nio.charset.StandardCharsets.*;

@SuppressWarnings("unchecked")
public class CampaignServer {
    static final Map<String, List<Object>> received = new LinkedHashMap<>();
    static Map<String, Object> file;

    public static void main(String[] a) throws Exception {
        file = map(Json.parse(Files.readString(Path.of(a[1]))));
        var s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/", x -> {
            Object res = answer(x, x.getRequestURI().getPath(), x.getRequestBody().readAllBytes());
            byte[] out = Json.write(res == null ? obj() : res).getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(res == null ? 404 : 200, out.length);
            try (var o = x.getResponseBody()) { o.write(out); }
        });
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        System.out.println("CampaignServer listening on 127.0.0.1:" + a[0]);
    }

    // Synchronized; the handlers' I/O stays concurrent.
    static synchronized Object answer(HttpExchange x, String path, byte[] in) {
        if (x.getRequestMethod().equals("GET")) return path.equals("/received") ? Json.parse(Json.write(received)) : null;
        boolean shot = path.equals("/screenshots");
        Object body = shot || in.length == 0 ? null : Json.parse(new String(in, UTF_8));
        var records = received.computeIfAbsent(path, k -> new ArrayList<>());
        if (shot) {
            String page = ("" + x.getRequestURI().getRawQuery()).replaceAll("(.*&)?page=([^&]*).*|.+", "$2");
            body = obj("key", "screenshot-" + (records.size() + 1) + ".png", "page", URLDecoder.decode(page, UTF_8),
                "bytes", in.length, "png", new String(Arrays.copyOf(in, 8), ISO_8859_1).equals("\u0089PNG\r\n\u001a\n"));
        }
        var h = x.getRequestHeaders();
        records.add(obj("body", body, "apiKey", h.getFirst("X-Api-Key"), "client", Json.parse(h.getFirst("X-Client-Info"))));
        return switch (path) {
            case "/reset" -> { received.clear(); yield obj(); }
            case "/screenshots" -> obj("key", map(body).get("key"));
            case "/config" -> obj("data", config());
            case "/campaigns/trigger" -> obj("data", trigger(map(body)));
            case "/events/register", "/events/metrics", "/events", "/studies/answers", "/screenshots/data" ->
                obj("success", true);
            default -> null;
        };
    }

    static Object config() {
        var c = map(Json.parse(Json.write(file)));
        for (var k : List.of("flows", "studies", "journeys")) {
            list(c.get(k)).forEach(o -> map(o).keySet().retainAll(List.of("id", "flowType", "triggerEvents", "conditions")));
        }
        return c;
    }

    static Object trigger(Map<String, Object> b) {
        var d = obj("campaignType", "NONE");
        for (Object o : list(b.get("campaigns"))) {
            Object id = map(o).get("id");
            String t = "" + map(o).get("type"), key = t.equals("FLOW") ? "newFlowsNotShown" : "newJourneysNotEntered";
            var all = new ArrayList<>(list(file.get(t.equals("STUDY") ? "studies" : t.toLowerCase() + "s")));
            if (t.equals("FLOW")) list(file.get("journeys")).forEach(j -> all.add(nextFlow(map(j))));
            var e = all.stream().map(CampaignServer::map).filter(f -> Objects.equals(id, f.get("id"))).findFirst().orElse(null);
            if (e == null) continue;
            if (Boolean.TRUE.equals(e.get("controlGroup"))) {
                if (!t.equals("STUDY")) ((List<Object>) d.computeIfAbsent(key, k -> new ArrayList<>())).add(id);
                continue;
            }
            if (!d.get("campaignType").equals("NONE")) continue;
            var c = t.equals("FLOW") ? obj("flowId", id, "flowSteps", List.of(), "labels", null, "journeyId", null)
                : t.equals("STUDY") ? obj("studyId", id, "showThankYouScreen", false, "thankYouScreenText", "",
                    "questions", List.of(), "delay", 0, "hidePlotline", false, "labels", null) : obj();
            c.replaceAll((k, v) -> e.getOrDefault(k.equals("flowSteps") ? "steps" : k, v));
            c.values().removeIf(Objects::isNull);
            if (t.equals("JOURNEY")) c.put("nextFlow", nextFlow(e, "steps", "controlGroup"));
            d.put("campaignType", t);
            d.put(t.toLowerCase() + "Data", c);
        }
        return d;
    }

    static Object nextFlow(Map<String, Object> journey, String... drop) {
        var n = new LinkedHashMap<>(map(journey.get("nextFlow")));
        n.keySet().removeAll(List.of(drop));
        n.put("journeyId", journey.get("id"));
        return n;
    }

    static Map<String, Object> obj(Object... kv) {
        var m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : obj(); }

    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : List.of(); }
}

// Minimal lenient JSON: objects are LinkedHashMaps, numbers Long or Double.
class Json {
    final String s;
    int i;

    Json(String s) { this.s = s; }

    static Object parse(String s) { return s == null ? null : new Json(s).value(); }

    boolean eat(char c) {
        while (i < s.length() && s.charAt(i) <= ' ') i++;
        return i < s.length() && s.charAt(i) == c && ++i > 0;
    }

    Object value() {
        if (eat('{')) {
            var m = CampaignServer.obj();
            while (!eat('}')) if (!eat(',')) m.put((String) value(), eat(':') ? value() : null);
            return m;
        }
        if (eat('[')) {
            var l = new ArrayList<>();
            while (!eat(']')) if (!eat(',')) l.add(value());
            return l;
        }
        var b = new StringBuilder();
        if (eat('"')) {
            for (char c; (c = s.charAt(i++)) != '"'; b.append(c)) {
                int k = c == '\\' ? "bfnrtu".indexOf(c = s.charAt(i++)) : -1;
                if (k >= 0) c = k == 5 ? (char) Integer.parseInt(s.substring(i, i += 4), 16) : "\b\f\n\r\t".charAt(k);
            }
            return b.toString();
        }
        while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) b.append(s.charAt(i++));
        String n = b.toString();
        return n.equals("null") ? null : n.matches("true|false") ? n.equals("true")
            : n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
    }

    static String write(Object v) {
        if (v instanceof Map<?, ?> m) return "{" + String.join(",", m.keySet().stream()
            .map(k -> write(k) + ":" + write(m.get(k))).toList()) + "}";
        if (v instanceof List<?> l) return "[" + String.join(",", l.stream().map(Json::write).toList()) + "]";
        if (!(v instanceof String s)) return "" + v;
        return '"' + String.join("", s.chars().mapToObj(c -> c < 32 || c == '"' || c == '\\'
            ? String.format("\\u%04x", c) : "" + (char) c).toList()) + '"';
    }
}
