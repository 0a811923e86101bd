package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import server.StubServer.Api;
import server.StubServer.Reply;
import server.StubServer.Req;

/**
 * The services outside the book API: the library directory, the mobile library (the physical
 * library's loans, holds and renewals by reader barcode), newspapers and their pages, the help
 * pages and the update file.
 */
class SideApi {

    private final Store st;
    private final List<JSONObject> mloans = new ArrayList<>();
    private final List<JSONObject> holds = new ArrayList<>();

    SideApi(Store st) {
        this.st = st;
        for (Object o : st.data.getJSONObject("movlib").getJSONArray("loans")) {
            JSONObject l = (JSONObject) o;
            mloans.add(new JSONObject(true).fluentPut("reader", l.getString("reader")).fluentPut("bookBarcode", l.getString("bookBarcode"))
                    .fluentPut("due", st.started + l.getLongValue("dueInDays") * Store.DAY).fluentPut("renewed", l.getIntValue("renewed")));
        }
    }

    void register(Map<String, Api> m) {
        m.put("getserverlist", r -> schools(r, "province", r.s("cityid"), true));
        m.put("getserverlistbycityname", r -> schools(r, "city", r.s("CityName"), true));
        m.put("getserverlistbyschoolname", r -> schools(r, "SchoolName", r.s("SchoolName"), false));
    }

    // ---------------------------------------------------------------- library directory

    static String place(String s) {
        return s.replaceAll("省|市|自治区|壮族|回族|维吾尔", "").trim();
    }

    Object schools(Req r, String field, String value, boolean exact) {
        JSONArray out = new JSONArray();
        for (JSONObject lib : st.libraries.values()) {
            String v = lib.getString(field);
            if (exact ? place(v).equals(place(value)) : v.contains(value)) {
                JSONObject s = new JSONObject(true);
                for (String k : new String[] {"Ruid", "SchoolName", "ServerName", "MODIFIERID", "ifurl", "pageurl"}) s.put(k, lib.get(k));
                out.add(s);
            }
        }
        if (out.isEmpty() && exact) return BookApi.fail(value + "暂无开通的图书馆");
        return BookApi.ok().fluentPut("serverlist", out);
    }

    // ---------------------------------------------------------------- mobile library

    private JSONObject record(String recCtrlId) {
        for (Object o : st.data.getJSONObject("movlib").getJSONArray("records"))
            if (((JSONObject) o).getString("recCtrlId").equals(recCtrlId)) return (JSONObject) o;
        return null;
    }

    /** The record and branch of a copy: {record, departmentId}. */
    private Object[] copy(String barcode) {
        for (Object o : st.data.getJSONObject("movlib").getJSONArray("records"))
            for (Object it : ((JSONObject) o).getJSONArray("items"))
                if (((JSONArray) it).getString(0).equals(barcode)) return new Object[] {o, ((JSONArray) it).getString(1)};
        return null;
    }

    private JSONObject branch(String departmentId) {
        for (Object o : st.data.getJSONObject("movlib").getJSONArray("branches"))
            if (((JSONObject) o).getString("departmentId").equals(departmentId)) return (JSONObject) o;
        return null;
    }

    private static String day(long t) {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(t));
    }

    private static JSONObject movFail(String msg) {
        return new JSONObject(true).fluentPut("code", -1).fluentPut("msg", msg);
    }

    private JSONObject loanItem(JSONObject l) {
        Object[] c = copy(l.getString("bookBarcode"));
        JSONObject rec = (JSONObject) c[0];
        return new JSONObject(true).fluentPut("title", rec.getString("title")).fluentPut("authors", rec.getString("authors"))
                .fluentPut("dueDate", day(l.getLongValue("due"))).fluentPut("bookBarcode", l.getString("bookBarcode"))
                .fluentPut("departmentId", c[1]).fluentPut("libraryId", branch((String) c[1]).getString("libraryId"));
    }

    Object movlib(Req r) {
        synchronized (st) {
            String op = r.seg.toLowerCase();
            if (op.equals("search")) {
                String word = r.s("word").toLowerCase();
                List<JSONObject> hits = new ArrayList<>();
                for (Object o : st.data.getJSONObject("movlib").getJSONArray("records")) {
                    JSONObject rec = (JSONObject) o;
                    if ((rec.getString("title") + rec.getString("authors") + rec.getString("publisher")).toLowerCase().contains(word)) {
                        JSONObject hit = new JSONObject(true);
                        for (String k : new String[] {"recCtrlId", "title", "authors", "searchNo", "publisher", "pubdateYear"}) hit.put(k, rec.get(k));
                        hits.add(hit);
                    }
                }
                int from = Math.max(0, r.i("pageno", 1) - 1) * 10;
                return BookApi.ok().fluentPut("data", hits.subList(Math.min(from, hits.size()), Math.min(from + 10, hits.size())));
            }
            String reader = op.equals("record") || op.equals("recall") ? r.s("readerResult") : r.s("readerBarcode");
            boolean known = false;
            for (Store.User u : st.users.values()) known |= !reader.isEmpty() && reader.equals(u.readerBarcode);
            if (!known) return movFail("读者证号无效");
            long now = System.currentTimeMillis();
            if (op.equals("record") || op.equals("recall")) {
                JSONArray out = new JSONArray();
                for (JSONObject l : mloans)
                    if (l.getString("reader").equals(reader) && (op.equals("record") || l.getLongValue("due") < now)) out.add(loanItem(l));
                return BookApi.ok().fluentPut("data", out);
            }
            if (op.equals("reserve")) {
                JSONObject rec = record(r.s("recCtrlId"));
                if (rec == null) return movFail("没有这条书目");
                JSONArray out = new JSONArray();
                for (Object o : st.data.getJSONObject("movlib").getJSONArray("branches")) {
                    JSONObject br = (JSONObject) o;
                    int copies = 0, onLoan = 0;
                    for (Object it : rec.getJSONArray("items")) {
                        if (!((JSONArray) it).getString(1).equals(br.getString("departmentId"))) continue;
                        copies++;
                        for (JSONObject l : mloans) if (l.getString("bookBarcode").equals(((JSONArray) it).getString(0))) onLoan++;
                    }
                    if (copies > 0) out.add(new JSONObject(true).fluentPut("libraryName", br.getString("libraryName"))
                            .fluentPut("departmentName", br.getString("departmentName")).fluentPut("departmentId", br.getString("departmentId"))
                            .fluentPut("libraryId", br.getString("libraryId")).fluentPut("holdFlag", onLoan >= copies ? "1" : "0"));
                }
                return BookApi.ok().fluentPut("data", out);
            }
            if (op.equals("reserveoperation")) {
                String id = r.s("recCtrlId");
                if (record(id) == null || branch(r.s("departmentId")) == null) return BookApi.ok().fluentPut("message", "没有这条馆藏");
                for (JSONObject l : mloans)
                    if (l.getString("reader").equals(reader) && ((JSONObject) copy(l.getString("bookBarcode"))[0]).getString("recCtrlId").equals(id))
                        return BookApi.ok().fluentPut("message", "您已借阅这本书");
                int n = 0;
                for (JSONObject h : holds) {
                    if (!h.getString("reader").equals(reader)) continue;
                    if (h.getString("recCtrlId").equals(id)) return BookApi.ok().fluentPut("message", "您已预约过这本书");
                    n++;
                }
                if (n >= st.rules.getIntValue("movlibMaxHolds")) return BookApi.ok().fluentPut("message", "预约数量已达上限");
                holds.add(new JSONObject(true).fluentPut("reader", reader).fluentPut("recCtrlId", id).fluentPut("departmentId", r.s("departmentId")));
                return BookApi.ok().fluentPut("message", "10");
            }
            if (op.equals("renew")) {
                for (JSONObject l : mloans) {
                    if (!l.getString("reader").equals(reader) || !l.getString("bookBarcode").equals(r.s("bookBarcode"))) continue;
                    if (l.getLongValue("due") < now) return BookApi.ok().fluentPut("message", "图书已超期，请归还后再续借");
                    if (l.getIntValue("renewed") >= 1) return BookApi.ok().fluentPut("message", "已达到续借次数上限");
                    String rec = ((JSONObject) copy(l.getString("bookBarcode"))[0]).getString("recCtrlId");
                    for (JSONObject h : holds) if (h.getString("recCtrlId").equals(rec)) return BookApi.ok().fluentPut("message", "该书已被其他读者预约，不能续借");
                    l.put("due", l.getLongValue("due") + st.rules.getLongValue("movlibLoanDays") * Store.DAY);
                    l.put("renewed", l.getIntValue("renewed") + 1);
                    return BookApi.ok().fluentPut("message", day(l.getLongValue("due")));
                }
                return movFail("没有找到这条借阅记录");
            }
            return movFail("不支持的操作");
        }
    }

    // ---------------------------------------------------------------- newspapers, pages, update

    private JSONObject paper(Req r, JSONObject p) {
        return new JSONObject(true).fluentPut("Id", p.getIntValue("Id")).fluentPut("Name", p.getString("Name"))
                .fluentPut("CoverUrl", r.base() + "/read/files/logo/" + p.getString("Id") + ".png")
                .fluentPut("FileUrl", r.base() + "/read/news_list.html?newsid=" + p.getString("Id"));
    }

    /** Bare JSON arrays: the categories, the papers of a category, or the papers whose name holds a key. */
    Object news(Req r) {
        if (r.seg.equalsIgnoreCase("GetNewsPaperByCateGory")) return st.data.getJSONArray("newsCategories");
        List<JSONObject> out = new ArrayList<>();
        boolean byCate = r.seg.equalsIgnoreCase("GetNewsPaperByCateId");
        for (Object o : st.data.getJSONArray("newspapers")) {
            JSONObject p = (JSONObject) o;
            if (byCate ? p.getString("cate").equals(r.s("cateId")) : p.getString("Name").contains(r.s("key"))) out.add(paper(r, p));
        }
        int from = Math.max(0, r.i("startindex", 0)), count = r.i("count", 16);
        return out.subList(Math.min(from, out.size()), Math.min(out.size(), from + Math.max(0, count)));
    }

    /**
     * A reading kiosk's code (a URL holding CX_QCode) as the app asks it (BookType=cxstar_app): the
     * answer's headers name what the code holds, "title: 1" for a catalogue book by BookId (the app
     * opens its detail), or id, url, name (URL-encoded), cover and type for a newspaper by id.
     */
    Reply kiosk(Req r) throws java.io.UnsupportedEncodingException {
        Reply out = new Reply(200, "text/plain; charset=utf-8", new byte[0]);
        if (!r.s("BookType").equals("cxstar_app")) return new Reply(404, "text/plain", "not a kiosk request".getBytes(StandardCharsets.UTF_8));
        if (st.books.containsKey(r.s("BookId"))) {
            out.headers.put("title", "1");
            return out;
        }
        for (Object o : st.data.getJSONArray("newspapers")) {
            if (!((JSONObject) o).getString("Id").equals(r.s("id"))) continue;
            JSONObject p = paper(r, (JSONObject) o);
            out.headers.put("id", r.s("id"));
            out.headers.put("url", p.getString("FileUrl"));
            out.headers.put("name", java.net.URLEncoder.encode(p.getString("Name"), "UTF-8"));
            out.headers.put("cover", p.getString("CoverUrl"));
            out.headers.put("type", "newspaper");
            return out;
        }
        return new Reply(404, "text/plain", "no such item".getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(String title, List<String[]> sections) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
                .append(title).append("</title></head><body><h2>").append(title).append("</h2>");
        for (String[] s : sections) sb.append(s[0] == null ? "" : "<h3>" + s[0] + "</h3>").append("<p>").append(s[1]).append("</p>");
        return new Reply(200, "text/html; charset=utf-8", sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    Reply newsPage(Req r) {
        for (Object o : st.data.getJSONArray("newspapers")) {
            JSONObject p = (JSONObject) o;
            if (!p.getString("Id").equals(r.query.get("newsid"))) continue;
            List<String[]> s = new ArrayList<>();
            for (Object a : p.getJSONArray("articles")) s.add(new String[] {((JSONArray) a).getString(0), ((JSONArray) a).getString(1)});
            return html(p.getString("Name"), s);
        }
        return new Reply(404, "text/plain", "no such paper".getBytes(StandardCharsets.UTF_8));
    }

    Reply helpPage(Req r) {
        JSONObject page = st.data.getJSONObject("pages").getJSONObject(r.seg);
        if (page == null) return new Reply(404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
        List<String[]> s = new ArrayList<>();
        for (Object p : page.getJSONArray("paras")) s.add(new String[] {null, p.toString()});
        return html(page.getString("title"), s);
    }

    /** The update file as CheckUpdate reads it: the newest versionCode, then the APK's URL. */
    Reply updateFile(Req r) {
        JSONObject u = st.data.getJSONObject("update");
        String text = u.getIntValue("versionCode") + "\n" + r.base() + u.getString("apk") + "\n";
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The package the update file names: a zip with its manifest, unsigned, as no key of the app's is held here. */
    Reply apk() throws java.io.IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(buf)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"com.obrerio.book\" versionCode=\"" + st.data.getJSONObject("update").getIntValue("versionCode")
                    + "\"/>").getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, "application/vnd.android.package-archive", buf.toByteArray());
    }
}
