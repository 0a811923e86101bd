package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StubServer.Api;
import server.StubServer.Fail;
import server.StubServer.Gone;
import server.StubServer.Req;
import server.Store.Loan;
import server.Store.User;

/**
 * The book platform API (Globle.HOST + endpoint): accounts and sessions, the store and library
 * lists, book detail, loans, trials, reservations and the personal records. Replies use the app's
 * envelope: code 1 with the data at the top level, -1 with "text", 0 for a session to renew.
 */
class BookApi {

    private final Store st;

    BookApi(Store st) {
        this.st = st;
    }

    void register(Map<String, Api> m) {
        m.put("login", this::login);
        m.put("opaclogin", this::opacLogin);
        m.put("iplogin", this::ipLogin);
        m.put("nanning", this::nanNing);
        m.put("thirdlogin", this::thirdLogin);
        m.put("thirdloginresult", this::thirdLoginResult);
        m.put("register", this::register);
        m.put("validationdata", this::validation);
        m.put("forgotpwd", this::forgotPwd);
        m.put("allbooksort", r -> bookList(r, "hot"));
        m.put("classbooksort", r -> bookList(r, r.s("Condition")));
        m.put("searchbook", r -> bookList(r, "search"));
        m.put("getclasslist", this::classList);
        m.put("getselectbook", this::selectBooks);
        m.put("banner", this::banners);
        m.put("bannerbook", this::bannerBooks);
        m.put("getebookdetail", this::detail);
        m.put("getcatalog", r -> ok().fluentPut("cataloglist", catalog(book(r))));
        m.put("getcatalog.ashx", r -> ok().fluentPut("cataloglist", catalog(book(r))));
        m.put("getcomment", r -> ok().fluentPut("commentlist", comments(st.comments(book(r).getString("bookid")))));
        m.put("getpdatips", this::pdaTips);
        m.put("getpersonal", this::personal);
        m.put("addpersonal", this::addPersonal);
        m.put("delpersonalinfo", this::delPersonal);
        m.put("editebook", this::editEBook);
        m.put("onlineborrow", r -> borrow(r, need(r), book(r), true));
        m.put("ebookreturn", this::giveBack);
        m.put("getexpiretime", this::expireTime);
        m.put("getmycomment", r -> ok().fluentPut("data", comments(st.mine("Comments", need(r), book(r).getString("bookid")))));
        m.put("geterrortype", r -> ok().fluentPut("TypeList", st.data.getJSONArray("errorTypes")));
        m.put("adderror", this::addError);
        m.put("getmyerror", this::myErrors);
        m.put("suggest", this::suggest);
        m.put("addreadingbook", this::addReading);
        m.put("getreadingbook", this::getReading);
        m.put("addoffreadbook", this::addOffRead);
        m.put("addbookmarkarray", this::addMarks);
        m.put("delbookmark", this::delMarks);
        m.put("getbookmark", this::getMarks);
        m.put("note", r -> ok().fluentPut("Notes", pdfRecords(need(r), book(r).getString("bookid"), "Notes")));
        m.put("postbookmark", r -> postPdf(r, "Bookmarks"));
        m.put("postnote", r -> postPdf(r, "Notes"));
    }

    // ---------------------------------------------------------------- envelope, sessions

    static JSONObject ok() {
        return new JSONObject(true).fluentPut("code", 1).fluentPut("text", "");
    }

    static JSONObject fail(String text) {
        return new JSONObject(true).fluentPut("code", -1).fluentPut("text", text);
    }

    /** The session's user; null for no session ("", "null"); code 0 for an unknown or expired one. */
    User user(Req r) {
        String sid = r.s("SessionId");
        if (sid.isEmpty() || sid.equals("null")) return null;
        User u = st.live(sid);
        if (u == null) throw new Gone();
        return u;
    }

    User need(Req r) {
        User u = user(r);
        if (u == null) throw new Fail("请先登录");
        return u;
    }

    JSONObject book(Req r) {
        JSONObject b = st.books.get(r.s("BookID"));
        if (b == null) throw new Fail("没有找到这本书");
        return b;
    }

    long now() {
        return System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- accounts

    JSONObject loginBean(User u, String type) {
        u.type = type;
        JSONObject coin = new JSONObject(true).fluentPut("leftcoin", 0).fluentPut("suncoin", 0).fluentPut("usedcoin", 0);
        if (u.coins != null) coin.putAll(u.coins);
        return ok().fluentPut("sessionid", st.newSession(u)).fluentPut("userid", u.userid).fluentPut("username", u.username)
                .fluentPut("empname", u.empname).fluentPut("pinstid", u.pinstid).fluentPut("pinstname", st.pinstName(u))
                .fluentPut("readerBarcode", u.readerBarcode).fluentPut("type", type)
                .fluentPut("bookcoininfo", new JSONObject(true).fluentPut("display", u.coins != null).fluentPut("bookcoin", coin));
    }

    /** A user whose password matches: pwd is the upper-case MD5 the app sends, or the plain password. */
    User check(String name, String pwd, String pinst) {
        User u = st.users.get(name);
        if (u == null || !(u.pwd.equalsIgnoreCase(pwd) || u.pwd.equals(Store.md5(pwd))) || (pinst != null && !pinst.equals(u.pinstid)))
            throw new Fail("用户名或密码错误");
        return u;
    }

    Object login(Req r) {
        return loginBean(check(r.s("UserLoginName"), r.s("UserPwd"), null), "normal");
    }

    Object opacLogin(Req r) {
        JSONObject lib = st.libraries.get(r.s("pinstruid"));
        if (lib == null || lib.getString("MODIFIERID").isEmpty()) throw new Fail("该图书馆不支持读者证登录");
        return loginBean(check(r.s("userloginname"), r.s("userpwd"), lib.getString("Ruid")), "opac");
    }

    /** IP login: the caller's address inside a library's licensed range logs it in as that library's IP user. */
    Object ipLogin(Req r) {
        for (JSONObject lib : st.libraries.values()) {
            for (Object range : lib.getJSONArray("ip")) {
                if (!inRange(r.remote, range.toString())) continue;
                String name = "ip_" + lib.getString("Ruid");
                User u = st.users.get(name);
                if (u == null) u = st.addUser(name, Store.md5(st.nextId("IP")), "", lib.getString("SchoolName") + "IP用户", lib.getString("Ruid"));
                return loginBean(u, "ip");
            }
        }
        throw new Fail("当前IP不在图书馆授权范围内");
    }

    static boolean inRange(String ip, String cidr) {
        String[] c = cidr.split("/");
        int bits = c.length > 1 ? Integer.parseInt(c[1]) : 32;
        long mask = bits == 0 ? 0 : -1L << (32 - bits);
        return ip.matches("[0-9.]+") && (addr(ip) & mask) == (addr(c[0]) & mask);
    }

    private static long addr(String ip) {
        long a = 0;
        for (String p : ip.split("\\.")) a = a << 8 | Integer.parseInt(p);
        return a & 0xffffffffL;
    }

    /**
     * The third-party login page of a library with ifurl 1 (its pageurl). It logs in through NanNing
     * and then goes to ThirdLoginResult?<NanNing's answer>: the app's login WebView takes that first
     * navigation as the result, and ThirdpartyLaunchManager reads the same keys GetSession does.
     */
    Object thirdLogin(Req r) throws Exception {
        JSONObject lib = st.libraries.get(r.s("pinstruid"));
        if (lib == null) throw new Fail("没有这个图书馆");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + lib.getString("SchoolName") + "</title><script>"
                + "function login(f){var x=new XMLHttpRequest();x.open('GET','NanNing?type=web&useragent=app&pinstruid=" + lib.getString("Ruid")
                + "&username='+encodeURIComponent(f.username.value)+'&pass='+encodeURIComponent(f.pass.value));"
                + "x.onload=function(){var t=x.responseText;location.href='ThirdLoginResult?'+t.substring(1,t.length-1);};x.send();return false;}"
                + "</script></head><body><h3>" + lib.getString("SchoolName") + " 统一认证</h3><form onsubmit=\"return login(this)\">"
                + "<p>用户名 <input name=\"username\"></p><p>密码 <input type=\"password\" name=\"pass\"></p>"
                + "<p><input type=\"submit\" value=\"登录\"></p></form></body></html>";
        return new StubServer.Reply(200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
    }

    /** Where the login page ends up; the app's WebView stops before loading it, a browser shows this. */
    Object thirdLoginResult(Req r) throws Exception {
        String text = r.s("code").equals("1") ? "登录成功：" + r.s("empname") : "登录失败：" + r.s("text");
        return new StubServer.Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p>"
                + text + "</p></body></html>").getBytes("UTF-8"));
    }

    /** Third-party (mode 4) login: a quoted query string, as GetSession reads it. */
    Object nanNing(Req r) throws Exception {
        String q;
        try {
            String pinst = r.s("pinstruid");
            User u = check(r.s("username"), r.s("pass"), pinst.isEmpty() || pinst.equals("null") ? null : pinst);
            JSONObject bean = loginBean(u, r.s("type").isEmpty() ? "web" : r.s("type"));
            q = "code=1&usr=" + enc(u.username) + "&pwd=" + enc(r.s("pass")) + "&type=" + enc(bean.getString("type"))
                    + "&empname=" + enc(u.empname) + "&pinstid=" + enc(u.pinstid) + "&pinstname=" + enc(st.pinstName(u))
                    + "&username=" + enc(u.username) + "&userid=" + enc(u.userid) + "&sessionid=" + enc(bean.getString("sessionid"))
                    + "&readerBarcode=" + enc(u.readerBarcode);
        } catch (Fail f) {
            q = "code=-1&text=" + enc(f.getMessage());
        }
        return "\"" + q + "\"";
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    Object register(Req r) {
        String name = r.s("username"), pwd = r.s("password"), email = r.s("email");
        if (name.isEmpty() || pwd.isEmpty()) throw new Fail("用户名和密码不能为空");
        if (st.users.containsKey(name)) throw new Fail("用户名已存在");
        if (!email.isEmpty() && emailTaken(email)) throw new Fail("邮箱已被注册");
        String pinst = st.libraries.containsKey(r.s("pinstruid")) ? r.s("pinstruid") : "register";
        User u = st.addUser(name, Store.md5(pwd), email, r.s("empname"), pinst);
        return ok().fluentPut("text", "注册成功").fluentPut("userid", u.userid);
    }

    boolean emailTaken(String email) {
        for (User u : st.users.values()) if (u.email.equalsIgnoreCase(email)) return true;
        return false;
    }

    Object validation(Req r) {
        String v = r.s("value");
        boolean taken = r.s("valuetype").equalsIgnoreCase("email") ? emailTaken(v) : st.users.containsKey(v);
        return ok().fluentPut("validation", !v.isEmpty() && !taken);
    }

    Object forgotPwd(Req r) {
        User u = st.users.get(r.s("username"));
        if (u == null || u.email.isEmpty() || !u.email.equalsIgnoreCase(r.s("email"))) throw new Fail("用户名与邮箱不匹配");
        int at = u.email.indexOf('@');
        String masked = u.email.substring(0, Math.min(2, at)) + "***" + u.email.substring(at);
        return ok().fluentPut("mess", "重置密码的邮件已发送到 " + masked);
    }

    // ---------------------------------------------------------------- store, catalogue, detail

    JSONObject bookBean(Req r, JSONObject b) {
        String id = b.getString("bookid");
        Store.Layout lay = st.layout(b);
        JSONObject o = new JSONObject(true);
        for (String k : new String[] {"bookid", "bookname", "author", "isbn", "press", "publishdate", "introduce"}) o.put(k, b.getString(k));
        List<JSONObject> cs = st.comments(id);
        o.put("rank", cs.isEmpty() ? "0.0" : String.format("%.1f", st.score(id)));
        o.put("downloadcount", String.valueOf(st.downloads(b)));
        o.put("recommendationcount", String.valueOf(st.recommends(b)));
        o.put("pic", r.base() + "/img/cover/" + id + ".png");
        o.put("filesize", b.containsKey("filesize") ? b.getString("filesize") : fileSize(b));
        o.put("sjflag", b.getBooleanValue("onsale"));
        o.put("ifbuy", b.getBooleanValue("onsale"));
        o.put("TryPageNo", st.streaming(b) ? lay.trialLines : lay.trialPages);
        o.put("SingleInfoTime", "");
        o.put("SingleInfoOrder", "");
        return o;
    }

    String fileSize(JSONObject b) {
        Store.Layout lay = st.layout(b);
        try {
            if (lay.size == 0) lay.size = st.streaming(b) ? BookFiles.text(lay.lines, lay.lines.size(), b.getString("color")).length : BookFiles.pdf(lay.pages, 0, lay.pages.size()).length;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return String.format("%.2fM", Math.max(0.01, lay.size / 1048576.0));
    }

    /** Books a list shows: on sale, and, for a library's holdings (PersonalFlag 1), licensed to the user's library. */
    List<JSONObject> visible(Req r, User u) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : st.books.values())
            if (b.getBooleanValue("onsale") && (r.i("PersonalFlag", 0) == 0 || st.licensed(b, u))) out.add(b);
        return out;
    }

    /** AllBookSort (hot), ClassBookSort (download / publishdate / recommendation in a class) and SearchBook. */
    Object bookList(Req r, String cond) {
        User u = user(r);
        List<JSONObject> list = visible(r, u);
        String cls = r.s("ClassID"), key = r.s("searchContent").toLowerCase();
        for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
            JSONObject b = it.next();
            if (cond.equals("search") && !matches(b, r.s("condition"), key)) it.remove();
            else if (!cls.isEmpty() && !cls.equals("0") && !inClass(b.getString("classid"), cls)) it.remove();
        }
        Comparator<JSONObject> by;
        if (cond.equals("publishdate")) by = Comparator.comparing(b -> b.getString("publishdate"));
        else if (cond.equals("recommendation")) by = Comparator.comparingInt(st::recommends);
        else if (cond.equals("search")) by = Comparator.comparing(b -> b.getString("bookid"));
        else by = Comparator.comparingInt(st::downloads);
        list.sort(r.b("Asc") || cond.equals("search") ? by : by.reversed());
        JSONArray out = new JSONArray();
        for (JSONObject b : page(list, r)) out.add(bookBean(r, b));
        return ok().fluentPut("total", list.size()).fluentPut("booklist", out);
    }

    static boolean matches(JSONObject b, String cond, String key) {
        String[] fields = cond.equalsIgnoreCase("BookName") ? new String[] {"bookname"} : cond.equalsIgnoreCase("Author") ? new String[] {"author"}
                : cond.equalsIgnoreCase("Press") ? new String[] {"press"} : cond.equalsIgnoreCase("ISBN") ? new String[] {"isbn"}
                : cond.equalsIgnoreCase("Intro") ? new String[] {"introduce"} : new String[] {"bookname", "author", "press", "isbn", "introduce"};
        for (String f : fields) if (b.getString(f).toLowerCase().contains(key)) return true;
        return false;
    }

    boolean inClass(String classid, String wanted) {
        for (String c = classid; c != null && !c.equals("0"); c = parentOf(c)) if (c.equals(wanted)) return true;
        return false;
    }

    String parentOf(String classid) {
        for (Object o : st.data.getJSONArray("classes"))
            if (((JSONObject) o).getString("ClassID").equals(classid)) return ((JSONObject) o).getString("parent");
        return null;
    }

    static <T> List<T> page(List<T> list, Req r) {
        int start = Math.max(0, r.i("StartIndex", 0)), count = r.i("Count", 12);
        if (count <= 0) count = Integer.MAX_VALUE;
        return list.subList(Math.min(start, list.size()), (int) Math.min(list.size(), (long) start + count));
    }

    /** The classes under ClassID ("0" or none: the top level), with their book counts. */
    Object classList(Req r) {
        User u = user(r);
        String parent = r.s("ClassID").isEmpty() ? "0" : r.s("ClassID");
        List<JSONObject> out = new ArrayList<>();
        for (Object o : st.data.getJSONArray("classes")) {
            JSONObject c = (JSONObject) o;
            if (!c.getString("parent").equals(parent)) continue;
            int n = 0;
            for (JSONObject b : visible(r, u)) if (inClass(b.getString("classid"), c.getString("ClassID"))) n++;
            out.add(new JSONObject(true).fluentPut("ClassID", c.getString("ClassID")).fluentPut("classname", c.getString("classname"))
                    .fluentPut("parentid", parent).fluentPut("bookcount", n));
        }
        return ok().fluentPut("total", out.size()).fluentPut("classlist", page(out, r));
    }

    Object selectBooks(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject b : st.books.values()) if (b.getBooleanValue("preinstall") && b.getBooleanValue("onsale")) out.add(bookBean(r, b));
        return ok().fluentPut("total", out.size()).fluentPut("booklist", out);
    }

    /** The home banners, those of the caller's library (pinstruid) and those for everyone. */
    Object banners(Req r) {
        JSONArray out = new JSONArray();
        for (Object o : st.data.getJSONArray("banners")) {
            JSONObject bn = (JSONObject) o;
            JSONArray p = bn.getJSONArray("pinst");
            if (!p.isEmpty() && !p.contains(r.s("pinstruid"))) continue;
            out.add(new JSONObject(true).fluentPut("ruid", bn.getString("ruid")).fluentPut("titlename", bn.getString("titlename"))
                    .fluentPut("pic", r.base() + "/img/banner/" + bn.getString("ruid") + ".png"));
        }
        return ok().fluentPut("total", out.size()).fluentPut("BannerList", out);
    }

    Object bannerBooks(Req r) {
        for (Object o : st.data.getJSONArray("banners")) {
            JSONObject bn = (JSONObject) o;
            if (!bn.getString("ruid").equals(r.s("bannerruid"))) continue;
            JSONArray out = new JSONArray();
            for (Object id : bn.getJSONArray("books")) {
                JSONObject b = st.books.get(id.toString());
                if (b.getBooleanValue("onsale")) out.add(bookBean(r, b));
            }
            return ok().fluentPut("titlename", bn.getString("titlename")).fluentPut("EBookDataList", out);
        }
        throw new Fail("没有这个专题");
    }

    JSONArray catalog(JSONObject b) {
        Store.Layout lay = st.layout(b);
        JSONArray out = new JSONArray();
        JSONArray chapters = b.getJSONArray("chapters");
        for (int c = 0; c < chapters.size(); c++)
            out.add(new JSONObject(true).fluentPut("text", chapters.getJSONArray(c).getString(0))
                    .fluentPut("pageno", st.streaming(b) ? 0 : lay.chapterPage.get(c)).fluentPut("Paraix", lay.chapterLine.get(c))
                    .fluentPut("subcatalog", new JSONArray()));
        return out;
    }

    JSONArray comments(List<JSONObject> list) {
        JSONArray out = new JSONArray();
        for (JSONObject c : list)
            out.add(new JSONObject(true).fluentPut("ruid", c.getString("ruid")).fluentPut("username", c.getString("user"))
                    .fluentPut("rank", c.getString("rank")).fluentPut("time", c.getString("time")).fluentPut("detail", c.getString("detail")));
        return out;
    }

    Object pdaTips(Req r) {
        JSONObject lib = st.libraries.get(r.s("pinstruid"));
        String tips = lib == null || lib.getString("pdatips").isEmpty() ? st.rules.getString("defaultPdaTips") : lib.getString("pdatips");
        return ok().fluentPut("pdatips", tips);
    }

    int copies(JSONObject b) {
        return b.getIntValue("copies");
    }

    boolean canReserve(User u, JSONObject b) {
        String id = b.getString("bookid");
        return u != null && b.getBooleanValue("onsale") && st.licensed(b, u) && st.loanOf(u, id, false) == null
                && st.activeLoans(id) >= copies(b) && st.mine("Reservation", u, id).isEmpty();
    }

    Object detail(Req r) {
        User u = user(r);
        JSONObject b = book(r);
        String id = b.getString("bookid");
        Store.Layout lay = st.layout(b);
        Loan l = u == null ? null : st.loanOf(u, id, false);
        Loan t = u == null ? null : st.loanOf(u, id, true);
        long left = l == null ? 0 : (l.ex - now()) / 1000;
        JSONObject data = bookBean(r, b);
        data.putAll(borrowing(l != null ? l : t));
        data.put("RemainingSeconds", left);
        boolean free = st.activeLoans(id) < copies(b) && st.licensed(b, u) && b.getBooleanValue("onsale");
        JSONObject det = new JSONObject(true).fluentPut("allowborrow", l != null || free).fluentPut("allowreserve", canReserve(u, b))
                .fluentPut("alreadyborrow", l != null).fluentPut("allowpurchase", b.getBooleanValue("purchase"))
                .fluentPut("streamingReadFlag", st.streaming(b)).fluentPut("pda", b.getBooleanValue("pda") && l == null)
                .fluentPut("readpage", lay.trialPages).fluentPut("readmaxpara", lay.trialLines - 1);
        JSONObject info = new JSONObject(true).fluentPut("ebookdata", data).fluentPut("detaildata", det)
                .fluentPut("cataloglist", catalog(b)).fluentPut("commentlist", comments(st.comments(id)))
                .fluentPut("Score", st.score(id)).fluentPut("ReadSeconds", left);
        return ok().fluentPut("ebookdetail", info);
    }

    // ---------------------------------------------------------------- loans and trials

    JSONObject borrowing(Loan l) {
        JSONObject o = new JSONObject(true);
        long ended = l == null ? 0 : l.ended(now());
        o.put("ReadType", l == null ? "" : l.trial ? "PART" : "ALL");
        o.put("Renewtime", l == null ? "" : Store.time(l.renewedAt != 0 ? l.renewedAt : l.start));
        o.put("Extime", l == null || l.trial ? "" : Store.time(l.ex));
        o.put("Returntime", ended == 0 ? "" : Store.time(ended));
        return o;
    }

    String fileUrl(Req r, User u, JSONObject b) {
        return r.base() + "/tprDataServer/" + (u == null ? "anon" : u.fileKey) + "/" + b.getString("bookid");
    }

    JSONObject downinfo(Req r, User u, JSONObject b) {
        Store.Layout lay = st.layout(b);
        String url = fileUrl(r, u, b);
        return new JSONObject(true).fluentPut("bookurl", url).fluentPut("cxbfurl", url).fluentPut("streamingReadFlag", st.streaming(b))
                .fluentPut("trialPage", lay.trialPages).fluentPut("readpartmaxpara", lay.trialLines).fluentPut("totalpage", st.totalPage(b))
                .fluentPut("pda", b.getBooleanValue("pda"));
    }

    JSONObject borrowInfo(Req r, User u, JSONObject b, Loan l, String tips, boolean pdaTried) {
        String url = fileUrl(r, u, b);
        return new JSONObject(true).fluentPut("borrowsuccess", l != null).fluentPut("bookurl", url).fluentPut("cxbfurl", url)
                .fluentPut("streamingReadFlag", st.streaming(b)).fluentPut("totalpage", st.totalPage(b))
                .fluentPut("readHour", l == null ? 0 : (int) daysLeft(l))
                .fluentPut("purchase", b.getBooleanValue("purchase")).fluentPut("reserve", canReserve(u, b))
                .fluentPut("pda", b.getBooleanValue("pda")).fluentPut("freepda", l == null && !pdaTried && b.getBooleanValue("pda"))
                .fluentPut("downTtips", tips);
    }

    /** Borrow (or PDA-borrow, which buys a copy when none is free) within the library's rules. */
    Object borrow(Req r, User u, JSONObject b, boolean pda) {
        String id = b.getString("bookid"), tips = "";
        Loan l = st.loanOf(u, id, false);
        if (l == null) {
            tips = refusal(u, b, pda);
            if (tips.isEmpty()) {
                if (st.activeLoans(id) >= copies(b)) b.put("copies", copies(b) + 1);
                l = st.newLoan(u, id, false, now());
                l.deviceId = r.s("DeviceId");
                Loan t = st.loanOf(u, id, true);
                if (t != null) t.returned = now();
                st.list("Reservation").removeAll(st.mine("Reservation", u, id));
            }
        }
        return ok().fluentPut("downinfo", downinfo(r, u, b)).fluentPut("borrowinfo", borrowInfo(r, u, b, l, tips, pda))
                .fluentPut("operatetips", l != null ? "借阅成功，到期时间 " + Store.time(l.ex) : tips);
    }

    /** Why the library's rules refuse u a loan of b; empty when they allow it. */
    String refusal(User u, JSONObject b, boolean pda) {
        int max = st.rules.getIntValue("maxLoans");
        if (!b.getBooleanValue("onsale")) return "本书已下架，不能借阅";
        if (!st.licensed(b, u)) return "本书仅限已购买的图书馆读者借阅";
        if (pda && !b.getBooleanValue("pda")) return "本书不支持PDA借阅";
        if (st.activeLoans(u) >= max) return "您已借阅" + max + "本图书，达到借阅上限，请先归还";
        if (!pda && st.activeLoans(b.getString("bookid")) >= copies(b)) return "本书的" + copies(b) + "个副本都已借出，您可以预约";
        return "";
    }

    /** A logged-in download borrows the book when the rules allow it; else it is a trial (a running loan stays). */
    Object editEBook(Req r) {
        String cond = r.s("Condition");
        if (cond.equalsIgnoreCase("Download")) {
            User u = user(r);
            JSONObject b = book(r);
            return u != null && refusal(u, b, false).isEmpty() ? borrow(r, u, b, false) : trial(r, u, b);
        }
        User u = need(r);
        JSONObject b = book(r);
        String id = b.getString("bookid");
        if (cond.equalsIgnoreCase("Borrow")) return borrow(r, u, b, false);
        if (cond.equalsIgnoreCase("Renew")) {
            Loan l = st.loanOf(u, id, false);
            if (l == null) throw new Fail("您没有借阅本书，或借期已过");
            if (l.renews >= st.rules.getIntValue("maxRenew")) throw new Fail("本书已续借" + l.renews + "次，不能再续借");
            boolean others = false;
            for (JSONObject res : st.list("Reservation")) others |= res.getString("bookid").equals(id);
            if (others && st.activeLoans(id) >= copies(b)) throw new Fail("本书已有读者预约，不能续借");
            l.ex += st.loanDays(b) * Store.DAY;
            l.renews++;
            l.renewedAt = now();
            return ok().fluentPut("operatetips", "续借成功，新的到期时间 " + Store.time(l.ex));
        }
        if (cond.equalsIgnoreCase("Reservation")) {
            if (st.loanOf(u, id, false) != null) throw new Fail("您已借阅本书");
            if (!st.mine("Reservation", u, id).isEmpty()) throw new Fail("您已预约过本书");
            if (!canReserve(u, b)) throw new Fail("本书现在可以借阅，无需预约");
            st.add("Reservation", u, id);
            int n = 0;
            for (JSONObject res : st.list("Reservation")) if (res.getString("bookid").equals(id)) n++;
            return ok().fluentPut("renewtips", "预约成功，您是第" + n + "位预约的读者");
        }
        if (cond.equalsIgnoreCase("DelReservation")) {
            if (!st.list("Reservation").removeAll(st.mine("Reservation", u, id))) throw new Fail("您没有预约本书");
            return ok().fluentPut("renewtips", "已取消预约");
        }
        throw new Fail("不支持的操作：" + cond);
    }

    /** A trial copy (or a pre-installed book): the trial part for anyone; a record on the user's cloud shelf. */
    Object trial(Req r, User u, JSONObject b) {
        if (!b.getBooleanValue("onsale")) throw new Fail("本书已下架");
        String id = b.getString("bookid");
        Loan l = u == null ? null : st.loanOf(u, id, false);
        if (u == null) {
            b.put("downloads", b.getIntValue("downloads") + 1);
        } else if (l == null && st.loanOf(u, id, true) == null) {
            st.newLoan(u, id, true, now()).deviceId = r.s("DeviceId");
        }
        return ok().fluentPut("downinfo", downinfo(r, u, b)).fluentPut("borrowinfo", borrowInfo(r, u, b, l, "", false));
    }

    Object giveBack(Req r) {
        User u = need(r);
        int n = 0;
        for (Object id : r.array()) {
            Loan l = st.loanOf(u, id.toString(), false);
            if (l == null) l = st.loanOf(u, id.toString(), true);
            if (l != null) {
                l.returned = now();
                n++;
            }
        }
        return ok().fluentPut("operatesuccess", n > 0).fluentPut("operatetips", n > 0 ? "成功归还" + n + "本图书" : "没有找到要归还的借阅");
    }

    /** Days left on each listed loan (daysLeft): 1 on its last day or past it unreturned (due), 0 returned. */
    Object expireTime(Req r) {
        User u = need(r);
        JSONArray out = new JSONArray();
        for (Object id : r.array()) {
            Loan l = st.loanOf(u, id.toString(), false), last = null;
            for (Loan x : st.loans) if (x.user == u && !x.trial && x.bookid.equals(id.toString())) last = x;
            String days = l != null ? String.valueOf(daysLeft(l))
                    : last != null && last.returned == 0 ? "1" : "0";
            JSONObject b = st.books.get(id.toString());
            boolean renew = l != null && b != null && l.renews < st.rules.getIntValue("maxRenew");
            out.add(new JSONObject(true).fluentPut("ExpireTime", days).fluentPut("renew", renew));
        }
        return ok().fluentPut("expiredatalist", out);
    }

    /** Calendar days from today to a running loan's last day, both counted: 1 on its last day. */
    static long daysLeft(Loan l) {
        return ChronoUnit.DAYS.between(LocalDate.now(), Instant.ofEpochMilli(l.ex).atZone(ZoneId.systemDefault()).toLocalDate()) + 1;
    }

    // ---------------------------------------------------------------- personal lists and records

    JSONObject item(Req r, String ruid, JSONObject b, Loan l) {
        return new JSONObject(true).fluentPut("ruid", ruid).fluentPut("ebookdata", bookBean(r, b)).fluentPut("borrowing", borrowing(l))
                .fluentPut("reservation", new JSONObject()).fluentPut("recommendation", new JSONObject())
                .fluentPut("commentlist", new JSONArray()).fluentPut("recentlyread", new JSONObject()).fluentPut("error", new JSONObject());
    }

    Loan current(User u, String bookid) {
        Loan l = st.loanOf(u, bookid, false);
        return l != null ? l : st.loanOf(u, bookid, true);
    }

    Object personal(Req r) {
        String op = r.s("PersonalCondition");
        List<JSONObject> items = new ArrayList<>();
        if (op.isEmpty() && r.s("Condition").equalsIgnoreCase("Experience")) {
            User u = user(r);
            for (JSONObject b : visible(r, u))
                if (b.getBooleanValue("experience")) items.add(item(r, b.getString("bookid"), b, u == null ? null : current(u, b.getString("bookid"))));
        } else {
            User u = need(r);
            long now = now();
            if (op.equalsIgnoreCase("Bookcase") || op.equalsIgnoreCase("Borrowing") || op.equalsIgnoreCase("Borrowlog")) {
                for (int i = st.loans.size() - 1; i >= 0; i--) {
                    Loan l = st.loans.get(i);
                    boolean take = l.user == u && (op.equalsIgnoreCase("Bookcase") ? l.active(now)
                            : op.equalsIgnoreCase("Borrowing") ? !l.trial && l.active(now) : !l.trial && !l.hidden);
                    if (take) items.add(item(r, l.ruid, st.books.get(l.bookid), l));
                }
            } else {
                String kind = kind(op);
                Set<String> seen = new LinkedHashSet<>();
                for (JSONObject rec : st.mine(kind, u, null)) {
                    if (kind.equals("Recommendation") && !op.equalsIgnoreCase(kind) && !rec.getString("kind").equalsIgnoreCase(op)) continue;
                    boolean perBook = kind.equals("Comments") || kind.equals("Error");
                    if (perBook && !seen.add(rec.getString("bookid"))) continue;
                    items.add(item(r, rec.getString("ruid"), st.books.get(rec.getString("bookid")), current(u, rec.getString("bookid"))));
                }
            }
        }
        return ok().fluentPut("total", items.size()).fluentPut("booklist", page(items, r));
    }

    static String kind(String op) {
        if (op.equalsIgnoreCase("EBookRecommend") || op.equalsIgnoreCase("PaperBookRecommend") || op.equalsIgnoreCase("Recommendation")) return "Recommendation";
        if (op.equalsIgnoreCase("Collection")) return "Collection";
        if (op.equalsIgnoreCase("Comments")) return "Comments";
        if (op.equalsIgnoreCase("Reservation")) return "Reservation";
        if (op.equalsIgnoreCase("Error")) return "Error";
        throw new Fail("不支持的查询：" + op);
    }

    Object addPersonal(Req r) {
        User u = need(r);
        JSONObject b = book(r);
        String id = b.getString("bookid"), cond = r.s("Condition");
        String kind = kind(cond);
        if (kind.equals("Collection")) {
            if (!st.mine(kind, u, id).isEmpty()) throw new Fail("您已收藏过本书");
            st.add(kind, u, id);
            return ok().fluentPut("text", "收藏成功");
        }
        if (kind.equals("Comments")) {
            float rank;
            try {
                rank = Math.max(0, Math.min(5, Float.parseFloat(r.s("Rank"))));
            } catch (NumberFormatException e) {
                throw new Fail("请给图书评分");
            }
            if (r.s("Content").isEmpty()) throw new Fail("评论内容不能为空");
            st.add(kind, u, id).fluentPut("rank", String.format("%.1f", rank)).fluentPut("detail", r.s("Content"));
            return ok().fluentPut("text", "评论成功");
        }
        if (kind.equals("Recommendation") && !cond.equalsIgnoreCase(kind)) {
            for (JSONObject rec : st.mine(kind, u, id)) if (rec.getString("kind").equalsIgnoreCase(cond)) throw new Fail("您已荐购过本书");
            st.add(kind, u, id).fluentPut("kind", cond).fluentPut("Content", r.s("Content"));
            return ok().fluentPut("text", "荐购成功");
        }
        throw new Fail("不支持的操作：" + cond);
    }

    /** Deletes the user's records of a kind by ruid; for loan lists it hides ended loans from the history. */
    Object delPersonal(Req r) {
        User u = need(r);
        String cond = r.s("Condition");
        Set<String> ids = new LinkedHashSet<>();
        for (Object o : r.array()) ids.add(o.toString());
        int n = 0;
        if (cond.toLowerCase().startsWith("borrow")) {
            for (Loan l : st.loans)
                if (l.user == u && ids.contains(l.ruid) && !l.active(now()) && !l.hidden) {
                    l.hidden = true;
                    n++;
                }
        } else {
            for (JSONObject rec : st.mine(kind(cond), u, null))
                if (ids.contains(rec.getString("ruid")) && st.list(kind(cond)).remove(rec)) n++;
        }
        return ok().fluentPut("text", "已删除" + n + "条记录");
    }

    Object addError(Req r) {
        User u = need(r);
        JSONObject b = book(r);
        if (r.s("Type").isEmpty() || r.s("Content").isEmpty()) throw new Fail("请填写错误类型和内容");
        st.add("Error", u, b.getString("bookid")).fluentPut("Type", r.s("Type")).fluentPut("Content", r.s("Content"))
                .fluentPut("MakeFlag", 0).fluentPut("name", r.s("Name")).fluentPut("eMail", r.s("EMail"))
                .fluentPut("tel", r.s("Tel")).fluentPut("qq", r.s("QQ"));
        return ok().fluentPut("text", "提交成功，感谢您的纠错");
    }

    Object myErrors(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject e : st.mine("Error", need(r), book(r).getString("bookid")))
            out.add(new JSONObject(true).fluentPut("Type", e.getString("Type")).fluentPut("Content", e.getString("Content"))
                    .fluentPut("MakeFlag", e.getIntValue("MakeFlag")).fluentPut("RUID", e.getString("ruid")).fluentPut("time", e.getString("time")));
        return ok().fluentPut("data", out);
    }

    Object suggest(Req r) {
        User u = need(r);
        if (r.s("Title").isEmpty() || r.s("Content").isEmpty()) throw new Fail("标题和内容不能为空");
        st.add("Suggest", u, "").fluentPut("Title", r.s("Title")).fluentPut("Content", r.s("Content")).fluentPut("Name", r.s("Name"))
                .fluentPut("EMail", r.s("EMail")).fluentPut("Phone", r.s("Phone")).fluentPut("QQ", r.s("QQ"));
        return ok().fluentPut("text", "感谢您的反馈");
    }

    // ---------------------------------------------------------------- reading positions, annotations

    Object addReading(Req r) {
        User u = need(r);
        String id = book(r).getString("bookid");
        st.list("Reading").removeAll(st.mine("Reading", u, id));
        st.add("Reading", u, id).fluentPut("StartParam", r.i("StartParam", 0)).fluentPut("StartCharIndex", r.i("StartCharIndex", 0))
                .fluentPut("DeviceId", r.s("DeviceId"));
        return ok();
    }

    Object getReading(Req r) {
        List<JSONObject> pos = st.mine("Reading", need(r), book(r).getString("bookid"));
        JSONObject p = pos.isEmpty() ? null : pos.get(0);
        return ok().fluentPut("startparar_charindex", p == null ? "0_0" : p.getIntValue("StartParam") + "_" + p.getIntValue("StartCharIndex"));
    }

    /** Offline reading logs: the user by userid; the log entries are the JSON objects inside the sent string. */
    Object addOffRead(Req r) {
        User u = null;
        for (User x : st.users.values()) if (x.userid.equals(r.s("userid"))) u = x;
        if (u == null) throw new Fail("用户不存在");
        Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(r.s("offlinereadlist"));
        int n = 0;
        while (m.find()) {
            try {
                JSONObject log = JSON.parseObject(m.group());
                st.add("OffRead", u, log.getString("bookid")).putAll(log);
                n++;
            } catch (Exception e) {
                // not a log entry
            }
        }
        return ok().fluentPut("text", "已上传" + n + "条阅读记录");
    }

    /** The user of an annotation request's session (the request's, or a mark's own). */
    User marker(Req r, String sid) {
        if (sid.isEmpty() || sid.equals("null")) throw new Fail("请先登录");
        User u = st.live(sid);
        if (u == null) throw new Gone();
        return u;
    }

    Object addMarks(Req r) {
        JSONArray list = r.body.containsKey("BookMarkList") ? r.body.getJSONArray("BookMarkList") : new JSONArray();
        if (!r.body.containsKey("BookMarkList")) list.add(r.body);
        String sid = r.s("SessionId");
        for (Object o : list) {
            JSONObject m = (JSONObject) o;
            String s = m.getString("SessionId") != null ? m.getString("SessionId") : sid;
            User u = marker(r, s);
            String id = m.getString("BookId"), ruid = m.getString("Ruid");
            if (id == null || ruid == null) throw new Fail("书签数据不完整");
            for (JSONObject old : st.mine("Mark", u, id)) if (ruid.equals(old.getString("Ruid"))) st.list("Mark").remove(old);
            JSONObject rec = st.add("Mark", u, id);
            rec.putAll(m);
            rec.remove("SessionId");
            if (!rec.containsKey("CreateTime")) rec.put("CreateTime", rec.getString("time"));
        }
        return ok();
    }

    Object delMarks(Req r) {
        User u = marker(r, r.s("SessionId"));
        Set<String> ids = new LinkedHashSet<>();
        for (Object o : r.array()) ids.add(o.toString());
        for (JSONObject m : st.mine("Mark", u, null)) if (ids.contains(m.getString("Ruid"))) st.list("Mark").remove(m);
        return ok();
    }

    /** Both forms: the flowing reader's annotations ("bookmark", by Type) and the page reader's ("Bookmarks"). */
    Object getMarks(Req r) {
        User u = marker(r, r.s("SessionId"));
        String id = r.s("BookId"), type = r.s("Type");
        JSONArray out = new JSONArray();
        for (JSONObject m : st.mine("Mark", u, id)) {
            if (!type.isEmpty() && !type.equals("null") && !type.equalsIgnoreCase(m.getString("Type"))) continue;
            JSONObject o = new JSONObject(true);
            for (Map.Entry<String, Object> e : m.entrySet()) if (!e.getKey().matches("user|bookid|time|ruid")) o.put(e.getKey(), e.getValue());
            out.add(o);
        }
        return ok().fluentPut("bookmark", out).fluentPut("Bookmarks", pdfRecords(u, id, "Bookmarks"));
    }

    JSONArray pdfRecords(User u, String bookid, String kind) {
        List<JSONObject> l = st.mine(kind, u, bookid);
        return l.isEmpty() ? new JSONArray() : l.get(0).getJSONArray("list");
    }

    /** The page reader's bookmarks or notes of one book, sent whole (PostBookMark / PostAnnotation). */
    Object postPdf(Req r, String kind) {
        User u = need(r);
        String id = book(r).getString("bookid");
        st.list(kind).removeAll(st.mine(kind, u, id));
        JSONArray in = r.array(), list = new JSONArray();
        for (Object o : in) {
            JSONObject x = (JSONObject) o, y = new JSONObject(true);
            for (Map.Entry<String, Object> e : x.entrySet()) {
                String k = e.getKey().substring(0, 1).toUpperCase() + e.getKey().substring(1);
                y.put(k, k.equals("NoteContent") && !(e.getValue() instanceof String) ? JSON.toJSONString(e.getValue()) : e.getValue());
            }
            list.add(y);
        }
        st.add(kind, u, id).put("list", list);
        return ok();
    }
}
