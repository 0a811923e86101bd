/*
 * Sends JSON requests to the server through the shared xUtils HttpUtils from MyApp and turns each
 * reply into calls on the Callback interface. The request methods share one reply protocol. A
 * top-level "code" of 1 means success and -1 an error with a message. A code of 0 means an expired
 * session, which GetSession renews before onReLoad lets the caller send its request again. Network
 * failures are mapped to short user messages by exceptionCallBack, and the instance method
 * getNoteAndMark uses the typed request variant to fill a book's local note and bookmark stores
 * when they are empty.
 */
package com.obrerio.book.utils;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.MarkDao;
import com.obrerio.book.Dao.MarkDaoImpl;
import com.obrerio.book.Dao.NoteDao;
import com.obrerio.book.Dao.NoteDaoImpl;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.activity.LoginActivity;
import com.obrerio.book.activity.MainActivity;
import com.obrerio.book.bean.BookMarkBean;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.PostContent;
import com.obrerio.book.bean.SessionBookId;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
    /**
     * Holds the handler of the latest request sent by the GET branches of getDataFromServer and
     * requestForMovLib, or by the typed POST variant; POST requests from the first two methods do
     * not replace it.
     */
    public static HttpHandler<String> httpHandler;

    /**
     * Asks the EditEBook endpoint to renew an e-book with the current session, device ID, Android
     * version and network type, then shows the server's "operatetips" text on success or the
     * failure text otherwise.
     */
    public static void eBookRenew(final String bookid, final Context context){
        String json = "{"
                + "\"SessionId\":" + "\"" + MyApp.getSessionId() + "\","
                + "\"BookID\":" + "\"" + bookid + "\","
                + "\"DeviceId\":" + "\"" + MyApp.getApp().getDeviceID() + "\","
                + "\"Condition\":\"Renew\"," + "\"version \":"
                + "\"" + MyApp.getAndroidVersion() + "\","
                + "\"networktype\":\"" + NetUtils.getNetTypeForLog(context)
                + "\"" + "}";
        // A non-null body makes getDataFromServer send it as a JSON entity, while the method
        // argument picks the HTTP verb.
        getDataFromServer("EditEBook", HttpRequest.HttpMethod.POST,json, context, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject, String resultJson) {

                try {
                    // getString throws when "operatetips" is absent, so such a success reply only
                    // prints a stack trace and shows no toast.
                    ToastUtil.showToast(context,jsonObject.getString("operatetips"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                ToastUtil.showToast(context,error);
            }
            @Override
            public void onReLoad(final LoginBean loginbean) {
                // After GetSession has renewed an expired session, the body is rebuilt and resent
                // so the new session ID from MyApp goes into it; if the server keeps answering
                // code 0, this repeats.
                eBookRenew(bookid, context);
            }
        });
    }

    /**
     * Same request flow as getDataFromServer, but it takes a full URL instead of a path under
     * Globle.HOST, logs the raw reply, and reads the text of a code -1 reply from "msg" rather
     * than "text".
     */
    public static void requestForMovLib (String url, HttpRequest.HttpMethod method, String requestBody,final Context context, final Callback<JSONObject> callBack){
        // With no usable network, the request is dropped after a toast and the callback is never
        // called.
        if (!NetUtils.isNetCanUse(context)) {
            ToastUtil.showToast(context, "网络不可用");
            return;
        }

        RequestCallBack<String> sendListener = new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                LogUtils.i(result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getInt throws when "code" is missing or not a number, which lands in the
                    // catch below as "数据异常". A code other than 0, -1 or 1 calls no callback at
                    // all.
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // Code 0 means the session expired, so a new one is fetched first and only
                        // then is the caller told, through onReLoad, to repeat its request; a
                        // failed renewal goes to onFailure instead.
                        GetSession.getSessionId(context, new GetSession.LoadComplete() {
                            @Override
                            public void onComplete(LoginBean loginBean) {
                                // 在session过期时继续请求之前的数据
                                callBack.onReLoad(loginBean);
                            }

                            @Override
                            public void onFailure(String msg) {
                                callBack.onFailure(msg);
                            }
                        });
                    } else if (code == -1) {
                        callBack.onFailure(jsonObject.getString("msg"));
                    } else if (code == 1) {
                        callBack.onSuccess(jsonObject,result);
                    }
                } catch (JSONException e){
                    callBack.onFailure("数据异常");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String msg) {

                LogUtils.e("错误码：" + e.getExceptionCode() + " " + "信息：" + msg);
                // Network-level failures are reduced by exceptionCallBack to a few fixed messages,
                // and the raw message only goes to the log.
                HttpUtil.exceptionCallBack(e, callBack, msg, context);
            }

            @Override
            public void onCancelled() {
                LogUtils.i("请求取消");
            }
        };
        HttpUtils httpUtils = MyApp.getHttpUtils();
        // A null body means a body-less send whose handler is kept in httpHandler; with a body,
        // the reply is handled the same way but the handler is not kept.
        if (requestBody != null) {
            RequestParams requestParams = new RequestParams();
            try {
                LogUtils.i("请求的内容为：" + requestBody);
                // If building the entity fails, the failure is reported through onFailure and
                // nothing is sent.
                StringEntity entity = new StringEntity(requestBody, "UTF-8");
                entity.setContentType("application/json");
                requestParams.setBodyEntity(entity);
                httpUtils.send(method, url, requestParams, sendListener);
            } catch (Exception e) {
                callBack.onFailure(e.getMessage());
            }
        } else {
            httpHandler = httpUtils.send(method, url, sendListener);
        }

    }

    public static void tryToIpLogin(final Context context, final Callback<String> callback) {
        // Skips IP login while launchMode is 1; LoginManager sets it back to 0 when a login
        // attempt finishes.
        if (MainActivity.launchMode == 1) {
            LogUtils.i("正在进行其他登录，退出IP登录");

            return;
        }
        String username = SharedPreferencesUtil.readSharePreferences(
                context, "username");
        // IP login runs only when no username is saved; with a saved username, the method returns
        // without calling the callback.
        if (username.equals("")) {
            // 注销下载服务
            DownloadService.DOWNLOAD_MANAGER = null;
            HttpUtils httpUtils = MyApp.getHttpUtils();
            // The iplogin request carries no body and its reply is parsed straight into a
            // LoginBean.
            httpUtils.send(HttpRequest.HttpMethod.GET, Globle.HOST + "iplogin", new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException error, String msg) {
                    LogUtils.i("    IPLoginLogic " + msg);
                    // Results are flags. "1" means an IP login was obtained and "0" means it was
                    // not, given through onSuccess for a rejected or unreadable reply and through
                    // onFailure only when the request itself failed.
                    callback.onFailure("0");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String json = responseInfo.result;
                    LogUtils.i("    IPLoginLogic " + json);
                    try {
                        LoginBean loginbean = JSON.parseObject(json,
                                LoginBean.class);
                        loginbean.setLoginMode(Globle.LOGIN_IP);
                        // A code other than 1 clears the saved normal-login JSON and reports "0".
                        if (loginbean.getCode() != 1) {
                            SharedPreferencesUtil.writeSharePreferences(context, "LOGINNOMALJSON", "");
                            callback.onSuccess("0","0");
                        } else {
                            String beanJson = JSON.toJSONString(loginbean);
                            // On success, the saved normal-login JSON, username and password are
                            // all blanked so the IP login replaces any stored account, and the
                            // bean becomes the app's current login.
                            SharedPreferencesUtil.writeSharePreferences(context, "LOGINNOMALJSON",
                                    "");
                            SharedPreferencesUtil.writeSharePreferences(context, "username",
                                    "");
                            SharedPreferencesUtil.writeSharePreferences(context, "password",
                                    "");
                            MyApp.setLoginbean(loginbean);
                            callback.onSuccess("1","1");
                        }
                    } catch (Exception e) {
                        // A reply that cannot be parsed is reported as "0" together with a toast.
                        callback.onSuccess("0","0");
                        ToastUtil.showToast(context, "IP登陆异常");
                        e.printStackTrace();
                    }
                }
            });
        } else
            return;
    }

    /**
     * 回掉
     */
    public interface Callback<T> {
        /**
         * Called only for a code 1 reply; resultJson is the raw reply text, so callers can re-read
         * fields the parsed result does not expose.
         */
        void onSuccess(T result, String resultJson);

        /**
         * Receives a user-facing message: the server's error text, a session renewal failure,
         * "数据异常" for unreadable replies, or a network failure text.
         */
        void onFailure(String error);

        /**
         * Called once an expired session (code 0) has been renewed; implementations here resend
         * the same request.
         */
        void onReLoad(LoginBean loginbean);//重连
    }

    /**
     * Used by getNoteAndMark for the local stores and the requests; the static methods take their
     * own context instead.
     */
    private Context context;

    public HttpUtil(Context context) {
        this.context = context;
    }

    /**
     * Turns an xUtils HttpException into a user message. Only an exception code of 0 with a
     * message starting with a socket or connect timeout class name gives a timeout text: "登录超时"
     * when the context is LoginActivity and "请求超时" otherwise. Every other case gives "服务器请求失败".
     */
    private static void exceptionCallBack(HttpException error, Callback callback, String msg, Context context) {
        if (error.getExceptionCode() == 0) {
            if (msg.startsWith("java.net.SocketTimeoutException") || msg.startsWith("org.apache.http.conn.ConnectTimeoutException")) {
                if (context instanceof LoginActivity) {
                    callback.onFailure("登录超时");
                } else {
                    callback.onFailure("请求超时");
                }
            } else {
                if (context instanceof LoginActivity) {
                    callback.onFailure("服务器请求失败");
                } else {
                    callback.onFailure("服务器请求失败");
                }
            }
        } else {
            if (context instanceof LoginActivity) {
                callback.onFailure("服务器请求失败");
            } else {
                callback.onFailure("服务器请求失败");
            }
        }
    }

    /**
     * 向服务器请求数据
     *
     * @param url
     * @param requestBody post请求携带的内容
     */
    public static void getDataFromServer(final String url, HttpRequest.HttpMethod method, String requestBody, final Context context, final Callback<JSONObject> callBack) {
        // url is a path appended to Globle.HOST, so "EditEBook" becomes Globle.HOST + "EditEBook".
        final String uri = Globle.HOST + url;
        LogUtils.i("请求地址:" + uri + "  " + NetUtils.isNetCanUse(context));
        // Without a usable network only a toast is shown and the callback gets no call, so a
        // caller waiting on it is never notified.
        if (!NetUtils.isNetCanUse(context)) {
            ToastUtil.showToast(context, "网络不可用");

        } else {

            RequestCallBack<String> sendListener = new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String result = responseInfo.result;

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        if (code == 0) {
                            GetSession.getSessionId(context, new GetSession.LoadComplete() {
                                @Override
                                public void onComplete(LoginBean loginBean) {
                                    // 在session过期时继续请求之前的数据
                                    callBack.onReLoad(loginBean);
                                }

                                @Override
                                public void onFailure(String msg) {
                                    callBack.onFailure(msg);
                                }
                            });
                        } else if (code == -1) {
                            // getString throws if "text" is absent, which turns the reported error
                            // into "数据异常".
                            callBack.onFailure(jsonObject.getString("text"));
                        } else if (code == 1) {
                            callBack.onSuccess(jsonObject,result);
                            jsonObject.put("total",24);
                        }
                    } catch (JSONException e){
                        callBack.onFailure("数据异常");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException e, String msg) {

                    LogUtils.e("错误码：" + e.getExceptionCode() + " 信息：" + msg);
                    HttpUtil.exceptionCallBack(e, callBack, msg, context);
                }

                @Override
                public void onCancelled() {

                }
            };
            HttpUtils httpUtils = MyApp.getHttpUtils();
            // post 方式请求
            if (requestBody != null) {
                RequestParams requestParams = new RequestParams();
                try {
                    LogUtils.i("请求的内容为：" + requestBody);
                    StringEntity entity = new StringEntity(requestBody, "UTF-8");
                    entity.setContentType("application/json");
                    requestParams.setBodyEntity(entity);
                    httpUtils.send(method, uri, requestParams, sendListener);
                } catch (Exception e) {
                    callBack.onFailure(e.getMessage());
                }
            }

            // get请求
            else {
                // Body-less requests store their handler in httpHandler, replacing any earlier
                // one.
                httpHandler = httpUtils.send(method, uri, sendListener);
            }

        }
    }


    /**
     * 向服务器请求数据
     */
    public static <T> void getDataFromServer(final String requestBody, final String url, final Context context, final Callback<T> callBack, final Class<T> cls) {
        // Typed variant that always POSTs requestBody as JSON and, on code 1, lets fastjson map
        // the whole reply onto cls before calling onSuccess.
        final String uri = Globle.HOST + url;
        Log.i("请求 头部:", uri);
        LogUtils.i(uri);
        if (!NetUtils.isNetCanUse(context)) {
            ToastUtil.showToast(context, "网络不可用");

        } else {
            RequestParams requestParams = new RequestParams();

            StringEntity entity = null;
            try {
                // requestBody must not be null, because the entity built from it is used right
                // after this block.
                entity = new StringEntity(requestBody, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            entity.setContentType("application/json");
            requestParams.setBodyEntity(entity);
            RequestCallBack<String> sendListener = new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String result = responseInfo.result;
                    LogUtils.i(result);

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getInt("code") == 0) {
                            GetSession.getSessionId(context, new GetSession.LoadComplete() {
                                @Override
                                public void onComplete(LoginBean loginBean) {
                                    // 在session过期时继续请求之前的数据
                                    callBack.onReLoad(loginBean);
                                }

                                @Override
                                public void onFailure(String msg) {
                                    callBack.onFailure(msg);
                                }
                            });
                        } else if (jsonObject.getInt("code") == -1) {
                            // optString yields an empty string when "text" is missing, so a -1
                            // reply here always reaches onFailure, unlike getString in the untyped
                            // variant.
                            callBack.onFailure(jsonObject.optString("text"));
                        } else if (jsonObject.getInt("code") == 1) {
                            T bean = JSON.parseObject(result, cls);
                            // onSuccess is skipped when fastjson yields no bean, and the caller
                            // then hears nothing.
                            if (bean != null)
                                callBack.onSuccess(bean, result);
                            if (jsonObject.has("total")) {
                                jsonObject.put("total", 24);
                            }
                        }
                    } catch (JSONException e) {
                        LogUtils.i(result);
                        callBack.onFailure("数据异常");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException e, String msg) {
                    LogUtils.e(e.getExceptionCode() + "    " + msg);
                    HttpUtil.exceptionCallBack(e, callBack, msg, context);
                }

                @Override
                public void onCancelled() {

                }
            };

            // The handler of this POST is kept in httpHandler, replacing the previous one.
            httpHandler = MyApp.getHttpUtils().send(HttpRequest.HttpMethod.POST, uri, requestParams, sendListener);
        }
    }


    /**
     * 从云端获取笔记和书签
     *
     * @param bookId
     */
    public void getNoteAndMark(String bookId) {
        // Both stores are scoped to bookId. Each kind of data is fetched only when its local count
        // is zero, so a book with any local notes keeps them and gets no cloud notes.
        NoteDao noteDao = new NoteDaoImpl(context, bookId);
        MarkDao markDao = new MarkDaoImpl(context, bookId);
        int localNoteCount = noteDao.getNoteCount();
        int localMarkCount = markDao.getMarkCount();
        // 如果数据库中有数据不从云端拉取数据
        if (localNoteCount == 0)
            getNoteFromCloud(noteDao, bookId, context);
        if (localMarkCount == 0)
            getMarkFromCloud(markDao, bookId, context);
    }

    /**
     * 从云端获取书签
     *
     * @param bookMarkDao
     * @param bookId
     * @param context
     */
    private void getMarkFromCloud(final MarkDao bookMarkDao, final String bookId,
                                  final Context context) {
        // The body is a SessionBookId built from the current login's session ID, so
        // MyApp.getLoginbean() must be set before this runs.
        String requestJson = JSON
                .toJSONString(new SessionBookId(MyApp.getLoginbean().getSessionID(), bookId));
        // Object.class lets the typed parse accept any JSON object, which is why the bookmarks are
        // read again from resultJson below.
        getDataFromServer(requestJson, "GetBookMark", context,
                new Callback<Object>() {

                    @Override
                    public void onSuccess(Object o, String resultJson) {
                        List<BookMarkBean> bookMarkList = new ArrayList<BookMarkBean>();
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(resultJson);
                            JSONArray jsonArray = jsonObject.getJSONArray("Bookmarks");
                            // Each bookmark needs Page, Part, PartPage and Content; a missing
                            // field throws and ends the loop, but bookmarks already added stay in
                            // the database.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                int pageNo = jsonArray.getJSONObject(i).getInt("Page");
                                int partNo = jsonArray.getJSONObject(i).getInt("Part");
                                int partPage = jsonArray.getJSONObject(i).getInt("PartPage");
                                String markContent = jsonArray.getJSONObject(i).getString("Content");
                                BookMarkBean bookMarkBean = new BookMarkBean(pageNo, partNo, partPage, markContent);
                                bookMarkList.add(bookMarkBean);
                                bookMarkDao.addMark(bookMarkBean);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Failures are ignored, and because the local count is still zero the
                    // bookmarks are requested again on the next getNoteAndMark call.
                    @Override
                    public void onFailure(String error) {

                    }

                    @Override
                    public void onReLoad(LoginBean loginbean) {
                        // Retries after session renewal, rebuilding the request JSON so the new
                        // session ID is used.
                        getMarkFromCloud(bookMarkDao, bookId, context);
                    }
                }, Object.class);

    }

    private void getNoteFromCloud(final NoteDao notedao, final String bookId,
                                  final Context context) {
        String requestJson = JSON
                .toJSONString(new SessionBookId(MyApp.getLoginbean().getSessionID(), bookId));
        getDataFromServer(requestJson, "note", context,
                new Callback<Object>() {

                    @Override
                    public void onSuccess(Object o, String resultJson) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(resultJson);
                            JSONArray jsonArray = jsonObject.getJSONArray("Notes");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                int partPage = jsonArray.getJSONObject(i).getInt("PartPage");
                                int pageNo = jsonArray.getJSONObject(i).getInt("PageNo");
                                String noteContent = jsonArray.getJSONObject(i).getString("NoteContent");
                                int partNo = jsonArray.getJSONObject(i).getInt("PartNo");
                                String noteText = jsonArray.getJSONObject(i).getString("NoteText");
                                String noteRect = jsonArray.getJSONObject(i).getString("NoteRect");
                                // NoteContent is itself a JSON string whose "type" field is copied
                                // into the note; if it is not valid JSON, the loop stops at that
                                // note.
                                String type = new JSONObject(noteContent).getString("type");
                                PostContent postContent = new PostContent(pageNo, partNo, partPage, noteContent, noteText, noteRect, type);
                                // Notes are saved one by one as they are read, so earlier notes
                                // survive a later parse error.
                                notedao.addNote(postContent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(String error) {

                    }

                    @Override
                    public void onReLoad(LoginBean loginbean) {
                        // Same retry after session renewal as for bookmarks, with the request
                        // rebuilt from the current login.
                        getNoteFromCloud(notedao, bookId, context);
                    }
                }, Object.class);
    }
}
