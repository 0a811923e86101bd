/*
 * Lists the newspapers or periodicals of one category, chosen by the "cateId" and "className"
 * extras, and lets the user add them to the local bookshelf. Pages of sixteen arrive as a JSON
 * array from the category endpoint. A header pull clears the rows and reloads from offset zero,
 * and a footer pull advances the offset until a response comes back empty. Each row checks its
 * name against nativeNewsList, the shelf titles passed in by the caller, to show either an add
 * button or a marker. finish() returns the possibly enlarged nativeNewsList to the caller with
 * result code 1.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.CustomImageView;
import com.obrerio.book.view.PullToRefreshView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报纸或期刊的列表
 */

public class NewAddDetilActivity extends AppCompatActivity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{
	private Context context;
	private TextView title_tv,tv_left;
	private ListView lv;
	/**
	 * Set when a response has no items, which blocks further footer loads until a header refresh
	 * clears it.
	 */
	private boolean isAllNewsHere;
	private PullToRefreshView mPullToRefreshView;
	private final int COUNT = 16;
	/**
	 * Offset of the page to request, moved in steps of COUNT.
	 */
	private int startIndex = 0;
	private String className;
	private int cateId;
	private CircularProgress circular_progress;
	private NewSortDetilAdapter adapter;
	private List<Book> bookList = new ArrayList<Book>();
	private Book newsBook;
	/**
	 * Local book storage, used to store an added newspaper unless a book with the same _id is
	 * already saved.
	 */
	private BookDao bookDao = new BookDao(this);
	/**
	 * Replaced in onCreate by the caller's list; both the row markers and finish() read it.
	 */
	private List<Book> nativeNewsList = new ArrayList<Book>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_newsortdetil);
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		cateId = bundle.getInt("cateId");
		className = bundle.getString("className");
		nativeNewsList = (ArrayList<Book>)getIntent().getSerializableExtra("nativeNewsList");
		context = this;
		findView();
		initData();
		setListener();
	}

	/**
	 * 刷新更多
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The flag is only set after an empty response; for example with 20 items, the second
		// request returns 4 and the third returns none, so only the pull after that is stopped
		// here.
		if (isAllNewsHere) {
			ToastUtil.showToast(context, "没有更多的报纸");
			mPullToRefreshView.onFooterRefreshComplete();
		} else {
			// The offset is raised before the request, and dataRequest's failure branch lowers it
			// again so a failed page can be requested once more.
			startIndex = startIndex + COUNT;
			dataRequest(false);
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		startIndex = 0;
		isAllNewsHere = false;
		// The rows are emptied at once, so the list stays blank while the refresh is in flight.
		bookList.clear();
		adapter.notifyDataSetChanged();
		dataRequest(true);
	}

	@Override
	public void onResume() {
		showList();
		super.onResume();
	}

	/**
	 * Appends without clearing, and only when a login bean is present.
	 */
	protected void sendRequest() {
		if (MyApp.getLoginbean() != null) {
			circular_progress.setVisibility(View.VISIBLE);
			dataRequest(false);
		}
	}

	public void showList() {
		// Loads only when nothing is shown yet, so resuming keeps loaded rows.
		if (bookList.size() == 0) {
			circular_progress.setVisibility(View.VISIBLE);
			dataRequest(true);
		}
	}

	private void findView(){
		title_tv = (TextView)findViewById(R.id.tv);
		title_tv.setVisibility(View.VISIBLE);
		title_tv.setText(className);
		tv_left = (TextView) findViewById(R.id.tv_left);
		lv = (ListView)findViewById(R.id.lv);

		// 正在加载的进度条
		circular_progress = (CircularProgress) findViewById(R.id.circular_progress);
		//初始化下拉刷新界面
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.classsortpulltorefresh);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setHeadBackGroundColor(getResources().getColor(R.color.pull_head_bg));
		mPullToRefreshView.setFootBackGroundColor(getResources().getColor(R.color.pull_bottom_bg));
	}

	private void initData(){
		bookList = new ArrayList<Book>();
		adapter = new NewSortDetilAdapter();
		lv.setAdapter(adapter);
	}

	/**
	 * 返回数据加载完毕
	 */
	private void loadComplete(boolean isclear) {
		circular_progress.setVisibility(View.GONE);
		if (isclear) { // 刷新操作
			mPullToRefreshView.onHeaderRefreshComplete();
		} else { // 加载更多操作
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	private void setListener(){
		tv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The book path becomes the intent's data URI for WebReaderActivity, and the Book
				// itself is also sent as "book".
				Book book = bookList.get(position);
				LogUtils.i(book.toString());
				Uri uri = Uri.parse(book.getBookpath());
				Intent intent = new Intent();
				intent.putExtra("book", book);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				intent.setClass(context, WebReaderActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 重写finish方法,把已经添加过的报刊列表返回给上个页面
	 */
	@Override
	public void finish() {
		Intent intent = new Intent();
		// Cast to Serializable so the list fits putExtra; it carries any newspapers added on this
		// screen back to the caller.
		intent.putExtra("updateList",(Serializable)nativeNewsList);
		this.setResult(1,intent);
		super.finish();
	}

	class NewSortDetilAdapter extends BaseAdapter{
		/**
		 * One holder field is reassigned on each getView call; the add listener captures newspaper
		 * rather than holder, so it acts on its own row.
		 */
		ViewHolder holder;

		@Override
		public int getCount() {
			return bookList.size();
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
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_search_news, null);
				holder = new ViewHolder();
				holder.bookName = (TextView) convertView.findViewById(R.id.item_bookname);
				holder.item_book_icon = (CustomImageView) convertView.findViewById(R.id.item_book_pic);
				holder.item_add = (ImageView)convertView.findViewById(R.id.item_add);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Book newspaper = bookList.get(position);
			holder.bookName.setText(newspaper.getBookname());
			MyApp.getImageLoader().displayImage(newspaper.getPic(), holder.item_book_icon, MyApp.getOptions(),MyApp.getDisplayListener());
			// Matches by name, not by id, with a linear scan of the shelf list: a title already
			// present gets the refine icon and no click action, and any other title gets the add
			// icon.
			boolean isAdded = false;
			String bookname = newspaper.getBookname();
			for (int j = 0; j < nativeNewsList.size(); j++) {
				if (nativeNewsList.get(j).getBookname().equals(bookname)){
					isAdded = true;
					break;
				}
			}
			if (isAdded){
				holder.item_add.setImageResource(R.drawable.refine);
				holder.item_add.setOnClickListener(null);
			}else {
				holder.item_add.setImageResource(R.drawable.add);
				holder.item_add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sets the stored fields before saving: booktype 9, state 4, readHour
						// Integer.MAX_VALUE, addtime in milliseconds and time in seconds.
						newspaper.setBooktype(9);//设置格式
						newspaper.setState(4);//设置图书阅读状态
						newspaper.setReadHOur(Integer.MAX_VALUE);
						newspaper.setAddtime(System.currentTimeMillis());
						newspaper.setTime((int) (System.currentTimeMillis() / 1000));
						// Saves only if no stored book has this _id; the newspaper then joins
						// nativeNewsList, so the redraw shows this row with the refine icon.
						if (bookDao.getBookById(newspaper._id) == null) {
							bookDao.addBook(newspaper);
							LogUtils.i(bookDao.findAllBookNewsPaper() + "");
							ToastUtil.showToast(context, "《" + newspaper.getBookname() + "》已添加到书架");
							nativeNewsList.add(newspaper);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
			return convertView;
		}

		private class ViewHolder {
			TextView bookName;
			CustomImageView item_book_icon;
			ImageView item_add;
		}

	}

	private void dataRequest(final boolean isclear) {
		// The body is concatenated with quoted numbers; for example cateId 3 and startIndex 16
		// give {"cateId":"3","startindex":"16","count":"16"}.
		String param = "{\"cateId\":\""+cateId+"\",\"startindex\":\"" + startIndex + "\","
				+ "\"count\":\"" + COUNT + "\"}";
		NetRequester netRequester = new NetRequester(context);
		Log.i("请求参数", param);
		netRequester.getNewsDataFromServer(param,"http://203.0.113.10:8099/recallApi/MobileNewsPaper/GetNewsPaperByCateId", new Callback<JSONArray>() {
			@Override
			public void onFailure(String s) {
				// Undoes the advance made in onFooterRefresh, so the next pull retries the same
				// page.
				if (!isclear) {
					startIndex = startIndex - COUNT;
				}
				loadComplete(isclear);
				ToastUtil.showToast(context, s);
			}

			@Override
			public void onReLoad(LoginBean lb) {
				// Repeats the request with the same offset and mode.
				dataRequest(isclear);
			}

			@Override
			public void onSuccess(JSONArray json, String result) {
				loadComplete(isclear);
				
				// An empty array marks the end, and only onHeaderRefresh clears the flag.
				if (json.length() == 0) {
					isAllNewsHere = true;
					ToastUtil.showToast(context, "没有更多的报纸");
				}
				try {
					// Each element's Id, Name, CoverUrl and FileUrl fill a new Book; a missing key
					// throws and ends the loop, keeping the items already added.
					for (int i = 0; i < json.length(); i++) {
						JSONObject jsonObject = json.getJSONObject(i);
						newsBook = new Book();
						newsBook.set_id(jsonObject.getInt("Id"));
						newsBook.setBookname(jsonObject.getString("Name"));
						newsBook.setPic(jsonObject.getString("CoverUrl"));
						newsBook.setBookpath(jsonObject.getString("FileUrl"));
						bookList.add(newsBook);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even after a parse error, so any rows parsed before it still appear.
				adapter.notifyDataSetChanged();
			}
		});
	}

}
