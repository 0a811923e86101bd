/*
 * Shows a book's table of contents and, on a tap, finishes the hosting activity with that entry's
 * page as the result code. The "from" argument picks the source. For PDFActivity the outline is
 * OutlineActivityData's items. For EbkActivity it is the catalog cached by CatalogDaoImpl, or,
 * when none is cached, a server catalog. The server catalog is flattened depth-first into an
 * OutlineItem array tagged with nesting levels, then saved and shown. Rows are indented by level,
 * and entries past a limited book's page limit are greyed.
 */
package com.obrerio.book.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.CatalogDaoImpl;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.pdf.EbkActivity;
import com.obrerio.book.pdf.OutlineActivityData;
import com.obrerio.book.pdf.OutlineItem;
import com.obrerio.book.pdf.PDFActivity;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.RequestJSONCreater;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;

import org.json.JSONObject;

public class PDFCatalogFragment extends Fragment {

	private String from;
	private View view;
	private Book book;
	private Context context;
	private CatalogDaoImpl catalogDao;
	private NetRequester requester;
	private ListView catalog_list;
	private CircularProgress circular_progress;
	/**
	 * A flat, depth-first array of entries. initData replaces null with an empty array, and a
	 * successful fetch replaces it with the parsed catalog.
	 */
	private OutlineItem[] mItems;
	private TextView emptyView;
	private MyAdapter listAdapter;

	
	
	private void findView() {
		catalog_list = (ListView) view.findViewById(R.id.catalog_list);
		emptyView = (TextView) view.findViewById(R.id.tv);
		circular_progress = (CircularProgress) view.findViewById(R.id.circular_progress);
	}

	private void getCataLog(final String bookid) {
		// 设置进度条显示
		circular_progress.setVisibility(View.VISIBLE);
		JSONObject requestJson = RequestJSONCreater.obtainGetCataLogRJ(bookid, false, context);
		Callback<Object> callback = new Callback<Object>() {
			// Parsing state shared by the recursive calls: level is the current depth, index is
			// the next free slot in allOutline.
			private int level = 0;
			private int index = 0;
			private OutlineItem[] allOutline;
			// Writes each node before its children, at one level deeper, then restores the level.
			// For example, A with children B and C, followed by D, yields A(0), B(1), C(1), D(0).
			private void parseOutlineItem(com.alibaba.fastjson.JSONObject object) {
				OutlineItem item = new OutlineItem(level, object.getString("text"), object.getIntValue("pageno"),object.getIntValue("Paraix"));
				// The array was sized in onSuccess before parsing, so index walks exactly over
				// those slots.
				allOutline[index] = item;
				index++;
				JSONArray catalog = object.getJSONArray("subcatalog");
				if (catalog.size() > 0) {// 递归
					level++;
					for (int j = 0; j < catalog.size(); j++) {
						com.alibaba.fastjson.JSONObject child = catalog.getJSONObject(j);
						parseOutlineItem(child);
					}
					level--;
				}
			}

			@Override
			public void onSuccess(Object t, String strResult) {
				circular_progress.setVisibility(View.GONE);
				com.alibaba.fastjson.JSONObject jsonObj = com.alibaba.fastjson.JSONObject.parseObject(strResult);
				JSONArray allCatalog = jsonObj.getJSONArray("cataloglist");
				String catalogJson = allCatalog.toJSONString();
				int count = 0;
				int offset = 0;
				// Counts every "\"text\"" key in the serialized catalog to size the array, one per
				// node at any depth. The search then resumes one character past each match.
				while ((offset = catalogJson.indexOf("\"text\"", offset)) != -1) {
					count++;
					offset = offset + 1;
				}
				allOutline = new OutlineItem[count];
				for (int i = 0; i < allCatalog.size(); i++) {
					com.alibaba.fastjson.JSONObject object = allCatalog.getJSONObject(i);
					parseOutlineItem(object);
				}
				// A non-empty result is cached through catalogDao, so the next open takes the
				// cached branch in initData, and then replaces the empty adapter set earlier.
				if (allOutline != null && allOutline.length > 0) {
					catalogDao.saveCatalog(allOutline);
					mItems = allOutline;
					listAdapter = new MyAdapter();
					catalog_list.setAdapter(listAdapter);
				}else if (allOutline == null || allOutline.length == 0){
					ToastUtil.showToast(context,"该书没有目录！");
					emptyView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(String message) {
				circular_progress.setVisibility(View.GONE);
				ToastUtil.showToast(context, message);
				emptyView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReLoad(LoginBean loginBean) {
				// Repeats the same request after the login has been reloaded.
				getCataLog(bookid);
			}
		};
		// 获取Ebk目录
		if (book.getBooktype() == 4) {
			LogUtils.i("===================================" + book.getBaseurl());
			String baseurl = book.getBaseurl();

			// Keeps the part of baseurl before "/tprDataServer"; for a base url of the form
			// X/tprDataServer/Y, serverUrl is X.
			int tIndex = baseurl.indexOf("/tprDataServer");
			String serverUrl = baseurl.substring(0, tIndex);
			LogUtils.i("===================================" + serverUrl);
			String request = serverUrl + "/tprdataserver/getcatalog.ashx?bookid=" + bookid;
			requester.getEbkCatalogFromServer(request, callback, Object.class);
		} else {
			requester.getDataFromServer(requestJson.toString(), "GetCataLog", callback, Object.class);
		}
	}

	private void initData() {
		requester = new NetRequester(context);
		// The source is picked by comparing "from" with the simple class names of the two readers.
		if (PDFActivity.class.getSimpleName().equals(from)) {
			mItems = OutlineActivityData.get().items;
		} else if (EbkActivity.class.getSimpleName().equals(from)) {
			catalogDao = new CatalogDaoImpl(context, book.getBookid());
			OutlineItem[] catalog = catalogDao.getCatalog();
			// A null result means nothing is cached. The list is shown empty for now, and
			// onSuccess fills it in later.
			if (catalog == null) {
				getCataLog(book.getBookid());
			} else {
				mItems = catalog;
			}
		}
		// Guarantees a non-null array, so the click handler and getView can index it.
		if (mItems == null) {
			mItems = new OutlineItem[0];
		}

		listAdapter = new MyAdapter();
		catalog_list.setAdapter(listAdapter);
	}

	public static PDFCatalogFragment newInstance(Bundle args){
		PDFCatalogFragment fragment = new PDFCatalogFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	private void setListener() {
		catalog_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The entry's page number becomes the activity's result code.
				getActivity().setResult(mItems[position].page);
				getActivity().finish();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		from = getArguments().getString("from");
		book = (Book) getArguments().getSerializable("book");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_catalog, null);
		
		findView();
		initData();
		setListener();
		
		return view;
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.length;
		}

		@Override
		public OutlineItem getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.outline_entry, null);
			}
			// Depth is capped at 8, so the indent is at most 24 spaces. For example, level 2 gives
			// 6 spaces.
			int level = mItems[position].level;
			if (level > 8) {
				level = 8;
			}
			String padding = "";
			for (int i = 0; i < level; i++) {
				padding += "   ";
			}
			TextView titleTv = (TextView) convertView.findViewById(R.id.title);
			TextView pageTv = (TextView) convertView.findViewById(R.id.page);
			// The default colour is set on every bind, because a recycled row may still be grey.
			int color = Color.parseColor("#464547");
			// For a limited book with limitcount 30, an entry on page 31 is greyed while page 30
			// keeps the default colour.
			if (book!=null&&book.Islimit() && mItems[position].page > book.getLimitcount()) {
				color = MyApp.getApp().getResources().getColor(R.color.gray);
			}
			titleTv.setTextColor(color);
			pageTv.setTextColor(color);
			titleTv.setText(padding + mItems[position].title);
			pageTv.setText(String.valueOf(mItems[position].page));
			return convertView;
		}

	}
	
}
