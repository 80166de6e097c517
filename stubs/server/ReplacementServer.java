/*
 * Stand-in for the app's outside servers (stats.example, bs-report.example, telemetry.example,
 * widgets.service.example, reports.example), which cannot be had: one small HTTP server, state in
 * memory, that does their work from the requests the app sends. It stores the device fields and
 * snapshots uploaded to /fields and /snapshots, computes the statistics pages' ranks, counts and
 * histograms from them, pairs devices by share code and lists the monitored devices with their last
 * level and state, and records error reports and widget pings. No path of the five servers
 * collides, so one base URL (the app's system property vellavia.server.url, see
 * snapshot.report.ServerUrls) points the app at it.
 *
 * Start: java -cp target/classes server.ReplacementServer [port]   (default port 8080)
 * From Java: new ReplacementServer().start(port) ... stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReplacementServer {

    /** Keep duration told to the app by /fields: 90 days. */
    static final long MAX_KEEP_DURATION_MS = 7776000000L;
    static final int BINS = 20;

    private HttpServer http;

    // Devices by uuid; puuid -> uuid.
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> uuidByPuuid = new HashMap<>();
    // Share codes: code -> sharer puuid, sharer puuid -> code, sharer puuid -> share name.
    private final Map<String, String> sharerByCode = new HashMap<>();
    private final Map<String, String> codeBySharer = new HashMap<>();
    private final Map<String, String> shareNames = new HashMap<>();
    private final List<Pair> pairs = new ArrayList<>();
    private int nextPairId = 1;
    private final List<String> errorReports = new ArrayList<>();
    private final List<String> widgetPings = new ArrayList<>();
    private final List<Integer> receivedSnapshotIds = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    static class Snapshot {
        int id;
        long created;
        long elapsed;
        long up;
        final Map<Integer, String> changed = new HashMap<>();
    }

    static class Device {
        String uuid;
        String puuid;
        String model = "";
        final Map<Integer, String> fieldNames = new HashMap<>();
        final TreeMap<Integer, Snapshot> snapshots = new TreeMap<>();
        long remainingTime;
    }

    /** A snapshot with every field's value at that time (details hold changed values only). */
    static class State {
        long created;
        long elapsed;
        long up;
        final Map<String, String> values = new HashMap<>();

        int getInt(String name, int absent) {
            try {
                return Integer.parseInt(values.get(name).trim());
            } catch (RuntimeException e) {
                return absent;
            }
        }

        double levelPercent() {
            int level = getInt("level", -1);
            int scale = getInt("scale", 100);
            if (level < 0) return -1;
            return scale > 0 ? level * 100.0 / scale : level;
        }
    }

    static class Pair {
        int id;
        String follower;
        String target;
        String monitoringName;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ReplacementServer server = new ReplacementServer();
        server.start(port);
        System.out.println("Replacement server on http://localhost:" + server.getPort()
                + " (app setting: -Dvellavia.server.url=http://localhost:" + server.getPort() + ")");
    }

    /** Starts listening on the port (0 = any free port); see getPort(). */
    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Stops listening; not under the state's lock, which a request in flight may be waiting for. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = http;
            http = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    public synchronized int getPort() {
        return http.getAddress().getPort();
    }

    public synchronized List<String> getErrorReports() {
        return new ArrayList<>(errorReports);
    }

    public synchronized List<String> getWidgetPings() {
        return new ArrayList<>(widgetPings);
    }

    /** Ids of the snapshots received by /snapshots, in arrival order, repeats included. */
    public synchronized List<Integer> getReceivedSnapshotIds() {
        return new ArrayList<>(receivedSnapshotIds);
    }

    public synchronized int getSnapshotCount(String uuid) {
        Device d = devices.get(uuid);
        return d == null ? 0 : d.snapshots.size();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path == null) path = "";
        if (!path.startsWith("/")) path = "/" + path;
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        byte[] body = readAll(ex.getRequestBody());
        int status = 200;
        String type = "application/json; charset=utf-8";
        String answer;
        try {
            synchronized (this) {
                String[] parts = path.substring(1).split("/");
                String p0 = parts.length > 0 ? decode(parts[0]) : "";
                if (p0.equals("fields") && ("PUT".equals(method) || "POST".equals(method))) {
                    answer = Json.write(putFields(Json.parseObject(utf8(body))));
                } else if (p0.equals("snapshots") && ("PUT".equals(method) || "POST".equals(method))) {
                    putSnapshots(Json.parseObject(utf8(body)));
                    answer = "{}";
                } else if (p0.equals("stats") && parts.length == 3) {
                    String kind = parts[1];
                    String uuid = decode(parts[2]);
                    if (kind.equals("awake-for-device")) {
                        answer = Json.write(awakeStats(uuid));
                    } else if (kind.equals("load-stats-for-device")) {
                        answer = Json.write(durationStats(uuid, 0, "unload"));
                    } else if (kind.endsWith("-load-stats-for-device")) {
                        String source = kind.substring(0, kind.length() - "-load-stats-for-device".length());
                        int plugged = source.equals("ac") ? 1 : source.equals("usb") ? 2 : source.equals("wireless") ? 4 : -1;
                        if (plugged < 0) throw new NotFound();
                        answer = Json.write(durationStats(uuid, plugged, "load"));
                    } else {
                        throw new NotFound();
                    }
                } else if (p0.equals("shared")) {
                    answer = Json.write(shared(query.get("device_puid")));
                } else if (p0.equals("remove_shared")) {
                    type = "text/plain; charset=utf-8";
                    answer = removeShared(query.get("device_puid"), query.get("target_device_id"));
                } else if (p0.equals("start_share") && parts.length == 2) {
                    type = "text/plain; charset=utf-8";
                    answer = startShare(decode(parts[1]), query.get("share_name"));
                } else if (p0.equals("end_share")) {
                    type = "text/plain; charset=utf-8";
                    answer = endShare(query.get("device_puid"), query.get("code"), query.get("monitoring_name"));
                } else if (p0.equals("snapshot_history") && parts.length == 2) {
                    type = "text/csv; charset=utf-8";
                    answer = snapshotHistory(decode(parts[1]));
                } else if (p0.equals("device_history")) {
                    type = "text/html; charset=utf-8";
                    answer = deviceHistory(query.get("device"));
                } else if (p0.equals("errorReport")) {
                    errorReports.add(utf8(body));
                    type = "text/plain; charset=utf-8";
                    answer = "OK";
                } else if ((p0.equals("aw") || p0.equals("dw")) && parts.length == 2
                        || p0.equals("cw") && parts.length == 3) {
                    widgetPings.add(path);
                    type = "text/plain; charset=utf-8";
                    answer = "OK";
                } else {
                    throw new NotFound();
                }
            }
        } catch (NotFound e) {
            status = 404;
            type = "text/plain; charset=utf-8";
            answer = "NOT_FOUND";
        } catch (RuntimeException e) {
            status = 400;
            type = "text/plain; charset=utf-8";
            answer = "BAD_REQUEST " + e;
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static class NotFound extends RuntimeException {
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null || raw.isEmpty()) return result;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) result.put(decode(part), "");
            else result.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
        }
        return result;
    }

    // ---- telemetry.example ----

    private Device device(Map<String, Object> info) {
        if (info == null || info.get("uuid") == null) throw new IllegalArgumentException("device_id.uuid missing");
        String uuid = info.get("uuid").toString();
        Device d = devices.get(uuid);
        if (d == null) {
            d = new Device();
            d.uuid = uuid;
            devices.put(uuid, d);
        }
        if (info.get("puuid") != null) {
            d.puuid = info.get("puuid").toString();
            uuidByPuuid.put(d.puuid, uuid);
        }
        if (info.get("model") != null) d.model = info.get("model").toString();
        return d;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> putFields(Map<String, Object> request) {
        Device d = device((Map<String, Object>) request.get("device_id"));
        List<Object> values = (List<Object>) request.get("values");
        if (values != null) {
            for (Object o : values) {
                Map<String, Object> field = (Map<String, Object>) o;
                d.fieldNames.put(((Number) field.get("fieldId")).intValue(), String.valueOf(field.get("fieldName")));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("last_snapshot_id", d.snapshots.isEmpty() ? -1 : d.snapshots.lastKey());
        answer.put("max_keep_duration_ms", MAX_KEEP_DURATION_MS);
        answer.put("shares_state", sharesState(d.puuid));
        return answer;
    }

    private boolean sharesState(String puuid) {
        if (puuid == null) return false;
        if (codeBySharer.containsKey(puuid)) return true;
        for (Pair p : pairs) {
            if (puuid.equals(p.target) || puuid.equals(p.follower)) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void putSnapshots(Map<String, Object> request) {
        Device d = device((Map<String, Object>) request.get("device_id"));
        List<Object> values = (List<Object>) request.get("values");
        if (values != null) {
            for (Object o : values) {
                Map<String, Object> v = (Map<String, Object>) o;
                int id = ((Number) v.get("_id")).intValue();
                receivedSnapshotIds.add(id);
                Snapshot s = d.snapshots.get(id);
                if (s == null) {
                    s = new Snapshot();
                    s.id = id;
                    d.snapshots.put(id, s);
                }
                s.created = longOf(v.get("created_date"));
                s.elapsed = longOf(v.get("elapsedTime"));
                s.up = longOf(v.get("upTime"));
            }
        }
        List<Object> details = (List<Object>) request.get("details");
        if (details != null) {
            for (Object o : details) {
                Map<String, Object> v = (Map<String, Object>) o;
                Snapshot s = d.snapshots.get(((Number) v.get("snapshot_id")).intValue());
                if (s != null) {
                    s.changed.put(((Number) v.get("snapshot_field_id")).intValue(), String.valueOf(v.get("value")));
                }
            }
        }
        Object remaining = request.get("remaining_time");
        d.remainingTime = remaining == null ? 0 : longOf(remaining);
    }

    private static long longOf(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
    }

    /** The device's snapshots in id order with every field's value replayed. */
    private static List<State> replay(Device d) {
        List<State> states = new ArrayList<>();
        Map<String, String> current = new HashMap<>();
        for (Snapshot s : d.snapshots.values()) {
            for (Map.Entry<Integer, String> e : s.changed.entrySet()) {
                String name = d.fieldNames.get(e.getKey());
                current.put(name != null ? name : "field_" + e.getKey(), e.getValue());
            }
            State state = new State();
            state.created = s.created;
            state.elapsed = s.elapsed;
            state.up = s.up;
            state.values.putAll(current);
            states.add(state);
        }
        return states;
    }

    // ---- stats.example ----

    /** Awake ratio: time awake over time since boot, summed over consecutive snapshots of one boot. */
    private static double awakeRatio(Device d) {
        List<State> states = replay(d);
        double awake = 0, total = 0;
        for (int i = 1; i < states.size(); i++) {
            State a = states.get(i - 1), b = states.get(i);
            long dElapsed = b.elapsed - a.elapsed, dUp = b.up - a.up;
            if (dElapsed > 0 && dUp > 0) {
                awake += Math.min(dElapsed, dUp);
                total += Math.max(dElapsed, dUp);
            }
        }
        return total > 0 ? awake / total : 0;
    }

    /**
     * Hours for a full discharge (plugged 0) or a full charge on one source (plugged 1 ac, 2 usb,
     * 4 wireless), from the level change rate over consecutive snapshots in that state; 0 = no data.
     */
    private static double hoursFor(Device d, int plugged) {
        List<State> states = replay(d);
        double change = 0, hours = 0;
        for (int i = 1; i < states.size(); i++) {
            State a = states.get(i - 1), b = states.get(i);
            double la = a.levelPercent(), lb = b.levelPercent();
            long dt = b.created - a.created;
            if (la < 0 || lb < 0 || dt <= 0) continue;
            if (a.getInt("plugged", -1) != plugged || b.getInt("plugged", -1) != plugged) continue;
            if (plugged == 0) {
                change += la - lb;
            } else {
                if (a.getInt("status", 0) != 2) continue;
                change += lb - la;
            }
            hours += dt / 3600000.0;
        }
        if (change <= 0 || hours <= 0) return 0;
        return 100.0 / (change / hours);
    }

    /** Values of the devices with data, by uuid. */
    private Map<String, Double> population(java.util.function.ToDoubleFunction<Device> value, String model) {
        Map<String, Double> result = new LinkedHashMap<>();
        for (Device d : devices.values()) {
            if (model != null && !model.equals(d.model)) continue;
            double v = value.applyAsDouble(d);
            if (v > 0) result.put(d.uuid, v);
        }
        return result;
    }

    /** 1-based rank of the value, rank 1 the lowest (or the highest); 0 without a value. */
    private static int rank(Double value, Map<String, Double> population, boolean lowestFirst) {
        if (value == null) return 0;
        int rank = 1;
        for (double v : population.values()) {
            if (lowestFirst ? v < value : v > value) rank++;
        }
        return rank;
    }

    private static List<Object> histogram(Map<String, Double> population, double min, double max) {
        int[] counts = new int[BINS];
        for (double v : population.values()) {
            int bin = (int) Math.floor((v - min) / (max - min) * BINS);
            counts[Math.max(0, Math.min(BINS - 1, bin))]++;
        }
        List<Object> result = new ArrayList<>();
        for (int c : counts) result.add(c);
        return result;
    }

    /** 21 ascending edges over the population's range, the first and last apart. */
    private static double[] edges(Map<String, Double> population) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double v : population.values()) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (population.isEmpty()) {
            min = 0;
            max = 1;
        } else if (max - min < 1e-9) {
            min = Math.max(0, min - 0.5);
            max = min + 1;
        }
        double[] e = new double[BINS + 1];
        for (int i = 0; i <= BINS; i++) e[i] = min + (max - min) * i / BINS;
        return e;
    }

    private static List<Object> list(double[] values) {
        List<Object> result = new ArrayList<>();
        for (double v : values) result.add(v);
        return result;
    }

    private Map<String, Object> awakeStats(String uuid) {
        Device d = devices.get(uuid);
        String model = d == null ? "" : d.model;
        Map<String, Double> all = population(ReplacementServer::awakeRatio, null);
        Map<String, Double> same = population(ReplacementServer::awakeRatio, model);
        Double mine = all.get(uuid);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("awake_ratio", mine == null ? 0.0 : mine);
        answer.put("model", model);
        answer.put("in_model_rank", rank(mine, same, true));
        answer.put("overall_rank", rank(mine, all, true));
        answer.put("same_model_count", same.size());
        answer.put("device_count", all.size());
        answer.put("all_histogram", histogram(all, 0, 1));
        answer.put("in_model_histogram", histogram(same, 0, 1));
        return answer;
    }

    /** Autonomy (kind "unload", plugged 0, rank 1 longest) or charge time (kind "load", rank 1 shortest). */
    private Map<String, Object> durationStats(String uuid, int plugged, String kind) {
        Device d = devices.get(uuid);
        String model = d == null ? "" : d.model;
        Map<String, Double> all = population(dev -> hoursFor(dev, plugged), null);
        Map<String, Double> same = population(dev -> hoursFor(dev, plugged), model);
        Double mine = all.get(uuid);
        boolean lowestFirst = plugged != 0;
        double[] allEdges = edges(all);
        double[] sameEdges = edges(same);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(kind + "_time", mine == null ? 0.0 : mine);
        answer.put("model", model);
        answer.put("in_model_" + kind + "_rank", rank(mine, same, lowestFirst));
        answer.put("overall_" + kind + "_rank", rank(mine, all, lowestFirst));
        answer.put("same_model_" + kind + "_count", same.size());
        answer.put("device_" + kind + "_count", all.size());
        answer.put("all_" + kind + "_histogram", histogram(all, allEdges[0], allEdges[BINS]));
        answer.put("in_model_" + kind + "_histogram", histogram(same, sameEdges[0], sameEdges[BINS]));
        answer.put("all_" + kind + "_histogram_bins", list(allEdges));
        answer.put("in_model_" + kind + "_histogram_bins", list(sameEdges));
        return answer;
    }

    // ---- bs-report.example ----

    private String startShare(String puuid, String shareName) {
        if (puuid == null || puuid.isEmpty()) throw new IllegalArgumentException("puuid missing");
        String code = codeBySharer.get(puuid);
        if (code == null) {
            String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            do {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 6; i++) b.append(letters.charAt(random.nextInt(letters.length())));
                code = b.toString();
            } while (sharerByCode.containsKey(code));
            codeBySharer.put(puuid, code);
            sharerByCode.put(code, puuid);
        }
        if (shareName != null) shareNames.put(puuid, shareName);
        return code;
    }

    private String endShare(String follower, String code, String monitoringName) {
        if (follower == null || code == null) throw new IllegalArgumentException("device_puid or code missing");
        String target = sharerByCode.get(code.trim().toUpperCase());
        if (target == null) return "NOT_FOUND";
        for (Pair p : pairs) {
            if (p.follower.equals(follower) && p.target.equals(target)) return "ALREADY_PAIRED";
        }
        Pair pair = new Pair();
        pair.id = nextPairId++;
        pair.follower = follower;
        pair.target = target;
        pair.monitoringName = monitoringName;
        pairs.add(pair);
        return "OK";
    }

    private String removeShared(String follower, String targetId) {
        int id = Integer.parseInt(targetId.trim());
        for (Iterator<Pair> it = pairs.iterator(); it.hasNext(); ) {
            Pair p = it.next();
            if (p.id == id && p.follower.equals(follower)) {
                it.remove();
                return "OK";
            }
        }
        return "NOT_FOUND";
    }

    private Map<String, Object> shared(String follower) {
        List<Object> targets = new ArrayList<>();
        for (Pair p : pairs) {
            if (!p.follower.equals(follower)) continue;
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("target_device_id", p.id);
            String label = shareNames.get(p.target);
            t.put("label", label != null ? label : p.target);
            Device d = devices.get(uuidByPuuid.get(p.target));
            List<State> states = d == null ? Collections.emptyList() : replay(d);
            State last = states.isEmpty() ? null : states.get(states.size() - 1);
            t.put("level", last == null ? 0 : (int) Math.round(Math.max(0, last.levelPercent())));
            t.put("status", last == null ? 1 : last.getInt("status", 1));
            t.put("plugged", last == null ? 0 : last.getInt("plugged", 0));
            t.put("remaining_time", d == null ? 0 : (int) Math.min(Integer.MAX_VALUE, Math.max(0, d.remainingTime)));
            targets.add(t);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("target_devices", targets);
        return answer;
    }

    /** The device's uploaded history as CSV, one row per snapshot with every field's value. */
    private String snapshotHistory(String puuid) {
        Device d = devices.get(uuidByPuuid.get(puuid));
        if (d == null) throw new NotFound();
        List<String> names = new ArrayList<>(new java.util.TreeSet<>(d.fieldNames.values()));
        StringBuilder csv = new StringBuilder("_id,created_date,elapsedTime,upTime");
        for (String n : names) csv.append(',').append(n);
        csv.append('\n');
        List<State> states = replay(d);
        int i = 0;
        for (Snapshot s : d.snapshots.values()) {
            State st = states.get(i++);
            csv.append(s.id).append(',').append(s.created).append(',').append(s.elapsed).append(',').append(s.up);
            for (String n : names) {
                String v = st.values.get(n);
                csv.append(',').append(v == null ? "" : v.replace(',', ';'));
            }
            csv.append('\n');
        }
        return csv.toString();
    }

    private String deviceHistory(String uuid) {
        Device d = devices.get(uuid);
        if (d == null) throw new NotFound();
        List<State> states = replay(d);
        State last = states.isEmpty() ? null : states.get(states.size() - 1);
        StringBuilder html = new StringBuilder("<html><body><h1>Device history</h1><table>");
        row(html, "Model", d.model);
        row(html, "Snapshots", String.valueOf(d.snapshots.size()));
        row(html, "Last level", last == null ? "" : Math.round(last.levelPercent()) + "%");
        row(html, "Awake ratio", String.format(java.util.Locale.ROOT, "%.3f", awakeRatio(d)));
        row(html, "Hours 100% to 0%", String.format(java.util.Locale.ROOT, "%.1f", hoursFor(d, 0)));
        row(html, "Hours 0% to 100% (AC)", String.format(java.util.Locale.ROOT, "%.1f", hoursFor(d, 1)));
        row(html, "Hours 0% to 100% (USB)", String.format(java.util.Locale.ROOT, "%.1f", hoursFor(d, 2)));
        row(html, "Hours 0% to 100% (wireless)", String.format(java.util.Locale.ROOT, "%.1f", hoursFor(d, 4)));
        return html.append("</table></body></html>").toString();
    }

    private static void row(StringBuilder html, String name, String value) {
        html.append("<tr><td>").append(escape(name)).append("</td><td>").append(escape(value)).append("</td></tr>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Minimal JSON reader and writer (objects, arrays, strings, numbers, booleans, null). */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parseObject(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.space();
            if (p.i != p.s.length() || !(value instanceof Map)) throw new IllegalArgumentException("JSON object expected");
            return (Map<String, Object>) value;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            space();
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("'" + c + "' expected at " + i);
            i++;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    space();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("'}' expected at " + (i - 1));
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("']' expected at " + (i - 1));
                return list;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("value expected at " + start);
            if (number.contains(".") || number.contains("e") || number.contains("E")) return Double.parseDouble(number);
            return Long.parseLong(number);
        }

        private String string() {
            if (s.charAt(i) != '"') throw new IllegalArgumentException("string expected at " + i);
            i++;
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        @SuppressWarnings("unchecked")
        private static void write(StringBuilder b, Object value) {
            if (value == null) {
                b.append("null");
            } else if (value instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    writeString(b, e.getKey());
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (value instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<Object>) value) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else if (value instanceof Double) {
                double d = (Double) value;
                b.append(Double.isFinite(d) ? Double.toString(d) : "0");
            } else if (value instanceof Number || value instanceof Boolean) {
                b.append(value);
            } else {
                writeString(b, value.toString());
            }
        }

        private static void writeString(StringBuilder b, String s) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
