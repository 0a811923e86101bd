/*
 * Shows the signed-in user's cloud shelf. getMyRead fetches the whole shelf from "GetPersonal"
 * into myCloudBooks, and refreshAdapter marks each entry by whether the local BookDao database
 * holds it. MyAdapter then draws one row per entry, with the button state taken from the
 * DownloadService record. A click resumes or opens a local copy, or starts a new download through
 * DownloadBook. Running downloads redraw their row through MyReadRequestCallBack, which reaches
 * the row holder through a weak reference kept as the download callback's userTag. A long press
 * returns or deletes a book through "EBookReturn" and, once the server confirms, removes the local
 * file and the list entry.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.BookList;
import com.obrerio.book.bean.DeleteMyData;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.NewBookDetailBean;
import com.obrerio.book.bean.NewBookInfoBean;
import com.obrerio.book.bean.NewEBookDataBean;
import com.obrerio.book.flowingread.CxbfReaderActivity;
import com.obrerio.book.pdf.DownloadItemManager;
import com.obrerio.book.pdf.EbkActivity;
import com.obrerio.book.utils.BookManager;
import com.obrerio.book.utils.DownloadRequestCallBack;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.RequestJSONCreater;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.CustomImageView;
import com.obrerio.book.view.RateTextCircularProgressBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DownloadComplete so the download manager can call OnDownLoadComplete, which re-checks
 * every entry against the database.
 */
public class MyCloudShelfActivity extends AppCompatActivity implements DownloadItemManager.DownloadComplete {
    /**
     * Holds this activity as the Context used by the adapter, dialogs and callbacks; it is set in
     * onCreate before any view work.
     */
    private MyCloudShelfActivity context;
    private CircularProgress circular_progress;
    private TextView title_return;
    private ListView listView;

    /**
     * Cloud shelf entries in server order; list view positions index straight into this list.
     * getMyRead appends to it without clearing it, and returnBook removes entries.
     */
    private List<BookList.NewBookList> myCloudBooks = new ArrayList<BookList.NewBookList>();
    DeleteMyData dmd = new DeleteMyData();
    private MyAdapter mAdapter;
    /**
     * DownloadBook created by the latest row click. The mobile-network dialog reads this field
     * only when confirmed, so it acts on whichever row was clicked last.
     */
    DownloadBook downLoadBook;
    /**
     * Download type chosen by the latest click: BORROW for borrowed entries and RESERVER for all
     * others.
     */
    AboutActivity.DownloadType type;

    private TextView title_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Views are looked up first because initData, setListener and
        // sendRequest all use them, and the adapter exists before the request can deliver data.
        setContentView(R.layout.activity_mycloudshelf);
        super.onCreate(savedInstanceState);
        context = this;
        findView();
        initData();
        setListener();
        sendRequest();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds every row when the activity becomes visible again, so each button re-reads its
        // download state from DownloadService, for example after a reader opened from this list is
        // closed.
        mAdapter.notifyDataSetChanged();

    }

    /**
     * 找到控件
     */
    private void findView() {
        circular_progress = (CircularProgress) findViewById(R.id.circular_progress);
        listView = (ListView) findViewById(R.id.myreader_list);
        title_return = (TextView) findViewById(R.id.tv_left);
        title_tv = (TextView) findViewById(R.id.tv);

        title_tv.setText("云书架");

    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The adapter reads myCloudBooks directly and must exist before refreshAdapter calls
        // notifyDataSetChanged on it; at this point the list is still empty, so only a redraw
        // happens.
        mAdapter = new MyAdapter();
        refreshAdapter();
        listView.setAdapter(mAdapter);

    }

    /**
     * Public entry point that reloads the shelf; it only forwards to getMyRead.
     */
    public void sendRequest() {

        getMyRead();


    }

    /**
     * 获取云书架图书数据
     */
    private void getMyRead() {
        // Nothing is requested without a login bean, and the progress indicator then stays as
        // setListener left it.
        if (MyApp.getLoginbean() != null) {
            circular_progress.setVisibility(View.VISIBLE);

            // Offset 0 and a count of Integer.MAX_VALUE ask for the entire shelf in a single page.
            String requestJson = RequestJSONCreater.getCloudBooksRS(0, Integer.MAX_VALUE, context);

            HttpUtil.getDataFromServer("GetPersonal", HttpRequest.HttpMethod.POST, requestJson, context, new HttpUtil.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data, String dataStr) {
                    circular_progress.setVisibility(View.GONE);
                    LogUtils.i(dataStr);
                    // fastjson maps the raw response string, not the JSONObject, onto BookList.
                    BookList mybookList = JSON.parseObject(dataStr, BookList.class);
                    int total = mybookList.getTotal();
                    List<BookList.NewBookList> newBooks = mybookList.getBooklist();
                    // A zero total only adds a toast; the loop below still walks the returned
                    // list.
                    if (total == 0) {
                        toast("暂时没有图书");
                    }

                    // New entries are appended after whatever myCloudBooks already holds.
                    for (int i = 0; i < newBooks.size(); i++) {
                        myCloudBooks.add(newBooks.get(i));

                    }

                    // Flags each entry by its presence in the local database, then redraws the
                    // list.
                    refreshAdapter();
                }

                @Override
                public void onFailure(String msg) {
                    circular_progress.setVisibility(View.GONE);
                    LogUtils.i(msg);
                    if (myCloudBooks.size() != 0) {

                    }
                    // On failure only the message is shown, and the list keeps its current
                    // entries.
                    toast(msg);
                }

                @Override
                public void onReLoad(LoginBean loginBean) {
                    // Reissues the same request when HttpUtil asks for a reload; the login bean
                    // passed in is not used here.
                    getMyRead();
                }
            });


        }

    }

    @Override
    public void loading(int progress) {

    }

    /**
     * Adapts myCloudBooks to rows. getItem and getItemId carry no data, so the row position is the
     * only key into the list.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return myCloudBooks.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Child views are inflated and looked up only for a new row; a recycled row reuses the
            // ViewHolder stored as its tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_cloudshelf, parent, false);
                viewHolder.cover_iv = (CustomImageView) (convertView.findViewById(R.id.cover_iv));
                viewHolder.title_tv = (TextView) (convertView.findViewById(R.id.title_tv));
                viewHolder.type_tv = (TextView) (convertView.findViewById(R.id.type_tv));

                viewHolder.borrowtime_tr = (TableRow) (convertView.findViewById(R.id.borrowtime_tr));
                viewHolder.borrowtime_tv = (TextView) (convertView.findViewById(R.id.borrowtime_tv));
                viewHolder.deadline_tr = (TableRow) (convertView.findViewById(R.id.deadline_tr));
                viewHolder.deadline_tv = (TextView) (convertView.findViewById(R.id.deadline_tv));

                viewHolder.download_btn = (Button) (convertView.findViewById(R.id.download_btn));
                viewHolder.circularProgressBar = (RateTextCircularProgressBar) (convertView.findViewById(R.id.circularProgressBar));

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Every bind reapplies all row state, because a recycled row still shows the previous
            // entry.
            setView(viewHolder, position);
            return convertView;
        }

        /**
         * Rows are reused, so each part here is set again on every bind: the type label and the
         * borrow and deadline rows start as the layout has them and show only for a trial or a loan.
         */
        private void setView(final ViewHolder viewHolder, final int position) {
            final BookList.NewBookList bookbean = myCloudBooks.get(position);

            // The cover loads through the app's shared image loader, with its display options and
            // listener.
            MyApp.getImageLoader().displayImage(bookbean.ebookdata.getPic(), viewHolder.cover_iv, MyApp.getOptions(), MyApp.getDisplayListener());
            viewHolder.title_tv.setText(bookbean.ebookdata.getBookname());
            viewHolder.type_tv.setText("");
            viewHolder.borrowtime_tr.setVisibility(View.GONE);
            viewHolder.deadline_tr.setVisibility(View.GONE);
            // For a trial copy, the borrow date is cut to the text before its first space, and the
            // deadline row shows the trial label instead of a date.
            if (bookbean.borrowing.isPartBook()) {
                viewHolder.type_tv.setText("试读图书");
                viewHolder.borrowtime_tr.setVisibility(View.VISIBLE);
                viewHolder.deadline_tr.setVisibility(View.VISIBLE);
                String startTime = bookbean.borrowing.getRenewtime();
                String endTime = bookbean.borrowing.getExtime();
                try {
                    // With no space, indexOf gives -1 and substring(0, -1) throws
                    // StringIndexOutOfBoundsException; the catch then restores the full strings.
                    // So "day time" becomes "day", while "day" is shown unchanged.
                    int startIndex = startTime.indexOf(" ");
                    startTime = bookbean.borrowing.getRenewtime().substring(0, startIndex);

                    int endIndex = endTime.indexOf(" ");
                } catch (Exception e) {
                    startTime = bookbean.borrowing.getRenewtime();
                    endTime = bookbean.borrowing.getExtime();
                    e.printStackTrace();
                }
                viewHolder.borrowtime_tv.setText(startTime);
                viewHolder.deadline_tv.setText("试读图书");
            }
            // Checked after the trial case, so an entry flagged as both gets the loan label and
            // dates.
            if (bookbean.borrowing.isBorrowBook()) {
                viewHolder.type_tv.setText("借阅图书");
                viewHolder.borrowtime_tr.setVisibility(View.VISIBLE);
                viewHolder.deadline_tr.setVisibility(View.VISIBLE);
                String startTime = bookbean.borrowing.getRenewtime();
                String endTime = bookbean.borrowing.getExtime();
                try {
                    // Both the renewal time and the expiry time are cut at their first space. If
                    // either has no space, both fall back to their full strings.
                    int startIndex = startTime.indexOf(" ");
                    startTime = bookbean.borrowing.getRenewtime().substring(0, startIndex);

                    int endIndex = endTime.indexOf(" ");
                    endTime = bookbean.borrowing.getExtime().substring(0, endIndex);
                    LogUtils.i(bookbean.borrowing.getExtime());
                } catch (Exception e) {
                    startTime = bookbean.borrowing.getRenewtime();
                    endTime = bookbean.borrowing.getExtime();
                    e.printStackTrace();
                }
                viewHolder.borrowtime_tv.setText(startTime);
                viewHolder.deadline_tv.setText(endTime);
            }
            // Looks up the local download record for this book id; null means the book was never
            // downloaded or queued.
            Book book = DownloadService.getBook(bookbean.ebookdata.getBookid(), context);

            // The holder keeps the Book, so download callbacks can call refresh later without a
            // full rebind.
            viewHolder.setBook(book);
            viewHolder.refresh();


            if (book != null) {
                HttpHandler<File> handler = book.getHandler();

                // Only a running download has a handler, and its callback is rewired so that
                // download events reach this list.
                if (handler != null) {
                    RequestCallBack<File> callBack = handler.getRequestCallBack();
                    // The download's ManagerCallBack forwards to a base callback. A missing base,
                    // or one that is not a MyReadRequestCallBack, is replaced so events refresh
                    // rows here.
                    if (callBack instanceof ManagerCallBack) {
                        ManagerCallBack managerCallBack = (ManagerCallBack) callBack;
                        if (managerCallBack.getBaseCallBack() == null) {
                            managerCallBack.setBaseCallBack(new MyReadRequestCallBack());
                        } else if (!(managerCallBack.getBaseCallBack() instanceof MyReadRequestCallBack)) {
                            managerCallBack.setBaseCallBack(new MyReadRequestCallBack());
                        }
                    }
                    // The tag is a weak reference to the holder bound most recently for this book.
                    // A recycled row therefore takes over updates, and the callback does not keep
                    // the row alive.
                    callBack.setUserTag(new WeakReference<>(viewHolder));
                }
            } else {
                // With no local record, the button offers a fresh download in orange.
                viewHolder.download_btn.setEnabled(true);
                viewHolder.download_btn.setText("下载");
                viewHolder.download_btn.setBackgroundResource(R.drawable.selector_orange_btn);

            }

            // Applied after the state handling, so an unshelved book always ends with a disabled
            // "已下架" button, whatever its download state.
            if (!bookbean.getEbookdata().sjflag) {
                viewHolder.download_btn.setEnabled(false);
                viewHolder.download_btn.setText("已下架");
                viewHolder.download_btn.setBackgroundResource(R.drawable.selector_orange_btn);

            }

            viewHolder.download_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record is read again at click time, because the download state may have
                    // changed since the row was bound.
                    Book book = DownloadService.getBook(bookbean.ebookdata.getBookid(), context);
                    // isAddtoShelf comes from refreshAdapter and is true only when the database
                    // holds the book. A true flag with a null record here makes the click do
                    // nothing.
                    if (bookbean.ebookdata.isAddtoShelf()) {
                        if (book != null) {
                            switch (book.getState()) {
                                // States 0 and 2 without a handler are paused downloads and get
                                // resumed. With a handler the download is already running, so the
                                // click does nothing.
                                case 0:
                                case 2:
                                    if (book.getHandler() == null) {
                                        //没下完暂停了
                                        DownloadService.resumeDownload(null, context, book, new DownloadRequestCallBack() {
                                            @Override
                                            public void refreshListItem() {
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }, 10);
                                    }
                                    break;
                                case 3:
                                case 5:
                                    // A type 10 book is converted before use. It becomes type 7
                                    // with islimit set for a loan, or type 8 otherwise, and is
                                    // tagged with the current user. It is then saved through
                                    // updatePreinstalBook and reloaded so the resumed record
                                    // carries the new values.
                                    if (book.getBooktype() == 10) {
                                        boolean islimit = bookbean.borrowing.isBorrowBook();
                                        book.setIslimit(islimit);
                                        int bookType = islimit ? 7
                                                : 8;
                                        book.setBooktype(bookType);
                                        book.setUser(MyApp.getUserName());
                                        BookDao bookDao = new BookDao(context);
                                        bookDao.updatePreinstalBook(book);
                                        book = bookDao.getBook(book
                                                .getBookid());
                                    }
                                    // Resumes the download; each refreshListItem callback redraws
                                    // the whole list.
                                    DownloadService.resumeDownload(null, context, book, new DownloadRequestCallBack() {
                                        @Override
                                        public void refreshListItem() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }, 10);
                                    break;
                                case 4:
                                    //直接打开
                                    if (book.getBooktype() == 10) {
                                        // Same type 10 conversion as above, done before opening so
                                        // goActivity picks the flowing reader for type 7 or 8.
                                        boolean islimit = bookbean.borrowing.isBorrowBook();
                                        book.setIslimit(islimit);
                                        int bookType = islimit ? 7
                                                : 8;
                                        book.setBooktype(bookType);
                                        book.setUser(MyApp.getUserName());
                                        BookDao bookDao = new BookDao(context);
                                        bookDao.updatePreinstalBook(book);
                                        book = bookDao.getBook(book
                                                .getBookid());
                                    }
                                    goActivity(book);
                                    break;
                            }
                        }
                    } else {
                        LogUtils.i("其他情况");

                        // Without a database record, a minimal detail bean is filled from this
                        // entry (book id, author, cover, name and read type) so DownloadBook can
                        // start a new download.
                        NewBookDetailBean bookDetail = new NewBookDetailBean();
                        NewBookInfoBean bookinfo = new NewBookInfoBean();
                        NewEBookDataBean ebookdata = new NewEBookDataBean();
                        ebookdata.setBookid(myCloudBooks.get(position).getEbookdata().bookid);
                        ebookdata.setAuthor(myCloudBooks.get(position).getEbookdata().author);
                        ebookdata.setPic(myCloudBooks.get(position).getEbookdata().pic);
                        ebookdata.setBookname(myCloudBooks.get(position).getEbookdata().bookname);
                        ebookdata.setReadType(myCloudBooks.get(position).borrowing.getReadType());
                        bookinfo.setEbookdata(ebookdata);

                        bookDetail.setEbookdetail(bookinfo);
                        // The row's button is handed to DownloadBook along with the book id.
                        downLoadBook = new DownloadBook(context, bookDetail, viewHolder.download_btn, bookbean.ebookdata.getBookid());

                        // On a mobile connection the download waits for confirmation in a dialog;
                        // on other network types it starts at once.
                        if (NetUtils.getNetType(context) == NetUtils.TYPE_MOBILE) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("提示");
                            builder.setMessage("您当前使用的不是WIFI网络，是否继续？");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Loans download as BORROW and every other entry as RESERVER,
                                    // both with the flag true.
                                    if (bookbean.borrowing.isBorrowBook()) {
                                        type = AboutActivity.DownloadType.BORROW;
                                        downLoadBook.toDownload(type, true);
                                    } else {
                                        type = AboutActivity.DownloadType.RESERVER;
                                        downLoadBook.toDownload(type, true);
                                    }
                                }
                            });
                            builder.setNegativeButton("取消", null);
                            // Any exception while creating or showing the dialog is caught and
                            // ignored, so the click then has no effect.
                            try {
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } catch (Exception e) {

                            }

                        } else {
                            /**
                             * 是借阅书的话
                             */
                            if (bookbean.borrowing.isBorrowBook()) {
                                type = AboutActivity.DownloadType.BORROW;
                                downLoadBook.toDownload(type, true);
                            } else {
                                type = AboutActivity.DownloadType.RESERVER;
                                downLoadBook.toDownload(type, true);

                            }

                        }


                    }

                }
            });

        }

        /**
         * 根据图书类型启动activity
         *
         * @param book
         */
        private void goActivity(Book book) {
            // The local file path becomes the intent data. Types 6, 7 and 8 open in
            // CxbfReaderActivity and every other type in EbkActivity, so a type 10 book converted
            // to 8 opens in the flowing reader.
            Uri uri = Uri.parse(book.getBookpath());
            Intent intent = new Intent();
            if (book.getBooktype() != 6
                    && book.getBooktype() != 8
                    && book.getBooktype() != 7) {
                intent.setClass(context,
                        EbkActivity.class);
            } else {

                intent.setClass(context,
                        CxbfReaderActivity.class);
            }
            intent.setAction(Intent.ACTION_VIEW);
            // The Book object travels as the "book" extra next to the URI.
            intent.putExtra("book", book);
            intent.setData(uri);
            context.startActivity(intent);
        }

        /**
         * Caches the row's child views along with the Book last bound to it, which download
         * callbacks use to redraw the row in place.
         */
        class ViewHolder {
            public CustomImageView cover_iv;
            public TextView title_tv;

            public TextView type_tv;
            public TableRow borrowtime_tr;
            public TextView borrowtime_tv;
            public TableRow deadline_tr;
            public TextView deadline_tv;

            public Button download_btn;
            public RateTextCircularProgressBar circularProgressBar;
            private Book book;

            public void setBook(Book book) {
                this.book = book;
            }


            /**
             * 刷新当前状态
             */
            public void refresh() {
                // With no record only the visibility is reset; the button text and colour come
                // from setView.
                if (book == null) {
                    //下载按钮显示下载
                    setDownloadingState(false);

                } else {
                    // Any state not listed here leaves the button exactly as the previous bind set
                    // it.
                    switch (book.getState()) {

                        case 0:
                        case 2:
                            // A handler means the download is running, so the progress bar
                            // replaces the button and shows the stored progress.
                            if (book.getHandler() == null) {
                                //没下完暂停了
                                setDownloadingState(false);
                                download_btn.setText("继续下载");
                                download_btn.setBackgroundResource(R.drawable.selector_blue_btn);
                                download_btn.setEnabled(true);
                            } else {

                                setDownloadingState(true);
                                circularProgressBar.setProgress(book.getProgress());

                            }
                            break;
                        // States 3 and 5 offer to continue, matching the resume branch of the
                        // click handler.
                        case 3:
                        case 5:
                            setDownloadingState(false);
                            download_btn.setText("继续下载");

                            download_btn.setBackgroundResource(R.drawable.selector_blue_btn);
                            download_btn.setEnabled(true);
                            break;
                        case 4:
                            //进度条隐藏，按钮显示为打开
                            setDownloadingState(false);
                            // State 4 is a finished download; a click on this button goes to
                            // goActivity.
                            download_btn.setText("打开");

                            download_btn.setBackgroundResource(R.drawable.selector_green_btn);
                            download_btn.setEnabled(true);
                            break;
                    }
                }
            }

            /**
             * 根据当前下载状态，设置下载界面
             *
             * @param isDownloading
             */
            private void setDownloadingState(boolean isDownloading) {
                if (isDownloading) {
                    //显示进度条，下载按钮隐藏
                    circularProgressBar.setVisibility(View.VISIBLE);
                    download_btn.setVisibility(View.GONE);
                } else {
                    circularProgressBar.setVisibility(View.GONE);
                    download_btn.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Base callback for downloads shown in this list. Every event, whether start, progress,
     * success, failure or cancel, only redraws the row whose holder is referenced by userTag.
     */
    private class MyReadRequestCallBack extends RequestCallBack<File> {

        @Override
        public void onCancelled() {
            refreshListItem();
        }

        @Override
        public void onFailure(HttpException e, String s) {
            refreshListItem();
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            refreshListItem();
        }

        @Override
        public void onStart() {
            refreshListItem();
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            refreshListItem();
        }

        /**
         * 对应刷新
         */
        private void refreshListItem() {
            // Nothing happens until a weak reference to a holder is set as userTag, and a holder
            // that has already been collected is skipped.
            if (userTag != null) {
                WeakReference<MyAdapter.ViewHolder> weak = (WeakReference<MyAdapter.ViewHolder>) userTag;
                // Exceptions thrown while reading the reference or refreshing the row are caught
                // and printed.
                try {
                    MyAdapter.ViewHolder viewHolder = weak.get();
                    if (viewHolder != null) {
                        viewHolder.refresh();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 点击事件
     */
    private void setListener() {
        // A long press opens a confirm dialog. It asks to return a loan or to delete any other
        // entry, but an unshelved book that was not bought gets the unshelved-delete prompt
        // instead.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("提示");
                final BookList.NewBookList bookBean = myCloudBooks.get(position);
                String message = bookBean.borrowing.isBorrowBook() ? ("是否归还此图书？") : ("是否删除此图书？");
                builder.setMessage(bookBean.ebookdata.isUnShelve() && !bookBean.ebookdata.ifbuy ? "此书已下架是否删除此图书？" : message);
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The local record may be null; returnBook then only updates the server
                        // and the list.
                        Book book = DownloadService.getBook(bookBean.ebookdata.getBookid(), context);
                        returnBook(bookBean, book, context);


                    }
                });
                builder.setNegativeButton("否", null);
                try {
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;

            }
        });

        title_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Shows the loading indicator; the callbacks of getMyRead and returnBook hide it again.
        circular_progress.setVisibility(View.VISIBLE);


    }


    /**
     * 归还图书
     *
     * @param bookBean
     * @param book
     * @param context
     */
    private void returnBook(final BookList.NewBookList bookBean, final Book book, final Context context) {
        // Hides the indicator before the request starts, so nothing is shown while the return is
        // in flight.
        circular_progress.setVisibility(View.GONE);
        // The request body is built by hand. It holds the session id, a one-element BookIDList
        // with this book's id, the device id, the Android version and the network type. A login
        // bean must exist, because its session id is read without a check.
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"SessionId\":\"");
        json.append(MyApp.getLoginbean().getSessionID());
        json.append("\",");
        json.append("\"BookIDList\":[");
        json.append("\"" + bookBean.ebookdata.bookid + "\"");
        json.append("],");
        json.append("\"DeviceId\":\"");
        json.append(MyApp.getApp().getDeviceID());
        json.append("\",");
        json.append("\"version \":\"");
        json.append(MyApp.getAndroidVersion());
        json.append("\",");
        json.append("\"networktype\":\"");
        json.append(NetUtils.getNetTypeForLog(context));
        json.append("\"}");
        LogUtils.i(json.toString());

        HttpUtil.getDataFromServer("EBookReturn", HttpRequest.HttpMethod.POST, json.toString(), context, new HttpUtil.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data, String dataStr) {
                // If the response lacks operatesuccess or operatetips, a JSONException is thrown
                // and only printed, so no toast appears and the list stays unchanged.
                try {
                    boolean operateSuccess = data.getBoolean("operatesuccess");
                    String operateTips = data.getString("operatetips");
                    // Only after the server confirms is the book file (with its folder when that is
                    // named after the bookid) deleted, the database record removed, and the entry
                    // dropped from the list. If the server refuses, everything is kept and only the
                    // server's tip is shown.
                    if (operateSuccess) {
                        if (book != null) {
                            new BookManager(context).deleteFile(true, book);
                        }
                        myCloudBooks.remove(bookBean);
                        mAdapter.notifyDataSetChanged();
                        // For a loan the server's tip follows the book name; any other entry
                        // reports a successful deletion.
                        if (bookBean.borrowing.isBorrowBook()) {
                            toast("<<" + bookBean.ebookdata.getBookname() + ">>" + operateTips);
                        } else {
                            toast("<<" + bookBean.ebookdata.getBookname() + ">>删除成功");
                        }

                    } else {
                        toast(operateTips);
                    }
                    circular_progress.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String msg) {
                // On a network failure the list and local files are left untouched, and only a
                // retry-later message is shown.
                circular_progress.setVisibility(View.GONE);
                toast("<<" + bookBean.ebookdata.getBookname() + ">>归还失败，稍后再试");

            }

            @Override
            public void onReLoad(LoginBean loginBean) {
                // Retries with the same entry, record and context when HttpUtil requests a reload.
                returnBook(bookBean, book, context);
            }
        });
    }

    /**
     * 显示toast
     *
     * @param str
     */
    public void toast(String str) {
        ToastUtil.showToast(context, str);
    }

    /**
     * 下载完成回调
     */
    public void OnDownLoadComplete() {
        // Called when a download finishes. Rerunning refreshAdapter sets the entry's shelf flag,
        // so its next click resumes or opens the local copy instead of starting a new download.
        LogUtils.i("OnDownLoadComplete");
        refreshAdapter();

    }

    /**
     * Sets each entry's addtoShelf flag from whether BookDao finds a record for its book id, then
     * redraws. With an empty list it only redraws.
     */
    private void refreshAdapter() {
        BookDao dao = new BookDao(context);
        for (int i = 0; i < myCloudBooks.size(); i++) {
            if (dao.getBook(myCloudBooks.get(i).ebookdata.getBookid()) == null) {
                LogUtils.i("没有在数据库找到这本书" + myCloudBooks.get(i).ebookdata.getBookname());
                myCloudBooks.get(i).ebookdata.setAddtoShelf(false);
            } else {
                myCloudBooks.get(i).ebookdata.setAddtoShelf(true);
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
