/*
 * Lists the reader's underline notes, which are kept as a JSON array in shared preferences under
 * CxbfReaderActivity.underlineKey and "BOOK_MARK", with the newest entry shown first. getNotes
 * rebuilds the row maps from storage and refreshes the adapter. Each row has a checkbox, and
 * checking any row shows the delete button. Delete writes back only the unchecked notes, passes
 * the removed notes' Ruid values to CxbfBookmarkUtils.delBookMark, and reloads the list. Tapping a
 * row ends the host activity with result code 1 and the note's page.
 */
package com.obrerio.book.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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

import com.obrerio.book.R;
import com.obrerio.book.flowingread.CxbfBookmarkUtils;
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

public class CxbfNotesFragment extends Fragment {

	private ListView notes_list;
	private Button deletebutton;
	// 变量
	private FragmentActivity context;
	private View view;
	private ArrayList<Map<String, String>> list;
	private MyAdapter listAdapter;

	/**
	 * Used to show stored times with a space in place of each "T", so a value of the form
	 * dateTtime is displayed as date time.
	 */
	private final String target = "T", replacement = " ";
	/**
	 * Per-row flag values kept under the "checked" key of each row map. Only "t" counts as
	 * checked.
	 */
	private final String CHECKED = "t", UNCHECKED = "F"; // CHECKED为t，UNCHECKED为F
	private final String IS_CHECKED = "checked";
	/**
	 * Counts the rows checked right now; the delete button stays visible while it is above zero.
	 */
	private int deleteNum;

	String noteStr;
	private JSONArray booknoteArray;
	private CxbfBookmarkUtils bookmarkUtil;

	/**
	 * 获取笔记列表
	 * @throws JSONException 
	 */
	private void getNotes() throws JSONException {
		noteStr = SharedPreferencesUtil.readSharePreferences(context, CxbfReaderActivity.underlineKey,
				"BOOK_MARK", "[]");
		// Throws JSONException if the stored text is not a JSON array, and the list is left as it
		// was before this call.
		booknoteArray = new JSONArray(noteStr);
		list = new ArrayList<>();
		int length = booknoteArray.length();
		// On an empty array the new empty list is kept without notifying the adapter. After a
		// delete, the click handler does the notify.
		if(length==0){
			return;
		}
		// Rows are filled from the end of the array, so list index i holds array index length-1-i.
		// With three notes, row 0 is array item 2.
		for (int i=length-1;i>=0;i--) {
			Map<String, String> map = new HashMap<>();
			JSONObject note=booknoteArray.getJSONObject(i);
			int startParam = note.optInt("StartParam");
			String text = note.optString("Text");
			String noteText = note.optString("Note");
			String time = note.optString("CreateTime");
			String color = note.optString("Color");
			int pageno=CxbfReaderUtil.getParaIxLocationPage(startParam);
			String chapter="";
			// The chapter name is looked up from the shared catalog only when a chapter starts at
			// or before the page; otherwise it stays empty.
			int chapterIx=CxbfReaderUtil.getCurrentChapter(pageno, CxbfReaderActivity.catalogList);
			if(chapterIx>=0){
				chapter=(String)CxbfReaderActivity.catalogList.get(chapterIx).get("text");
			}
			
			map.put("chapter",chapter );
			// The page is kept as a string because every map value is a String; the click handler
			// and getView parse it back.
			map.put("pageno",String.valueOf(pageno));
			
			map.put("text", text);
			map.put("note", noteText);
			
			map.put("color", color);
			map.put("time", time);
			map.put("checked", "F");// 控制checkbox是否被选中 F为没选中，t为选中
			list.add(map);
		}
		// The adapter must already exist here; initData creates it before the first call.
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * 绑定控件
	 */
	private void findView() {
		notes_list = (ListView) view.findViewById(R.id.note_list);

		notes_list.setEmptyView(view.findViewById(R.id.note_tv));
		deletebutton = (Button) view.findViewById(R.id.readmanage_note_button);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		listAdapter = new MyAdapter();
		try {
			getNotes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notes_list.setAdapter(listAdapter);
		// The bookmark helper is created only after the first load, and it is needed only when
		// deleting.
		bookmarkUtil=new CxbfBookmarkUtils(getActivity(), null);
	}

	/**
	 * 设置控件监听器
	 */
	private void setListener() {
		/**
		 * 点击listview笔记
		 */
		notes_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// Unlike the catalog, the page stored when the list was built is returned, not
				// recomputed.
				int pageno = Integer.parseInt(list.get(position).get("pageno"));
				Intent intent = new Intent(context, CxbfReaderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("pageno", pageno);
				intent.putExtras(bundle);
				context.setResult(1, intent);
				context.finish();
			}
		});

		/**
		 * 删除笔记
		 */
		deletebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteTheList(); // 删除列表中被选中的记录
				listAdapter.notifyDataSetChanged(); // 更新列表
			}
		});
	}

	private void deleteTheList() {
		JSONArray jsonArray=new JSONArray();
		List<String> ruidList=new ArrayList<>();
		Log.i("booknoteArray", booknoteArray.toString());
		try {
			for (int i = 0; i < list.size(); i++) {
				// Pairs array item i with the row that shows it. For three notes, i=0 checks row
				// 2.
				JSONObject o=booknoteArray.optJSONObject(i);
				// 列表是倒序排列的，需反向取对应项
				if (list.get(list.size() - 1 - i).get(IS_CHECKED).equals(UNCHECKED) ){
					jsonArray.put(o);
				}else{
					// Each Ruid is wrapped in double quotes before being passed on, so abc is sent
					// as "abc" with the quotes included.
					ruidList.add("\""+o.optString("Ruid")+"\"");
				}
			}
			Log.i("ruidList", ruidList.toString());
			// The removal is sent before the local write. If this call throws, the catch skips the
			// rest and local storage stays unchanged.
			bookmarkUtil.delBookMark(MyApp.getSessionId(), ruidList);
			// The count is reset because getNotes rebuilds every row as unchecked.
			deleteNum = 0;
			SharedPreferencesUtil.writeSharePreferences(context, CxbfReaderActivity.underlineKey, jsonArray.toString(), "BOOK_MARK");
			deletebutton.setVisibility(View.GONE);//删除完成后隐藏删除button
			getNotes();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
	}

	/**
	 * 获取activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	/**
	 * 加载并显示view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating and wiring happen only on the first call. Later calls return the kept view
		// with its listeners and the row state it already has.
		if(view==null){
			view = inflater.inflate(R.layout.fragment_notes, null);
			findView();
			initData();

			setListener();
			
		}
		
		return view;
	}

	/**
	 * 利用内部类生成Adapter
	 * 
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so positions are the only row key.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int colorid = R.color.bg_highlight_a;
			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_cxbf_notes, null);
				holder.color = (TextView) convertView.findViewById(R.id.color);
				holder.text_chapter = (TextView) convertView
						.findViewById(R.id.text_chapter);
				holder.text_original = (TextView) convertView
						.findViewById(R.id.text_original);
				holder.text_notes = (TextView) convertView
						.findViewById(R.id.text_notes);
				holder.text_pagenum = (TextView) convertView
						.findViewById(R.id.text_pagenum);
				holder.text_time = (TextView) convertView
						.findViewById(R.id.text_time);
				holder.delete_check = (CheckBox) convertView
						.findViewById(R.id.check_note);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 设置笔记颜色，通过Color值获取背景id
			String color = list.get(position).get("color");

			// Five stored colour strings map to the five highlight backgrounds; any other value
			// keeps the default bg_highlight_a. Matching is exact and case-sensitive.
			if (color.equals("#6BC468")) {
				colorid = R.color.bg_highlight_a;
			} else if (color.equals("#F3A200")) {
				colorid = R.color.bg_highlight_b;
			} else if (color.equals("#D74D1E")) {
				colorid = R.color.bg_highlight_c;
			} else if (color.equals("#41A1D0")) {
				colorid = R.color.bg_highlight_d;
			} else if (color.equals("#7B589E")) {
				colorid = R.color.bg_highlight_e;
			}

			holder.color.setBackgroundResource(colorid);

			// 设置笔记所属章节
			holder.text_chapter.setText("章节：" + list.get(position).get("chapter")
					);

			// 设置笔记原文
			holder.text_original.setText("原文：" + list.get(position).get("text")
					);

			// 设置笔记
			if (list.get(position).get("note") == null
					|| list.get(position).get("note").equals("")) {
				// Visibility is set in both branches because a reused view may still be hidden or
				// shown from its previous row.
				holder.text_notes.setVisibility(View.GONE);
			} else {
				holder.text_notes.setVisibility(View.VISIBLE);
				holder.text_notes.setText("笔记：" +
						list.get(position).get("note")
						);
			}

			// 设置笔记所属页码
			holder.text_pagenum.setText("第" + (Integer.parseInt(list.get(position).get("pageno"))+1) + "页"
					);

			// 设置笔记添加时间
			String strTime = list.get(position).get("time");
			// Every "T" in the time string is replaced, not only the first one.
			if (strTime.contains(target)) {
				strTime = strTime.replace(target, replacement);
			}
			holder.text_time.setText(strTime);

			// A new listener is attached before setChecked, so the state set for this row goes to
			// this row's map entry and not to the one a recycled view showed before; a state the row
			// already has changes nothing.
			holder.delete_check.setOnCheckedChangeListener(new CheckBoxListener(
					position));
			// 保证复用后checkbox的正确显示
			if (list.get(position).get(IS_CHECKED).equals(CHECKED)) {
				holder.delete_check.setChecked(true);
			} else {
				holder.delete_check.setChecked(false);
			}

			return convertView;

		}

		class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {

			private int position;

			public CheckBoxListener(int position) {
				this.position = position;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Returns when the map already holds this state, so the count is not changed
				// twice. For example, when getView re-checks a recycled box for a row already
				// marked "t", the listener fires but deleteNum stays the same.
				if (isChecked == list.get(position).get(IS_CHECKED).equals(CHECKED))
					return;
				if (isChecked) {
					deleteNum++;
					list.get(position).put(IS_CHECKED, CHECKED);
					deletebutton.setVisibility(View.VISIBLE);
				} else {
					deleteNum--;
					list.get(position).put(IS_CHECKED, UNCHECKED);
					if (deleteNum == 0) {
						// The button is hidden only once no row remains checked.
						deletebutton.setVisibility(View.GONE);
					}
				}
			}
		}

		private class ViewHolder {
			TextView color; // 背景颜色
			TextView text_chapter; // 章节
			TextView text_original; // 原文
			TextView text_notes; // 笔记
			TextView text_time; // 添加时间
			TextView text_pagenum; // 页码

			CheckBox delete_check; // 删除选择框
		}
	}

	/**
	 * 静态实例化，用来区别实例
	 */
	public static CxbfNotesFragment newInstance(Bundle args) {
		// This class never reads its arguments; newInstance only keeps the same creation pattern
		// as the other fragments.
		CxbfNotesFragment fragment = new CxbfNotesFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
