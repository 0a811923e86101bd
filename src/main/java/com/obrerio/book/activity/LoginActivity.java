/*
 * Lets the user pick a library and log in to it, with the request shaped by the current login
 * mode. On create it reads the saved library from preferences, or opens the library picker when
 * none is saved. It then sets the static Globle.LoginModel from that library and shows the
 * library's name. Pressing login checks the input, then getUserNameAndPassword builds the JSON
 * body and endpoint name, and loginThread sends them through HttpUtil. On success it stores the
 * login bean and the sent credentials. Every library choice goes through schoolbean, which
 * saveSchoolBeanInSP writes to preferences and copies into Globle.HOST.
 */
package com.obrerio.book.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.SchoolBean;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.utils.AESUtils;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.SharedPreferencesUtil;
import com.obrerio.book.utils.ThirdpartyLaunchManager;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class LoginActivity extends AppCompatActivity {
    private Context context;

	/**
	 * MD5 digest of a constant string, computed once in onCreate; initkey combines it with each
	 * random part to form key and key2.
	 */
	private byte[] fixkey;
	private byte[] random;
	/**
	 * Filled in place by initkey before every login attempt, so each attempt gets fresh random
	 * bytes of fixed size (8 for key parts, 16 for vectors).
	 */
	private byte[] randomkey = new byte[8];
	private byte[] randomvector = new byte[16];
	private byte[] key;
	private byte[] randomkey2 = new byte[8];
	private byte[] randomvector2 = new byte[16];
	private byte[] key2;

	TextView tv_left;
	Button rechoose_btn;
	EditText et_name;
	EditText et_password;
	Button login_btn;
	TextView school_tv;
	TextView signin;
	TextView forget_password;
	private SchoolBean schoolbean;
	private CircularProgress circular_progress;
	private String username;
	private String password;
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);
		super.onCreate(savedInstanceState);
		context = this;
		ViewUtils.inject(this);
		fixkey = AESUtils.md5("FIXKEY_PLACEHOLDER");
		// Resets the global mode to normal on every creation; setLoginMode or onActivityResult
		// switches it once a library is known.
		Globle.LoginModel = Globle.LOGIN_NOMAL;
		findView();
		setListener();
		initView();


	}


	private void findView() {
		tv_left = (TextView) findViewById(R.id.tv_left);
		rechoose_btn = (Button) findViewById(R.id.rechoose_btn);
		et_name = (EditText) findViewById(R.id.et_name);
		et_password = (EditText) findViewById(R.id.et_password);
		login_btn = (Button) findViewById(R.id.login_btn);
		school_tv = (TextView) findViewById(R.id.school_tv);
		signin = (TextView) findViewById(R.id.signin);
		forget_password = (TextView) findViewById(R.id.forget_password);
		circular_progress = (CircularProgress) findViewById(R.id.circular_progress);
	}

	private void setListener() {
		signin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,SigninActivity.class));
			}
		});

		forget_password.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, ForgetPasswordActivity.class));
			}
		});
		
		tv_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		login_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				username = et_name.getText().toString().trim();
				password = et_password.getText().toString().trim();
				// Both fields are trimmed first, so input made only of spaces counts as empty and
				// no request is sent.
				if (username.equals("") || password.equals("")){
					ToastUtil.showToast(context, "用户名或密码不能为空!");
				}else{
					getUserNameAndPassword(username,password);
				}
				
			}
		});
		
		rechoose_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,ChooseLibraryActivity.class);
				// Request code 0 is the one onActivityResult checks for library choices.
				startActivityForResult(intent, 0);
			}
		});

		// Replaces the signin listener set above; both open SigninActivity.
		signin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this,SigninActivity.class));
			}
		});
		
		forget_password.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this,ForgetPasswordActivity.class));
			}
		});
	}

	/**
	 *
	 * 密码加密
	 */
	@SuppressLint({ "DefaultLocale", "DefaultLocale" })
	public static String MD5(String sourceStr) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Each char is narrowed to its low byte, so only characters up to U+00FF hash as expected.
		// For example, "ab" becomes bytes 0x61 0x62. If no MD5 provider exists, the method returns
		// "" instead.
		char[] charArray = sourceStr.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for (int i = 0; i < charArray.length; i++) {
			byteArray[i] = (byte) charArray[i];
		}
		byte[] md5Bytes = md.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masks the signed byte to 0..255 and pads values below 16 with a zero, so every byte
			// gives two hex digits (0x0A gives "0a"). The result is 32 characters, uppercased.
			int val = ((int) md5Bytes[i]) & 0xff;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString().toUpperCase();
	}

	/**
	 *  简单异或加密
	 */
	public static String encryptmd5 (String content){
		// XOR of each char with 108, which undoes itself when applied twice; for example, 'a' (97)
		// becomes char 13, and 13 becomes 97 again.
		char[] cs=content.toCharArray();
		for(int i=0;i<cs.length;i++){
			cs[i]^=108;
		}
		return new String(cs);
	}

	/**
	 * 按登录方式组装请求并登录
	 */
	private void getUserNameAndPassword(String userName, String userPassword) {
		// Fresh random material is generated before every request is built.
		initkey();
		/**
		 * 发送给服务器的密码内容
		 */
		String finalPassword = userPassword;

		String requestJson = null;
		String url = null;
		LogUtils.i("登录Model" + Globle.LoginModel);
		// Normal mode sends the password as uppercase MD5 hex, and that hash, not the typed text,
		// is what loginThread later stores.
		if (Globle.LoginModel == Globle.LOGIN_NOMAL){
			url = "Login";
			//默认模式下,要先进行MD5加密
			finalPassword = MD5(userPassword);
			// JSONObject(true) keeps insertion order, so the fields are serialized in the order
			// they are put.
			requestJson = new JSONObject(true).fluentPut("UserLoginName", userName).fluentPut("UserPwd", finalPassword)
					.fluentPut("version ", String.valueOf(MyApp.getAndroidVersion()))
					.fluentPut("networktype", String.valueOf(NetUtils.getNetTypeForLog(context))).toJSONString();
		}else if (Globle.LoginModel == Globle.LOGIN_OPAC){
			// OPAC login needs the chosen library's ruid and modifier id, and sends and stores the
			// password as typed.
			if (schoolbean != null) {
				url = "OPACLogin";
				//如果为第三方模式,无需进行MD5加密
				requestJson = new JSONObject(true).fluentPut("userloginname", userName).fluentPut("pinstruid", schoolbean.getRuid())
										.fluentPut("userpwd", userPassword).fluentPut("method", schoolbean.getMODIFIERID())
										.fluentPut("version ", String.valueOf(MyApp.getAndroidVersion()))
										.fluentPut("networktype", String.valueOf(NetUtils.getNetTypeForLog(context))).toJSONString();
			}else{
				//如果是第三方登陆方式,但用户没选图书馆时,则弹回默认方式
				Globle.LoginModel = Globle.LOGIN_NOMAL;
				// Falls back by switching to normal mode and calling itself once; the second call
				// takes the normal branch, so the recursion ends there.
				getUserNameAndPassword(userName,userPassword);
				return;
			}
		}
			// When LoginModel is neither normal nor OPAC, such as the third-party value set in
			// onActivityResult, both requestJson and url reach loginThread as null.
			loginThread(userName, finalPassword,requestJson,url);

	}

	private void initkey() {
		SecureRandom secureRandom = new SecureRandom();

		random = new byte[16];
		secureRandom.nextBytes(random);
		
		secureRandom.nextBytes(randomkey);
		secureRandom.nextBytes(randomkey2);
		
		secureRandom.nextBytes(randomvector);
		secureRandom.nextBytes(randomvector2);
		
		// key and key2 share the fixed prefix and differ only in their random part.
		key = AESUtils.byteMerger(fixkey, randomkey);
		key2 = AESUtils.byteMerger(fixkey, randomkey2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The cache is cleared for every result, before the result code is looked at.
		MyApp.clearCache(context);
		
		// Code 1 from the picker carries the chosen library in the "school" extra.
		if (resultCode == 1 && requestCode == 0) {		//点击返回图书馆
			Bundle b = data.getExtras();
			schoolbean = (SchoolBean) b.get("school");
		} else if (resultCode == 2 && requestCode == 0) {	//点击默认图书馆
			schoolbean = new SchoolBean();
			schoolbean.setSchoolName("默认图书馆");
			schoolbean.setServerName("http://www.bookservice.example/api"+Globle.SPLICE_API);
		}else if(resultCode==WebLoginActivity.THIRD_PARTY_LOGIN_OK){//点击第三方中心
			Bundle b = data.getExtras();
			schoolbean = (SchoolBean) b.get("school");
			saveSchoolBeanInSP();
			Globle.LoginModel=Globle.LOGIN_NANNING;
			//返回的网页链接地址
			String url=data.getStringExtra("url");
			// With no URL it returns with the library saved and the mode set, but leaves school_tv
			// unchanged and the screen open.
			if(url==null){
				return;
			}
			Uri uri=Uri.parse(url);
			new ThirdpartyLaunchManager(context,uri).handleUri();
			finish();
			return;
		}else{
			// Any other result, such as a cancelled picker, keeps the current library and builds
			// the default one only if none exists.
			if(schoolbean==null){
				schoolbean=new SchoolBean();
				schoolbean.setServerName("http://www.bookservice.example/api"+Globle.SPLICE_API);
				schoolbean.setSchoolName("默认图书馆");
			}
		}
		school_tv.setText(schoolbean.getSchoolName());
		saveSchoolBeanInSP();
		// Runs after saving, so the mode matches the library just stored.
		setLoginMode();
		
	}
	
	private void initView() {

		sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		try {
			// A missing entry makes result.toString() throw, and a bad parse throws too; the catch
			// leaves schoolbean null in either case, which sends the user to the picker below.
			String result = SharedPreferencesUtil.readSharePreferences(context, "schoolbean");
			LogUtils.i("获得保存的图书馆信息：" + result.toString());
			schoolbean = JSON.parseObject(result, SchoolBean.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A saved library whose ifurl is 1 is swapped for the default library.
		if (schoolbean!=null&&schoolbean.getIfurl() == 1) {
			schoolbean = new SchoolBean();
			schoolbean.setServerName("http://www.bookservice.example/api"+Globle.SPLICE_API);
			schoolbean.setSchoolName("默认图书馆");
		}
		
		if (schoolbean == null) {
			// Without a library the mode stays normal, as set in onCreate, until onActivityResult
			// runs.
			startActivityForResult(new Intent(context,ChooseLibraryActivity.class), 0);
		}else{
			setLoginMode();
			school_tv.setText(schoolbean.getSchoolName());
		}

	}
	
	private void setLoginMode() {
		if (schoolbean != null) {
			String modifierid = schoolbean.getMODIFIERID();
			// A null or empty modifier id means normal login, and any other value means OPAC; this
			// method never selects LOGIN_NANNING.
			if (modifierid == null || modifierid.equals("")) {
				Globle.LoginModel = Globle.LOGIN_NOMAL;
			}else{
				Globle.LoginModel = Globle.LOGIN_OPAC;
			}
		}
	}
	
	private void saveSchoolBeanInSP() {
		// 保存学校的信息
				if (schoolbean != null) {

					// Stored under "schoolbean", the key initView reads back on the next start.
					String result = JSON.toJSONString(schoolbean);
					LogUtils.i("保存的图书馆信息:" + result.toString());
					SharedPreferencesUtil.writeSharePreferences(context, "schoolbean", result);
					String address_data = schoolbean.getServerName();
					// commit() writes synchronously before Globle.HOST is updated.
					sp.edit().putString("change_server", address_data).commit();
					Globle.HOST = address_data;
				}
	}

	@SuppressWarnings("unused")
	private void loginThread(final String enusername, final String enpassword,final String requestJson,final String url) {
		circular_progress.setVisibility(View.VISIBLE);
		Log.i("登录请求:", "url"+url);

		HttpUtil.getDataFromServer(requestJson,
				url, context, new HttpUtil.Callback<LoginBean>() {

					@Override
					public void onSuccess(LoginBean loginbean, String beanJson) {
						circular_progress.setVisibility(View.GONE);
						DownloadService.DOWNLOAD_MANAGER = null;
						try {
							// The mode is put into the bean before serializing, so the stored JSON
							// and MyApp's bean both carry it.
							loginbean.setLoginMode(Globle.LoginModel);
							String loginJson = JSON.toJSONString(loginbean);
							SharedPreferencesUtil.writeSharePreferences(context, "username", enusername);
							SharedPreferencesUtil.writeSharePreferences(context, "password", enpassword);
							SharedPreferencesUtil.writeSharePreferences(context, "LOGINNOMALJSON", loginJson);
							MyApp.setLoginbean(loginbean);
							MyBooksManager.initBooks(context);
							//登录成功并跳转至主界面
							if (getIntent().getStringExtra("gohome") != null) {
								LogUtils.i("跳转到Home");
								goHome();
							}

							if (loginbean.getBookcoininfo().display) {
								goHome();
							}
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onReLoad(LoginBean loginbean) {

					}

					@Override
					public void onFailure(String result) {
						// The server message is shown and the spinner hidden, leaving the form
						// ready for another try.
						ToastUtil.showToast(context, result);
						circular_progress.setVisibility(View.GONE);
					}
				}, LoginBean.class);
	}

	private void goHome() {
		Intent intent = new Intent(context, MainActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		LoginBean loginbean = MyApp.getLoginbean();
		if (MyApp.getCurrentTab() == 0 && loginbean == null) {
		}

		super.onResume();
	}

}
