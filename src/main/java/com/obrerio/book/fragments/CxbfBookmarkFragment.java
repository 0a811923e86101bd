/*
 * Lists the saved bookmarks of the current book, lets the user tick rows and delete them, and
 * returns to the reader at a tapped bookmark's page. The bookmarks are read from SharedPreferences
 * as a JSON array under CxbfReaderActivity.bookmarkKey and shown in reverse order, so the last one
 * stored comes first. Each row holds up to five paragraphs of text, its page and its creation
 * time. Ticking rows changes deleteNum and shows the delete button; deleting writes back only the
 * unticked entries, sends the ticked entries' Ruids to the server and rebuilds the list.
 */
package com.obrerio.book.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.ebk.Reader;
import com.obrerio.book.flowingread.CxbfBookmarkUtils;
import com.obrerio.book.flowingread.CxbfGlobal;
import com.obrerio.book.flowingread.CxbfReaderActivity;
import com.obrerio.book.flowingread.CxbfReaderUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CxbfBookmarkFragment extends Fragment {
	private View view;

	private ListView markList;

	/**
	 * Kept in stored order, while bookMarkList is reversed: display position p matches array index
	 * length - 1 - p.
	 */
	private JSONArray bookmarkArray;

	/** 书签数据集合 **/
	private ArrayList<Map<String, String>> bookMarkList;

	/** 书签字符串 **/
	private String bookMarkStr;

	/**
	 * Set in onCreate and used for preference access, setResult and finish.
	 */
	private FragmentActivity context;

	private MyAdapter adapter;

	/** 选定的item个数 **/
	private int deleteNum;

	/** 删除按钮 **/
	private Button deleteButton;
	/** 选中使用 **/
	private final String CHECKED = "t";
	/** 未选中 **/
	private final String UNCHECKED = "F";

	/** 书签页码key **/
	private final String PAGE_NUMBER = "pageno";
	/** 书签文本key **/
	private final String TEXT = "text";
	/** 是否选中 **/
	private final String IS_CHECKED = "checked";
	/** 书签时间key **/
	private final String TIME = "time";

	/** 书签服务器操作 **/
	private CxbfBookmarkUtils bookmarkUtil;

	public static CxbfBookmarkFragment newInstance(Bundle args) {
		CxbfBookmarkFragment fragment = new CxbfBookmarkFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * 
	 * 功能描述: 删除选中的书签
	 * 
	 * 参数
	 * 
	 * @return void返回类型
	 */
	private void deleteTheList() {

		// Collects the entries that are kept, in their stored order.
		JSONArray array = new JSONArray();
		List<String> ruids = new ArrayList<String>();

		try {
			for (int i = 0; i < bookMarkList.size(); i++) {
				JSONObject object = bookmarkArray.optJSONObject(i);
				// Array index i is paired with display index size - 1 - i. Example: stored A, B, C
				// display as C, B, A, so i = 0 (A) checks display row 2, which is A.
				if (bookMarkList.get(bookMarkList.size() - 1 - i)
						.get(IS_CHECKED).equals(UNCHECKED)) {
					// 存到数组中一会儿存到sharedpreference中
					array.put(object);
				} else {
					// 记录选中书签的Ruid，用于服务器删除
					ruids.add("\"" + object.optString("Ruid") + "\"");
				}
			}


			// The Ruids are sent already wrapped in double quotes, together with the session id.
			bookmarkUtil.delBookMark(MyApp.getSessionId(), ruids);
			deleteNum = 0;
			SharedPreferencesUtil.writeSharePreferences(context, CxbfReaderActivity.bookmarkKey,
					array.toString(), "BOOK_MARK");
			deleteButton.setVisibility(View.GONE);
			// The rebuilt list marks every row unchecked again, which matches the deleteNum reset
			// above.
			getBookMark();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void findView() {
		markList = (ListView) view.findViewById(R.id.readmanage_mark_list);

		markList.setEmptyView(view.findViewById(R.id.readmanage_mark_empty));

		deleteButton = (Button) view.findViewById(R.id.readmanage_mark_button);
	}

	/**
	 * 
	 * 功能描述: 获取书签数据
	 * 
	 * 参数
	 * 
	 * @return void返回类型
	 */
	private void getBookMark() {
		/** 从sharedpreference中读取，没有时为"[]" **/
		bookMarkStr = SharedPreferencesUtil.readSharePreferences(context,
				CxbfReaderActivity.bookmarkKey, "BOOK_MARK",
				"[]");
		LogUtils.i(bookMarkStr);
		bookMarkList = new ArrayList<Map<String, String>>();
		try {
			bookmarkArray = new JSONArray(bookMarkStr);
			for (int i = bookmarkArray.length() - 1; i >= 0; i--) {
				Map<String, String> map = new HashMap<String, String>();
				JSONObject object = bookmarkArray.optJSONObject(i);

				// Index of the paragraph where the bookmark starts.
				int paraIx = object.optInt("StartParam");
				// Every "T" in the creation time becomes a space, for example between the date and
				// the time.
				String time = object.optString("CreateTime").replaceAll("T",
						" ");

				String text = "";

				/** 获取5段书签文字 **/
				for (int j = 0; j < 5; j++) {
					// Stops at the book's last paragraph: with paraIx = paragraphCount - 2, only
					// two paragraphs are joined.
					if (paraIx + j == CxbfGlobal.paragraphCount) {
						break;
					} else {
						text += Reader.ParagraphString(paraIx + j);
					}
				}

				// The page stored here is 0-based: the adapter shows it plus 1, and a row click
				// returns it unchanged.
				int pageno = CxbfReaderUtil.getParaIxLocationPage(paraIx);

				map.put(TIME, time);
				map.put(PAGE_NUMBER, String.valueOf(pageno));
				map.put(TEXT, text);
				map.put(IS_CHECKED, UNCHECKED);
				bookMarkList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 
	 * 功能描述: 初始化数据
	 * 
	 * 参数
	 * 
	 * @return void返回类型
	 */
	private void initData() {
		// The adapter must exist before getBookMark, which calls notifyDataSetChanged on it.
		adapter = new MyAdapter();

		getBookMark();

		markList.setAdapter(adapter);
		// Only deleteTheList uses this helper.
		bookmarkUtil = new CxbfBookmarkUtils(getActivity(), null);
	}

	/**
	 * 
	 * 功能描述: 设置监听事件
	 * 
	 * 参数
	 * 
	 * @return void返回类型
	 */
	private void setListener() {

		markList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				int num = Integer.parseInt(bookMarkList.get(position).get(
						PAGE_NUMBER));

				
				/** 带着页码返回阅读界面 **/
				Intent intent = new Intent(context, CxbfReaderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt(PAGE_NUMBER, num);
				intent.putExtras(bundle);
				// Result code 1 carries the 0-based page under the "pageno" key back to the
				// reader, then the host activity closes.
				context.setResult(1, intent);
				context.finish();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteTheList();
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_bookmark, null);

		findView();
		initData();
		setListener();
		return view;
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return bookMarkList.size();
		}

		@Override
		public Object getItem(int position) {
			return bookMarkList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_cxbf_bookmark, null);

				holder = new ViewHolder();

				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.check = (CheckBox) convertView.findViewById(R.id.check);
				holder.textPageno = (TextView) convertView
						.findViewById(R.id.text_bookmark_pagenum);
				holder.texttime = (TextView) convertView
						.findViewById(R.id.text_bookmark_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}


			// Shown 1-based: stored page 0 is shown as page 1.
			int pageno = Integer.parseInt(bookMarkList.get(position).get(
					PAGE_NUMBER)) + 1;
			holder.text.setText(bookMarkList.get(position).get(TEXT));
			holder.textPageno.setText("第" + pageno + "页");
			holder.texttime.setText(bookMarkList.get(position).get(TIME));

			// The listener is replaced before setChecked, so restoring a recycled row's state
			// reaches only this row, and a state the row already has changes nothing.
			holder.check
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Returns early when the box already matches the stored state, so each
							// row is counted in deleteNum only once.
							if (isChecked == bookMarkList.get(position).get(IS_CHECKED).equals(CHECKED))
								return;
							if (isChecked) {
								deleteNum++;
								LogUtils.i("位置：" + position
										+ "   状态：选定" + "   deleteNum="
										+ deleteNum);
								bookMarkList.get(position).put(IS_CHECKED,
										CHECKED);
								deleteButton.setVisibility(View.VISIBLE);
							} else {
								deleteNum--;
								LogUtils.i("位置：" + position
										+ "   状态：未选定" + "   deleteNum="
										+ deleteNum);
								bookMarkList.get(position).put(IS_CHECKED,
										UNCHECKED);
								// The delete button hides only after the last ticked row is
								// unticked.
								if (deleteNum == 0) {
									deleteButton.setVisibility(View.GONE);
								}
							}
						}
					});
			// Rows are recycled, so the box is always reset from the stored state of this
			// position.
			if (bookMarkList.get(position).get(IS_CHECKED).equals(CHECKED)) {
				holder.check.setChecked(true);
			} else {
				holder.check.setChecked(false);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView text, textPageno, texttime;
			CheckBox check;
		}
	}
}
