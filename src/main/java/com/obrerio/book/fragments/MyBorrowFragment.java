/*
 * Shows the signed-in user's borrowed e-books for the list kind named by the "Type" argument,
 * loading them from the server one page at a time into a pull-to-refresh list. onResume starts the
 * first load only when the list is empty. A header pull resets startIndex to 0 and replaces the
 * rows, while a footer pull advances it by COUNT and appends the next page. The fragment and its
 * adapter share one list instance, so every change to it is followed by notifyDataSetChanged. Long
 * clicks are wired only for "Borrowlog" and "Borrowing": after confirmation they either delete a
 * history entry or return the book on the server and remove any local copy.
 */
package com.obrerio.book.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.http.client.HttpRequest;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.activity.NewDetailActivity;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.BookList;
import com.obrerio.book.bean.BookList.NewBookList;
import com.obrerio.book.bean.DeleteMyData;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.PullToRefreshView;
import com.obrerio.book.view.PullToRefreshView.OnFooterRefreshListener;
import com.obrerio.book.view.PullToRefreshView.OnHeaderRefreshListener;
import com.obrerio.book.view.UnableScrollListview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBorrowFragment extends Fragment implements
		OnHeaderRefreshListener, OnFooterRefreshListener {
	/**
	 * Total reported by the last successful page response, and 0 until the first one arrives;
	 * onFooterRefresh compares it with startIndex + COUNT to decide whether another page exists.
	 */
	protected int bookTotal;
	private String type;
	private Context context;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * The one backing list, which the adapter holds by reference, so it is changed in place with
	 * clear, add and remove and never reassigned.
	 */
	private List<NewBookList> list = new ArrayList<BookList.NewBookList>();
	private View view;
	MyBorrowAdapter adapter;
	private UnableScrollListview lv;
	/**
	 * Page size, sent as "Count" and used as the step for startIndex, so pages start at offsets 0,
	 * 9, 18 and so on.
	 */
	private final int COUNT = 9;
	/**
	 * Offset of the most recently requested page, sent as "StartIndex".
	 */
	private int startIndex = 0;
	private CircularProgress circular_progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments holding a "Type" string are required, because setListener calls equals on it;
		// newInstance is how they are supplied.
		type = getArguments().getString("Type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_classifydetail, null);
		context = getActivity();
		// findView must run first, because initData and setListener both use the list view it
		// looks up.
		findView();
		initData();
		setListener();
		return view;
	}

	private void findView() {
		circular_progress = (CircularProgress) view
				.findViewById(R.id.circular_progress);
		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.classsortpulltorefresh);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setHeadBackGroundColor(getResources().getColor(
				R.color.pull_head_bg));
		mPullToRefreshView.setFootBackGroundColor(getResources().getColor(
				R.color.pull_bottom_bg));
		lv = (UnableScrollListview) view.findViewById(R.id.lv);
	}

	private void initData() {
		adapter = new MyBorrowAdapter(getActivity(),
				list);
		lv.setAdapter(adapter);
	}

	private void setListener() {
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), NewDetailActivity.class);
				// The click position indexes the shared list directly, and the row's ebookdata is
				// passed to the detail screen as the "book" extra.
				intent.putExtra("book", list.get(position).ebookdata);
				startActivity(intent);
			}
		});
		// Only these two types get a long-click action; any other type only opens the detail
		// screen.
		if (type.equals("Borrowlog")) {
			lv.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						final int position, long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setMessage("删除借阅历史？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The position captured at long-click time is used, and
									// deleteBorrowlog reads the row's ruid from it.
									deleteBorrowlog(position);
								}

							});
					builder.setNegativeButton("取消", null);
					// Any exception while showing the dialog is only logged, and the long click is
					// still reported as handled.
					try {
						builder.create().show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
		} else if (type.equals("Borrowing")) {
			lv.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						final int position, long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setMessage("归还图书？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Looks up the locally stored copy by book id; a null result
									// means there is no local copy, and returnBook then skips file
									// cleanup.
									Book delBook = DownloadService.getBook(list.get(
											position).ebookdata.getBookid(),
											context);
									returnBook(list.get(position), delBook);
								}
							});
					builder.setNegativeButton("取消", null);
					try {
						builder.create().show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
		}
	}

	class MyBorrowAdapter extends BaseAdapter {
		private Context context;
		private List<NewBookList> list;

		/**
		 * setList substitutes an empty list for null, so getCount never sees a null list.
		 */
		public MyBorrowAdapter(Context context, List<NewBookList> list) {
			super();
			this.context = context;
			setList(list);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public NewBookList getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated only when no recycled view is offered, and its child views
			// are cached in a ViewHolder kept as the view's tag, so reused rows skip the lookups.
			ViewHolder holder = null;
			Log.i("Position", String.valueOf(position));
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listview_item, null);
				holder.item_book_icon = (ImageView) convertView
						.findViewById(R.id.item_book_icon);
				holder.item_book_title = (TextView) convertView
						.findViewById(R.id.item_book_title);
				holder.authorOr_introduct = (TextView) convertView
						.findViewById(R.id.authorOr_introduct);
				holder.renewtime = (TextView) convertView
						.findViewById(R.id.renewtime);
				holder.extime = (TextView) convertView
						.findViewById(R.id.extime);
				holder.returntime = (TextView) convertView
						.findViewById(R.id.returntime);
				holder.tablerow_returntime = (TableRow) convertView
						.findViewById(R.id.tablerow_returntime);
				holder.tablerow_extime = (TableRow) convertView
						.findViewById(R.id.tablerow_extime);
				holder.tablerow_renewtime = (TableRow) convertView
						.findViewById(R.id.tablerow_renewtime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			NewBookList bean = list.get(position);
			// Visibility is set again on every bind, so a recycled row always shows all three time
			// rows and the author line.
			holder.authorOr_introduct.setVisibility(View.VISIBLE);
			holder.tablerow_returntime.setVisibility(View.VISIBLE);
			holder.tablerow_extime.setVisibility(View.VISIBLE);
			holder.tablerow_renewtime.setVisibility(View.VISIBLE);
			MyApp.getImageLoader().displayImage(bean.ebookdata.getPic(),
					holder.item_book_icon, MyApp.getOptions(),
					MyApp.getDisplayListener());
			holder.item_book_title.setText(bean.ebookdata.getBookname());
			holder.authorOr_introduct.setText(bean.ebookdata.getAuthor());
			holder.renewtime.setText(bean.borrowing.getRenewtime());
			holder.extime.setText(bean.borrowing.getExtime());
			// An empty return time means the book is still out, so placeholder text is shown;
			// getReturntime must not return null here.
			if (bean.borrowing.getReturntime().equals("")) {
				holder.returntime.setText("暂未归还");
			} else {
				holder.returntime.setText(bean.borrowing.getReturntime());
			}
			return convertView;
		}

		class ViewHolder {
			TextView authorOr_introduct;
			ImageView item_book_icon;
			TextView item_book_title, renewtime, extime, returntime;
			TableRow tablerow_returntime, tablerow_extime,
					tablerow_renewtime;
		}

		public void setList(List<NewBookList> list) {
			if (list != null) {
				this.list = list;
			} else {
				this.list = new ArrayList<NewBookList>();
			}
		}
	}

	/**
	 * The bundle should carry the "Type" string that onCreate reads.
	 */
	public static MyBorrowFragment newInstance(Bundle bundle) {
		MyBorrowFragment fragment = new MyBorrowFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onFooterRefresh(final PullToRefreshView view) {
		// For example, with bookTotal 20 and startIndex 9, 18 is below 20, so startIndex becomes
		// 18 and the page is appended; at startIndex 18, 27 is not below 20, so a toast says there
		// are no more books and no request is made.
		if (startIndex + COUNT >= bookTotal) {
			view.onFooterRefreshComplete();
			ToastUtil.showToast(getActivity(), "没有更多图书");
		} else {
			startIndex = startIndex + COUNT;
			dataRequest(false);
		}
	}

	@Override
	public void onHeaderRefresh(final PullToRefreshView view) {
		// The reset must come before the request so that the first page is fetched, and isclear
		// true makes the response replace the rows.
		startIndex = 0;
		dataRequest(true);
	}

	/**
	 * isHeader matches the request's isclear flag, so the indicator that started the load is the
	 * one closed, and the spinner is hidden as well.
	 */
	private void loadComplete(boolean isHeader) {
		circular_progress.setVisibility(View.GONE);
		if (isHeader) {
			mPullToRefreshView.onHeaderRefreshComplete();
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	/**
	 * isclear true replaces the list with the response rows, and false appends them; the query
	 * sends the current startIndex, COUNT and type with fixed values for the other fields.
	 */
	private void dataRequest(final boolean isclear) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("PersonalFlag", "1");
			jsonObject.put("typecode", "ebook");
			jsonObject.put("Pinst", "");
			jsonObject.put("SessionId", MyApp.getSessionId());
			jsonObject.put("StartIndex", startIndex);
			jsonObject.put("Count", COUNT);
			jsonObject.put("PersonalCondition", type);
			jsonObject.put("SearchContent", "");
			jsonObject.put("Condition", "All");
			jsonObject.put("GetInfoName", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NetRequester netRequester = new NetRequester(getActivity());
		netRequester.getDataFromServer("GetPersonal", HttpRequest.HttpMethod.POST,
				jsonObject.toString(), new Callback<JSONObject>() {

					@Override
					public void onSuccess(JSONObject result,
										  String responseResult) {
						Log.i("请求返回结果", responseResult);
						// The total is read from the parsed JSON object, and the rows are parsed
						// separately from the raw response text into BookList.
						bookTotal = result.optInt("total");
						loadComplete(isclear);
						BookList bookList = JSON.parseObject(responseResult, BookList.class);
						// Rows are cleared only after a successful response, so a failed header
						// refresh keeps the old rows visible.
						if (isclear) {
							list.clear();
						}
						for (int i = 0; i < bookList.booklist.size(); i++) {
							list.add(bookList.getBooklist().get(i));
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(String errorMessage) {
						loadComplete(isclear);
						if (!isclear) {
							// onFooterRefresh has already advanced startIndex, so a failed append
							// moves it back; for example, 18 returns to 9 and the next footer pull
							// asks for the same page again.
							startIndex = startIndex - COUNT;
						}
						ToastUtil.showToast(getActivity(), errorMessage);
					}

					// Stores the new login and repeats the same request with the same flag and the
					// unchanged startIndex.
					@Override
					public void onReLoad(LoginBean bean) {
						MyApp.setLoginbean(bean);
						dataRequest(isclear);
					}
				});
	}

	@Override
	public void onResume() {
		showList();
		super.onResume();
	}

	public void showList() {
		// Loads only when the list is empty, so returning to the fragment does not refetch rows
		// already shown, and the spinner covers this first load.
		if (list.size() == 0) {
			circular_progress.setVisibility(View.VISIBLE);
			dataRequest(true);
		}
	}

	/**
	 * Replaced by a new instance on every delete, and that instance is serialized as the request
	 * body.
	 */
	DeleteMyData dmd = new DeleteMyData();

	/**
	 * Deletes one history entry on the server by its ruid, then removes the row with that ruid.
	 */
	private void deleteBorrowlog(final int position) {
		List<String> ruids = new ArrayList<String>();
		// Exactly one ruid is sent, taken from the row at the clicked position.
		ruids.add(list.get(position).ruid);
		dmd = new DeleteMyData(MyApp.getSessionId(), ruids, type,
				MyApp.getAndroidVersion(), NetUtils.getNetTypeForLog(context));
		String param = JSON.toJSONString(dmd);
		NetRequester netRequester = new NetRequester(getActivity());
		netRequester.getDataFromServer("DelPersonalInfo", HttpRequest.HttpMethod.POST, param,
				new Callback<JSONObject>() {

					@Override
					public void onSuccess(JSONObject result, String responseResult) {
						// The row is found by its ruid, as rows may have moved while the request ran.
						for (int i = 0; i < list.size(); i++) {
							if (ruids.contains(list.get(i).ruid)) {
								list.remove(i--);
							}
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(String errorMessage) {
						ToastUtil.showToast(getActivity(), errorMessage);
					}

					@Override
					public void onReLoad(LoginBean bean) {
						MyApp.setLoginbean(bean);
						// The retry reads the row at the same position again, so it uses whatever
						// row sits there when the retry runs.
						deleteBorrowlog(position);
					}
				});
	}

	/**
	 * book is the row object captured at the click; after a successful return, that same object is
	 * removed from the list.
	 */
	private void returnBook(final NewBookList book, Book delBook) {
		// Hides the spinner before the request starts, and both callbacks hide it again.
		circular_progress.setVisibility(View.GONE);
		JSONObject params = new JSONObject();
		JSONArray bookIds = new JSONArray();
		try {
			params.put("SessionId", MyApp.getSessionId());
			// The server expects a list of ids, so a one-element JSON array holding this book's id
			// is sent.
			params.put("BookIDList", bookIds.put(book.ebookdata.bookid));
			params.put("DeviceId", MyApp.getApp().getDeviceID());
			params.put("version", MyApp.getAndroidVersion());
			params.put("networktype", NetUtils.getNetTypeForLog(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtil.getDataFromServer("EBookReturn", HttpRequest.HttpMethod.POST, params.toString(),
				context, new HttpUtil.Callback<JSONObject>() {

					@Override
					public void onSuccess(JSONObject result, String responseResult) {
						try {
							boolean operatesuccess = result
									.getBoolean("operatesuccess");
							String operatetips = result
									.getString("operatetips");
							// Local cleanup runs only when the server confirms the return: the
							// parent directory of the stored book path is deleted, and then the
							// local record is removed through MyBooksManager.
							if (operatesuccess) {
								if (delBook != null) {
									File file = new File(delBook.getBookpath())
											.getParentFile();
									MyApp.deleteAllFile(file);
									MyBooksManager.delBook(context, delBook,
											new BookDao(context));
								}
								// Removes the row by object rather than by index, so it still
								// removes the right row if rows have moved since the click.
								list.remove(book);
								adapter.notifyDataSetChanged();
								// A borrowed book gets the server's tip text after its title;
								// otherwise a fixed deleted message is shown.
								if (book.borrowing.isBorrowBook()) {
									toast("<<"
											+ book.ebookdata.getBookname()
											+ ">>" + operatetips);
								} else {
									toast("<<" + book.ebookdata.getBookname()
											+ ">>删除成功");
								}
							} else {
								toast(operatetips);
							}
							circular_progress.setVisibility(View.GONE);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorMessage) {
						circular_progress.setVisibility(View.GONE);
						toast("<<" + book.ebookdata.getBookname() + ">>归还失败，稍后再试");
					}

					@Override
					public void onReLoad(LoginBean bean) {
						// Retries the same return with the captured row and local book, without
						// storing the new login bean.
						returnBook(book, delBook);
					}
				});
	}

	/**
	 * Uses the context captured in onCreateView, which is the hosting activity.
	 */
	private void toast(String st) {
		ToastUtil.showToast(context, st);
	}
}
