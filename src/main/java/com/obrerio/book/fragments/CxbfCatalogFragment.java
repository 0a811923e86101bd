/*
 * Shows a book's table of contents as a list and sends the chosen entry's page back to the reader.
 * onCreate reads the "book", "catalog" and "limitPage" arguments. onCreateView then binds the
 * views, takes the entry list held statically by CxbfReaderActivity, attaches the adapter and sets
 * the click listener. Each entry is a map with the keys text, level, Paraix and pageno, which is
 * the shape computeCatalog builds. The adapter styles rows by level and greys entries past the
 * book's limit count. A tap turns the entry's Paraix into a page and ends the host activity with
 * result code 1.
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
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.flowingread.CxbfReaderActivity;
import com.obrerio.book.flowingread.CxbfReaderUtil;
import com.obrerio.book.view.CircularProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CxbfCatalogFragment extends Fragment {

	private ListView catalog_list;
	private TextView tv;
	
	private String catalog;
	private Book book;
	
	private ArrayList<Map<String, Object>> list;
	private MyAdapter listAdapter;
	private CircularProgress circular_progress;
	private int limitPage;//限免页数
	
	//变量
	private FragmentActivity context;
	private View view;
	
	/**
	 * 获取目录列表
	 */
	private void getCatalog(){
		LogUtils.i(catalog);
		// The list object is shared with the reader activity rather than copied here, so the
		// adapter shows whatever entries that static list holds.
		list=(ArrayList<Map<String, Object>>) CxbfReaderActivity.catalogList;
		if(list==null){
		}
	}
	
	/**
	 * 递归解析目录json，子节点层级加一
	 */
	private void computeCatalog(JSONArray nodes,int level) throws JSONException{
		// Entries are appended in pre-order: each node comes right before its children. For
		// example, a chapter with two sections called at level 1 adds the chapter at level 1, then
		// both sections at level 2. The list must already be non-null.
		for(int i=0;i<nodes.length();i++){
			JSONObject o=nodes.getJSONObject(i);
			Map<String,Object> map = new HashMap<>();
			String label=o.optString("text");
			int paraIx=o.optInt("Paraix");
			map.put("text",label);
			map.put("level",level);
			map.put("Paraix",paraIx);
			// The page is computed once here from Paraix; the click handler recomputes it from
			// Paraix rather than reading this value.
			map.put("pageno",CxbfReaderUtil.getParaIxLocationPage(paraIx));
			list.add(map);
			if(o.has("children")){
				// Children are read back as a string and parsed again as a new array. Recursion
				// depth follows the nesting of the JSON.
				computeCatalog(new JSONArray(o.optString("children")),level+1);
			}
		}
	}
	/**
	 * 设置控件监听器
	 */
	private void setListener() {
		
		catalog_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				int pageno=CxbfReaderUtil.getParaIxLocationPage((int)list.get(position).get("Paraix"));
				Intent intent = new Intent(context, CxbfReaderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("pageno", pageno);
				intent.putExtras(bundle);
				// Result code 1 with a "pageno" extra is what the calling activity receives in its
				// onActivityResult after finish.
				context.setResult(1, intent);
				context.finish();
			}
		});
	}
	
	/**
	 * 绑定控件
	 */
	private void findView() {
		catalog_list=(ListView) view.findViewById(R.id.catalog_list);
		tv = (TextView) view.findViewById(R.id.tv);
		circular_progress = (CircularProgress) view.findViewById(R.id.circular_progress);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		getCatalog();
		listAdapter=new MyAdapter();
		catalog_list.setAdapter(listAdapter);
	}

	/**
	 * 获取activity及参数
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=getActivity();
		// getArguments is non-null only when the fragment was built through newInstance. A missing
		// "limitPage" reads as 0, and a missing "catalog" reads as null.
		book=(Book) getArguments().getSerializable("book");
		catalog=getArguments().getString("catalog");
		limitPage=getArguments().getInt("limitPage");
	}
	
	/**
	 * 加载并显示view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.fragment_catalog, null);
		
		// The views must be found before initData, which sets the adapter on catalog_list. The
		// listener is attached last, once the list field is filled.
		findView();
		
		initData();
		
		setListener();
		
		return view;
	}
	
	class MyAdapter extends BaseAdapter{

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
			// Every row reports id 0, so callers use the position, not the id, to find an entry.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView==null){
				convertView=LayoutInflater.from(context).inflate(R.layout.item_cxbf_catalog, null);
				holder=new ViewHolder();
				
				holder.text=(TextView) convertView.findViewById(R.id.text);
				holder.pageno=(TextView) convertView.findViewById(R.id.pageno);
				convertView.setTag(holder);
			}
			else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			// Levels outside 1 to 3 match no case, so the row keeps the text, size and colour of
			// whatever item the reused view showed before.
			switch ((int)list.get(position).get("level")) {
			case 1:
				holder.text.setTextSize(16);
				holder.pageno.setTextSize(16);
				holder.text.setText((String)list.get(position).get("text"));
				holder.text.setTextColor(context.getResources().getColor(R.color.black_b));
				holder.pageno.setTextColor(context.getResources().getColor(R.color.black_b));
				break;
			case 2:
				holder.text.setTextSize(14);
				holder.pageno.setTextSize(14);
				holder.text.setText("    "+list.get(position).get("text"));
				holder.text.setTextColor(context.getResources().getColor(R.color.black_c));
				holder.pageno.setTextColor(context.getResources().getColor(R.color.black_c));
				break;
			case 3:
				holder.text.setTextSize(12);
				holder.pageno.setTextSize(12);
				holder.text.setText("      "+list.get(position).get("text"));
				holder.text.setTextColor(context.getResources().getColor(R.color.black_c));
				holder.pageno.setTextColor(context.getResources().getColor(R.color.black_c));
				break;
			}
			
			// Stored page numbers are zero-based, so pageno 0 is shown as "1".
			holder.pageno.setText(String.valueOf((int)list.get(position).get("pageno")+1));
			
			// This check runs after the level colour is set, so grey overrides it. A recycled grey
			// row is first reset by the level colour.
			try {//限免章节颜色置灰
				if(list!=null&&book.getBooktype()!=6&&book.Islimit()){
					// The comparison is strict: with a limit count of 10, Paraix 10 keeps its
					// colour and Paraix 11 turns grey. An exception here, such as a null book, is
					// only printed and leaves the level colour.
					if((int)list.get(position).get("Paraix")>book.getLimitcount()){
						holder.text.setTextColor(context.getResources().getColor(R.color.gray));
						holder.pageno.setTextColor(context.getResources().getColor(R.color.gray));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		private class ViewHolder{
			TextView text;
			TextView pageno;
		}
	}
	
	/**
	 * 静态实例化，用来区别实例
	 */
	public static CxbfCatalogFragment newInstance(Bundle args ){
		// Arguments set here are kept by the framework when the fragment is recreated, which is
		// why onCreate reads them instead of taking constructor parameters.
		CxbfCatalogFragment fragment = new CxbfCatalogFragment(); 
		fragment.setArguments(args); 
		return fragment; 
	}

}
