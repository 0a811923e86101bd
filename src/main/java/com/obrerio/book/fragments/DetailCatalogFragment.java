/*
 * Shows a book's table of contents in a list and opens the reader at a chosen entry. After
 * onCreateView has built the list and its adapter, setBookInfoBean supplies the book, reads the
 * locally stored catalog and calls getCatalog, which asks the server for the catalog while
 * requestFlag is still 0. The reply is flattened depth-first into an OutlineItem array, which is
 * saved locally, kept in mItems and handed to the adapter. A tap is checked against the
 * trial-reading limit and then against the locally stored book and its download state before the
 * reader opens at the entry's paragraph.
 */
package com.obrerio.book.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.Dao.CatalogDaoImpl;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.BookInFoBean;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.NewBookDetailBean;
import com.obrerio.book.bean.NewBookInfoBean;
import com.obrerio.book.bean.NewCatalogListBean;
import com.obrerio.book.bean.NewEBookDataBean;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.pdf.CatalogAdapter;
import com.obrerio.book.pdf.OutlineItem;
import com.obrerio.book.utils.BookManager;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.RequestJSONCreater;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 书的目录Fragment
 */
public class DetailCatalogFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private TextView textView;
	private ListView lv_catalog;
	private CircularProgress circularProgress;
	
	private FragmentActivity context;
	private CatalogAdapter outlineAdapter;
	/**
	 * The entries currently shown. This is null until a catalog reply has been parsed, and
	 * onItemClick indexes it by list position.
	 */
	private OutlineItem[] mItems;
	/**
	 * Catalog read from local storage in setBookInfoBean. While it is null, that method keeps
	 * running its body.
	 */
	private OutlineItem[] outLines;
	private CatalogDaoImpl catalogDao;
	private NetRequester requester;
	private String bookId;
	/**
	 * Zero until a catalog reply arrives, and the reply's code after that. getCatalog only asks
	 * the server while it is zero.
	 */
	private int requestFlag=0;
	private NewEBookDataBean newbookInfoBean;
	private NewBookDetailBean newbookdetail;
	private View view;
	private NewBookInfoBean newBookInfo;
	private BookInFoBean bookInfoBean;
	private NewCatalogListBean newCatalogListBean;
	
	private void findView() {
		textView = (TextView) view.findViewById(R.id.textView);
		lv_catalog = (ListView) view.findViewById(R.id.lv_catalog);
		circularProgress = (CircularProgress)view.findViewById(R.id.circular_progress);
		
	}
	
	/**
	 * 从服务器获得目录列表
	 * 
	 * @param bookid
	 */
	private void getCataLogFromServer(final String bookid, final Boolean streamingReadFlag) {
		JSONObject object = RequestJSONCreater.obtainGetCataLogRJ(bookid,streamingReadFlag, context);
		requester.getDataFromServer(object.toString(), "GetCataLog",
				new Callback<NewCatalogListBean>() {					
					@Override
					public void onSuccess(NewCatalogListBean newCatalogListBean, String jsonString ) {
						circularProgress.setVisibility(View.GONE);
						
						LogUtils.i(jsonString+ "   -----------------");
						// The reply is parsed again from its raw string so the nested subcatalog
						// arrays can be walked directly.
						com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(jsonString);
						JSONArray catalogJSONarray = jsonObject.getJSONArray("cataloglist");
						// A reply without a catalog list is a book without a catalog.
						if (catalogJSONarray == null) catalogJSONarray = new JSONArray();
						
						// The array must be sized before it is filled, so the quoted key "text" is
						// counted across the whole serialized catalog, nested levels included.
						// Example: one chapter with two sections contains three such keys, which
						// gives an array of 3.
						int itemCount = 0;
						String catalogText = catalogJSONarray.toJSONString();
						requestFlag = jsonObject.getIntValue("code");
						String textKey = "\"text\"";
						int fromIndex = 0;
						// 统计目录项总数（含子目录）
						while((fromIndex=catalogText.indexOf(textKey, fromIndex)) != -1){
							itemCount++;
							fromIndex++;
						}
						allOutline = new OutlineItem[itemCount];
						// Each top-level entry is parsed recursively into allOutline at the shared
						// index, so the result is a pre-order list.
						for(int i = 0; i < catalogJSONarray.size(); i++){
							parseOutlineItem(catalogJSONarray.getJSONObject(i));
						}
						// A non-empty result is stored through catalogDao and becomes the
						// adapter's data.
						if (allOutline != null && allOutline.length > 0) {
							catalogDao.saveCatalog(allOutline);
							mItems = allOutline;
							outlineAdapter.setOutLine(mItems);
						} else if (allOutline != null || allOutline.length == 0) {
							ToastUtil.showToast(context, "该书没有目录！");
						}
					}
					
					@Override
					public void onReLoad(LoginBean loginBean) {
						// Sends the same request again, which builds a fresh callback with its own
						// allOutline, level and index.
						getCataLogFromServer(bookid, streamingReadFlag);
					}
					
					// State shared by the recursive parse: index is the next free slot and level
					// is the current nesting depth.
					private OutlineItem[] allOutline;
					private int level = 0;
					private int index = 0;
					// Adds the entry at the current level, then its subcatalog children one level
					// deeper, and restores level afterwards. Example: chapter A with sections A1
					// and A2 puts A at level 0 and A1 and A2 at level 1, and index ends at 3.
					private void parseOutlineItem(com.alibaba.fastjson.JSONObject catalogJSONobject) {
						OutlineItem item = new OutlineItem(level,catalogJSONobject.getString("text"), catalogJSONobject.getIntValue("pageno"), catalogJSONobject.getIntValue("Paraix"));
						allOutline[index] = item;
						index++;
						JSONArray subcatalogJSONarray = catalogJSONobject.getJSONArray("subcatalog");
						if (subcatalogJSONarray.size() > 0) {
							level++;
							for (int i = 0; i < subcatalogJSONarray.size(); i++) {
								parseOutlineItem(subcatalogJSONarray.getJSONObject(i));
							}
							level--;
						}
					}

					@Override
					public void onFailure(String message) {
						circularProgress.setVisibility(View.GONE);
						textView.setVisibility(View.VISIBLE);
					}
				}, NewCatalogListBean.class);
	}
	
	/**
	 * 初始化适配器和网络请求
	 */
	private void initData() {
		context = getActivity();
		// mItems is still null here. setOutLine supplies the entries later.
		outlineAdapter = new CatalogAdapter(context, mItems);
		lv_catalog.setAdapter(outlineAdapter);
		requester = new NetRequester(context, true);
	}
	
	/**
	 * 获取目录列表，尚未成功请求时从服务器获取
	 * 
	 * @param streamingReadFlag
	 * 是否流式阅读
	 */
	public void getCatalog(boolean streamingReadFlag) {
		
		// The spinner is hidden again by the callback, or at once when a reply code has already
		// been recorded.
		circularProgress.setVisibility(View.VISIBLE);
		if (requestFlag==0) {
				getCataLogFromServer(bookId,streamingReadFlag);
		}else {
			circularProgress.setVisibility(View.GONE);
		}
		// The request is asynchronous, so this passes the adapter whatever mItems holds now. The
		// callback calls setOutLine again when new entries arrive.
		outlineAdapter.setOutLine(mItems); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_detail_catalog,
				container, false);
		findView();
		initData();
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Entries beyond the trial range are refused first. The adapter's streaming check or its
		// page check is used, depending on the reading mode.
		if(outlineAdapter.getstreamingReadFlag()){
			if(!outlineAdapter.streamingiscanRead(position)){
				ToastUtil.showToast(context, "超过试读页数");
				return;
			}
		}else if(!outlineAdapter.getstreamingReadFlag() && !outlineAdapter.iscanRead(position)){
			ToastUtil.showToast(context, "超过试读页数");
			return;
		}

		// Opening from the catalog needs the book stored locally under bookId. If there is no
		// record, only a prompt to download is shown.
		final BookDao bookDao = new BookDao(getActivity());
		final Book book = bookDao.getBook(bookId);
		if(book == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("提示")
			.setMessage("您需要下载后方可阅读，请先下载！")
			.setPositiveButton("确定", null);
			try {
				builder.create().show();
			} catch (Exception e) {
			}
		}else {
			// The current page is set one lower than the outline page. Example: an entry at page 5
			// sets the current page to 4.
			book.setCurrentpage(outlineAdapter.getItem(position).page - 1);
            // The book's state decides what a tap does. States 0 and 2 report a download in
            // progress, 3 and 5 an unfinished download, and only 4 can open the reader.
            switch (book.getState()) {
            case 0://下载中
            case 2://已打包下载未下载完成
                    ToastUtil.showToast(getActivity(), "<<"+book.getBookname()+">>正在下载..");
                    break;
            case 3:
            case 5:
                    ToastUtil.showToast(getActivity(), "发现此书未下载完成，请到书架继续下载");
                    break;
            case 4:
            	// A read-hour of zero is treated as returned on another device. Confirming returns
            	// the book through BookManager and closes the activity, and the reader is not
            	// opened.
            	if(book.getReadHOur() == 0){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("归还提醒")
					.setMessage("《" + book.getBookname() +"》已在其他设备上归还!")
					.setPositiveButton("确定", 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									BookManager manager = new BookManager(context);
									List<Book> list = new ArrayList<Book>();
									list.add(book);
									manager.returnBook(list );
									getActivity().finish();
								}
							});
					try {
						builder.create().show();
					} catch (Exception e) {
					}
					return ;
				}
                    // When the detail data allows no borrowing and the book is not already
                    // borrowed, the reader opens at the entry's paraix without further checks.
                    if(outlineAdapter.getBookInfoBean().getEbookdetail().getDetaildata().allowborrow == false && outlineAdapter.getBookInfoBean().getEbookdetail().getDetaildata().alreadyborrow == false){
                    	MyApp.gotoMuActivityFromCatalog(book, getActivity(),mItems[position].paraix,false);
                    }else {
                    	//限时借阅非畅读书
                    	if((book.Islimit() && book.getBooktype() != 7)){
                    		if(outlineAdapter.getstreamingReadFlag()){
                    			if(!outlineAdapter.streamingiscanRead(position)){
                    				ToastUtil.showToast(context, "超过试读页数");
                    				break;
                    			}
                    			MyApp.gotoMuActivityFromCatalog(book, getActivity(),mItems[position].paraix,false);
                    		}else if(!outlineAdapter.getstreamingReadFlag()){
                    			if(!outlineAdapter.iscanRead(position)){
                    				ToastUtil.showToast(context, "超过试读页数");
                    				break;
                    			}
                    			MyApp.gotoMuActivityFromCatalog(book, getActivity(),mItems[position].paraix,false);
                    		}else{
                    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    			builder.setTitle("提示")
                    			.setMessage("您需要下载借阅后方可阅读，请下载后借阅此书！")
                    			.setPositiveButton("确定", null);
                    			try {
                    				builder.create().show();
                    			} catch (Exception e) {
                    			}
                    		}

                    	}else {
                    		MyApp.gotoMuActivityFromCatalog(book, getActivity(),mItems[position].paraix,false);
                    	}
                    }
                    break;
            default:
                    break;
            }
		}
	}
	
	/**
	 * 设置书籍信息并加载目录
	 * 
	 * @param newbookinfoBean
	 * @param newbookdetail
	 * @param streamingReadflag 是否流式阅读
	 */
	public void setBookInfoBean(NewEBookDataBean newbookinfoBean,NewBookDetailBean newbookdetail, boolean streamingReadflag ) {
		// This needs onCreateView to have run, since it uses context, outlineAdapter and
		// lv_catalog.
		if (outLines == null) {
			this.newbookInfoBean = newbookinfoBean;
			outlineAdapter.setBookInFo(newbookdetail);
			bookId = newbookinfoBean.getBookid();
			catalogDao = new CatalogDaoImpl(context, bookId);
			outLines = catalogDao.getCatalog();
				// The click listener is attached only here, once bookId and the adapter's book
				// details are set, because onItemClick depends on both.
				lv_catalog.setOnItemClickListener(this);
				getCatalog(streamingReadflag);
		}
	}
}
