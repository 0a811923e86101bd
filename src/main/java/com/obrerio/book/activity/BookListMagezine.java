/*
 * Keeps an in-memory list of the books stored by BookDao and drives their downloads through the
 * shared xUtils HttpUtils. Adding a batch book or resuming one starts a download that reports to a
 * ManagerCallBack. The returned HttpHandler is stored on the book so it can be cancelled later,
 * and the book is written back to the database. Stopping cancels that handler, or sets the book to
 * state 3 when no handler is running. The list is sorted on each read according to a saved
 * preference.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.widget.Button;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.bean.Book;
import com.obrerio.book.ebk.Reader;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.pdf.EbkActivity;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookListMagezine {
    /*管理下载任务，内部维护一个列表。指挥别人干活的*/
    private BookDao bookDao;
    /**
     * Public, so callers share this list; the constructor never leaves it null.
     */
    public List<Book> downloadInfoList;
    /**
     * Passed to configRequestThreadPoolSize before each download starts, which sets the shared
     * HttpUtils pool to three threads.
     */
    private int maxDownloadThread = 3;
    private Context mContext;

    public BookListMagezine(Context mContext) {
        this.mContext = mContext;
        bookDao = new BookDao(mContext);

        // getList assigns the field itself; the null check below covers a DAO that returns null.
        getList();
        if (downloadInfoList == null) {
            downloadInfoList = new ArrayList<Book>();
        }
    }

    /**
     * 得到数据库中所有的bookmagezine
     */
    private List<Book> getList() {

        downloadInfoList = bookDao.findAllBookMagzine();
        return downloadInfoList;
    }

    /**
     * 添加一个下载任务，维护对应button的状态
     * @param button
     * @param bookitem
     * @param context
     * @throws com.lidroid.xutils.exception.DbException
     */
    public void addNewDownload(Button button, Book bookitem, Context context, boolean isbatch,int index) throws DbException {
        // Only batch adds start a network download. A non-batch add just records the book in the
        // list and the database.
        if (isbatch) {

            HttpUtils http = MyApp.getHttpUtils();
            http.configRequestThreadPoolSize(maxDownloadThread);
            ManagerCallBack manager = new ManagerCallBack(button,bookitem, context, http,bookitem.getTotalpagecount(),null,index);

            // Whichever of these screens is the context becomes the completion listener. A
            // MyCloudShelfActivity is also told once right away, before the download has started.
            if(context instanceof MyCloudShelfActivity){
                MyCloudShelfActivity myCloudShelfActivity = ((MyCloudShelfActivity) context);
                manager.setDownloadCompleteListener(myCloudShelfActivity);
                myCloudShelfActivity.OnDownLoadComplete();

            }
            if (context instanceof NewDetailActivity){
                manager.setDownloadCompleteListener((NewDetailActivity)context);
            }
            if(context instanceof NewDetailForScanActivity){
                manager.setDownloadCompleteListener((NewDetailForScanActivity)context);
            }
            if(context instanceof BookShelfActivity){
                manager.setDownloadCompleteListener((BookShelfActivity)context);
            }
            LogUtils.i("请求地址是：" + bookitem.getBaseurl());
            // The whole file at the base url is downloaded to the book path. The flags are xUtils'
            // autoResume true and autoRename false, so an existing partial file is continued and
            // the target name is kept.
            HttpHandler<File> handler =http.download
            (bookitem.getBaseurl(), bookitem.getBookpath(), true,false,manager);
            bookitem.setHandler(handler);
        }
        // The book is added even when no download started, and adding the same book twice lists it
        // twice.
        downloadInfoList.add(bookitem);
        //将任务本身存入数据库
        bookDao.updateBook(bookitem);

    }

    public List<Book> getDownloadInfoList() {
        // Stored value 0, 1 or 2 becomes Book's static comparison mode, with 1 as the default; any
        // other stored value keeps the last mode set. Because COMPARE_TYPE is static, the choice
        // also affects every later sort of Book objects.
        int sortint = SharedPreferencesUtil.getPrefInt(mContext, "SORT_WAY_MAGEZIN", 1);
        switch (sortint) {
            case 0:
                Book.COMPARE_TYPE = 0;
                break;
            case 1:
                Book.COMPARE_TYPE = 1;
                break;
            case 2:
                Book.COMPARE_TYPE = 2;
                break;
        }
        // Sorts in place and returns the same list object, so callers see the new order in
        // downloadInfoList too.
        Collections.sort(downloadInfoList);
        return downloadInfoList;
    }

    public int getDownloadInfoListCount() {
        return downloadInfoList.size();
    }

    public void remove(Book bookitem) {
        // The book leaves the list first; MyBooksManager.delBook then handles deletion using this
        // DAO.
        downloadInfoList.remove(bookitem);
        MyBooksManager.delBook(mContext, bookitem, bookDao);
    }


    /**
     * 停止一个下载任务
     *
     * @param downloadInfo
     * @throws DbException
     */
    public void stopDownload(Book downloadInfo) throws DbException {
        HttpHandler<File> handler = downloadInfo.getHandler();
        // A running handler is cancelled without changing the state here. A missing or already
        // cancelled handler sets state 3 directly. Either way, the book is saved.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
            LogUtils.i("handler 暂停");
        } else {
            LogUtils.i("handler 为kong");
            downloadInfo.setState(3);
        }
        bookDao.updateBook(downloadInfo);
    }

    /**
     * 停止所有任务
     *
     * @throws DbException
     */
    public void stopAllDownload() throws DbException {
        // Unlike stopDownload, nothing is written to the database here.
        for (Book book : downloadInfoList) {
            HttpHandler<File> handler = book.getHandler();
            if (handler != null && !handler.isCancelled()) {
                handler.cancel();
            } else {
                book.setState(3);
            }
        }
    }

    /**
     * 重新下载一个下载任务
     *
     * @throws DbException
     */
    public void resumeDownload(Button button, Context context, Book downloadInfo, RequestCallBack<File> callBack, int pos) throws DbException {
        String targetUrl;
        String savePath;
        // Types 2 and 4 download in parts. Progress divided by 10 picks the part; for example,
        // progress 37 gives part 3. Reader.parsepart turns that and the page count into a suffix
        // that is added to both the url and the save path. Other types fetch the whole file again
        // from the base url.
        if (downloadInfo.getBooktype() == 2 || downloadInfo.getBooktype() == 4) {
            int partNumTmp = downloadInfo.getProgress() / 10;
            String part = Reader.parsepart(downloadInfo
                    .getTotalpagecount(), partNumTmp);
            // 文件名
            targetUrl = downloadInfo.getBaseurl() + part;
            // 文件保存的完全路径
            savePath = downloadInfo.getBookpath() + part;
        }else{
            targetUrl = downloadInfo.getBaseurl();
            // 文件保存的完全路径
            savePath = downloadInfo.getBookpath();
        }

        HttpUtils http = MyApp.getHttpUtils();
        // The caller's callback goes into ManagerCallBack with the button and position; an
        // EbkActivity context also becomes the completion listener.
        ManagerCallBack manager = new ManagerCallBack(button, downloadInfo, context,http,downloadInfo.getTotalpagecount(),callBack,pos);
        if (context instanceof EbkActivity){
            manager.setDownloadCompleteListener((EbkActivity)context);
            LogUtils.i("EbkActivity");
        }
        http.configRequestThreadPoolSize(maxDownloadThread);
        HttpHandler<File> handler = http.download
                (targetUrl, savePath, true, false, manager);
        //用新的handler替代旧的handler。进行暂停操作使用。
        downloadInfo.setHandler(handler);
        // State 0 is set before saving, so the stored record shows the resumed state.
        downloadInfo.setState(0);

        if (bookDao.updateBook(downloadInfo)) {
            LogUtils.i("更新到数据库成功" + downloadInfo);
        }
    }
}
