/*
 * Home screen: a banner, a six-tile grid leading to the app's sections, a personal-center button
 * and a QR-scan button. onCreate first shows a non-cancelable join prompt, then checks for
 * updates, registers with MyApp and builds the grid, listeners, launch-URI handling and banner.
 * The mobile-library tile is active only when MyApp's stored login bean has mode LOGIN_NANNING.
 * Both the click handler and getView check this, and onResume refreshes the grid so a login made
 * on another screen takes effect. Exiting takes two back presses within two seconds, which
 * unregisters the banner receiver and ends the process.
 */
package com.obrerio.book.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.camera.CaptureActivity;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.utils.BannerSeter;
import com.obrerio.book.utils.CheckUpdate;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ScanOperations;
import com.obrerio.book.utils.ThirdpartyLaunchManager;
import com.obrerio.book.utils.ToastUtil;

public class MainActivity extends AppCompatActivity {

	private GridView gridView;
    private MyAdapter adapter;
    private MainActivity mContext;
    private ImageView iv_left;
    /**
     * Matched in onActivityResult to pick out scan results.
     */
    public static final int QRSCAN_REQUEST_CODE = 1; // 调用二维码扫描Activity 时候的请求码
    public static final String EXTRA_RESULT="result";
    public static int launchMode;
	private ImageView iv_right;
	private BannerSeter bannerSeter;
	private BGABanner banner;
	private BookDao bookDao;
	private MyApp app;
	/**
	 * Time of the last back press that showed the exit hint; it starts at 0, so the first press
	 * always shows the hint.
	 */
	private long mExitTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Built before super.onCreate; setCancelable(false) means only its two buttons dismiss it.
		showJoinGroupDialog(MainActivity.this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		checkNewVersion();	//检查更新版本
		
		app = (MyApp) getApplicationContext();
 		app.addActivity(this);//将当前activity加入到manager
	    app.getMyCatchPath();//创建捕获的错误日志路径
	    app.getMyNewAppPath();//创建新版本app的路径
		
        findView();
        initDataAndAdapter();
        setListener();
        initLaunchData();
        initBannerData();
        MyBooksManager.initBooks(mContext);
	}
	
	/**
	 * QQ群加入提示
	 */
	public void showJoinGroupDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("欢迎加入阿明专属安卓破解群组，点击加入。正在招管理！");
		builder.setPositiveButton("加入", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				// If no installed app handles this deep link, startActivity throws and the
				// exception is ignored.
				intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3DGROUP_KEY_PLACEHOLDER"));
				try {
					startActivity(intent);
				} catch (Exception e) {
					// 未安装手Q或安装的版本不支持
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * 检查新版本
	 */
	private void checkNewVersion() {
		// Only failures are logged; the success and start callbacks do nothing. mContext is
		// assigned just before this call because the call passes it.
		CheckUpdate.checkNewVersion(new CheckUpdate.OnComplete() {
			
			@Override
			public void onSuccess(String url, int versionCode) {
				
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onFailure(String result) {
				LogUtils.e(result);
			}
		},mContext);
	}
	
	private void findView() {
		gridView = (GridView) findViewById(R.id.gridView);
		iv_left = (ImageView) findViewById(R.id.iv_left);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		
		banner = (BGABanner) findViewById(R.id.banner_splash_pager);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;
		ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
		// The banner height is one third of the screen width; for example, 1080 px wide gives 360
		// px.
		layoutParams.height = width/3;
		banner.setLayoutParams(layoutParams);
	}
	
	private void initBannerData() {
		
		bannerSeter = new BannerSeter(mContext, banner);
 		// The receiver registered here is unregistered in onBackPressed or onDestroy.
 		bannerSeter.registBroadcast();
 		bannerSeter.setDefaultView();
 		bannerSeter.firstLaunch();
	}

	private void initDataAndAdapter() {
        bookDao = new BookDao(this);
		// The database is updated before the grid adapter is created.
		bookDao.updateDB();
        adapter = new MyAdapter();
        gridView.setAdapter(adapter);
	}

	private void initLaunchData() {
			
		Intent intent = getIntent();
		Uri data = intent.getData();
		
		//打印启动方式
		if (data != null) {
			LogUtils.i("网页启动" + data.toString());
		} else {
			LogUtils.i("手动启动");
		}

		
		/**
		 * 处理第三方启动
		 */
		new ThirdpartyLaunchManager(mContext, data).handleUri();
		
	}

	/**
	 * 对界面元素进行监听
	 */
	private void setListener() {
		iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, PersonCenterActivity.class));
			}
		});

		iv_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CaptureActivity.class);
				startActivityForResult(intent, QRSCAN_REQUEST_CODE); 
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				// Positions follow MyAdapter's arrays, so 2 is newspapers and 3 is magazines, even
				// though the cases are listed in a different order.
				switch (position){

					//电子书
					case 0:
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, BookShelfActivity.class);
						startActivity(intent);
						break;
					//移动图书馆
					case 1:
						LoginBean bean = MyApp.getLoginbean();
						// Same check getView uses for styling, so the tile's look and its
						// behaviour match.
						if (bean ==null|| bean.getLoginMode() != Globle.LOGIN_NANNING){
							android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
							builder.setMessage("您当前所在的图书馆尚未开通此功能，移动图书馆暂不可用！");
							builder.setPositiveButton("确定", null);
							builder.create().show();
						}else {
							startActivity(new Intent(mContext,MovingLibActivity.class));
						}
						break;
					//期刊
					case 3:
						startActivity(new Intent(mContext, MagazineShelfActivity.class));
						break;
					//报纸
					case 2:
						startActivity(new Intent(mContext, NewspaperShelfActivity.class));
						break;
					//帮助
					case 4:
						startActivity(new Intent(MainActivity.this, HelpActivity.class));
						break;
					//更多
					case 5:
						startActivity(new Intent(MainActivity.this, OtherActivity.class));
						break;
				}
				
			}


		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only scan results are handled; any other request or result code is ignored.
		if (requestCode == QRSCAN_REQUEST_CODE) { //判断是否是调用的二维码扫描请求
        	if (resultCode == RESULT_OK) {//扫描成功，返回结果
				ScanOperations so = new ScanOperations(mContext, data);  //处理二维码扫描返回的结果
				so.scanHandle();
        	}
        	
        }
		
	}
	
	@Override
    public void onBackPressed() {
        // A press more than 2000 ms after the last hint shows the hint again; a press within that
        // window exits. For example, presses at 10000 and 11500 ms are 1500 apart, so the second
        // one exits.
        if (System.currentTimeMillis() - mExitTime > 2000) {
          toast("再按一次退出程序");
          mExitTime = System.currentTimeMillis();
        } else {
        	if (bannerSeter != null) {
        		bannerSeter.unregisterReceiver();
			}
            super.onBackPressed();
            //回到桌面后退出进程
            Intent intent = new Intent(Intent.ACTION_MAIN);  
            intent.addCategory(Intent.CATEGORY_HOME);  
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            startActivity(intent);
            System.exit(0);  
        }
      }
	
	private class MyAdapter extends BaseAdapter {

		/**
		 * Three parallel arrays indexed by grid position; getCount uses images.length, so names
		 * and introductions must keep the same length of six.
		 */
		private int[] images = { R.drawable.ebook,R.drawable.lib,R.drawable.newspaper,R.drawable.per,  R.drawable.help,
				R.drawable.more };
		private String[] names = { "电子书", "移动图书馆", "报纸","期刊",  "帮助",
				"其他" };
		
		private String[] introductions = { "新书借阅 轻松悦读", "馆藏查询 在线续借", "掌上读报 时事速递", "畅销期刊 博览天下", "常见问题解答", "" };
		
		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object getItem(int position) {
			// Click handling uses only the position, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_mainactivity, null);
				holder = new ViewHolder();
				holder.item_rl = (RelativeLayout) convertView.findViewById(R.id.item_rl);
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.name_tv = (TextView) convertView.findViewById(R.id.tv1);
				holder.introduce_tv = (TextView) convertView.findViewById(R.id.tv2);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int height = parent.getHeight();
			int width = parent.getWidth();

			// Each tile is half the grid's width and a quarter of its height; for example, a
			// 1080×1600 grid gives 540×400 tiles.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(width / 2, height / 4);
			convertView.setLayoutParams(params);
			holder.iv.setImageResource(images[position]);
			holder.name_tv.setText(names[position]);
			holder.introduce_tv.setText(introductions[position]);

			//是图书馆，不是第三方，都是不可点击的
			LoginBean bean = MyApp.getLoginbean();
			//非第三方登录，为图书馆的情况
			if(position == 1 && (bean==null ||(bean.getLoginMode() != Globle.LOGIN_NANNING))) {
				//设置成不可点击效果
				holder.item_rl.setBackgroundColor(Color.TRANSPARENT);
			} else if(position == 1&& (bean!=null && (bean.getLoginMode() == Globle.LOGIN_NANNING))){
				holder.item_rl.setBackgroundResource(R.drawable.selector_mainitem);
			}


			return convertView;
		}
		
		private class ViewHolder {
			ImageView iv;
			TextView name_tv;
			TextView introduce_tv;
			RelativeLayout item_rl;
		}

	}
	
	 public void toast(String text) {
		    ToastUtil.showToast(mContext, text);
	 }

    @Override
    protected void onResume() {
    	super.onResume();
    	// notifyDataSetChanged re-runs getView, so tile 1 reflects the login that is current now.
    	bannerSeter.resume();
    	adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
    	// Guarded because onCreate may not have reached initBannerData.
    	if (bannerSeter != null) {
    		bannerSeter.unregisterReceiver();
    	}
    	super.onDestroy();
    }
	

}
