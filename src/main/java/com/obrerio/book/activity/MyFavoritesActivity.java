/*
 * Lists the user's favorite ebooks fetched from the server's GetPersonal call, nine at a time,
 * with pull-down to reload from the start and pull-up to append the next page. The activity and
 * its adapter share one list of rows. startIndex and bookTotal track paging, and isShowCheckBox,
 * which getView reads, switches the rows into selection mode after a long press. Deleting sends
 * the checked rows' ruids to DelPersonalInfo; on success it removes those rows locally, adjusts
 * the paging counters and refetches when nothing is left. Both requests are repeated with a new
 * session when the callback's onReLoad supplies a fresh login.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.bean.BookList;
import com.obrerio.book.bean.DeleteMyData;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.SubmitFavorites;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.PullToRefreshView;
import com.obrerio.book.view.UnableScrollListview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * <p>
 * Title:我的收藏
 * </p>
 *
 */
public class MyFavoritesActivity extends AppCompatActivity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {

	private UnableScrollListview lv;
	private boolean isShowCheckBox;
	private TextView cancel_tv;
	private Context context;
	private CircularProgress circular_progress;
	private PullToRefreshView mPullToRefreshView;
    /**
     * Page size: each request asks the server for at most nine rows, and paging offsets move by
     * this amount.
     */
    private final int COUNT = 9;
	/**
	 * Server offset of the most recently requested page; a pull-down refresh resets it to 0,
	 * onFooterRefresh advances it and deletions lower it.
	 */
	private int startIndex = 0;
	/**
	 * Total number of favorites reported by the last successful response; onFooterRefresh compares
	 * against it to decide whether another page exists.
	 */
	protected int bookTotal;
	private TextView title_return;
	private TextView title_tv;
	private TextView delete_tv;
	SubmitFavorites submitBean;

	/**
	 * Rows shown in the list; the adapter keeps this same list object, so adding, clearing or
	 * removing here shows up after notifyDataSetChanged.
	 */
	private List<BookList.NewBookList> list = new ArrayList<BookList.NewBookList>();
	AlertDialog.Builder builder;
	/**
	 * Kept as a field so the delete retry in onReLoad can resend the same ruids with a refreshed
	 * SessionId.
	 */
	DeleteMyData dmd = new DeleteMyData();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_favorites);
		context = this;
		findView();
		initData();
		setListener();
	}

	/**
	 * 找到所有的View
	 */
	private void findView() {
		title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText("我的收藏");
		delete_tv = (TextView) findViewById(R.id.delete_tv);
		title_return = (TextView) findViewById(R.id.title_return);
		cancel_tv = (TextView) findViewById(R.id.cancel_tv);
		circular_progress = (CircularProgress) findViewById(R.id.circular_progress);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.classsortpulltorefresh);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setHeadBackGroundColor(getResources().getColor(R.color.pull_head_bg));
		mPullToRefreshView.setFootBackGroundColor(getResources().getColor(R.color.pull_bottom_bg));
		lv = (UnableScrollListview) findViewById(R.id.lv);
	}
	MyFavoritesAdapter adapter;
	/**
	 * 填入数据
	 */
    private void initData() {
    	adapter = new MyFavoritesAdapter(MyFavoritesActivity.this, list);
		lv.setAdapter(adapter);
	}

	/**
	 * 设置监听
	 */
    private void setListener() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == title_return) {
					
					finish();
				} else if (v == cancel_tv) {
					// Leaving selection mode hides every row's checkbox; the select flags stay set
					// until the next long press clears them.
					MyFavoritesActivity.this.isShowCheckBox = false;
					setIsShowCheckBox(MyFavoritesActivity.this.isShowCheckBox);
					title_return.setVisibility(View.VISIBLE);
					cancel_tv.setVisibility(View.GONE);
					delete_tv.setVisibility(View.INVISIBLE);
				} else if (v == delete_tv) {
				}
			}
		};
		title_return.setOnClickListener(clickListener);
		cancel_tv.setOnClickListener(clickListener);
		// This listener on delete_tv is replaced by the one set on it further down, which handles
		// deletion.
		delete_tv.setOnClickListener(clickListener);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = new Intent(context, NewDetailActivity.class);
				// The clicked row's ebookdata is handed to the detail screen under the "book"
				// extra, with position used directly as the index into list.
				intent.putExtra("book", list.get(position).ebookdata);
				startActivity(intent);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Long press enters selection mode: the back arrow gives way to cancel and delete,
				// and every selection is cleared first so checks from an earlier session do not
				// carry over.
				title_return.setVisibility(View.GONE);
				cancel_tv.setVisibility(View.VISIBLE);
				delete_tv.setVisibility(View.VISIBLE);
				isShowCheckBox = true;
				for (BookList.NewBookList item : list) {
					item.ebookdata.setSelect(false);
				}
				setIsShowCheckBox(isShowCheckBox);
				return true;
			}
		});
		delete_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collects the ruid of each checked row; these identify the favorite records for
				// the server to delete.
				final List<String> ruidlist = new ArrayList<String>();
				for (BookList.NewBookList item : list) {
					if(item.ebookdata.isSelect())
						ruidlist.add(item.ruid);
				}
				builder = new AlertDialog.Builder(context);
				builder.setMessage("确定要删除所选的收藏记录吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dmd.Condition = "Collection";
                        // Condition is set to Collection and carried into the new DeleteMyData,
                        // which becomes the field that the retry in deleteMyInfo reuses.
                        dmd = new DeleteMyData(MyApp.getSessionId(), ruidlist, dmd.Condition);
                        String params = JSON.toJSONString(dmd);//将自建类转换为JSON字符串
                        deleteMyInfo(params);
                    }
                });
				builder.setNegativeButton("取消", null);
				// The confirm dialog is shown only when at least one row is checked; otherwise a
				// toast asks for a selection.
				if(ruidlist.size()>0){
					try {
						builder.create().show();
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}else{
					toast("至少选中一项");
				}	
			}
		});
	}

	@Override
	public void onResume() {
		showList();
		super.onResume();
	}
	
	private void showList(){
		// Fetches only when nothing is loaded yet, so returning to this screen keeps the rows and
		// paging position already in place.
		if(list.size()==0){
			circular_progress.setVisibility(View.VISIBLE);
			dataRequest(true);
		}
	}
	
	/**
	 * isclear true means a first or pull-down load that replaces the list and ends the header
	 * refresh; false appends a page and ends the footer refresh.
	 */
	private void dataRequest(final boolean isclear){
		NetRequester netRequester = new NetRequester(context);
		// Request body built by hand: StartIndex and Count select the page, so startIndex 9 with
		// COUNT 9 asks for rows 9 to 17, and PersonalCondition Collection limits the result to
		// favorites.
		String params = "{\"PersonalFlag\":\"1\",\"typecode\":\"ebook\","
				+ "\"Pinst\":\"\",\"SessionId\":\""+ MyApp.getSessionId() +"\","
				+ "\"StartIndex\":\"" + startIndex + "\",\"Count\":\"" + COUNT + "\","
				+ "\"PersonalCondition\":\"Collection\","
				+ "\"SearchContent\":\"\",\"Condition\":\"All\","
				+ "\"GetInfoName\":\"\"}";
		Log.i("请求参数", params);
		netRequester.getDataFromServer("GetPersonal", HttpRequest.HttpMethod.POST, params, new com.obrerio.book.flowingread.Callback<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject t, String result) {
                Log.i("请求返回结果",result);
				// Stops the spinner and the pull animation before the response is parsed.
				loadComplete(isclear);
				BookList bookList = JSON.parseObject(result, BookList.class);
				bookTotal = bookList.getTotal();
				// The list is cleared only on success, so the old rows stay on screen if a refresh
				// fails.
				if(isclear)
					list.clear();
				for(int i=0; i< bookList.booklist.size(); i++){
					list.add(bookList.getBooklist().get(i));
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String msg) {
				loadComplete(isclear);
				// A page request from onFooterRefresh has already advanced startIndex, so failure
				// steps it back, e.g. from 9 to 0, and the next pull-up asks for the same page
				// again.
				if(!isclear)
					startIndex -= COUNT;
				ToastUtil.showToast(MyFavoritesActivity.this.context, msg);
			}

			@Override
			public void onReLoad(LoginBean bean) {
				// Stores the new login and repeats the same request; dataRequest reads
				// MyApp.getSessionId() when building params, so the retry carries the new session.
				MyApp.setLoginbean(bean);
				dataRequest(isclear);
			}
		});
	}
	
	/**
	 * Reloads only when a login is present, appending from the current startIndex.
	 */
	private void sendRequest() {
		if(MyApp.getLoginbean()!=null){
			circular_progress.setVisibility(View.VISIBLE);
			dataRequest(false);
		}
	}
	
	/**
	 * Hides the spinner and ends whichever pull animation matches the request: the header for
	 * clearing loads, the footer for page loads.
	 */
	private void loadComplete(boolean clear){
		circular_progress.setVisibility(View.GONE);
		if(clear){
			mPullToRefreshView.onHeaderRefreshComplete();
		}else{
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// No more pages once the next offset reaches the total: with bookTotal 20, startIndex 9
		// gives 18 < 20, so rows 18 to 19 are fetched; the next pull gives 27 >= 20 and stops.
		if (startIndex + COUNT >= bookTotal) {
			view.onFooterRefreshComplete();
			ToastUtil.showToast(context, "没有更多图书");
		}else {
			startIndex += COUNT;
			dataRequest(false);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Restarts paging from the first row; the clearing load then replaces the list.
		startIndex = 0;
		dataRequest(true);
	}
	
	
	class MyFavoritesAdapter extends BaseAdapter{
		private Context context;
		private List<BookList.NewBookList> list;
	    /**
	     * Keeps the given list object itself, so the adapter sees the activity's changes.
	     */
	    public MyFavoritesAdapter(Context context, List<BookList.NewBookList> list){
    		this.context = context;
    		setList(list);
	    }
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public BookList.NewBookList getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the ViewHolder stored in the tag instead of looking up their
			// views again.
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_item, null);
				holder.item_book_icon = (ImageView) convertView.findViewById(R.id.item_book_icon);
				holder.item_book_title = (TextView) convertView.findViewById(R.id.item_book_title);
				holder.authorOr_introduct = (TextView) convertView.findViewById(R.id.authorOr_introduct);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.list_item_checkbox);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			BookList.NewBookList item = list.get(position);
			
			holder.authorOr_introduct.setVisibility(View.VISIBLE);
			MyApp.getImageLoader().displayImage(item.ebookdata.getPic(), holder.item_book_icon, MyApp.getOptions(), MyApp.getDisplayListener());
			holder.item_book_title.setText(item.ebookdata.getBookname());
			holder.authorOr_introduct.setText(item.ebookdata.getAuthor());
			// Reads the activity's isShowCheckBox, so setIsShowCheckBox followed by
			// notifyDataSetChanged toggles the checkboxes on every visible row.
			holder.checkbox.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);
			// The new listener must be attached before setChecked below: a recycled row still
			// holds the listener of its previous item, and setChecked would otherwise write this
			// row's state into that other item.
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					item.ebookdata.setSelect(isChecked);
				}
			});
			// Restores the check state from the item, since the recycled checkbox may still show
			// another item's state.
			if(item.ebookdata.isSelect()){
				holder.checkbox.setChecked(true);	
			}else{
				holder.checkbox.setChecked(false);	
			}

			return convertView;
		}

		class ViewHolder {
			ImageView item_book_icon;
			TextView item_book_title;
			TextView authorOr_introduct;
			CheckBox checkbox;
		} 

		/**
		 * A null list is replaced by an empty one, so getCount never dereferences null.
		 */
		public void setList(List<BookList.NewBookList> list) {
			if (list != null) {
				this.list = list;
			} else {
				this.list = new ArrayList<BookList.NewBookList>();
			}
		}
	}
	
	/**
	 * Stores the mode and redraws the rows so getView applies the new checkbox visibility.
	 */
	public void setIsShowCheckBox(boolean isShow){
		isShowCheckBox = isShow;
		adapter.notifyDataSetChanged();
	}
	
	private void deleteMyInfo(String params){
		NetRequester netRequester = new NetRequester(context);
		netRequester.getDataFromServer("DelPersonalInfo", HttpRequest.HttpMethod.POST, params,
				new com.obrerio.book.flowingread.Callback<JSONObject>() {

					@Override
					public void onSuccess(JSONObject t, String result) {
						LogUtils.i(result);
						// Removing shifts later rows down by one, so i steps back to check the row
						// now at the same index; the paging offset and total shrink with the server's
						// list, so the next page starts at the first row not yet shown.
						for(int i=0; i<list.size(); i++){
							if(list.get(i).ebookdata.isSelect()==true){
								list.remove(i);
								i--;
								startIndex--;
								bookTotal--;
							}
						}
						// When every row shown was deleted, paging restarts at 0 and sendRequest
						// refetches, provided a login is present.
						if(list.size()==0){
							startIndex = 0;
							if (submitBean != null) {
								submitBean.setStartIndex(startIndex);
							}
							sendRequest();
						}
						adapter.notifyDataSetChanged();
						toast("成功删除收藏记录");
					}

					@Override
					public void onFailure(String msg) {
						toast("删除收藏记录失败");
					}

					@Override
					public void onReLoad(LoginBean bean) {
						MyApp.setLoginbean(bean);
						// Puts the refreshed SessionId into the kept request and resends the same
						// deletion.
						dmd.SessionId = MyApp.getSessionId();
						deleteMyInfo(JSON.toJSONString(dmd));
					}
				});
	}
	
	private void toast(String msg) {
		ToastUtil.showToast(context, msg);
	}
}
