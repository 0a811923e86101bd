/*
 * Downloads an update APK from the URL in the start intent, shows progress in a single
 * notification, and opens the package installer when the file checks out. onStartCommand fills the
 * shared fields (url, target file, notification builder) and starts one worker thread. The worker
 * streams the file through downloadUpdateFile, which records the server-reported length in
 * updateTotalSize and refreshes the same notification with a percentage. It then posts what 0 for
 * success or 1 for failure to updateHandler, which rewrites the notification, may start
 * installation, and stops the service.
 */
package com.obrerio.book.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ToastUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateService extends Service {
    /**
     * Every stage posts under notification id 0, so each one replaces the previous text instead of
     * adding an entry.
     */
    private Notification updateNotification = null;
    private NotificationManager updateNotificationManager = null;
    private File downloadFile = null;
    private String url = null;
    private URL urlobj;
    private String appName;
    private String name;
    /**
     * Created in onStartCommand before the worker starts, then shared by the worker thread and the
     * handler.
     */
    private Notification.Builder builder;
    private long progress;
    /**
     * Set once per service instance and not cleared in this code.
     */
    private Thread thread;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, so
     * handleMessage runs there, not on the download thread; 0 means a complete APK signed like
     * this app, 1 means any failure, and other values only stop the service.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
                    PendingIntent contentIntent = PendingIntent.getActivity(UpdateService.this, 0, install, 0);
                    builder.setContentIntent(contentIntent).setContentTitle(appName)
                            .setContentText("下载完成,点击安装").setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_SOUND);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        //在API16之前的版本中调用notification.getNotification()方法来获取Notification实例，而对API16以后的版本中使用notification.build()方法来获取
                        updateNotification = builder.build();
                    } else {
                        updateNotification = builder.getNotification();
                    }
                    updateNotificationManager.notify(0, updateNotification);
                    ToastUtil.showToast(getApplicationContext(), "下载完成");
                    // Installation starts at once without waiting for a tap; stopSelf then ends
                    // the service but leaves the notification posted.
                    installAPK(downloadFile);
                    UpdateService.this.stopSelf();
                    break;
                case 1:
                    ToastUtil.showToast(getApplicationContext(), "下载过程发生错误!");
                    // An empty Intent is wrapped only so the error notification has a content
                    // intent; request code 10 differs from the 0 used elsewhere.
                    Intent updateErrorIntent = new Intent();
                    PendingIntent updateErrorPendingIntent = PendingIntent.getActivity(UpdateService.this, 10, updateErrorIntent, 0);
                    builder.setContentIntent(updateErrorPendingIntent).setContentTitle(appName)
                            .setContentText("下载过程发生错误!").setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_SOUND);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        //在API16之前的版本中调用notification.getNotification()方法来获取Notification实例，而对API16以后的版本中使用notification.build()方法来获取
                        updateNotification = builder.build();
                    } else {
                        updateNotification = builder.getNotification();
                    }
                    updateNotificationManager.notify(0, updateNotification);
                    UpdateService.this.stopSelf();
                    break;
                default:
                    UpdateService.this.stopSelf();
                    break;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a restart the system can deliver a null intent; with no URL there is nothing to
        // download, so the service stops immediately.
        if (intent == null) {
            UpdateService.this.stopSelf();
            return super.onStartCommand(intent, 0, 0);
        }
        url = intent.getStringExtra("url");
        appName = getResources().getText(R.string.app_name).toString();
        try {
            name = url.substring(url.lastIndexOf("/") + 1);
        } catch (Exception e) {
            name = "CXreader.apk";
        }

        LogUtils.i("下载的文件名" + name);
        LogUtils.i("MyApp.getMyNewAppPath() = " + MyApp.getMyNewAppPath());

        downloadFile = new File(MyApp.getMyNewAppPath(), name);
        PendingIntent updateIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new Notification.Builder(this);
        builder.setContentIntent(updateIntent).setSmallIcon(R.drawable.logo).setContentTitle(appName)
                .setContentText("即将开始下载").setWhen(System.currentTimeMillis()).setAutoCancel(false);
        updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //在API16之前的版本中调用notification.getNotification()方法来获取Notification实例，而对API16以后的版本中使用notification.build()方法来获取
            updateNotification = builder.build();
        } else {
            updateNotification = builder.getNotification();
        }
        updateNotificationManager.notify(0, updateNotification);
        // Only the first start on this instance launches a download; later starts still overwrite
        // the fields above but only show a toast.
        if(thread == null){
            thread = new Thread(new updateRunnable());
            thread.start();
        }else {
            ToastUtil.showToast(getApplicationContext(),"正在下载");
        }
        return super.onStartCommand(intent, 0, 0);
    }

    private class updateRunnable implements Runnable {
        /**
         * The Message is obtained when the runnable is constructed and is sent exactly once from
         * run on either path.
         */
        Message message = updateHandler.obtainMessage();

        @Override
        public void run() {
            try {
                // The left operand runs first, so downloadUpdateFile sets updateTotalSize before
                // it is read, and && skips the signature check unless the byte count equals the
                // Content-Length, e.g. 2048000 written against a header of 2048000.
                if (downloadUpdateFile(url, downloadFile) == updateTotalSize && hasOwnSignature(downloadFile)) {
                    message.what = 0;
                } else {
                    message.what = 1;
                }
                updateHandler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                message.what = 1;
                updateHandler.sendMessage(message);
            }
        }
    }

    /**
     * Compares the certificates stored in the downloaded archive with those of the installed app;
     * Arrays.equals needs the same count, order and contents, and an unreadable archive or a
     * failed lookup gives false.
     */
    private boolean hasOwnSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            LogUtils.e("无法读取安装包签名");
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(e.getMessage(), e);
            return false;
        }
    }

    private long updateTotalSize;
    public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {

        int updateCount = 0;
        long totalhaveDown = 0;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            urlobj = new URL(downloadUrl);
            HttpURLConnection httpConn = (HttpURLConnection) urlobj.openConnection();
            httpConn.connect();

            // A null content object or a non-200 status ends the call with a count of 0 and no
            // file written.
            if (httpConn.getContent() == null) {
                LogUtils.e("httpConn.getContent()==null");
                return 0;
            }

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream is = httpConn.getInputStream();
                bis = new BufferedInputStream(is);
                updateTotalSize = httpConn.getContentLength();

                LogUtils.i("saveFile的路径：" + saveFile.getAbsolutePath() + "\n" + "updateTotalSize = " + updateTotalSize);

                String saveFilePath = saveFile.getAbsolutePath();
                if (!saveFile.exists()) {
                    LogUtils.i(saveFilePath + "不存在，开始创建文件");
                } else {
                    LogUtils.i(saveFilePath + "存在");
                }

                // Without append mode the stream truncates an existing file, so each run rewrites
                // the APK from the start.
                FileOutputStream fos = new FileOutputStream(saveFile);
                bos = new BufferedOutputStream(fos);

                byte[] buffer = new byte[1024];

                int readCount = 0;
                while ((readCount = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, readCount);
                    totalhaveDown += readCount;
                    // Whole-percent progress by integer division: after 5120 of 102400 bytes,
                    // 5120*100/102400 = 5.
                    progress = totalhaveDown * 100 / updateTotalSize;
                    // The notification is refreshed only when progress passes the last shown
                    // percent, at most once per whole percent, and each refresh sleeps 80 ms on
                    // this worker thread.
                    if (progress >= updateCount + 1) {
                        updateCount = (int) progress;
                        Thread.sleep(80);
                        builder.setContentText("已下载" + progress + "%").setWhen(System.currentTimeMillis());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            //在API16之前的版本中调用notification.getNotification()方法来获取Notification实例，而对API16以后的版本中使用notification.build()方法来获取
                            updateNotification = builder.build();
                        } else {
                            updateNotification = builder.getNotification();
                        }// 后面的动画其实就是不停地更新Notification而已，当然这里只是简单的百分比形式的更新，也可以用更漂亮的进度条啊什么的，总之原理就如此
                        updateNotificationManager.notify(0, updateNotification);
                    }
                }
            } else {
                LogUtils.e("HttpURLConnection链接不成功");
                return 0;
            }
        } finally {
            // Closing the buffered output flushes its last bytes before the count is returned, so
            // the file is complete when the signature check reads it.
            if (bis != null) {
                bis.close();
            }

            if (bos != null) {
                bos.close();
            }
        }
        return totalhaveDown;
    }

    private void installAPK(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the activity is started from the application object rather
        // than from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        MyApp.getApp().startActivity(intent);
    }
}
