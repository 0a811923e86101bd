/*
 * Shows the signed-in user's personal centre: a header with name, avatar, an optional coin panel
 * and a logout button, plus a four-cell shortcut grid and a three-row settings list. Login state
 * is read from MyApp's stored LoginBean in onResume; when none is stored, an IP login is tried and
 * its callback redraws the header. Every header change goes through setLoginState, which takes one
 * of three states. Grid and list clicks are dispatched by position, so each adapter's arrays must
 * stay in the same order as the switch cases in setListener.
 */
package com.obrerio.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ToastUtil;

/**
 * Setup order in onCreate matters: views are looked up first, then the adapters and the login
 * callback are built, then the listeners are attached to those views.
 */
public class PersonCenterActivity extends AppCompatActivity {

	private PersonCenterActivity mContext;
	private TextView title_return;
	private ImageView iv_right;
	private GridView gridView;
	private LinearLayout coin_ll;
	private TextView read_coin_tv;
	private TextView used_coin_tv;
	private TextView own_coin_tv;
	private PersonCenterGvAdapter gridViewAdapter;
	private ListView listView;
	private PersonCenterLvAdapter listViewAdapter;
	private ImageView head_iv;
	private TextView name_tv;
	private Button logout_button;
	/**
	 * Shared by onResume and the logout button: success with message "0" or any failure resets the
	 * header to logged out, "1" shows an IP user, and any other message leaves the header
	 * unchanged.
	 */
	private HttpUtil.Callback<String> callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_center);
		mContext = this;

		findView();
		initDataAndSetView();
		setListener();
	}

	/**
	 * Runs on every return to the screen, so a login or logout done in another activity shows up
	 * here; an IP-mode bean maps to state 1 and any other mode to state 2.
	 */
	@Override
	protected void onResume() {
		LoginBean loginbean = MyApp.getLoginbean();
		if(loginbean != null) {
			if (loginbean.getLoginMode() == Globle.LOGIN_IP) {
				setLoginState(1, loginbean);
			} else {
				setLoginState(2, loginbean);
			}
		} else {
			// With no stored bean the header is not changed here; it is redrawn when the callback
			// answers.
			HttpUtil.tryToIpLogin(mContext, callback);
		}
		super.onResume();
	}

	private void findView() {
		title_return = (TextView) findViewById(R.id.tv_left);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		head_iv = (ImageView) findViewById(R.id.head_iv);
		name_tv = (TextView) findViewById(R.id.name_tv);
		coin_ll = (LinearLayout) findViewById(R.id.coin_ll);
		read_coin_tv = (TextView) findViewById(R.id.read_coin_tv);
		used_coin_tv = (TextView) findViewById(R.id.used_coin_tv);
		own_coin_tv = (TextView) findViewById(R.id.own_coin_tv);
		logout_button = (Button) findViewById(R.id.logout_button);
		gridView = (GridView) findViewById(R.id.gv);
		listView = (ListView) findViewById(R.id.lv);
	}

	private void initDataAndSetView() {

		callback = new HttpUtil.Callback<String>() {
			@Override
			public void onReLoad(LoginBean loginBean) {
				setLoginState(0,null);
			}
			@Override
			public void onSuccess(String data, String showMessage) {
				if(showMessage.equals("0")) {
					setLoginState(0,null);
				} else if (showMessage.equals("1")) {
					// The IP-user state never reads the bean, so passing null here is harmless.
					setLoginState(1, null);
				}
			}
			@Override
			public void onFailure(String showMessage) {
				setLoginState(0,null);
			}
		};

		//设置GridView
		gridView.setNumColumns(4);
		gridViewAdapter = new PersonCenterGvAdapter();
		gridView.setAdapter(gridViewAdapter);

		//设置ListView
		listViewAdapter = new PersonCenterLvAdapter();
		listView.setAdapter(listViewAdapter);
	}

	private void setListener() {
		title_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Positions follow PersonCenterGvAdapter.names: 0 and 1 need an account login (a
				// stored bean whose mode is not LOGIN_IP), while 2 and 3 open without any check.
				switch (position) {
					case 0:
						if(MyApp.getLoginbean() ==null|| MyApp.getLoginbean().getLoginMode()==Globle.LOGIN_IP){
							ToastUtil.showToast(mContext,"请先登录");
							Intent intent=new Intent();
							intent.setClass(mContext,LoginActivity.class);
							startActivity(intent);
						}else {
							startActivity(new Intent(mContext, MyBookInfoActivity.class));
						}
						break;

					case 1:
						if(MyApp.getLoginbean() ==null|| MyApp.getLoginbean().getLoginMode()==Globle.LOGIN_IP){
							ToastUtil.showToast(mContext,"请先登录");
							Intent intent=new Intent();
							intent.setClass(mContext,LoginActivity.class);
							startActivity(intent);
						}else if (MyApp.getLoginbean() !=null){

							LoginBean loginBean=MyApp.getLoginbean();
							if (loginBean!=null&&loginBean.getLoginMode()==Globle.LOGIN_NANNING){
								startActivity(new Intent(mContext,MovingLibActivity.class));
							}else{


								AlertDialog.Builder ad=new AlertDialog.Builder(mContext);
								ad.setMessage("您当前所在的图书馆尚未开通此功能，移动图书馆暂不可用！");
								ad.setPositiveButton("确定", null);
								ad.create().show();

							}
						}

						break;
					case 2:
						startActivity(new Intent(mContext, MagazineShelfActivity.class));
						break;
					case 3:
						startActivity(new Intent(mContext, NewspaperShelfActivity.class));
						break;
					default:
						break;
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Positions follow PersonCenterLvAdapter.names; only feedback (1) needs an account
				// login.
				switch (position) {
					case 0:
						startActivity(new Intent(mContext, AboutActivity.class));
						break;
					case 1:
						if(MyApp.getLoginbean() ==null|| MyApp.getLoginbean().getLoginMode()==Globle.LOGIN_IP){
							ToastUtil.showToast(mContext,"请先登录");
							Intent  intent=new Intent();
							intent.setClass(mContext,LoginActivity.class);
							startActivity(intent);
						}else {

							startActivity(new Intent(mContext, FeedbackActivity.class));
						}
						break;
					case 2:
						startActivity(new Intent(PersonCenterActivity.this, SeetingActivity.class));
						break;
				}
			}
		});

		head_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The logout button is visible only in the account-login state, so tapping the
				// avatar opens login only when the user is logged out or is an IP user.
				if (logout_button.getVisibility() != View.VISIBLE)
					startActivity(new Intent(mContext, LoginActivity.class));
			}
		});

		logout_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears the stored login and reloads the book list, resets the header (which
				// clears the cache a second time and drops the download manager), then tries an IP
				// login so an IP user can fall back to that state.
				MyApp.clearCache(mContext);
				MyBooksManager.initBooks(mContext);
				setLoginState(0,null);
				HttpUtil.tryToIpLogin(mContext, callback);
			}
		});
	}


	/**
	 * Settings list. images and names are parallel arrays, and their length sets the row count;
	 * getItem returns null, so clicks are handled by position alone.
	 */
	private class PersonCenterLvAdapter extends BaseAdapter {

		private int[] images = {R.drawable.about, R.drawable.feedback, R.drawable.settingcenter};
		private String[] names = {"关于我们", "意见反馈", "设置中心"};

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Reuses a recycled row and its cached holder when one is given, so findViewById runs
			// only once per inflated row.
			ViewHolder viewHolder = null;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.item_personcenter_lv, null);
				viewHolder = new ViewHolder();
				viewHolder.iv = (ImageView) view.findViewById(R.id.iv);
				viewHolder.tv = (TextView) view.findViewById(R.id.tv);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.iv.setImageResource(images[i]);
			viewHolder.tv.setText(names[i]);
			return view;
		}

		private class ViewHolder {
			ImageView iv;
			TextView tv;
		}
	}

	/**
	 * Four-column shortcut grid built the same way as the list adapter, with parallel image and
	 * name arrays whose order must match the grid click switch.
	 */
	private class PersonCenterGvAdapter extends BaseAdapter {

		private int[] images = {R.drawable.my_store, R.drawable.my_lib, R.drawable.my_pre, R.drawable.my_news};
		private String[] names = {"我的书库", "我的图书馆", "我的期刊", "我的报纸"};

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder = null;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.item_personcenter_gv, null);
				viewHolder = new ViewHolder();
				viewHolder.iv = (ImageView) view.findViewById(R.id.iv);
				viewHolder.tv = (TextView) view.findViewById(R.id.tv);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.iv.setImageResource(images[i]);
			viewHolder.tv.setText(names[i]);
			return view;
		}

		private class ViewHolder {
			ImageView iv;
			TextView tv;
		}
	}

	/**
	 * flag 0 means logged out, 1 an IP user and 2 an account login. lb is dereferenced only for
	 * flag 2, so it must be non-null in that case, and any other flag value changes nothing.
	 */
	private void setLoginState(int flag, LoginBean lb) {
		if (flag == 0) {//不加入任何图书馆
			name_tv.setText("点击登录");
			logout_button.setVisibility(View.GONE);
			coin_ll.setVisibility(View.GONE);
			// Going back to the logged-out state also wipes the app cache and discards the shared
			// download manager.
			MyApp.clearCache(MyApp.getApp());
			DownloadService.DOWNLOAD_MANAGER = null;
		} else if (flag == 1) {//ip用户
			coin_ll.setVisibility(View.GONE);
			name_tv.setText("IP用户");
			logout_button.setVisibility(View.GONE);
		} else if (flag == 2) {
			// A null display name leaves the previous text, such as "点击登录", in place.
			if (lb.getEmpname() != null) {
				name_tv.setText(lb.getEmpname());
			}
			// The logout button is shown for every account login, with or without coin info.
			logout_button.setVisibility(View.VISIBLE);
			// The coin panel is shown only when coin info exists and its display flag is set;
			// otherwise its visibility is left as it was before this call.
			if (lb.getBookcoininfo() != null) {
				if (lb.getBookcoininfo().display) {
					coin_ll.setVisibility(View.VISIBLE);
					read_coin_tv.setText(String.valueOf(lb.getBookcoininfo().getBookcoin().suncoin));
					used_coin_tv.setText(String.valueOf(lb.getBookcoininfo().getBookcoin().usedcoin));
					own_coin_tv.setText(String.valueOf(lb.getBookcoininfo().getBookcoin().leftcoin));
				}
			}
		}
	}
}
