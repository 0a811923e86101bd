/*
 * Logs a user in and stores the result. It picks the endpoint and request fields from the global
 * Globle.LoginModel and sends them through HttpUtil's typed request with LoginBean as the result.
 * On success it saves the credentials and login JSON to shared preferences and sets the login on
 * MyApp. Each login first draws fresh random key material in initkey, and MainActivity.launchMode
 * is set back to 0 on success, failure and session renewal.
 */
package com.obrerio.book.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.activity.MainActivity;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.SchoolBean;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class LoginManager {

    private Context mContext;
    private SchoolBean mSchoolBean;
    /**
     * Digest from AESUtils.md5, computed once per instance and combined with each random key in
     * initkey.
     */
    private byte[] fixkey;
    private byte[] random;
    private byte[] randomkey = new byte[8];
    private byte[] randomvector = new byte[16];

    private byte[] randomkey2 = new byte[8];
    private byte[] randomvector2 = new byte[16];

    private byte[] key; // 加密的key
    private byte[] key2;

    public LoginManager(Context mContext, SchoolBean schoolBean) {
        this.mContext = mContext;
        mSchoolBean = schoolBean;
        fixkey = AESUtils.md5("FIXED_KEY_PLACEHOLDER");
    }

    /**
     * 把字符串进行md5加密，加密结果转换成大写
     *
     * @param input 要加密的字符串
     * @return 加密后的大写字符串
     */
    @SuppressLint("DefaultLocale")
    public static String MD5(String input) {
        // Returns the 32-character uppercase hex MD5 of input, or an empty string when MD5 is
        // unavailable.
        MessageDigest mdInst;
        try {
            mdInst = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Each char is cut to its low 8 bits, so ASCII text hashes as its own bytes while
        // characters above 0xFF lose their high bits.
        char[] chars = input.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        byte[] digest = mdInst.digest(bytes);
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xFF makes negative bytes unsigned, so byte -1 becomes 255 and prints
            // as "ff".
            int j = digest[i] & 0xFF;
            // Single-digit values get a leading zero, so 10 gives "a" and is written "0a", keeping
            // two hex digits per byte.
            if (Integer.toHexString(j).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(j));
            else {
                md5StrBuff.append(Integer.toHexString(j));
            }
        }
        return (md5StrBuff + "").toUpperCase();
    }

    /**
     * 调转到主界面
     */
    private void goHome() {

        Intent intent = new Intent(mContext, MainActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * 获取加密的密钥
     */
    private void initkey() {
        // Fresh random bytes are drawn on every login: 16 for random, 8 for each of the two keys
        // and 16 for each of the two vectors.
        SecureRandom secureRandom = new SecureRandom();
        // 随机生成数
        random = new byte[16];
        secureRandom.nextBytes(random);

        // 随机生成密钥8个字节
        secureRandom.nextBytes(randomkey);
        secureRandom.nextBytes(randomkey2);

        secureRandom.nextBytes(randomvector);
        secureRandom.nextBytes(randomvector2);

        // Each working key is fixkey combined with its own random part by AESUtils.byteMerger.
        key = AESUtils.byteMerger(fixkey, randomkey);
        key2 = AESUtils.byteMerger(fixkey, randomkey2);
    }

    private void loginThread(final String enusername, final String enpassword,
                             String requestJson, String url) {
        Log.i("登录请求:", "URl" + url);
        HttpUtil.getDataFromServer(requestJson, url, mContext, new HttpUtil.Callback<LoginBean>() {
            @Override
            public void onFailure(String error) {
                MainActivity.launchMode = 0;
                ToastUtil.showToast(mContext, error);
            }

            @Override
            public void onReLoad(LoginBean loginbean) {
                // A renewed session does not resend the login; only launchMode is reset.
                MainActivity.launchMode = 0;
            }

            @Override
            public void onSuccess(LoginBean loginbean, String resultJson) {
                // 注销下载服务
                DownloadService.DOWNLOAD_MANAGER = null;
                try {
                    loginbean.setLoginMode(Globle.LoginModel);
                    String beanJson = JSON.toJSONString(loginbean);
                    // The stored password is the one sent, so for a normal login with userPower it
                    // is the MD5 hash rather than the typed text.
                    SharedPreferencesUtil.writeSharePreferences(
                            mContext, "username", enusername);
                    SharedPreferencesUtil.writeSharePreferences(
                            mContext, "password", enpassword);
                    SharedPreferencesUtil.writeSharePreferences(mContext, "LOGINNOMALJSON", beanJson);
                    MyApp.setLoginbean(loginbean);
                    MainActivity.launchMode = 0;
                    ToastUtil.showToast(mContext, "登录成功");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },LoginBean.class);
    }

    public void getUserNameAndPassword(boolean userPower, String userloginname, String userpwd) {
        initkey();
        String url = null;
        String password = userpwd;
        String requestJson = null;
        LogUtils.i("登录Model" + Globle.LoginModel);
        // Normal login posts to Login and hashes the password only when userPower is true. OPAC
        // login posts to OPACLogin with the plain password plus the school's ruid and modifier ID.
        if (Globle.LoginModel == Globle.LOGIN_NOMAL) {
            url = "Login";
            if (userPower)
                password = MD5(userpwd);

            requestJson = new JSONObject(true).fluentPut("UserLoginName", userloginname)
                    .fluentPut("UserPwd", password).fluentPut("version ", String.valueOf(MyApp.getAndroidVersion()))
                    .fluentPut("networktype", String.valueOf(NetUtils.getNetTypeForLog(mContext))).toJSONString();
        } else if (Globle.LoginModel == Globle.LOGIN_OPAC) {
            if (mSchoolBean != null) {
                url = "OPACLogin";
                requestJson = new JSONObject(true).fluentPut("userloginname", userloginname)
                        .fluentPut("pinstruid", mSchoolBean.getRuid()).fluentPut("userpwd", userpwd)
                        .fluentPut("method", mSchoolBean.getMODIFIERID())
                        .fluentPut("version ", String.valueOf(MyApp.getAndroidVersion()))
                        .fluentPut("networktype", String.valueOf(NetUtils.getNetTypeForLog(mContext))).toJSONString();

            } else {
                // 没有学校信息时改用普通登录
                Globle.LoginModel = Globle.LOGIN_NOMAL;
                // Globle.LoginModel stays switched to normal login after this, so later logins
                // skip OPAC until it is set again.
                getUserNameAndPassword(userPower, userloginname, userpwd);
                return;
            }

        }

        loginThread(userloginname, password, requestJson, url);
    }


}
