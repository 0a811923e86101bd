/*
 * Acts as a static access point to the app's download-list managers; the service itself does no
 * work, and its lifecycle methods only call the base class. Each getDownload* factory checks the
 * running-service list, starts this service by its action within the caller's package if it is
 * absent, then builds a new manager and stores it in the matching public static field. The add,
 * resume, pause and lookup helpers call getDownloadManager first so DOWNLOAD_MANAGER is non-null
 * before use. They catch DbException from the manager rather than passing it to the caller.
 */
package com.obrerio.book.Service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Button;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.activity.BookListMagezine;
import com.obrerio.book.activity.BookListMagezineName;
import com.obrerio.book.activity.BookListManager;
import com.obrerio.book.activity.BookListNewsPaper;
import com.obrerio.book.bean.Book;

import java.io.File;
import java.util.List;

public class DownloadService extends Service
{
    /**
     * Action used to start this service; the Intent is also limited to the caller's package, so it
     * resolves only within this app.
     */
    public static final String   DOWNLOAD_SERVICE_ACTION = "download.service.action";
    /**
     * These holders are overwritten by their factory method on every call, so code holding an
     * older reference keeps a separate instance.
     */
    public static BookListMagezine DOWNLOAD_MAGEZINE = null;
    public static BookListMagezineName DOWNLOAD_MAGEZINENAME = null;
    public static BookListManager DOWNLOAD_MANAGER        = null;
    public static BookListNewsPaper DOWNLOAD_NEWSPAPER = null;
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; callers reach the managers through the static methods instead.
        return null;
    }

    /**
     * 创建时
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * 销毁时
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * 向下载任务中加入文件
     * 
     * @param downbtn
     * @param ctx
     * @param book
     * @param resume
     * @param dlTotal
     */
    public static void addNewDownload(Button downbtn,
            Context ctx, Book book, boolean resume, int dlTotal) {
        // Called for its side effect: it makes sure the service is started and replaces
        // DOWNLOAD_MANAGER with a fresh manager built on ctx, which the next line uses.
        DownloadService.getDownloadManager(ctx);
        try {
            DOWNLOAD_MANAGER.addNewDownload(downbtn,book, ctx, resume,
                    dlTotal);
        } catch (DbException e) {
            // A database failure is only printed, so the caller gets no signal that the file was
            // not queued.
            e.printStackTrace();
        }
    }

    public static void resumeDownload(Button downbtn, Context ctx,
                                       Book book, RequestCallBack<File> callback, int dlTotal)
    {
        // Same refresh as in addNewDownload, so the resumed task goes through a manager built on
        // this ctx.
        DownloadService.getDownloadManager(ctx);
        try
        {
            DOWNLOAD_MANAGER.resumeDownload(downbtn,ctx, book, callback, dlTotal);
        } catch (DbException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 暂停
     */
    public static void pauseDownload(Context context, Book book)
    {
        DownloadService.getDownloadManager(context);
        try
        {
            DOWNLOAD_MANAGER.stopDownload(book);
        } catch (DbException e)
        {
            // Unlike the add and resume paths, this failure goes through LogUtils instead of
            // printStackTrace.
            LogUtils.e(e.getMessage(), e);
        }
    }
    /**
     * 判断下载服务是否正在运行
     * 
     * @param context
     * @return
     */
    public static boolean isServiceRunning(Context context)
    { // 检测service的开启状态
        // A null or empty list counts as not running; otherwise the service is running if any
        // entry matches the fully qualified class name, e.g.
        // com.obrerio.book.Service.DownloadService.
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = manager
                .getRunningServices(Integer.MAX_VALUE);
        boolean isRunning = false;
        if ((serviceList == null) || (serviceList.size() == 0))
        {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++)
        {
            if (serviceList.get(i).service.getClassName().equals(
                    DownloadService.class.getName()))
            {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * 获取下载管理器
     * 
     * @param context
     * @return
     */
    public static BookListManager getDownloadManager(Context context)
    {
        // startService only requests the start, so the manager below is created and returned
        // without waiting for the service to run.
        if (isServiceRunning(context) == false)
        {
            Intent intent = new Intent(DownloadService.DOWNLOAD_SERVICE_ACTION);
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }
        // A new manager is built on every call instead of being reused, and it replaces the
        // previous static instance.
        DOWNLOAD_MANAGER = new BookListManager(context);
        return DOWNLOAD_MANAGER;
    }
    public static BookListNewsPaper getDownloadNewsPaper(Context context)
    {
        if (isServiceRunning(context) == false)
        {
            Intent intent = new Intent(DownloadService.DOWNLOAD_SERVICE_ACTION);
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }
        DOWNLOAD_NEWSPAPER = new BookListNewsPaper(context);
        return DOWNLOAD_NEWSPAPER;
    }
    public static BookListMagezine getDownloadMagezine(Context context)
    {
        if (isServiceRunning(context) == false)
        {
            Intent intent = new Intent(DownloadService.DOWNLOAD_SERVICE_ACTION);
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }
        DOWNLOAD_MAGEZINE = new BookListMagezine(context);
        return DOWNLOAD_MAGEZINE;
    }
    /**
     * type goes unchanged to the BookListMagezineName constructor; the other factories take only
     * the context.
     */
    public static BookListMagezineName getDownloadMagezineName(Context context,String type)
    {
        if (isServiceRunning(context) == false)
        {
            Intent intent = new Intent(DownloadService.DOWNLOAD_SERVICE_ACTION);
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }
        DOWNLOAD_MAGEZINENAME = new BookListMagezineName(context,type);
        return DOWNLOAD_MAGEZINENAME;
    }
    /**
     * Returns the first tracked download whose id equals bookId, or null if there is no match.
     */
    public static Book getBook(String bookId,Context context){

        Book book = null;
        // Refreshes DOWNLOAD_MANAGER so the list is read through a manager built on this context.
        DownloadService.getDownloadManager(context);
        List<Book> books = DOWNLOAD_MANAGER.getDownloadInfoList();
        for (int i = 0; i < books.size(); i++) {
            book = books.get(i);
            // Scans the list in order, so with duplicate ids the earliest entry wins; a null
            // bookId is the equals argument and simply never matches.
            if (book.getBookid().equals(bookId)) {
                return book;
            }
        }
        return null;
    }
}
