package com.obrerio.book.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.DownloadBean;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.NewBookDetailBean;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.pdf.DownloadHttpUtil;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.OperationUtils;
import com.obrerio.book.utils.ToastUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadBook {
	/**
	 * Optional second button, set through setBtnPda; when it is null, setBtnPdaEnable does
	 * nothing.
	 */
	private Button btnPda;
	/**
	 * Only the four-argument constructor creates this; after a reply it fetches notes, annotations
	 * and bookmarks.
	 */
	private HttpUtil httpUtil;
	private Button btnDownRead;
	/**
	 * Detail-page data. Its ebookdata supplies the book id for the dialog actions, the fallback
	 * DownloadHttpUtil target, the second shelf lookup and the notes fetch.
	 */
	private NewBookDetailBean newdetailbean;
	private Context context;
	/**
	 * Holds the DownloadHttpUtil built from the latest reply that got past the JSON parsing.
	 */
	private DownloadHttpUtil http;
	/**
	 * Sent in every request body and used for the first shelf lookup.
	 */
	private String bookid;
	public DownloadBook(){

	}
	public DownloadBook(Context context,NewBookDetailBean newdetailbean,
			Button btnDownRead,String bookid) {
		this.context=context;
		this.newdetailbean=newdetailbean;
		this.btnDownRead=btnDownRead;
		this.bookid=bookid;
		this.httpUtil=new HttpUtil(context);
	}
	/**
	 * Leaves the buttons, newdetailbean and httpUtil unset; setDetailbean can supply the detail
	 * bean afterwards.
	 */
	public DownloadBook(Context context, String bookid) {
		this.context=context;
		this.bookid=bookid;
	}
	private void setBtnEnable(boolean enable){
		if(btnDownRead!=null)
			btnDownRead.setEnabled(enable);
	}
	private void setBtnPdaEnable(boolean enable){
		if(btnPda!=null)
			btnPda.setEnabled(enable);
	}
	/**
	 * Posts the request for type. The download flag decides whether the book starts downloading or
	 * is only put on the shelf with state 3. The PDA button is disabled only when download is
	 * true.
	 */
	public void download(final AboutActivity.DownloadType type,final boolean download) {
		setBtnEnable(false);
		if(download){
			setBtnPdaEnable(false);
		}
		// Defaults to EditEBook with a null body, which is what a type outside the four cases
		// posts.
		String url="EditEBook";
		String json =null;
		String deviceId ="";
		deviceId = MyApp.getApp().getDeviceID();
		// PREINSTALL and RESERVER send Condition Download to EditEBook, and BORROW sends Borrow
		// there. PDA goes to OnlineBorrow with the key BookId instead of BookID.
		switch (type) {
		case PREINSTALL:
			url="EditEBook";
			json ="{\"SessionId\":\""+MyApp.getSessionId()+"\","
					+ "\"BookID\":\""+bookid+"\","
					+ "\"DeviceId\":\""+deviceId+"\","
					+ "\"Condition\":\"Download\"}";
			break;
			case PDA:
				url="OnlineBorrow";
				json ="{\"SessionId\":\""+MyApp.getSessionId()+"\","
						+ "\"BookId\":\""+bookid+"\","
						+ "\"DeviceId\":\""+deviceId+"\","
						+ "\"Condition\":\"Borrow\"}";
				break;
			case BORROW:
				url="EditEBook";
				json ="{\"SessionId\":\""+MyApp.getSessionId()+"\","
						+ "\"BookID\":\""+bookid+"\","
						+ "\"DeviceId\":\""+deviceId+"\","
						+ "\"Condition\":\"Borrow\","
						+ "\"version \":\""+MyApp.getAndroidVersion()+"\","
						+ "\"networktype\":\""+NetUtils.getNetTypeForLog(context)+"\"}";
				break;
			case RESERVER:
				url="EditEBook";
				json ="{\"SessionId\":\""+MyApp.getSessionId()+"\","
						+ "\"BookID\":\""+bookid+"\","
						+ "\"DeviceId\":\""+deviceId+"\","
						+ "\"Condition\":\"Download\","
						+ "\"version \":\""+MyApp.getAndroidVersion()+"\","
						+ "\"networktype\":\""+NetUtils.getNetTypeForLog(context)+"\"}";
				break;
			default:
				break;
				}
		HttpUtil.getDataFromServer(url,HttpRequest.HttpMethod.POST, json, context, new HttpUtil.Callback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject object,String msg) {
				try {
					// Both objects and downinfo's cxbfurl are read before the switch. If any of
					// them is missing, every type ends in the data error toast, and the notes step
					// after the catch still runs.
					JSONObject jsondown = object.getJSONObject("downinfo");
					JSONObject json=object.getJSONObject("borrowinfo");
					String bookurl1 = jsondown.getString("cxbfurl");
					DownloadBean bean=null;
					switch (type) {
					case BORROW:
						String bookurl = object.getJSONObject("borrowinfo").getString("cxbfurl");
						boolean isbright = json.getBoolean("streamingReadFlag");
						boolean purchase = json.getBoolean("purchase");
						boolean reserve_in = json.getBoolean("reserve");
						final boolean  pda = json.getBoolean("pda");
						boolean freepda=json.getBoolean("freepda");
						// A successful borrow builds a full copy (third argument true) whose two
						// page arguments are both totalpage, with the reply's readHour. A
						// streaming book keeps borrowinfo's cxbfurl; any other book switches to
						// bookurl.
						if (json.getBoolean("borrowsuccess")) {
							if(!isbright){
								bookurl = json.getString("bookurl");
							}
							bean = new DownloadBean(isbright,
									bookurl, true,
									json.getInt("totalpage"),
									json.getInt("totalpage"),
									json.getInt("readHour"),0,pda);
							bean.pda = pda;
						}else {
							// A failed borrow branches on the login. A register login gets a tip
							// dialog offering free PDA reading, a purchase recommendation and a
							// reservation, each button shown only if its flag in borrowinfo is
							// true. Any other login gets a toast, and only the read button is
							// enabled again.
							if(MyApp.getLoginbean().getPinstId().equals("register")){
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("提示");
								builder.setMessage(json.getString("downTtips"));
								LayoutInflater inflater = LayoutInflater.from(context);
								View view = inflater.inflate(R.layout.tip_dialog_layout, null);
								builder.setView(view);
								final AlertDialog dialog=builder.create();

								View.OnClickListener listener_diolog = new View.OnClickListener(){
									public void onClick(View v) {
										switch (v.getId()) {
										case R.id.tip_read:
											// Choosing read starts a fresh request of type PDA
											// with the same download flag.
											download(AboutActivity.DownloadType.PDA, download);
											break;
										case R.id.tip_recomend:
											MyApp.getLoginbean().getPinstId().equals("register");
											OperationUtils.recommendbook(context, newdetailbean.getEbookdetail().getEbookdata().getBookid(),true);
											break;
										case R.id.tip_reserver:
											OperationUtils.reserver(context, newdetailbean.getEbookdetail().getEbookdata().getBookid());	
											break;

										default:
											break;
										}
											dialog.cancel();
											setBtnEnable(true);
											setBtnPdaEnable(true);
										}
								};
								Button read = (Button) view.findViewById(R.id.tip_read);
								Button tip_recomend = (Button) view.findViewById(R.id.tip_recomend);
								Button tip_reserver = (Button) view.findViewById(R.id.tip_reserver);
								Button tip_cancle = (Button) view.findViewById(R.id.tip_cancle);
								
								if(!purchase)tip_recomend.setVisibility(View.GONE);
								if(!reserve_in)tip_reserver.setVisibility(View.GONE);
								if(!freepda)read.setVisibility(View.GONE);
								
									read.setOnClickListener(listener_diolog);
									tip_recomend.setOnClickListener(listener_diolog);
									tip_reserver.setOnClickListener(listener_diolog);
								tip_cancle.setOnClickListener(listener_diolog);
								dialog.show();
								// Returns before the shelf step; the dialog's buttons handle what
								// follows.
								return;
							}else{
								ToastUtil.showToast(context, "请在授权IP范围内登录或统一认证账户登录，方可阅读所有电子书内容！");
								setBtnEnable(true);
								return;
							}
						}
						break;
					// Same handling as BORROW, except that a failure shows the tip dialog for
					// every login.
					case PDA:
						String bookurl2 = object.getJSONObject("borrowinfo").getString("cxbfurl");
						boolean isbright1 = json.getBoolean("streamingReadFlag");
						boolean purchase1 = json.getBoolean("purchase");
						boolean reserve_in1 = json.getBoolean("reserve");
						final boolean  pda1= json.getBoolean("pda");
						boolean freepda1=json.getBoolean("freepda");
						
						if (json.getBoolean("borrowsuccess")) {
							if(!isbright1){
								bookurl2 = json.getString("bookurl");
							}
							 bean = new DownloadBean(isbright1,
									bookurl2, true,
									json.getInt("totalpage"),
									json.getInt("totalpage"),
									json.getInt("readHour"),0,pda1);
							bean.pda = pda1;
							
						}else {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("提示");
								builder.setMessage(json.getString("downTtips"));
								LayoutInflater inflater = LayoutInflater.from(context);
								View view = inflater.inflate(R.layout.tip_dialog_layout, null);
								builder.setView(view);
								final AlertDialog dialog=builder.create();
								
								View.OnClickListener listener_diolog = new View.OnClickListener(){
									public void onClick(View v) {
										switch (v.getId()) {
										case R.id.tip_read:
											download(AboutActivity.DownloadType.PDA, download);
											break;
										case R.id.tip_recomend:
												OperationUtils.recommendbook(context, newdetailbean.getEbookdetail().getEbookdata().getBookid(),true);
											break;
										case R.id.tip_reserver:
											OperationUtils.reserver(context, newdetailbean.getEbookdetail().getEbookdata().getBookid());	
											break;

										default:
											break;
										}
											// As in the BORROW dialog, any button closes the
											// dialog and enables both buttons again.
											dialog.cancel();
											setBtnEnable(true);
											setBtnPdaEnable(true);
										}
								};
								Button read = (Button) view.findViewById(R.id.tip_read);
								Button tip_recomend = (Button) view.findViewById(R.id.tip_recomend);
								Button tip_reserver = (Button) view.findViewById(R.id.tip_reserver);
								Button tip_cancle = (Button) view.findViewById(R.id.tip_cancle);
								
								if(!purchase1)tip_recomend.setVisibility(View.GONE);
								if(!reserve_in1)tip_reserver.setVisibility(View.GONE);
								if(!freepda1)read.setVisibility(View.GONE);
								
									read.setOnClickListener(listener_diolog);
									tip_recomend.setOnClickListener(listener_diolog);
									tip_reserver.setOnClickListener(listener_diolog);
								tip_cancle.setOnClickListener(listener_diolog);
								dialog.show();
								return;
						}
						break;
					case PREINSTALL:
					case RESERVER:
						// A preinstall or a reservation gives a trial copy. A non-streaming book
						// uses downinfo's bookurl and its trialPage count. A streaming book uses
						// readpartmaxpara as the part count.
						final boolean isbright2 = jsondown.getBoolean("streamingReadFlag");
						LogUtils.i("调用试读接口-------------");
						int parts = jsondown.getInt("trialPage");
						if (!isbright2) bookurl1 = jsondown.getString("bookurl");
						else parts = jsondown.getInt("readpartmaxpara");
						final boolean  pda2 = jsondown.getBoolean("pda");
						// Trial bean: third argument false, total pages from downinfo, and the
						// part count set above. Integer.MAX_VALUE sits where the borrow cases pass
						// readHour. For example, a non-streaming reply with trialPage 20 gives 20
						// parts from bookurl; a streaming one with readpartmaxpara 5 gives 5 parts
						// from cxbfurl.
						bean=new DownloadBean(
						isbright2,
						bookurl1,
						false,
						jsondown.getInt("totalpage"),
						parts,
						Integer.MAX_VALUE,1,pda2);
						bean.pda = pda2;
						break;
					default:
						break;
					}
					
						// A stored record with booktype 10 becomes the download target. Otherwise
						// the detail page's ebookdata is used, and the shelf is checked again by
						// that book's id.
						BookDao daodown=new BookDao(context);
						Book book = daodown.getBookById(bookid);
						if (book!=null&&book.getBooktype()==10) {
							http= new DownloadHttpUtil(bean, book);
						}else {
						http= new DownloadHttpUtil(bean, newdetailbean.getEbookdetail().getEbookdata());
						book = daodown.getBook(newdetailbean.getEbookdetail().getEbookdata().getBookid());
						}
					// No shelf entry: the book is added as borrowed when borrowinfo's
					// borrowsuccess is true, and its pda is set to 1 or 0 from the bean before it
					// is queued. With download false it is saved with state 3 first, and
					// addNewDownload still receives the false flag.
					if(book==null){
						Book borrowBook = null;
						if(json.getBoolean("borrowsuccess")){
							borrowBook=http.addBorrowBook(context,daodown,true);
						}else{
							borrowBook=http.addBorrowBook(context,daodown,false);
						}
						if(bean.pda){
							borrowBook.pda = 1;
						}else{
							borrowBook.pda = 0;
						}
						if (borrowBook!=null&&download) {
							ToastUtil.showToast(context, "<<"+borrowBook.getBookname()+">>已成功加入书架,正在下载");
						}else if (borrowBook!=null&&!download) {
							borrowBook.setState(3);
							MyBooksManager.upDateBook(context, borrowBook, daodown);
							ToastUtil.showToast(context, "<<"+borrowBook.getBookname()+">>已成功加入书架,但是未下载");
						}
						DownloadService.addNewDownload(btnDownRead, context, borrowBook,download,10);
					}else {
						// Already on the shelf: an entry not marked limited only gets a toast. A
						// limited one is taken from the download service, marked not limited, set
						// to state 2 and resumed. Its readHour is stored one lower than the
						// bean's, so a reply readHour of 72 is stored as 71.
						if (!book.Islimit()){
								ToastUtil.showToast(context, "书架可能已有这本书");
							
						}else {
							Book book2 = DownloadService.getBook(book.getBookid(),context);
							if (bean.pda) book2.pda = 1;
							else book2.pda = 0;
							book2.setState(2);
							book2.setReadHOur(bean.getReadhour()-1);
							book2.setIslimit(false);
							ToastUtil.showToast(context, "借阅成功，正在下载其余部分");
							LogUtils.i("准备下载其余部分："+book2.toString());
							DownloadService.resumeDownload(btnDownRead, context, book2, null,10);
							}
						}
				} catch (JSONException e) {
					ToastUtil.showToast(context, "数据异常");
					e.printStackTrace();
				}
				LoginBean loginbean = MyApp.getLoginbean();
				// Once the reply is handled, login mode 1 (or no login) does not fetch notes.
				// Other logins fetch notes, annotations and bookmarks.
				if (loginbean == null || loginbean.getLoginMode() == 1) {
					// 散户登录不允许阅读笔记
				} else {
					httpUtil.getNoteAndMark(newdetailbean.getEbookdetail()
							.getEbookdata().getBookid()); // 获取笔记、批注、书签
				}
			}
			@Override
			public void onFailure(String msg) {
				setBtnEnable(true);
				setBtnPdaEnable(true);
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle("提示").setMessage(msg).setPositiveButton("确定", null);
				try {
					dialog.create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onReLoad(LoginBean loginbean) {
				toDownload(type, download);
			}
		});
	}
	public Button getBtnPda() {
		return btnPda;
	}
	public NewBookDetailBean getDetailbean() {
		return newdetailbean;
	}
	public void setBtnPda(Button btnPda) {
		this.btnPda = btnPda;
	}
	public void setDetailbean(NewBookDetailBean newdetailbean) {
		this.newdetailbean = newdetailbean;
	}
	
	/**
	 * Gate in front of download. It counts downloads in state 2 and refuses once it reaches three,
	 * so a request goes ahead with two running and is refused with three or more.
	 */
	public void toDownload(AboutActivity.DownloadType type,boolean download){
		List<Book> downinfolist = DownloadService.getDownloadManager(context).getDownloadInfoList();
		int k=0;
		for (int i = 0; i < downinfolist.size(); i++) {
			Book b = downinfolist.get(i);
			if (b.getState()==2) {
				k++;
				if ((k==3)) {
					ToastUtil.showToast(context, "同时最大下载数为3个");
					return;
				}
			}
		}
		// A BORROW request with no login, or with login mode 1, only gets a notice asking the user
		// to log in. Trial and PDA requests pass through for any login state.
		boolean san=false;
		LoginBean  loginbean =MyApp.getLoginbean() ;
		if (loginbean!=null&&loginbean.getLoginMode()==1&&type==AboutActivity.DownloadType.BORROW){
			san = true;
		}
		boolean m=(loginbean==null&&type==AboutActivity.DownloadType.BORROW)?true:false;
		if (m||san) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("未登录状态下只能试读部分内容，如需借阅，请登录！");
			builder.setPositiveButton("确定", null);
			try {
				builder.create().show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			download(type, download);
		}
	}
}
