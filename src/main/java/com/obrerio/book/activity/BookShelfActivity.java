/*
 * Shows the user's bookshelf as a grid and keeps the locally stored books in step with the server.
 * onResume builds a new adapter and calls getData(true). That call reloads the list and, for login
 * modes 2 or 3, starts a chain: getCloudBooks updates the delisted and trial/borrow flags, then
 * getBookCaseListByRuid fetches days left for borrowed books and ends with getData(false), which
 * redraws without querying again. On the first launch only, getSelectBook fetches a selection of
 * books and registers each as a preinstalled entry through preInstallBookRequest. Clicking a book
 * starts, pauses or resumes its download, or opens a reader after checking whether it was
 * delisted, is due for return, or was returned elsewhere.
 */
package com.obrerio.book.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.adapter.BookShelfAdapter;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.BookCaseListPostBean;
import com.obrerio.book.bean.BookList;
import com.obrerio.book.bean.DownloadBean;
import com.obrerio.book.bean.GetExpiretimeBean;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.SelectBookBean;
import com.obrerio.book.flowingread.CxbfReaderActivity;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.pdf.DownloadHttpUtil;
import com.obrerio.book.pdf.DownloadItemManager;
import com.obrerio.book.pdf.EbkActivity;
import com.obrerio.book.pdf.PDFActivity;
import com.obrerio.book.utils.BookManager;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.RequestJSONCreater;
import com.obrerio.book.utils.SharedPreferencesUtil;
import com.obrerio.book.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DownloadComplete so that a finished download redraws the grid. The adapter, bookDao,
 * mInstance, bookshelf_gv and inSearchMode are not declared in this class, so they come from
 * BaseBookShelfActivity.
 */
public class BookShelfActivity extends BaseBookShelfActivity implements DownloadItemManager.DownloadComplete {
    /**
     * Filled from GetExpireTime replies; nothing in this class clears it, so entries pile up
     * across refreshes for as long as the activity lives.
     */
    private List<GetExpiretimeBean.Expiredatalist> expireTimeList = new ArrayList<GetExpiretimeBean.Expiredatalist>();
    private LoginBean loginBean;
    /**
     * Counts EditEBook replies that reached onSuccess; once it equals preInstallBookNum, the grid
     * is redrawn. Neither counter is ever reset.
     */
    private int readyInstallBookNum;
    private int preInstallBookNum;
    /**
     * onResume runs on every return to the activity, so this flag makes sure the scan extras of
     * the launch intent are handled only once per activity instance.
     */
    private boolean scanHandleAlreadyDone;

    /**
     * Sends the ids of books of type 2 or 7 that are neither limited nor marked with read hour -1,
     * together with the session id, to GetExpireTime. If the session is reloaded, the whole
     * request is built again from the current list.
     */
    private void getBookCaseListByRuid() {
        LoginBean bean = MyApp.getLoginbean();

        final List<String> borrowruidlist = new ArrayList<String>();
        for (int i = 0; i < adapter.list.size(); i++) {

            Book book = adapter.list.get(i);
            if (book.getBooktype() == 2 || book.getBooktype() == 7) {
                if (!book.Islimit() && book.getReadHOur() != -1) {//不是试读状态并且不是没被借阅的就是更新的书
                    borrowruidlist.add(book.getBookid());
                }
            }
        }
        BookCaseListPostBean caseListPostBean = new BookCaseListPostBean(
                bean.getSessionID(), borrowruidlist);
        String sendJSON = JSON.toJSONString(caseListPostBean);
        HttpUtil.getDataFromServer(sendJSON, "GetExpireTime", mInstance, new HttpUtil.Callback<GetExpiretimeBean>() {
            @Override
            public void onFailure(String str) {
                ToastUtil.showToast(mInstance, str);
            }

            @Override
            public void onReLoad(LoginBean loginBean) {
                getBookCaseListByRuid();
            }

            //遍历之后去更新数据库，设置ReadHour的值
            @Override
            public void onSuccess(final GetExpiretimeBean object, String json) {

                LogUtils.i("请求更新时间后的返回参数：" + json);
                // Reply entries are matched to borrowruidlist by position, so the server must
                // answer in request order. For example, ids [A, B] with a reply of ExpireTime
                // ["5", "3"] set A's read hour to 4 and B's to 2.
                List<GetExpiretimeBean.Expiredatalist> list = object.getExpiredatalist();

                for (int i = 0; i < list.size(); i++) {
                    // The book is looked up again by id through DownloadService.getBook, and that
                    // object, not the adapter's copy, is the one changed and saved.
                    final Book book = DownloadService.getBook(borrowruidlist.get(i), mInstance);
                    LogUtils.i("请求时间更新后，原始列表中的book" + book);
                    // An ExpireTime of "1" becomes 0, which the click handler treats as due for
                    // return. A non-numeric value throws NumberFormatException.
                    int hour = Integer.parseInt(list.get(i).ExpireTime) - 1;//去掉这一天
                    book.setReadHOur(hour);
                    if (book.Islimit() == false && book.getBooktype() == 2
                            || book.getBooktype() == 7) {//是更新时间的书
                        // Each qualifying entry appends the whole reply list again, so
                        // expireTimeList grows by the reply size once per matching book.
                        for (int j = 0; j < object.expiredatalist.size(); j++) {
                            expireTimeList.add(object.expiredatalist.get(j));
                        }
                        LogUtils.i("修改更新时间后的图书：" + book);
                        MyBooksManager.upDateBook(mInstance, book, bookDao);
                    }
                }
                // Passing false reloads the list from the store without calling getCloudBooks.
                // Otherwise getData, getCloudBooks and this method would keep calling one another.
                getData(false);
            }
        }, GetExpiretimeBean.class);
    }

    /**
     * Fetches the book selection with a GET request and no body. Failures and session reloads are
     * ignored. The first-run flag is saved in preInstallOperation whatever the outcome, so a
     * failed request is not tried again.
     */
    private void getSelectBook() {
        HttpUtil.getDataFromServer("GetSelectBook", HttpRequest.HttpMethod.GET, null, mInstance, new HttpUtil.Callback<JSONObject>() {

            @Override
            public void onFailure(String str) {

            }

            @Override
            public void onReLoad(LoginBean loginBean) {

            }

            @Override
            public void onSuccess(JSONObject object, String json) {
                SelectBookBean selectBook = JSON.parseObject(json, SelectBookBean.class);

                List<SelectBookBean.BookList> booklist = selectBook.getBooklist();
                // The total is kept so preInstallBookRequest can tell when the last book has been
                // added.
                preInstallBookNum = booklist.size();

                for (int i = 0; i < preInstallBookNum; i++) {
                    // Each selected book is built with type 10, state 3, read hour
                    // Integer.MAX_VALUE and the limited flag, and is owned by the current user.
                    // State 3 means a later click goes to adapter.resumeDownload.
                    Book book = new Book();
                    book.setBookid(booklist.get(i).bookid);
                    book.setBookname(booklist.get(i).bookname);
                    book.setAuthor(booklist.get(i).author);
                    book.setBooktype(10);
                    book.setPic(booklist.get(i).pic);
                    book.setState(3);
                    book.setReadHOur(Integer.MAX_VALUE);
                    book.setIslimit(true);
                    book.setUser(MyApp.getUserName());
                    preInstallBookRequest(book);
                }

            }
        });
    }

    /**
     * Builds the EditEBook request body by string concatenation, with the session id, book id,
     * device id and the "Download" condition.
     */
    private void preInstallBookRequest(final Book book) {
        String json = "{\"SessionId\":\"" + MyApp.getSessionId() + "\","
                + "\"BookID\":\"" + book.getBookid() + "\","
                + "\"DeviceId\":\"" + MyApp.getApp().getDeviceID() + "\","
                + "\"Condition\":\"Download\"}";

        HttpUtil.getDataFromServer("EditEBook", HttpRequest.HttpMethod.POST, json, mInstance, new HttpUtil.Callback<JSONObject>() {

            @Override
            public void onFailure(String str) {

            }

            @Override
            public void onReLoad(LoginBean loginBean) {

            }

            @Override
            public void onSuccess(JSONObject object, String json) {
                // The counter goes up before parsing, so a reply without usable downinfo still
                // counts toward the total. Requests that end in onFailure are not counted.
                readyInstallBookNum++;
                try {
                    JSONObject downinfo = object.getJSONObject("downinfo");
                    String url = downinfo.getString("bookurl");
                    int trialpage = downinfo.getInt("trialPage");
                    boolean cxbf = downinfo.getBoolean("streamingReadFlag");
                    String cxbfurl = downinfo.getString("cxbfurl");
                    // All keys, cxbfurl and readpartmaxpara included, are read before the branch.
                    // If any key is missing, JSONException skips this book even when that key
                    // would not have been used.
                    int readpartmaxpara = downinfo.getInt("readpartmaxpara");
                    // For streaming books, cxbfurl is downloaded and readpartmaxpara replaces
                    // trialPage as the trial page. Otherwise bookurl and trialPage are used.
                    if (cxbf) {
                        url = cxbfurl;
                        trialpage = downinfo.getInt("readpartmaxpara");
                    } else {
                        url = downinfo.getString("bookurl");
                    }
                    int totalpage = downinfo.getInt("totalpage");
                    boolean pda = downinfo.getBoolean("pda");
                    DownloadBean bean = new DownloadBean(cxbf, url, false, totalpage, trialpage,
                            Integer.MAX_VALUE, 1, pda, readpartmaxpara);
                    DownloadHttpUtil downloadHttpUtil = new DownloadHttpUtil(bean, book);
                    downloadHttpUtil.addPreInstallBook(mInstance, bookDao);
                    // Replies can arrive in any order. For example, with 3 selected books,
                    // whichever successful reply comes third triggers the single redraw.
                    if (readyInstallBookNum == preInstallBookNum) {
                        LogUtils.i("所有预装图书的数据添加完毕，准备显示在书架上");
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests the user's personal cloud shelf, then reconciles every shelf book against it.
     */
    private void getCloudBooks() {
        String json = RequestJSONCreater.getCloudBooksRS(0, Integer.MAX_VALUE, mInstance);
        HttpUtil.getDataFromServer("GetPersonal", HttpRequest.HttpMethod.POST, json, mInstance, new HttpUtil.Callback<JSONObject>() {

            @Override
            public void onFailure(String str) {
                LogUtils.i(str);
            }

            @Override
            public void onReLoad(LoginBean loginBean) {

            }

            @Override
            public void onSuccess(JSONObject object, String json) {
                BookList bookList = JSON.parseObject(json, BookList.class);
                List<BookList.NewBookList> booklist = bookList.getBooklist();
                // Each shelf entry is looked up again by id, and ids not found are skipped. Only
                // books owned by the logged-in user with type 2, 5, 7, 8 or 10 are reconciled.
                for (int i = 0; i < adapter.list.size(); i++) {
                    Book book = DownloadService.getBook(adapter.list.get(i)
                            .getBookid(), mInstance);
                    if (book == null) {

                    } else {
                        LogUtils.i("请求云书架后，原始列表中的book" + book);
                        boolean inCloudShelf = false;
                        int booktype = book.getBooktype();
                        if (book.getUser().equals(MyApp.getUserName())) {
                            if (booktype == 2 || booktype == 5 || booktype == 7 || booktype == 8 || booktype == 10) {
                                for (int j = 0; j < booklist.size(); j++) {
                                    if (book.getBookid().equals(booklist.get(j).ebookdata.bookid)) {
                                        // The mapping is inverted: cloud sjflag true becomes a
                                        // local 0, and false becomes 1. The click handler refuses
                                        // to open a book whose local flag is 1.
                                        if (booklist.get(j).ebookdata.sjflag) {
                                            book.setSjflag(0);
                                        } else {
                                            book.setSjflag(1);
                                        }
                                        LogUtils.i("判断阅读限制的参数是：" + booklist.get(j).borrowing.getReadType());
                                        // A "PART" read type on an unlimited book turns it into a
                                        // trial: it becomes limited, and type 7 becomes 8. The
                                        // "ALL" check below does the reverse, turning type 8 back
                                        // into 7.
                                        if (booklist.get(j).borrowing.getReadType().equals("PART") && !book.Islimit()) {
                                            LogUtils.i("由借阅转换为试读");
                                            inCloudShelf = true;
                                            if (book.getBooktype() == 7)
                                                book.setBooktype(8);
                                            book.setIslimit(true);
                                        }
                                        if (booklist.get(j).borrowing.getReadType().equals("ALL") && book.Islimit()) {
                                            LogUtils.i("由试读转换为借阅");
                                            inCloudShelf = true;
                                            if (book.getBooktype() == 8)
                                                book.setBooktype(7);
                                            book.setIslimit(false);
                                        }
                                        // A downloaded preinstalled book (type 10, state 4) that
                                        // the cloud reports as fully readable becomes type 7 and
                                        // is marked as borrowed. It is also saved through
                                        // updatePreinstalBook, on top of the general save below.
                                        if (booklist.get(j).borrowing.getReadType().equals("ALL") && book.getBooktype() == 10 && book.getState() == 4) {
                                            book.setBooktype(7);
                                            book.setUser(MyApp.getUserName());
                                            book.setIslimit(false);
                                            book.setAlreadyborrow(true);
                                            bookDao.updatePreinstalBook(book);
                                        }


                                        // Any id match, even one that changes nothing, counts as
                                        // being on the cloud shelf. The search stops at the first
                                        // match.
                                        inCloudShelf = true;
                                        break;
                                    }
                                }
                                if (inCloudShelf == false) {//不是云书架里面的书并且不是预装书，将ReadHour设置为-1
                                    if (booktype != 10)
                                        book.setReadHOur(-1);
                                }
                                LogUtils.i("请求云书架后，修改后的图书：" + book);
                                // Every book that passed the owner and type checks is written
                                // back, whether it changed or not.
                                MyBooksManager.upDateBook(mInstance, book, bookDao);
                            }
                        }
                    }


                }
                // The expiry query follows the cloud sync unless the login mode is 1, and it runs
                // even when the loop changed nothing.
                if (MyApp.getLoginbean() != null)
                    if (MyApp.getLoginbean().getLoginMode() == 1) {
                    } else {
                        getBookCaseListByRuid();
                    }

            }
        });
    }

    /**
     * Does nothing in search mode, so search results stay on screen. With isNetQueryed true, the
     * cloud sync starts for login modes 2 and 3. The sync is asynchronous, so the local list is
     * shown first, and getBookCaseListByRuid reloads it later.
     */
    private void getData(boolean isNetQueryed) {
        if (!inSearchMode) {
            adapter.list = MyBooksManager.getBooks(mInstance);
            if (isNetQueryed) {
                loginBean = MyApp.getLoginbean();
                if (loginBean != null) {

                    int loginMode = loginBean.getLoginMode();
                    if (loginMode == 2 || loginMode == 3) {
                        getCloudBooks();
                    }
                }
            }

            long now = System.currentTimeMillis();
            for (int i = 0; i < adapter.list.size(); i++) {
                Book book = adapter.list.get(i);
                int booktype = book.getBooktype();
                if (booktype == 4 || booktype == 6) {
                    // Books of type 4 or 6 are removed 30 days after addtime, compared in
                    // milliseconds. The L suffix is needed: 30·24·60·60·1000 = 2,592,000,000,
                    // which is larger than the int maximum of 2,147,483,647 and would overflow as
                    // an int.
                    if (now - book.getAddtime() > 30 * 24 * 60 * 60 * 1000L) {// 30天
                        // The book file and its parts (file.partN) are deleted along with the
                        // database entry; the folder they share with other books stays.
                        File file = new File(book.getBookpath());
                        for (File f : file.getParentFile().listFiles())
                            if (f.getName().equals(file.getName()) || f.getName().startsWith(file.getName() + ".part")) f.delete();
                        MyBooksManager.delBook(mInstance, book, bookDao);
                    }

                }
            }
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Runs once from onCreate, before any list is loaded.
     */
    private void initData() {
        bookDao.updateDB();
    }

    /**
     * The preselected books are requested only while the stored counter is 0. The counter is set
     * to 1 right after the asynchronous request starts, so it never runs again, even if the
     * request fails.
     */
    private void preInstallOperation() {
        int preinstallRequestNum = SharedPreferencesUtil.getPrefInt(mInstance, "FIRST_PREINSTALLBOOK", 0);//is first request
        if (preinstallRequestNum == 0) {
            getSelectBook();
            preinstallRequestNum += 1;
            SharedPreferencesUtil.setPrefInt(mInstance, "FIRST_PREINSTALLBOOK", preinstallRequestNum);
        }
    }

    /**
     * When the launch intent carries "scanhandle" as its scanhandle extra, finds the shelf entry
     * with the scanned book's id and resumes its download. It depends on adapter.list being
     * loaded, which is why onResume calls it after getData(true).
     */
    private void scanHandleOperation() {
        if (!scanHandleAlreadyDone) {
            Intent intent = getIntent();
            String scanhandle = intent.getStringExtra("scanhandle");
            if (scanhandle != null && scanhandle.equals("scanhandle")) {
                LogUtils.i("添加扫描图书");
                Book book = (Book) intent.getSerializableExtra("scanBook");
                for (Book adapterbook : adapter.list) {
                    if (adapterbook.getBookid().equals(book.getBookid())) {
                        adapter.resumeDownload(adapterbook);
                        break;
                    }
                }
            }
            // Set even when no scan extra was present, so the launch intent is checked only once.
            scanHandleAlreadyDone = true;
        }
    }

    /**
     * The listener reads the adapter field when a click happens, so it keeps working after
     * onResume replaces the adapter.
     */
    private void setListener() {
        bookshelf_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A position equal to the list size, one cell past the last book, opens the
                // add-book dialog.
                if (position == adapter.list.size()) {
                    getAddBookDialog().show();
                    return;
                }
                final Book book = adapter.list.get(position);
                LogUtils.i(book.toString());

                // States 0–2 toggle downloading: a book with no handler starts downloading, and
                // one with a handler is paused. States 3 and 5 resume through the adapter, state 4
                // opens the book, and any other state does nothing.
                switch (book.getState()) {
                    case 0:
                    case 1:
                    case 2:
                        if (book.getHandler() == null)//第一次点击开启下载
                        {
                            DownloadService.resumeDownload(null, mInstance, book, adapter.downloadRequestCallBack, 10);
                            adapter.notifyDataSetChanged();
                        } else {
                            DownloadService.pauseDownload(mInstance, book);
                        }
                        break;
                    case 3:
                    case 5:
                        adapter.resumeDownload(book);
                        break;
                    case 4:
                        Uri uri = Uri.parse(book.getBookpath());
                        // Records the time the book was opened, in seconds, cast to int.
                        book.setTime((int) (System.currentTimeMillis() / 1000));
                        Intent intent = new Intent();
                        intent.putExtra("book", book);
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(uri);
                        // The reader depends on the type: 3 opens PDFActivity; 6, 7, 8 and 10 open
                        // CxbfReaderActivity; every other type opens EbkActivity.
                        if (book.getBooktype() == 3) {
                            intent.setClass(mInstance, PDFActivity.class);
                        } else if (book.getBooktype() == 6 || book.getBooktype() == 8 || book.getBooktype() == 7 || book.getBooktype() == 10) {
                            intent.setClass(mInstance, CxbfReaderActivity.class);
                        } else {
                            intent.setClass(mInstance, EbkActivity.class);
                        }
                        // Checks run in this order: delisted, then read hour 0 (due for return),
                        // then a negative read hour (set to -1 by getCloudBooks), and only then
                        // the reader opens. A preinstalled book with read hour Integer.MAX_VALUE
                        // and sjflag 0 therefore opens straight away.
                        if (book.getSjflag() == 1) {
                            //打开了，但是不能跳入阅读界面
                            ToastUtil.showToast(mInstance, "此书已下架");
                        } else if (book.getReadHOur() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mInstance);
                            builder.setTitle("归还提醒").setMessage("《" + book.getBookname() + "》" + "已经到期归还!").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming removes the book from the displayed list, then
                                    // passes it to BookManager.returnBook as a one-item list.
                                    BookManager returnbookManager = new BookManager(mInstance);
                                    adapter.list.remove(book);
                                    adapter.notifyDataSetChanged();
                                    List<Book> returnBooks = new ArrayList<Book>();
                                    returnBooks.add(book);
                                    returnbookManager.returnBook(returnBooks);
                                }
                            });
                            // Any exception while the dialog is created or shown is only printed,
                            // and the click has no other effect.
                            try {
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        } else if (book.getReadHOur() < 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mInstance);
                            builder.setTitle("提醒");
                            if (book.Islimit()) {
                                builder.setMessage("《" + book.getBookname() + "》" + "已从其他设备删除，无法继续阅读，是否进行本地删除？");
                            } else {
                                builder.setMessage("《" + book.getBookname() + "》" + "已从其他设备归还，无法继续阅读，是否进行本地删除？");
                            }

                            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BookManager returnbookManager = new BookManager(mInstance);
                                    adapter.list.remove(book);
                                    adapter.notifyDataSetChanged();
                                    List<Book> returnBooks = new ArrayList<Book>();
                                    returnBooks.add(book);
                                    returnbookManager.returnBook(returnBooks);
                                }
                            });
                            // Choosing "否" only closes the dialog, and the book stays on the
                            // shelf.
                            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            try {
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        } else {
                            startActivity(intent);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Reloads from the store after a sort without starting a cloud query.
     */
    @Override
    protected void afterSort() {
        getData(false);
    }

    /**
     * Download progress is not shown here.
     */
    @Override
    public void loading(int loadint) {

    }

    /**
     * Redraws the grid so a finished download shows its new state.
     */
    @Override
    public void OnDownLoadComplete() {
        adapter.notifyDataSetChanged();
    }

    /**
     * mInstance is set before initData and preInstallOperation, which pass it as the context. The
     * adapter is created later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        initData();
        preInstallOperation();
        setListener();
    }

    /**
     * A new adapter is built on every resume, and getData(true) runs each time, so every return to
     * the shelf starts a cloud sync. The scan handling runs after the list has been loaded.
     */
    @Override
    protected void onResume() {
        adapter = new BookShelfAdapter(mInstance);
        bookshelf_gv.setAdapter(adapter);
        getData(true);
        scanHandleOperation();
        super.onResume();
    }
}
