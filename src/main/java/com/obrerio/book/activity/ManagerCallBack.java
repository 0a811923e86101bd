/*
 * Runs a book download either as a chain of part requests over this one callback, or as a single
 * request for book types 6 to 8. Each finished part is saved as a DownloadItemInfo row in the
 * xUtils database and completePart advances. The next part is then requested with this same
 * callback until dlTotal parts are done, the two-part trial limit is reached or a failure stops
 * it. Each event saves a state code on the book (1 start, 2 loading, 3 cancelled, 4 done, 5
 * failed) and is passed on to the optional baseCallBack and listener. The button is disabled on
 * start and enabled again on completion or failure.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.widget.Button;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.bean.Book;
import com.obrerio.book.ebk.Reader;
import com.obrerio.book.flowingread.CxbfGetImgUtil;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.pdf.DownloadItemInfo;
import com.obrerio.book.pdf.DownloadItemManager;
import com.obrerio.book.utils.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagerCallBack extends RequestCallBack<File> {

    /**
     * Database that receives one DownloadItemInfo row for each finished part.
     */
    private DbUtils db;

    private Book downloadInfo;
    private Context context;
    /**
     * Path of the part now downloading; it is basetarget plus the suffix from Reader.parsepart, or
     * the bare basetarget for the first request.
     */
    private String target;
    private String basetarget;
    /**
     * URL of the part now downloading, built from baseUrl the same way target is built from
     * basetarget.
     */
    private String downloadUrl;
    private String baseUrl;
    /**
     * Number of parts; the constructor always replaces this default. onLoading splits the 0..100
     * progress range into this many equal shares.
     */
    private int dlTotal = 10;
    /**
     * Index of the part in progress, which is also the count of parts already finished;
     * onPartDownloaded advances it and onLoading weights progress by it.
     */
    private int completePart = 0;
    private int bookTotalpagecount;
    /**
     * Handle of the latest part request, copied into each DownloadItemInfo row and onto the book.
     */
    private HttpHandler<File> downloadHandler;
    private HttpUtils httpUtil;
    /**
     * Optional inner callback that every event is passed on to; it may be null, and every use
     * checks for that.
     */
    public RequestCallBack<File> baseCallBack;
    private BookDao bookDao;
    private Button button;

    private DownloadItemManager.DownloadComplete downloadComplete;

    /**
     * target and downloadUrl start at the base values without a suffix; only onPartDownloaded adds
     * part suffixes.
     */
    public ManagerCallBack(Button button, Book downloadInfo, Context context, HttpUtils httpUtil, int bookTotalpagecount, RequestCallBack<File> baseCallBack, int dlTotal) {
        this.context = context;
        this.bookTotalpagecount = bookTotalpagecount;
        this.httpUtil = httpUtil;
        this.baseCallBack = baseCallBack;

        this.basetarget = downloadInfo.getBookpath();
        this.target = basetarget;
        this.baseUrl = downloadInfo.getBaseurl();
        this.downloadUrl = baseUrl;

        this.downloadInfo = downloadInfo;
        this.bookDao = new BookDao(context);
        this.db = DbUtils.create(context);
        this.dlTotal = dlTotal;
        // Resumes from saved progress: with progress kept in 0..100 and ten parts, progress 37
        // gives completePart 3, so parts 0..2 are treated as done; with one part it gives 0.
        this.completePart = downloadInfo.getProgress() * dlTotal / 100;
        this.button = button;
    }

    /**
     * Stores the state code on the book and persists the whole book through MyBooksManager, so the
     * progress set in onLoading is saved along with it.
     */
    private void saveOrUpdate(int state) {
        downloadInfo.setState(state);
        MyBooksManager.upDateBook(context, downloadInfo, bookDao);
    }

    private void setButtonenable(boolean buttonenable) {
        if (button != null) {
            button.setEnabled(buttonenable);
        }
    }

    /**
     * Final step of a full download: clears the handle and the trial flag, saves state 4, then
     * notifies the listener and the base callback. The base callback is skipped when responseInfo
     * is null, as after a 416 failure. For types 6 to 8 it also builds a thumbnail before the
     * toast.
     */
    private void success(Book downloadInfo, ResponseInfo<File> responseInfo) {
        downloadInfo.setHandler(null);
        downloadInfo.setIslimit(false);
        saveOrUpdate(4);
        if (downloadComplete != null) {  //接口监听
            downloadComplete.OnDownLoadComplete();
        }
        if (baseCallBack != null && responseInfo != null) {
            baseCallBack.onSuccess(responseInfo);
        }
        setButtonenable(true);

        int type = downloadInfo.getBooktype();
        if (type >= 6 & type < 9) {//CXBF

            // Bytes of the whole book file; the thumbnail is a slice copied out of them.
            byte[] imgdata = CxbfGetImgUtil.getBytes(context, downloadInfo.getBookpath());
            //生成缩略图文件
            File thumbFile = new File(context.getFilesDir(), downloadInfo.getBookid() + ".thumb");
            // The thumbnail is built only when its file is missing or empty, so later completions
            // reuse an existing one.
            if (!thumbFile.exists() || thumbFile.length() == 0) {
                int i = 0;
                // Keeps reopening while the reader returns "0", for at most 1000 calls; once the
                // cap is reached it carries on anyway.
                while (Reader.OpenCXBF(downloadInfo.getBookpath()).equals("0")) {
                    i++;
                    if (i == 1000l) {
                        break;
                    }
                }

                // Expects JSON giving startPosition and length of the first image inside the book
                // file. If parsing fails, both stay 0 and a zero-byte write leaves the file empty,
                // so the next completion tries again.
                String imgstr = Reader.ImagePosition(0);
                int length = 0;
                int imgoffset = 0;
                try {
                    JSONObject jsonobj = new JSONObject(imgstr);
                    imgoffset = jsonobj.getInt("startPosition");
                    length = jsonobj.getInt("length");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // A missing file is created and written here; an existing but empty file is
                // overwritten in the else branch.
                if (!thumbFile.exists()) {
                    try {
                        thumbFile.createNewFile();
                        FileOutputStream stream = new FileOutputStream(thumbFile);
                        stream.write(imgdata, imgoffset, length);
                        stream.close();
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    if (thumbFile.length() == 0) {
                        try {
                            FileOutputStream stream = new FileOutputStream(thumbFile);
                            stream.write(imgdata, imgoffset, length);
                            stream.close();
                            LogUtils.i("成功重新写入图片文件");
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                // Closes the book that the OpenCXBF loop opened, once the thumbnail write has been
                // attempted.
                Reader.CloseCXBF();
            }
        } else if (downloadInfo.getBooktype() == 4) {//CXBD

        }
        ToastUtil.showToast(context, "<<" + downloadInfo.getBookname() + ">>下载完成");
    }

    public RequestCallBack<File> getBaseCallBack() {
        return this.baseCallBack;
    }

    /**
     * The tag lives in baseCallBack; without one, getUserTag returns null and setUserTag drops the
     * tag.
     */
    @Override
    public Object getUserTag() {
        if (baseCallBack == null) return null;
        return baseCallBack.getUserTag();
    }

    /**
     * Runs after each finished part. The row is saved under the part index before that index is
     * incremented, so it names the part just completed. A failed database write is only logged,
     * and the chain continues.
     */
    public void onPartDownloaded(ResponseInfo<File> responseInfo) {
        try {//分块保存数据库
            DownloadItemInfo downloadInfoItem = new DownloadItemInfo();
            downloadInfoItem.setDownloadUrl(downloadUrl);
            downloadInfoItem.setAutoRename(false);
            downloadInfoItem.setAutoResume(true);
            downloadInfoItem.setPart(completePart);
            downloadInfoItem.setFileSavePath(target);
            downloadInfoItem.setBookid(downloadInfo.getBookid());
            downloadInfoItem.setHandler(downloadHandler);
            downloadInfoItem.setState(DownloadItemInfo.SUCCESS);
            db.saveOrUpdate(downloadInfoItem);
        } catch (DbException e1) {
            LogUtils.e("下载信息保存失败", e1);
        }
        // Example: with dlTotal 10, finishing index 9 makes completePart 10 and success runs; on a
        // trial book, finishing index 1 makes it 2 and the chain stops.
        completePart++;
        // Trial books stop after two parts and report state 4 without calling success, so they get
        // no thumbnail and keep their trial flag.
        if (downloadInfo.Islimit() && completePart == 2) {
            downloadInfo.setHandler(null);
            saveOrUpdate(4);
            if (downloadComplete != null) {  //接口监听
                downloadComplete.OnDownLoadComplete();
            }
            if (baseCallBack != null && responseInfo != null) {
                baseCallBack.onSuccess(responseInfo);
            }
            setButtonenable(true);
            ToastUtil.showToast(context, "<<" + downloadInfo.getBookname() + ">>试读部分下载完成");

        } else if (completePart < dlTotal) {
            // The suffix for the next part comes from the page count and part index, and it is
            // added to both the base URL and the base path, so each part gets its own file.
            String partSuffix = Reader.parsepart(bookTotalpagecount, completePart);
            downloadUrl = baseUrl + partSuffix;
            target = basetarget + partSuffix;
            // Passing this means the next part's onSuccess comes back here; the new handle is kept
            // both on the book and in the field for the next database row.
            downloadHandler = httpUtil.download(HttpRequest.HttpMethod.GET, downloadUrl, target, null, this);
            downloadInfo.setHandler(downloadHandler);
            saveOrUpdate(2);
        } else {
            success(downloadInfo, responseInfo);
        }
    }


    @Override
    public void onCancelled() {
        // Cancellation saves state 3 and leaves the button disabled.
        saveOrUpdate(3);
        if (baseCallBack != null)
            baseCallBack.onCancelled();
    }

    @Override
    public void onFailure(HttpException e, String errorMsg) {
        LogUtils.e(errorMsg + "  " + e.getExceptionCode());
        // HTTP 416 (range not satisfiable) is treated as meaning the file is already complete on
        // disk.
        if (e.getExceptionCode() == 416) {//文件已下载

            // Types 7 and 8 fall through into the case for 6, so types 6, 7, 8, 2, 10 and 11 all
            // finish at once, without the thumbnail step and with null passed to
            // baseCallBack.onSuccess. Any other type moves on to the next part through
            // onPartDownloaded(null).
            switch (downloadInfo.getBooktype()) {
                case 7:
                case 8:

                case 6:
                case 2:
                case 10:
                case 11:
                    downloadInfo.setHandler(null);
                    saveOrUpdate(4);
                    if (downloadComplete != null) {  //接口监听
                        downloadComplete.OnDownLoadComplete();
                    }
                    if (baseCallBack != null) {
                        baseCallBack.onSuccess(null);
                    }
                    setButtonenable(true);
                    ToastUtil.showToast(context, "<<" + downloadInfo.getBookname() + ">>下载完成");
                    break;

                default:
                    onPartDownloaded(null);
                    break;
            }

        } else {
            // Any other failure ends the chain with state 5 and an enabled button; the saved
            // progress lets a new ManagerCallBack resume from a later part.
            setButtonenable(true);
            saveOrUpdate(5);
            if (baseCallBack != null)
                baseCallBack.onFailure(e, errorMsg);
            ToastUtil.showToast(context, "<<" + downloadInfo.getBookname() + ">>下载失败");
        }
    }

    @Override
    public void onLoading(long total, long current, boolean isUploading) {
        // Each part covers 100/dlTotal of the overall progress. Example: dlTotal 10, completePart
        // 3 and 50 of 200 bytes give 0.25*10+30 = 32.5, stored as 32.
        float part = 100f / dlTotal;
        float progress = (1f * current / total) * part + completePart * part;
        int progressPercent = 0;
        // Types 6 to 8 download as one file, so their progress is that file's own percentage; the
        // listener below still receives the part-weighted value.
        switch (downloadInfo.getBooktype()) {
            case 6:
            case 7:
            case 8://cxbf 整体下载，进度按当前文件计算
                progressPercent = (int) (current * 100f / total);
                downloadInfo.setProgress(progressPercent);
                break;

            default:
                progressPercent = (int) progress;
                downloadInfo.setProgress(progressPercent);
                break;
        }
        // Progress is persisted on every loading event, together with state 2.
        saveOrUpdate(2);
        if (baseCallBack != null)
            baseCallBack.onLoading(total, current, isUploading);
        if (downloadComplete != null) {
            downloadComplete.loading((int) progress);
        }
    }


    @Override
    public void onStart() {
        // This runs at the start of each part request, so state 1, the button disable and the base
        // onStart repeat for every part.
        super.onStart();
        setButtonenable(false);
        saveOrUpdate(1);
        if (baseCallBack != null) {
            baseCallBack.onStart();
        }
    }


    @Override
    public void onSuccess(ResponseInfo<File> responseInfo) {
        // Types 6 and 7 end with the trial flag false. Type 8 sets it to true again after success
        // has cleared it, and each of the three persists the book. Every other type is handled as
        // one part of a chain.
        switch (downloadInfo.getBooktype()) {
            case 6:
                success(downloadInfo, responseInfo);
                downloadInfo.setIslimit(false);
                MyBooksManager.upDateBook(context, downloadInfo, bookDao);
                break;
            case 7:
                success(downloadInfo, responseInfo);
                downloadInfo.setIslimit(false);
                MyBooksManager.upDateBook(context, downloadInfo, bookDao);
                break;
            case 8:
                success(downloadInfo, responseInfo);
                downloadInfo.setIslimit(true);
                MyBooksManager.upDateBook(context, downloadInfo, bookDao);
                break;

            default:
                onPartDownloaded(responseInfo);
                break;
        }

    }

    /**
     * Replaces the forwarding target; only events that arrive afterwards reach the new callback.
     */
    public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
        this.baseCallBack = baseCallBack;
    }


    /**
     * The listener is told about every completion, including trial and 416 completions, and about
     * every loading event.
     */
    public void setDownloadCompleteListener(DownloadItemManager.DownloadComplete listener) {
        this.downloadComplete = listener;
    }

    @Override
    public void setUserTag(Object userTag) {
        if (baseCallBack != null) baseCallBack.setUserTag(userTag);
    }
}
