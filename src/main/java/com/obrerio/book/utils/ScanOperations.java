/*
 * Routes the text from a scanned code, passed in the intent extra "result", to the right action;
 * scanHandle is the only entry point. Text containing "CX_QCode" is fetched in the background, and
 * its response headers choose between a book detail screen, adding a book, or adding a newspaper
 * or magazine. JSON text with name, id, url and cover is added to the shelf directly and opened in
 * the reader. Other text that is not an http(s) address is shown in a dialog and copied to the
 * clipboard. Remaining web addresses go to bookAdd, which parses a type from the query and either
 * opens the detail screen or fetches headers and adds the book through DownloadHttpUtil. The url
 * field is shared state that the background tasks read.
 */
package com.obrerio.book.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.activity.BookShelfActivity;
import com.obrerio.book.activity.NewDetailForScanActivity;
import com.obrerio.book.activity.WebReaderActivity;
import com.obrerio.book.bean.Book;
import com.obrerio.book.pdf.DownloadHttpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类主要用于处理各种扫描结果，包括生成图书信息和书架上的一些操作。
 */

public class ScanOperations {

    /**
     * Extra key under which the added Book is passed to BookShelfActivity; the code below writes
     * the same literal rather than this constant.
     */
    public static final String scanBook = "scanBook";
    /**
     * Marker extra that tells BookShelfActivity it was opened from a scan; it too is written as a
     * literal below.
     */
    public static final String scanhandle = "scanhandle";
    /**
     * Intent extra holding the scanned text, read once in the constructor.
     */
    public static final String EXTRA_RESULT = "result";

    private Intent mIntent;// objIntent
    private Context mContext;// 上下问

    /**
     * Scanned text. scanHandle may append a query parameter before the tasks run, and every later
     * step reads the extended value.
     */
    private String url;
    /**
     * Bundle key that checkYiTiJiBook and checkYiTiJiMgzOrNews fill with one of the three routes
     * below; onPostExecute in yiTiJi switches on it.
     */
    private final String GO_WHERE = "gowhere";
    private final int GO_BOOKDETAIL = 1;
    private final int GO_DOWNLOAD_BOOK = 2;
    private final int GO_DOWNLOAD_NEWSorMgz = 3;

    /**
     * 构造方法
     *
     * @param mContext 上下文
     */
    public ScanOperations(Context mContext, Intent intent) {
        this.mContext = mContext;
        this.mIntent = intent;
        // The intent must carry this extra, because every later step calls String methods on url.
        this.url = mIntent.getStringExtra(EXTRA_RESULT);
    }

    /**
     * 新闻与期刊的添加
     */
    private boolean addNewsOrMgz() {
        //a. 报纸的二维码 /期刊的二维码
        boolean hasKeys = false;
        // These are plain substring tests on the raw text, not parsed keys, so a word such as
        // "identity" also satisfies "id".
        if (url.contains("name") && url.contains("id") && url.contains("url")) {
            hasKeys = true;
        } else {
            hasKeys = false;
        }
        // Text without "cover" returns false even when the other keys are present, so scanHandle
        // goes on to checkUrl.
        if (!url.contains("cover")) {
            return false;
        }

        if (hasKeys) {
            try {
                // If the text has the keys but is not valid JSON, the exception is printed and the
                // method still returns true, so scanHandle stops with nothing shown.
                JSONObject object = new JSONObject(url);

                String name = object.optString("name");
                String id = object.optString("id");
                String bookurl = object.optString("url");
                String cover = object.optString("cover");
                Book book = new Book();
                book.setBookid(id);
                book.setBookname(name);
                // When the text has no "type" at all, booktype is left as Book's default. A type
                // of "magazine" gives 12, and any other type gives 9.
                if (url.contains("type")) {
                    if (object.optString("type").equals("magazine")) {
                        book.setBooktype(12);
                    } else {
                        book.setBooktype(9);

                    }
                }
                book.setPic(cover);
                book.setBookpath(bookurl);
                book.setState(4);
                book.setReadHOur(Integer.MAX_VALUE);
                book.setAddtime(System.currentTimeMillis());
                // The time is stored in whole seconds, which fit in an int, as the shelves store it.
                book.setTime((int) (System.currentTimeMillis() / 1000));

                BookDao dao = new BookDao(mContext);
                // The entry is stored only if no book with this id is on the shelf, but the reader
                // opens in both cases with the freshly built Book object.
                Book shelfBook = dao.getBookById(id);
                if (shelfBook == null) {
                    dao.addBook(book);
                    toast("《" + name + "》已添加到书架");
                }

                Intent intent = new Intent(mContext, WebReaderActivity.class);
                intent.putExtra("book", book);
                mContext.startActivity(intent);
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
        return hasKeys;
    }

    /*添加一体机的图书*/
    private void addYiTiJiBook(Bundle bundle) {

        // bundle comes from checkYiTiJiBook on the download route and carries BookId, BookName,
        // BookCover, title and PageCount.
        DownloadHttpUtil downloadHttpUtil = new DownloadHttpUtil(bundle);
        BookDao dao = new BookDao(mContext);
        Book book = dao.getBook(bundle.getString("BookId"));
        if (book == null) {
            Intent intent = new Intent();
            // No shelf entry exists, so the book is added and the shelf opens even when adding
            // fails and addedBook is null.
            Book addedBook = downloadHttpUtil.addDubaojiCXBFBook(mContext, dao);

            intent.setClass(mContext, BookShelfActivity.class);
            intent.putExtra("scanhandle", "scanhandle");
            intent.putExtra("scanBook", addedBook);
            mContext.startActivity(intent);

            if (addedBook != null) {
                toast("已加入书架");
            } else {
                toast("加入失败");
            }
        } else {
            // When the book is already on the shelf, only a toast is shown and no screen opens.
            toast("书架中已有《" + bundle.getString("BookName") + "》这本书");
        }
    }

    /**
     * 解析BookId、type,并添加图书
     */
    private void bookAdd() {
        //b.图书的下载链接
        final int originType;
        try {
            originType = Integer.parseInt(url.substring(url.indexOf("=") + 1, url.indexOf("&")));
            String bookId = url.substring(url.lastIndexOf('=') + 1);
            // Type 2 goes straight to the detail screen without any request; every other type
            // continues to the header fetch below.
            switch (originType) {
                case 2:
                    Intent intent = new Intent(mContext, NewDetailForScanActivity.class);
                    intent.putExtra("bookid", bookId);
                    mContext.startActivity(intent);
                    return;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mContext.startActivity(intent);

            return;
        }
        // The request runs off the main thread, and the result is handled in onPostExecute on the
        // main thread. originType is final so that the task can read it.
        AsyncTask<String, Void, Exception> task = new AsyncTask<String, Void, Exception>() {
            private Bundle headerBundle;// Http Headers
            private ProgressDialog dialog;// 进度

            @Override
            protected void onPreExecute() {
                // The progress dialog is indeterminate and cancelable, and onPostExecute closes it
                // on every path.
                dialog = ProgressDialog.show(mContext, "稍后", "请求中...",
                        false, true);
            }

            @Override
            protected Exception doInBackground(String... params) {
                try {
                    // The scanned address itself is requested with GET, and its response headers
                    // describe the book; the body is not read.
                    URL requestUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) requestUrl
                            .openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("GET");
                    int responseCode = conn.getResponseCode();
                    // Only status 200 counts as success, and any other code comes back as an
                    // Exception result.
                    if (responseCode == 200) {
                        String headerBookName = conn.getHeaderField("BookName");
                        String headerPageCount = conn.getHeaderField("PageCount");
                        // Both headers are required. Otherwise headerBundle stays null, and
                        // onPostExecute opens the address in the browser.
                        if (headerBookName != null && headerPageCount != null) {
                            // BookName arrives URL-encoded as UTF-8.
                            String bookName = URLDecoder.decode(headerBookName, "UTF-8");

                            headerBundle = new Bundle();
                            headerBundle.putString("BookName", bookName);
                            headerBundle.putInt("PageCount", Integer.parseInt(headerPageCount));
                        }
                        conn.disconnect();
                    } else {
                        // Errors are returned rather than thrown, so onPostExecute can report them
                        // on the main thread.
                        return new Exception("响应异常：" + responseCode);
                    }
                } catch (MalformedURLException e) {
                    return e;
                } catch (IOException e) {
                    return e;
                }
                return null;

            }

            @Override
            protected void onPostExecute(Exception result) {
                dialog.cancel();

                if (result == null) {
                    if (headerBundle != null) {
                        DownloadHttpUtil downloadHttpUtil = new DownloadHttpUtil(url, headerBundle);
                        BookDao dao = new BookDao(mContext);
                        Book book = dao.getBook(downloadHttpUtil.getBookid());
                        if (book == null) {
                            Intent intent = new Intent();
                            Book addedBook = null;
                            // Types 1 and 3 use different DownloadHttpUtil add methods and then
                            // open the shelf. For any other type, addedBook stays null and only
                            // the failure toast appears.
                            switch (originType) {
                                case 1:
                                    addedBook = downloadHttpUtil.addDubaojiBook(mContext, dao);
                                    intent.setClass(mContext, BookShelfActivity.class);
                                    intent.putExtra("scanhandle", "scanhandle");
                                    intent.putExtra("scanBook", addedBook);
                                    mContext.startActivity(intent);
                                    break;
                                case 3:
                                    addedBook = downloadHttpUtil.addDubaojiCXBFBook(mContext, dao);

                                    intent.setClass(mContext, BookShelfActivity.class);
                                    intent.putExtra("scanhandle", "scanhandle");
                                    intent.putExtra("scanBook", addedBook);
                                    mContext.startActivity(intent);
                                    break;
                                default:
                                    break;
                            }
                            if (addedBook != null) {
                                toast("已加入书架");
                            } else {
                                toast("加入失败");
                            }
                        } else {
                            // The book is found by the id that DownloadHttpUtil derives from the
                            // address and headers; if it is already there, no screen opens.
                            toast("书架中已有《" + headerBundle.getString("BookName") + "》这本书");
                        }
                    } else {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mContext.startActivity(intent);
                    }
                } else {
                    LogUtils.e("网络异常或网址有问题：" + url, result);
                    toast("网络异常或二维码错误");
                }
            }
        };
        task.execute();
    }

    /**
     * 检查Url是否正确
     */
    private boolean checkUrl() {

        // The return value is inverted compared with the method's name. false means the text is a
        // web address and scanHandle should go on; true means the text was not an address and has
        // already been shown.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        } else {
            //剪切板错误处理,以便复制
            AnyUtils.copy(url, mContext);
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setTitle("刚扫描的内容")
                    .setMessage(url + "\n\n（上方为扫描到的内容已复制到剪切板）");
            if (mContext != null) {
                try {
                    // Any exception from showing the dialog, for example when the context can no
                    // longer host a window, is printed and ignored.
                    dialog.create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    /**
     * 解析一体机扫描二维码的图书
     */
    private Bundle checkYiTiJiBook(HttpURLConnection conn) throws UnsupportedEncodingException {
        // The "title" header decides the route. A missing title or an unrecognized value returns
        // null, "1" means the detail screen, and an http(s) value means a book to add using the
        // other headers.
        String title = conn.getHeaderField("title");
        Bundle headerBundle = null;
        if (title == null) {
            LogUtils.i("title为null");
        } else if (title.equals("1")) {
            headerBundle = new Bundle();
            headerBundle.putInt(GO_WHERE, GO_BOOKDETAIL);
        } else if (title.startsWith("http://") || title.startsWith("https://")) {
            String bookId = conn.getHeaderField("BookId");
            String bookCover = conn.getHeaderField("BookCover");
            String bookName = conn.getHeaderField("BookName");
            title = conn.getHeaderField("title");
            // PageCount falls back to 0 when the header is missing or is not a number.
            int pageCount = conn.getHeaderFieldInt("PageCount", 0);

            headerBundle = new Bundle();
            headerBundle.putInt(GO_WHERE, GO_DOWNLOAD_BOOK);
            headerBundle.putString("BookId", bookId);
            headerBundle.putString("BookCover", bookCover);
            headerBundle.putString("BookName", URLDecoder.decode(bookName, "UTF-8"));
            headerBundle.putString("title", title);
            headerBundle.putInt("PageCount", pageCount);
        }
        return headerBundle;
    }

    /**
     * 解析一体机扫描的期刊或报纸
     */
    private Bundle checkYiTiJiMgzOrNews(HttpURLConnection conn) throws UnsupportedEncodingException {
        String id = conn.getHeaderField("id");
        String bookUrl = conn.getHeaderField("url");
        String name = conn.getHeaderField("name");
        String cover = conn.getHeaderField("cover");
        String type = conn.getHeaderField("type");
        Bundle headerBundle = null;
        // All four headers are required. type is optional and may be stored as null, and
        // onPostExecute handles that case.
        if (id != null && bookUrl != null && name != null && cover != null) {
            String decodedName = URLDecoder.decode(name, "UTF-8");
            headerBundle = new Bundle();
            headerBundle.putInt(GO_WHERE, GO_DOWNLOAD_NEWSorMgz);
            headerBundle.putString("name", decodedName);
            headerBundle.putString("id", id);
            headerBundle.putString("url", bookUrl);
            headerBundle.putString("cover", cover);
            headerBundle.putString("type", type);
        }
        return headerBundle;
    }

    /**
     * 一体机的扫描二维码图书
     */
    private void yiTiJi() {
        AsyncTask<String, Void, Exception> task = new AsyncTask<String, Void, Exception>() {
            private Bundle headerBundle;// Http Headers
            private ProgressDialog dialog;// 进度

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(mContext, "稍后", "请求中...",
                        false, true);
            }

            @Override
            protected Exception doInBackground(String... params) {
                try {
                    URL requestUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) requestUrl
                            .openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("GET");
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        // Every response header is logged to help diagnose unexpected responses.
                        for (Map.Entry entry : conn.getHeaderFields().entrySet()) {
                            LogUtils.i("Key : " + entry.getKey() + " ,Value : " + entry.getValue());
                        }

                        // The book headers are checked first, and the newspaper and magazine
                        // headers are read only when they do not match.
                        headerBundle = checkYiTiJiBook(conn);
                        if (headerBundle == null) {
                            LogUtils.i("不是图书，是期刊或报纸");
                            headerBundle = checkYiTiJiMgzOrNews(conn);
                        }
                        conn.disconnect();
                    } else {
                        return new Exception("响应异常：" + responseCode);
                    }
                } catch (MalformedURLException e) {
                    return e;
                } catch (IOException e) {
                    return e;
                }
                return null;

            }

            @Override
            protected void onPostExecute(Exception result) {
                dialog.cancel();

                if (result == null) {
                    if (headerBundle != null) {
                        switch (headerBundle.getInt(GO_WHERE)) {
                            case GO_BOOKDETAIL:
                                Uri data = Uri.parse(url);
                                // The BookId for the detail screen comes from the scanned
                                // address's query, not from the headers. If it is missing or
                                // empty, nothing happens.
                                String bookId = data.getQueryParameter("BookId");
                                if (bookId != null && !bookId.equals("")) {
                                    Intent intent = new Intent(mContext, NewDetailForScanActivity.class);
                                    intent.putExtra("bookid", bookId);
                                    mContext.startActivity(intent);
                                }
                                break;
                            case GO_DOWNLOAD_BOOK:
                                addYiTiJiBook(headerBundle);
                                break;
                            case GO_DOWNLOAD_NEWSorMgz:
                                String id = headerBundle.getString("id");
                                String name = headerBundle.getString("name");
                                String cover = headerBundle.getString("cover");
                                String bookUrl = headerBundle.getString("url");
                                String type = headerBundle.getString("type");

                                Book book = new Book();
                                // Here a missing or unrecognized type gives 12, and only
                                // "newspaper" gives 9. This is the reverse of the default in
                                // addNewsOrMgz.
                                if (type != null && type.equals("newspaper")) {
                                    book.setBooktype(9);
                                } else {
                                    book.setBooktype(12);
                                }
                                book.setBookid(id);
                                book.setBookname(name);
                                book.setPic(cover);
                                book.setBookpath(bookUrl);
                                book.setState(4);
                                book.setReadHOur(Integer.MAX_VALUE);
                                book.setAddtime(System.currentTimeMillis());
                                book.setTime((int) (System.currentTimeMillis() / 1000));

                                BookDao dao = new BookDao(mContext);
                                // As in addNewsOrMgz, the entry is stored only when the id is new,
                                // but the reader opens either way.
                                Book shelfBook = dao.getBookById(id);
                                if (shelfBook == null) {
                                    dao.addBook(book);
                                    toast("《" + name + "》已添加到书架");
                                }

                                Intent intent = new Intent(mContext, WebReaderActivity.class);
                                intent.putExtra("book", book);
                                mContext.startActivity(intent);
                                break;
                        }
                    } else {
                        // When the headers match no route, the scanned address opens in the
                        // browser.
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mContext.startActivity(intent);
                    }
                } else {
                    LogUtils.e("网络异常或网址有问题：" + url, result);
                    toast("网络异常或二维码错误");
                }
            }
        };
        task.execute();
    }


    /**
     * Entry point. The order matters: JSON periodical text does not start with http, so it has to
     * be tested before checkUrl, which would otherwise treat it as plain text.
     */
    public void scanHandle() {
        LogUtils.i(url);
        // With no usable network, only a toast is shown, and none of the routes run.
        if (!NetUtils.isNetCanUse(mContext)) {
            toast(mContext.getResources().getString(R.string.nonet));
        } else {

            if (url.contains("CX_QCode")) {  //一体机.go=图书
                url = url + "&BookType=cxstar_app";
                LogUtils.i("来自一体机的二维码：" + url);
                yiTiJi();
            } else//其他.go=图书或期刊
                if (addNewsOrMgz()) {

                } else if (!checkUrl()) {
                    bookAdd();
                }
        }
    }

    /*
     * toast显示的内容
     */
    private void toast(String s) {
        // All messages from this class go through ToastUtil, using the context given at
        // construction.
        ToastUtil.showToast(mContext, s);
    }

}
