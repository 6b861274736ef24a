/*
 * Part of the stand-in for the per-city schedules web service (a replacement for tests and the start
 * example, see ScheduleServer). One city's timetable, read from the seed stubs/server/city14.sql: it
 * builds the schedules.db file the service hands out (SQLite, through sqlite-jdbc; odjazdy and kalendarz
 * are computed from the seed's courses and the date) and computes from the same courses and the clock
 * where each vehicle is, the next departures at a stop, and connections with at most one change.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

/**
 * Loads the seed into a temporary SQLite file, reads its tables into stops, variants and courses,
 * adds the computed tables, then keeps only the gzipped bytes and deletes the file, so every later
 * query works on the fields in memory. Seed minutes are turned into seconds from midnight, and
 * runs(date) lays yesterday, today and tomorrow in one frame so that courses past midnight line up
 * with today's.
 */
public class CityTimetable {
    static final int DAY = 86400;

    static class Stop {
        int id; String name; double lon, lat;
    }

    static class Variant {
        String line, var, transport, board, headsign, features = "", operator = "";
        int kod; int[] stops; int[] offsets;
        int last() { return stops.length - 1; }
    }

    static class Course {
        int id, start, sideNumber; Variant v; String day, marks;
        /** Seconds late (negative = early) of the vehicle, the same for the whole course. */
        int delay() { return (id % 5 - 1) * 45; }
    }

    /** A course on one date; shift puts its times in the frame of another date's midnight. */
    static class Run {
        final Course c; final int shift;
        Run(Course c, int shift) { this.c = c; this.shift = shift; }
        int time(int k) { return c.start + c.v.offsets[k] + shift; }
        Stop stop(int k, CityTimetable t) { return t.stops.get(c.v.stops[k]); }
    }

    /** One ride of a connection: run r from stop index from to stop index to. */
    static class Ride {
        final Run r; final int from, to;
        Ride(Run r, int from, int to) { this.r = r; this.from = from; this.to = to; }
    }

    static class Trip {
        List<Ride> rides = new ArrayList<>();
        int leave, arrive, walkFrom, walkTo;
    }

    final Map<Integer, Stop> stops = new LinkedHashMap<>();
    final List<Variant> variants = new ArrayList<>();
    final List<Course> courses = new ArrayList<>();
    final Map<String, List<double[]>> shapes = new HashMap<>();
    final Map<String, String> notes = new HashMap<>();
    final Map<Integer, String> weekDays = new HashMap<>();
    final Map<Integer, String> nodes = new HashMap<>();
    final List<Object[]> messages = new ArrayList<>();
    int cityId, versionId, generation;
    String code, url, outageText;
    byte[] gzippedFile;

    public CityTimetable(String seedResource, LocalDate today) throws Exception {
        File file = File.createTempFile("schedules", ".db");
        file.delete();
        try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties())) {
            try (Statement st = db.createStatement()) {
                for (String sql : readSeed(seedResource).split(";\\s*\n")) {
                    if (!sql.trim().isEmpty()) st.executeUpdate(sql);
                }
            }
            load(db);
            db.setAutoCommit(false);
            writeComputedTables(db, today);
            db.commit();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(Files.readAllBytes(file.toPath()));
        }
        file.delete();
        gzippedFile = out.toByteArray();
    }

    private static String readSeed(String resource) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (InputStream in = CityTimetable.class.getResourceAsStream(resource);
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.trim().startsWith("--")) sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private static List<Object[]> rows(Connection db, String sql) throws Exception {
        List<Object[]> result = new ArrayList<>();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
                result.add(row);
            }
        }
        return result;
    }

    private static int[] ints(String csv) {
        String[] parts = csv.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) result[i] = Integer.parseInt(parts[i].trim());
        return result;
    }

    private static int num(Object o) { return ((Number) o).intValue(); }

    private void load(Connection db) throws Exception {
        for (Object[] r : rows(db, "select id, nazwa, lon, lat from przystanki order by sort")) {
            Stop s = new Stop();
            s.id = num(r[0]); s.name = (String) r[1];
            s.lon = ((Number) r[2]).doubleValue(); s.lat = ((Number) r[3]).doubleValue();
            stops.put(s.id, s);
        }
        Map<String, Variant> byKey = new HashMap<>();
        for (Object[] r : rows(db, "select k.numer, k.war_trasy, k.transport, k.kod, k.trasa, k.opis_tabl, k.kierunek,"
                + " c.minuty, l.cechy, l.przewoznik from kierunki k join czasy c on c.numer = k.numer and c.war_trasy = k.war_trasy"
                + " left join linie l on l.numer = k.numer order by k.kod, k.war_trasy")) {
            Variant v = new Variant();
            v.line = (String) r[0]; v.var = (String) r[1]; v.transport = (String) r[2]; v.kod = num(r[3]);
            v.stops = ints((String) r[4]); v.board = (String) r[5]; v.headsign = (String) r[6];
            v.offsets = ints((String) r[7]);
            for (int i = 0; i < v.offsets.length; i++) v.offsets[i] *= 60;
            if (r[8] != null) { v.features = (String) r[8]; v.operator = (String) r[9]; }
            variants.add(v);
            byKey.put(v.line + "/" + v.var, v);
        }
        Map<String, List<Course>> pools = new TreeMap<>();
        for (Object[] r : rows(db, "select numer, war_trasy, typ_dnia, od, do, co, ozn from rozklad")) {
            for (int m = num(r[3]); m <= num(r[4]); m += num(r[5])) {
                Course c = new Course();
                c.id = 1001 + courses.size();
                c.v = byKey.get(r[0] + "/" + r[1]); c.day = (String) r[2]; c.start = m * 60;
                c.marks = r[6] == null ? "" : (String) r[6];
                courses.add(c);
                pools.computeIfAbsent(c.v.line + "/" + c.day, k -> new ArrayList<>()).add(c);
            }
        }
        // each line's vehicles on a day type: a course takes the first vehicle free 3 minutes after its last course
        for (List<Course> pool : pools.values()) {
            pool.sort(Comparator.comparingInt(c -> c.start));
            List<Integer> freeAt = new ArrayList<>();
            for (Course c : pool) {
                int i = 0;
                while (i < freeAt.size() && freeAt.get(i) > c.start) i++;
                if (i == freeAt.size()) freeAt.add(0);
                freeAt.set(i, c.start + c.v.offsets[c.v.last()] + 180);
                // Vehicle numbers are derived rather than read: variant kod 12 on the pool's
                // second vehicle gives 12 * 10 + 2 = 122.
                c.sideNumber = c.v.kod * 10 + i + 1;
            }
        }
        for (Object[] r : rows(db, "select od, do, lon, lat from punkty order by od, do, lp")) {
            shapes.computeIfAbsent(r[0] + "-" + r[1], k -> new ArrayList<>())
                    .add(new double[] {((Number) r[2]).doubleValue(), ((Number) r[3]).doubleValue()});
        }
        for (Object[] r : rows(db, "select numer_lini, ozn_uwagi, tresc_uwag from uwagi")) {
            notes.put(((String) r[0]).trim() + "/" + r[1], (String) r[2]);
        }
        for (Object[] r : rows(db, "select dzien, typ_dnia from dni_tygodnia")) weekDays.put(num(r[0]), (String) r[1]);
        for (Object[] r : rows(db, "select id, nazwa from wezly")) nodes.put(num(r[0]), (String) r[1]);
        messages.addAll(rows(db, "select id, lp, tytul, tresc, typ_dnia, od, do from komunikaty order by lp"));
        Object[] city = rows(db, "select id, kod, url, komunikat from miasto").get(0);
        cityId = num(city[0]); code = (String) city[1]; url = (String) city[2]; outageText = (String) city[3];
        Object[] version = rows(db, "select id_wersja, generacja from wersje").get(0);
        versionId = num(version[0]); generation = num(version[1]);
    }

    /** odjazdy per stop, day type and variant ("seconds,marks,..."), kalendarz around today, lines per stop. */
    private void writeComputedTables(Connection db, LocalDate today) throws Exception {
        Map<String, StringBuilder> departures = new TreeMap<>();
        List<Course> sorted = new ArrayList<>(courses);
        sorted.sort(Comparator.comparingInt(c -> c.start));
        for (Course c : sorted) {
            for (int k = 0; k < c.v.last(); k++) {
                StringBuilder sb = departures.computeIfAbsent(c.v.stops[k] + "\t" + c.day + "\t" + c.v.line + "\t" + c.v.var,
                        key -> new StringBuilder());
                sb.append(sb.length() == 0 ? "" : ",").append(c.start + c.v.offsets[k]).append(',').append(c.marks);
            }
        }
        try (PreparedStatement ps = db.prepareStatement(
                "insert into odjazdy (bus_stop_id, typ_dnia, numer_lini, war_trasy, id_podm, odjazdy) values (?, ?, ?, ?, 0, ?)")) {
            for (Map.Entry<String, StringBuilder> e : departures.entrySet()) {
                String[] key = e.getKey().split("\t");
                ps.setInt(1, Integer.parseInt(key[0]));
                ps.setString(2, key[1]); ps.setString(3, key[2]); ps.setString(4, key[3]);
                ps.setString(5, e.getValue().toString());
                ps.executeUpdate();
            }
        }
        try (PreparedStatement ps = db.prepareStatement("insert into kalendarz (dt_kal, td_rj) values (?, ?)")) {
            for (LocalDate d = today.minusDays(7); d.isBefore(today.plusDays(60)); d = d.plusDays(1)) {
                ps.setString(1, d + " 00:00:00");
                ps.setString(2, dayType(d));
                ps.executeUpdate();
            }
        }
        try (PreparedStatement ps = db.prepareStatement("update przystanki set linieA = ?, linieT = '', linieR = '' where id = ?")) {
            for (Stop s : stops.values()) {
                List<String> lines = new ArrayList<>();
                for (Variant v : variants) {
                    for (int id : v.stops) if (id == s.id && !lines.contains(v.line)) lines.add(v.line);
                }
                ps.setString(1, String.join(",", lines));
                ps.setInt(2, s.id);
                ps.executeUpdate();
            }
        }
    }

    String dayType(LocalDate date) {
        return weekDays.get(date.getDayOfWeek().getValue());
    }

    /** Runs of yesterday, today and tomorrow in today's frame (seconds from today's midnight). */
    List<Run> runs(LocalDate date) {
        List<Run> result = new ArrayList<>();
        for (int d = -1; d <= 1; d++) {
            String type = dayType(date.plusDays(d));
            for (Course c : courses) if (c.day.equals(type)) result.add(new Run(c, d * DAY));
        }
        result.sort(Comparator.comparingInt(r -> r.time(0)));
        return result;
    }

    boolean isRunning(Run r, int now) {
        return r.time(0) + r.c.delay() <= now && now <= r.time(r.c.v.last()) + r.c.delay();
    }

    /** Expected time at stop index k: scheduled plus the delay once the vehicle is on its way. */
    int expected(Run r, int k, int now) {
        return r.time(k) + (now >= r.time(0) ? r.c.delay() : 0);
    }

    Run findRun(LocalDate date, int courseId, int sideNumber, int now) {
        for (Run r : runs(date)) {
            // With a course id, the run matches while now is within half a day of its start or
            // end, so it is found well before it leaves and after it ends. Without one, the side
            // number must belong to a vehicle on its way right now, delay included.
            if (courseId != 0 ? r.c.id == courseId && r.time(0) <= now + DAY / 2 && now <= r.time(r.c.v.last()) + DAY / 2
                    : r.c.sideNumber == sideNumber && isRunning(r, now)) return r;
        }
        return null;
    }

    /** Stop k, the shape points to stop k + 1 (seed points, either direction), and stop k + 1. */
    List<double[]> segment(Variant v, int k) {
        Stop a = stops.get(v.stops[k]), b = stops.get(v.stops[k + 1]);
        List<double[]> points = new ArrayList<>();
        points.add(new double[] {a.lon, a.lat});
        List<double[]> shape = shapes.get(a.id + "-" + b.id);
        if (shape != null) points.addAll(shape);
        else if ((shape = shapes.get(b.id + "-" + a.id)) != null) {
            for (int i = shape.size() - 1; i >= 0; i--) points.add(shape.get(i));
        }
        points.add(new double[] {b.lon, b.lat});
        return points;
    }

    static double meters(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static double length(List<double[]> points) {
        double sum = 0;
        for (int i = 1; i < points.size(); i++) {
            sum += meters(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        }
        return sum;
    }

    /** Where the vehicle of a run is at time t: {lon, lat, index of the next stop}. */
    double[] position(Run r, int t) {
        Variant v = r.c.v;
        int te = t - r.c.delay(), k = 0;
        if (te <= r.time(0)) return new double[] {stops.get(v.stops[0]).lon, stops.get(v.stops[0]).lat, 0};
        while (k < v.last() - 1 && r.time(k + 1) <= te) k++;
        double f = Math.min(1, (te - r.time(k)) / (double) (r.time(k + 1) - r.time(k)));
        List<double[]> points = segment(v, k);
        double goal = f * length(points);
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            double d = meters(a[0], a[1], b[0], b[1]);
            if (goal <= d || i == points.size() - 1) {
                double g = d == 0 ? 1 : Math.min(1, goal / d);
                return new double[] {a[0] + g * (b[0] - a[0]), a[1] + g * (b[1] - a[1]), k + 1};
            }
            goal -= d;
        }
        return null;
    }

    /** Stops a walker at (lon, lat) can reach: those within 700 m, else the nearest one; value = walk seconds. */
    Map<Integer, Integer> stopsNear(double lon, double lat) {
        Map<Integer, Integer> result = new HashMap<>();
        List<Stop> all = new ArrayList<>(stops.values());
        all.sort(Comparator.comparingDouble(s -> meters(lon, lat, s.lon, s.lat)));
        for (Stop s : all) {
            double m = meters(lon, lat, s.lon, s.lat);
            // The stops are sorted by distance, so result is empty only at the nearest stop: a
            // point 900 m from every stop still gets that one stop, for example 1000 m walks in
            // 1000 * 1.25 / 1.2 = 1042 seconds.
            if (m <= 700 || result.isEmpty()) result.put(s.id, walkSeconds(m));
        }
        return result;
    }

    static int walkSeconds(double meters) {
        return (int) Math.round(meters * 1.25 / 1.2);
    }

    /** A change is possible at the same stop or at a stop of the same name, with the walk between them. */
    int changeWalk(int from, int to) {
        Stop a = stops.get(from), b = stops.get(to);
        return from == to ? 0 : a.name.equals(b.name) ? walkSeconds(meters(a.lon, a.lat, b.lon, b.lat)) : -1;
    }

    /**
     * Connections from (lon1, lat1) to (lon2, lat2) on date, in that date's frame: direct rides and, if
     * maxChanges allows, rides with one change. arriveBy = false: leaving at or after time, else arriving
     * at or before it. Dominated connections (leave earlier and arrive later than another) are dropped.
     */
    List<Trip> connections(double lon1, double lat1, double lon2, double lat2, LocalDate date, int time,
                                 boolean arriveBy, int maxChanges, boolean lowFloor) {
        Map<Integer, Integer> from = stopsNear(lon1, lat1), to = stopsNear(lon2, lat2);
        List<Run> runs = new ArrayList<>();
        for (Run r : runs(date)) if (!lowFloor || r.c.v.features.contains("N")) runs.add(r);
        List<Trip> found = new ArrayList<>();
        for (Run a : runs) {
            for (int i = 0; i < a.c.v.last(); i++) {
                Integer walkFrom = from.get(a.c.v.stops[i]);
                // Boarding more than four hours from the requested time is skipped, whether
                // leaving or arriving is asked.
                if (walkFrom == null || Math.abs(a.time(i) - time) > 4 * 3600) continue;
                for (int j = i + 1; j <= a.c.v.last(); j++) {
                    Integer walkTo = to.get(a.c.v.stops[j]);
                    if (walkTo != null) found.add(trip(walkFrom, walkTo, new Ride(a, i, j)));
                    if (maxChanges < 1) continue;
                    for (Variant w : variants) {
                        if (w == a.c.v) continue;
                        change:
                        for (Run b : runs) {
                            if (b.c.v != w) continue;
                            for (int p = 0; p < w.last(); p++) {
                                int walk = changeWalk(a.c.v.stops[j], w.stops[p]);
                                // A change needs the walk plus one minute. For each variant only
                                // the first run in start order that gives a trip is kept, with its
                                // earliest arrival.
                                if (walk < 0 || b.time(p) < a.time(j) + walk + 60) continue;
                                Trip best = null;
                                for (int q = p + 1; q <= w.last(); q++) {
                                    Integer walkEnd = to.get(w.stops[q]);
                                    Trip next = walkEnd == null ? null : trip(walkFrom, walkEnd, new Ride(a, i, j), new Ride(b, p, q));
                                    if (next != null && (best == null || next.arrive < best.arrive)) best = next;
                                }
                                if (best != null) {
                                    found.add(best);
                                    break change;
                                }
                            }
                        }
                    }
                }
            }
        }
        List<Trip> result = new ArrayList<>();
        for (Trip c : found) {
            if (arriveBy ? c.arrive > time : c.leave < time) continue;
            boolean dominated = false;
            for (Trip o : found) {
                if (o == c || (arriveBy ? o.arrive > time : o.leave < time)) continue;
                boolean better = o.leave >= c.leave && o.arrive <= c.arrive && o.rides.size() <= c.rides.size();
                boolean same = o.leave == c.leave && o.arrive == c.arrive && o.rides.size() == c.rides.size();
                if (better && (!same || found.indexOf(o) < found.indexOf(c))) { dominated = true; break; }
            }
            if (!dominated) result.add(c);
        }
        result.sort(Comparator.comparingInt((Trip c) -> arriveBy ? -c.arrive : c.leave));
        // Only five remain: the latest arrivals when arriveBy is set, otherwise the earliest
        // departures. They are then ordered by leaving time.
        result = new ArrayList<>(result.subList(0, Math.min(5, result.size())));
        result.sort(Comparator.comparingInt(c -> c.leave));
        return result;
    }

    private static Trip trip(int walkFrom, int walkTo, Ride... rides) {
        Trip c = new Trip();
        for (Ride r : rides) c.rides.add(r);
        c.walkFrom = walkFrom;
        c.walkTo = walkTo;
        c.leave = rides[0].r.time(rides[0].from) - walkFrom;
        c.arrive = rides[rides.length - 1].r.time(rides[rides.length - 1].to) + walkTo;
        return c;
    }
}
