package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in server's state: the catalogue read from catalogue.json (libraries, users, classes,
 * books with their text, banners, newspapers, mobile-library holdings) and the per-user records
 * the app creates (sessions, loans and trials, favourites, comments, errata, recommendations,
 * reservations, reading positions, annotations, feedback), kept in memory.
 */
class Store {

    static final long DAY = 86400000L;

    final JSONObject data;
    final JSONObject rules;
    final long started = System.currentTimeMillis();
    final Map<String, JSONObject> books = new LinkedHashMap<>();
    final Map<String, JSONObject> libraries = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final List<Loan> loans = new ArrayList<>();
    /** Other records by kind; each is a JSON object with at least "ruid", "user" and "bookid". */
    final Map<String, List<JSONObject>> recs = new HashMap<>();
    private final Map<String, Layout> layouts = new HashMap<>();
    private int seq = 1000;

    static class User {
        String userid, username, pwd, empname, email, pinstid, readerBarcode, fileKey, type = "normal";
        JSONObject coins;
    }

    static class Session {
        String sid;
        User user;
        long lastUse;
        String renewedTo;
    }

    /** A loan (whole book, "ALL") or a trial copy ("PART") of one book for one user. */
    static class Loan {
        String ruid, bookid, deviceId;
        User user;
        boolean trial, hidden;
        long start, ex, returned, renewedAt;
        int renews;

        boolean active(long now) {
            return returned == 0 && (trial || ex > now);
        }

        /** The time the loan ended: returned by hand, or reached its expiry. 0 while it runs. */
        long ended(long now) {
            return returned != 0 ? returned : (!trial && ex <= now ? ex : 0);
        }
    }

    /** A book cut into lines (flowing books) or laid out into pages of lines (page books). */
    static class Layout {
        final List<String> lines = new ArrayList<>();
        final List<Integer> chapterLine = new ArrayList<>();
        final List<List<String>> pages = new ArrayList<>();
        final List<Integer> chapterPage = new ArrayList<>();
        int trialLines, trialPages;
        /** The whole file's size in bytes, once made. */
        long size;
    }

    Store(Path file) throws Exception {
        data = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
        rules = data.getJSONObject("rules");
        for (Object o : data.getJSONArray("books")) books.put(((JSONObject) o).getString("bookid"), (JSONObject) o);
        for (Object o : data.getJSONArray("libraries")) libraries.put(((JSONObject) o).getString("Ruid"), (JSONObject) o);
        for (Object o : data.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            User user = addUser(u.getString("username"), md5(u.getString("password")), u.getString("email"),
                    u.getString("empname"), u.getString("pinstid"));
            user.userid = u.getString("userid");
            user.readerBarcode = u.getString("readerBarcode");
            user.coins = u.getJSONObject("coins");
        }
        JSONObject seed = data.getJSONObject("seed");
        for (Object o : seed.getJSONArray("loans")) {
            JSONObject s = (JSONObject) o;
            newLoan(users.get(s.getString("user")), s.getString("bookid"), false, started - s.getLongValue("daysAgo") * DAY);
        }
        for (Object o : seed.getJSONArray("favorites")) {
            JSONObject s = (JSONObject) o;
            add("Collection", users.get(s.getString("user")), s.getString("bookid"));
        }
        for (Object o : seed.getJSONArray("comments")) {
            JSONObject s = (JSONObject) o;
            add("Comments", users.get(s.getString("user")), s.getString("bookid")).fluentPut("rank", s.getString("rank"))
                    .fluentPut("detail", s.getString("detail"))
                    .fluentPut("time", time(started - s.getLongValue("daysAgo") * DAY));
        }
    }

    String nextId(String prefix) {
        return prefix + (++seq);
    }

    User addUser(String username, String pwdMd5, String email, String empname, String pinstid) {
        User u = new User();
        u.userid = String.valueOf(2000 + users.size());
        u.username = username;
        u.pwd = pwdMd5;
        u.email = email == null ? "" : email;
        u.empname = empname == null || empname.isEmpty() ? username : empname;
        u.pinstid = pinstid;
        u.readerBarcode = "";
        u.fileKey = md5("file:" + username).substring(0, 12).toLowerCase();
        users.put(username, u);
        return u;
    }

    String pinstName(User u) {
        JSONObject lib = libraries.get(u.pinstid);
        return lib == null ? "个人用户" : lib.getString("SchoolName");
    }

    User userByFileKey(String key) {
        for (User u : users.values()) if (u.fileKey.equals(key)) return u;
        return null;
    }

    // ---------------------------------------------------------------- sessions

    String newSession(User u) {
        long now = System.currentTimeMillis();
        Session s = new Session();
        s.sid = UUID.randomUUID().toString().replace("-", "");
        s.user = u;
        s.lastUse = now;
        // an expired session of this user is renewed by this login: a request the app resends
        // with the old id after its re-login goes on under the new one
        for (Session old : sessions.values()) if (old.user == u && expired(old, now)) old.renewedTo = s.sid;
        sessions.put(s.sid, s);
        return s.sid;
    }

    private boolean expired(Session s, long now) {
        return now - s.lastUse > sessionMillis();
    }

    long sessionMillis() {
        String p = System.getProperty("server.sessionMinutes");
        return (long) ((p != null ? Double.parseDouble(p) : rules.getDoubleValue("sessionMinutes")) * 60000);
    }

    /** The user of a live session, or null when the id is unknown or expired. */
    User live(String sid) {
        long now = System.currentTimeMillis();
        Session s = sessions.get(sid);
        for (int hops = 0; s != null && expired(s, now) && s.renewedTo != null && hops < 20; hops++) s = sessions.get(s.renewedTo);
        if (s == null || expired(s, now)) return null;
        s.lastUse = now;
        return s.user;
    }

    // ---------------------------------------------------------------- loans

    Loan newLoan(User u, String bookid, boolean trial, long start) {
        Loan l = new Loan();
        l.ruid = nextId("LN");
        l.user = u;
        l.bookid = bookid;
        l.trial = trial;
        l.start = start;
        l.ex = trial ? 0 : start + loanDays(books.get(bookid)) * DAY;
        loans.add(l);
        return l;
    }

    long loanDays(JSONObject book) {
        return book.containsKey("loanDays") ? book.getLongValue("loanDays") : rules.getLongValue("loanDays");
    }

    /** The user's running whole-book loan of a book, or null. */
    Loan loanOf(User u, String bookid, boolean trial) {
        long now = System.currentTimeMillis();
        for (Loan l : loans) if (l.user == u && l.bookid.equals(bookid) && l.trial == trial && l.active(now)) return l;
        return null;
    }

    int activeLoans(String bookid) {
        long now = System.currentTimeMillis();
        int n = 0;
        for (Loan l : loans) if (l.bookid.equals(bookid) && !l.trial && l.active(now)) n++;
        return n;
    }

    int activeLoans(User u) {
        long now = System.currentTimeMillis();
        int n = 0;
        for (Loan l : loans) if (l.user == u && !l.trial && l.active(now)) n++;
        return n;
    }

    // ---------------------------------------------------------------- other records

    List<JSONObject> list(String kind) {
        return recs.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    JSONObject add(String kind, User u, String bookid) {
        JSONObject r = new JSONObject(true).fluentPut("ruid", nextId(kind.substring(0, 2).toUpperCase()))
                .fluentPut("user", u.username).fluentPut("bookid", bookid).fluentPut("time", time(System.currentTimeMillis()));
        list(kind).add(0, r);
        return r;
    }

    /** The user's records of a kind, newest first; bookid null for all books. */
    List<JSONObject> mine(String kind, User u, String bookid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : list(kind))
            if (r.getString("user").equals(u.username) && (bookid == null || bookid.equals(r.getString("bookid")))) out.add(r);
        return out;
    }

    // ---------------------------------------------------------------- books

    boolean streaming(JSONObject b) {
        return b.getBooleanValue("streaming");
    }

    /** Whether a user (null: anonymous) may see and borrow a book its library licence restricts. */
    boolean licensed(JSONObject b, User u) {
        JSONArray p = b.getJSONArray("pinst");
        return p == null || p.isEmpty() || (u != null && p.contains(u.pinstid));
    }

    List<JSONObject> comments(String bookid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : list("Comments")) if (r.getString("bookid").equals(bookid)) out.add(r);
        return out;
    }

    float score(String bookid) {
        List<JSONObject> cs = comments(bookid);
        float sum = 0;
        for (JSONObject c : cs) sum += Float.parseFloat(c.getString("rank"));
        return cs.isEmpty() ? 0 : sum / cs.size();
    }

    int downloads(JSONObject b) {
        int n = b.getIntValue("downloads");
        for (Loan l : loans) if (l.bookid.equals(b.getString("bookid"))) n++;
        return n;
    }

    int recommends(JSONObject b) {
        int n = b.getIntValue("recommends");
        for (JSONObject r : list("Recommendation")) if (r.getString("bookid").equals(b.getString("bookid"))) n++;
        return n;
    }

    synchronized Layout layout(JSONObject b) {
        Layout lay = layouts.get(b.getString("bookid"));
        if (lay != null) return lay;
        lay = new Layout();
        JSONArray chapters = b.getJSONArray("chapters");
        int trial = b.getIntValue("trial");
        for (int c = 0; c < chapters.size(); c++) {
            JSONArray ch = chapters.getJSONArray(c);
            if (c == trial) lay.trialLines = lay.lines.size();
            lay.chapterLine.add(lay.lines.size());
            lay.lines.add(BookFiles.CHAPTER_MARK + ch.getString(0));
            for (int i = 1; i < ch.size(); i++) lay.lines.add(ch.getString(i));
            if (!streaming(b)) {
                if (c == trial) lay.trialPages = lay.pages.size();
                lay.chapterPage.add(lay.pages.size() + 1);
                BookFiles.layoutChapter(ch, lay.pages);
            }
        }
        if (trial >= chapters.size()) {
            lay.trialLines = lay.lines.size();
            lay.trialPages = lay.pages.size();
        }
        layouts.put(b.getString("bookid"), lay);
        return lay;
    }

    /** A page book comes in (up to) 10 parts, as the app downloads and reads it: its pages split evenly. */
    int pagesPerPart(JSONObject b) {
        return Math.max(1, (layout(b).pages.size() + 9) / 10);
    }

    int totalPage(JSONObject b) {
        Layout lay = layout(b);
        return streaming(b) ? lay.lines.size() : lay.pages.size();
    }

    // ---------------------------------------------------------------- helpers

    static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    /** Upper-case hex MD5 over each char cast to a byte, as the app's login hashes the password. */
    static String md5(String s) {
        try {
            byte[] in = new byte[s.length()];
            for (int i = 0; i < in.length; i++) in[i] = (byte) s.charAt(i);
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(in)) sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
