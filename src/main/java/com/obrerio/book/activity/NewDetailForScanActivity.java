/*
 * Shows the detail screen for one e-book whose id arrives in the launching Intent, and lets the
 * user download, read, borrow, reserve, recommend, collect, correct or share it. onCreate looks up
 * the views, reads the id, builds a DownloadBook helper and fires the GetEBookDetail request. The
 * detail bean that comes back is the shared state that every later step reads, so setview, which
 * fills the header, builds the three tabs and attaches the listeners, runs only from that
 * request's success callback. A broadcast receiver and the DownloadComplete callback adjust the
 * buttons afterwards.
 */
package com.obrerio.book.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.NewBookDetailBean;
import com.obrerio.book.bean.NewDetailDataBean;
import com.obrerio.book.bean.NewEBookDataBean;
import com.obrerio.book.fragments.DetailAboutFragment;
import com.obrerio.book.fragments.DetailCatalogFragment;
import com.obrerio.book.fragments.DetailCommentFragment;
import com.obrerio.book.pdf.DownloadItemManager;
import com.obrerio.book.utils.BookManager;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.OperationUtils;
import com.obrerio.book.utils.SelectorSeter;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CustomImageView;
import com.obrerio.book.view.PagerSlidingTabStrip;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描二维码跳转到书籍的详情页面类
 */

public class NewDetailForScanActivity extends AppCompatActivity implements DownloadItemManager.DownloadComplete {
    /**
     * Set to this activity in onCreate before findView runs, because findView's selector building
     * and the later dialogs, toasts and HTTP calls all take it.
     */
    private Context context;
    private TextView return_tv, title_tv, tv_name, tv_author, tv_isbn, tv_press, publish_date, file_size;
    private CustomImageView book_detail_img; // 书籍详情页顶部封面
    private ViewPager pager; // 内容的ViewPager
    private LinearLayout detail_collect; // 收藏
    private LinearLayout detail_correction; // 纠错
    private LinearLayout detail_recommend; // 纸书荐购
    private LinearLayout detail_share; // 分享
    /**
     * Built in initData while the detail bean is still null; the bean reaches it through
     * setDetailbean once the detail request succeeds.
     */
    private DownloadBook downLoadBook; // 下载书籍类
    private Button btn_recommend, btn_reserver_borrow, btn_downRead; // 免费PDA、预约或者续借、下载或阅读
    private FragmentManager fm;
    private DetailAboutFragment aboutFragment; // 简介
    private DetailCatalogFragment catalogFragment; // 目录
    private DetailCommentFragment commentFragment; // 评论
    private DisplayMetrics dm;
    private PagerSlidingTabStrip tabs;
    private Bundle bundle;
    /**
     * Chooses between the borrow and reserve paths. The detail callback sets it first, setview may
     * overwrite it for non-streaming books, and the download dialogs set it again before calling
     * downLoadType; the reserve/renew button switches on it.
     */
    private AboutActivity.DownloadType which; // 判断什么操作
    /**
     * Stays null until GetEBookDetail succeeds. setview and nearly every listener dereference it
     * without a check, which is why the listeners are attached only inside setview.
     */
    private NewBookDetailBean newdetailbean; // 详情数据bean
    private NewEBookDataBean newebookdatabean; // 简略数据bean
    private String bookid; // 图书id
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    UpdateUIBroadcastReceiver broadcastReceiver;
    private BookDao bookDao;
    /**
     * Intent action the receiver listens for; any broadcast with this action hides the
     * recommend/PDA button.
     */
    public static final String ACTION_UPDATEACTIVITY = "action.updateActivity";

    /**
     * 初始化控件
     */
    private void findView() {
        // Must run after setContentView. The download, reserve/renew and recommend buttons get
        // their listeners later, in setListener.
        btn_downRead = (Button) findViewById(R.id.btn_downRead);
        btn_reserver_borrow = (Button) findViewById(R.id.btn_reserver_borrow);
        btn_recommend = (Button) findViewById(R.id.btn_recommend);
        return_tv = (TextView) findViewById(R.id.tv_left);
        return_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title_tv = (TextView) findViewById(R.id.tv);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_author = (TextView) findViewById(R.id.tv_author);
        tv_isbn = (TextView) findViewById(R.id.tv_isbn);
        tv_press = (TextView) findViewById(R.id.tv_press);
        publish_date = (TextView) findViewById(R.id.publish_date);
        file_size = (TextView) findViewById(R.id.file_size);

        book_detail_img = (CustomImageView) findViewById(R.id.book_detail_img);
        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        // The four action rows share one child layout with ids tv and iv, so each row's own
        // findViewById is used to label it and give it a drawable selector built from its normal
        // and pressed images.
        detail_collect = (LinearLayout) findViewById(R.id.detail_collect);
        ((TextView) detail_collect.findViewById(R.id.tv)).setText("收藏");
        ((ImageView) detail_collect.findViewById(R.id.iv))
                .setImageDrawable(SelectorSeter.createSelector(context, R.drawable.detail_collect,
                        R.drawable.detail_collect_press, R.drawable.detail_collect_press));
        detail_correction = (LinearLayout) findViewById(R.id.detail_correction);
        ((TextView) detail_correction.findViewById(R.id.tv)).setText("纠错");
        ((ImageView) detail_correction.findViewById(R.id.iv))
                .setImageDrawable(SelectorSeter.createSelector(context, R.drawable.detail_correction,
                        R.drawable.detail_correction_press, R.drawable.detail_correction_press));
        detail_recommend = (LinearLayout) findViewById(R.id.detail_recommend);
        ((TextView) detail_recommend.findViewById(R.id.tv)).setText("纸书荐购");
        ((ImageView) detail_recommend.findViewById(R.id.iv))
                .setImageDrawable(SelectorSeter.createSelector(context, R.drawable.detail_recommend,
                        R.drawable.detail_recommend_press, R.drawable.detail_recommend_press));
        detail_share = (LinearLayout) findViewById(R.id.detail_share);
        ((TextView) detail_share.findViewById(R.id.tv)).setText("分享");
        ((ImageView) detail_share.findViewById(R.id.iv))
                .setImageDrawable(SelectorSeter.createSelector(context, R.drawable.detail_share,
                        R.drawable.detail_share_press, R.drawable.detail_share_press));

    }

    /**
     * 获取传递过来的bookid
     */
    private void initData() {
        // The launching Intent must carry a String extra named bookid; every request and database
        // lookup in this screen keys on it.
        bookid = (String) this.getIntent().getExtras().get("bookid");

        // newdetailbean is still null at this point; the helper only gets the real bean later from
        // the detail callback.
        downLoadBook = new DownloadBook(context, newdetailbean, btn_downRead, bookid);
        // Hands the recommend button to the download helper as well, so the helper can change it
        // independently of this activity.
        downLoadBook.setBtnPda(btn_recommend);
        bookDao = new BookDao(this);

    }

    private void initFragments() {
        // Only the about tab gets arguments. The catalog and comment tabs receive their data when
        // their page is selected.
        bundle = new Bundle();
        // 网络请求的数据
        bundle.putString("bookid", bookid);
        // Needs the loaded detail bean, so initFragments may only be called after the detail
        // request has succeeded.
        bundle.putString("introduce", newdetailbean.getEbookdetail().getEbookdata().getIntroduce());

        aboutFragment = new DetailAboutFragment();
        aboutFragment.setArguments(bundle);
        catalogFragment = new DetailCatalogFragment();
        commentFragment = new DetailCommentFragment();

    }

    private void initTabView() {
        fm = getSupportFragmentManager();
        dm = getResources().getDisplayMetrics();
        // The adapter hands out the three fragment fields created just before in initFragments, so
        // initFragments must run first.
        pager.setAdapter(new MyPagerAdapter(fm));
        tabs.setViewPager(pager);
        setTabsValue();
        // The about tab already has its data from the Bundle. Selecting the catalog or comment tab
        // pushes the current detail data into that fragment at that moment.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // Page 2 is the comment tab (titles order: about, catalog, comment).
                if (index == 2) {
                    if (newdetailbean != null && commentFragment != null
                            && newdetailbean.getEbookdetail() != null) {
                        commentFragment.setBookInfo(newdetailbean.getEbookdetail());
                    } else {
                        // Without loaded details the pager snaps back to the about tab instead of
                        // showing an empty comment or catalog page.
                        pager.setCurrentItem(0, false);
                    }
                } else if (index == 1) {
                    if (newdetailbean != null && catalogFragment != null
                            && newdetailbean.getEbookdetail() != null) {
                        // The catalog fragment also takes the streaming-read flag from the detail
                        // data, so it can tell a streaming book from a downloadable one.
                        catalogFragment.setBookInfoBean(newdetailbean.getEbookdetail().getEbookdata(),
                                newdetailbean, newdetailbean.getEbookdetail().getDetaildata().streamingReadFlag);
                    } else {
                        pager.setCurrentItem(0, false);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * 根据书籍信息数据bean加载数据，填充控件
     */
    private void initViewByBookInfo() {
        // The same book name fills both the title bar and the name field. setview later replaces
        // the publish date set here with its trimmed form.
        title_tv.setText(newdetailbean.getEbookdetail().getEbookdata().getBookname());
        tv_name.setText(newdetailbean.getEbookdetail().getEbookdata().getBookname());
        tv_author.setText(newdetailbean.getEbookdetail().getEbookdata().getAuthor());
        tv_isbn.setText(newdetailbean.getEbookdetail().getEbookdata().getIsbn());
        tv_press.setText(newdetailbean.getEbookdetail().getEbookdata().getPress());
        publish_date.setText(newdetailbean.getEbookdetail().getEbookdata().getPublishdate());
        MyApp.getImageLoader().displayImage(newdetailbean.getEbookdetail().getEbookdata().getPic(),
                book_detail_img, MyApp.getOptions(), MyApp.getDisplayListener());

    }

    private void postFavorite() {
        // The request body is built as JSON text by plain string appends, with the session id read
        // fresh on every call.
        StringBuffer buffer = new StringBuffer();
        buffer.append("{\"SessionId\":\"").append(MyApp.getLoginbean().getSessionID());
        buffer.append("\",\"BookId\":\"").append(bookid);
        // Content and Rank are sent as empty strings; the Condition value Collection is what
        // selects the favourite action on the AddPersonal call.
        buffer.append("\",\"Content\":\"").append("\",\"Rank\":\"").append("\",\"Condition\":\"").append("Collection\"}");
        HttpUtil.getDataFromServer(buffer.toString(), "AddPersonal", context, new HttpUtil.Callback<Object>() {

            @Override
            public void onSuccess(Object bean, String responseInfo) {
                Toast.makeText(context, "收藏成功！", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onReLoad(LoginBean loginbean) {
                // HttpUtil calls onReLoad with a new LoginBean; calling postFavorite again
                // rebuilds the body, so the retry uses the current session id.
                postFavorite();

            }

            @Override
            public void onFailure(String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

            }
        }, Object.class);

    }

    private void setBtnState() {
        // The label depends only on whether the local BookDao already has a row for this book id:
        // no row means download, a row means read.
        if (bookDao.getBook(newdetailbean.getEbookdetail().getEbookdata().getBookid()) == null) {
            btn_downRead.setText("图书下载");

        } else {
            btn_downRead.setText("阅读");

        }
    }

    /**
     * 布局中个控件的监听事件
     */
    private void setListener() {
        detail_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtils.i("分享");
                showShare();
            }
        });

        // One listener serves five views and dispatches on the clicked view's id. Each click is
        // checked in order for network, then for a login bean, then per button.
        View.OnClickListener onclick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NetUtils.isNetCanUse(context)) {
                    NewDetailForScanActivity.this.toast(getResources().getString(R.string.nonet));
                } else {
                    LoginBean loginbean = MyApp.getLoginbean();
                    if (loginbean == null) {
                        NewDetailForScanActivity.this.toast("此功能需要登录");
                    } else {
                        switch (v.getId()) {
                            case R.id.btn_recommend:
                                NewBookDetailBean newBookDetailBean = newdetailbean;
                                NewDetailDataBean newdetaildatabean = newBookDetailBean.getEbookdetail().getDetaildata();
                                if (newdetaildatabean.pda) { // pda为true就免费PDA
                                    // A login mode of 1 is the case the messages treat as not
                                    // logged in; the collect, correction and reserve/renew
                                    // branches apply the same check.
                                    if (loginbean.getLoginMode() == 1) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setTitle("提示");
                                        builder.setMessage("您当前未登录，登录后方可进行免费PDA操作");
                                        builder.setPositiveButton("确定", null);
                                        try {
                                            builder.create().show();
                                        } catch (Exception e) {
                                        }

                                    } else {
                                        // Free PDA goes through the tips request, whose dialog
                                        // starts a borrow download. The return ends onClick at
                                        // once.
                                        GetPdaTips();
                                        return;
                                    }
                                } else {
                                    // The third argument is true here, from the recommend button,
                                    // and false from the paper-book recommend row below.
                                    OperationUtils.recommendbook(context, bookid, true);
                                }
                                break;
                            case R.id.btn_reserver_borrow:
                                if (loginbean.getLoginMode() == 1) {
                                    NewDetailForScanActivity.this.toast("此功能需要登录");
                                } else {
                                    // Renews when the book is already borrowed and reserves
                                    // otherwise, following which as setview left it.
                                    switch (which) {
                                        case BORROW:
                                            HttpUtil.eBookRenew(bookid, context);
                                            break;
                                        case RESERVER:
                                            OperationUtils.reserver(context, bookid);
                                            break;
                                    }

                                }
                                break;
                            case R.id.detail_collect:
                                if (loginbean.getLoginMode() == 1) {
                                    NewDetailForScanActivity.this.toast("此功能需要登录");
                                } else {
                                    postFavorite();
                                }
                                break;
                            case R.id.detail_correction:
                                if (loginbean.getLoginMode() == 1) {
                                    NewDetailForScanActivity.this.toast("此功能需要登录");
                                } else {
                                    Intent intent = new Intent(context, CorrectSubmitActivity.class);
                                    intent.putExtra("bookid", bookid);
                                    startActivity(intent);
                                }
                                break;
                            case R.id.detail_recommend:
                                MyApp.getLoginbean().getPinstId().equals("register");
                                // Unlike the other actions, this row is not gated on login mode,
                                // only on network and a non-null login bean.
                                OperationUtils.recommendbook(context, bookid, false);
                                break;

                        }
                    }
                }
            }
        };
        // The download/read button is not in this list; it gets its own listener below because it
        // works from the local database before any login check.
        detail_collect.setOnClickListener(onclick);
        btn_recommend.setOnClickListener(onclick);
        detail_correction.setOnClickListener(onclick);
        detail_recommend.setOnClickListener(onclick);
        btn_reserver_borrow.setOnClickListener(onclick);
        btn_downRead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //  此处获取的图书,如果已经在数据库里,就肯定是下载过的,或者是在下载,所以就判断状态
                final Book bookInDb = bookDao.getBook(bookid);
                // A row in the local database means the book was downloaded or is downloading. Its
                // state picks the response: 0 or 2 shows a downloading toast, 3 or 5 sends the
                // user to the shelf to resume, and 4 goes on to read or return.
                if (bookInDb != null) {
                    switch (bookInDb.getState()) {
                        case 0:
                        case 2:
                            toast("下载中..");
                            break;
                        case 3:
                        case 5:
                            toast("发现此书未下载完成，请到书架继续下载");
                            break;
                        case 4:
                            // A read-hours value of 0 shows a return reminder instead of opening
                            // the book; confirming it returns the book through BookManager.
                            if (bookInDb.getReadHOur() == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("归还提醒").setMessage("《" + bookInDb.getBookname() + "》已经到期归还!")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                BookManager bookManager = new BookManager(context);
                                                List<Book> data = new ArrayList<Book>();
                                                data.add(bookInDb);
                                                bookManager.returnBook(data);
                                                // Closes the screen after the return, since the book
                                                // it showed is no longer held.
                                                finish();
                                            }
                                        });
                                try {
                                    builder.create().show();
                                } catch (Exception e) {
                                }

                            } else {
                                // The book can still be read, so it opens directly from the stored
                                // row.
                                MyApp.gotoMuActivity(bookInDb, context, false);
                            }
                            break;
                        // Any other state is ignored, and the click does nothing.
                        default:

                            break;
                    }
                } else {
                    //book为null的时候,说明该书不存在于book数据库
                    if (NetUtils.isNetCanUse(context)) {
                        // Network type 1 is the case the dialog describes as not being on Wi-Fi,
                        // so the user is asked before data is used.
                        if (NetUtils.getNetType(context) == 1) {
                            String filesize = newdetailbean.getEbookdetail().getEbookdata().getFilesize();
                            String msg = "您当前使用的不是WIFI网络，下载此书需要使用" + filesize + "数据流量，是否继续？";
                            // The reserve estimate needs filesize as a number followed by "M",
                            // such as "12.5M"; without it the whole file size is shown.
                            if (which == AboutActivity.DownloadType.RESERVER && filesize.indexOf("M") > 0) {
                                int index = filesize.indexOf("M");
                                // For "12.5M": indexOf gives 4, the prefix "12.5" parses to 12.5,
                                // one fifth is 2.5, and the "0.0" pattern formats it as "2.5". The
                                // check above needs M after index 0, so "M12" is skipped and the
                                // dialog shows the full size.
                                float f = Float.parseFloat(filesize.subSequence(0, index).toString());
                                DecimalFormat df = new DecimalFormat("0.0");
                                String networkFlow = df.format(f / 5);
                                msg = "您当前使用的不是WIFI网络，需要使用约" + networkFlow + "MB数据流量，是否继续？";
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("提示");
                            builder.setMessage(msg);
                            // Confirming downloads immediately, using which as it already stands.
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    downLoadType(which, true);
                                }
                            });
                            // Declining opens a second dialog that offers to put the book on the
                            // shelf and download it later on Wi-Fi.
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle("提示");
                                    builder.setMessage("是否将此书放入书架，待WIFI环境下下载？");
                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // which is recomputed from alreadyborrow: a borrowed
                                            // book takes the borrow path and any other book the
                                            // reserve path. The false flag marks the
                                            // shelve-for-later case.
                                            if (!newdetailbean.getEbookdetail().getDetaildata().alreadyborrow) {
                                                which = AboutActivity.DownloadType.RESERVER;
                                            } else {
                                                which = AboutActivity.DownloadType.BORROW;
                                            }
                                            downLoadType(which, false);
                                        }
                                    });
                                    builder.setNegativeButton("取消", null);
                                    try {
                                        builder.create().show();
                                    } catch (Exception e) {

                                    }

                                }
                            });
                            try {
                                builder.create().show();
                            } catch (Exception e) {

                            }
                        } else {
                            // On the other network type there is no prompt; which is set the same
                            // way from alreadyborrow and the download starts at once.
                            if (!newdetailbean.getEbookdetail().getDetaildata().alreadyborrow) {
                                which = AboutActivity.DownloadType.RESERVER;
                            } else {
                                which = AboutActivity.DownloadType.BORROW;
                            }
                            downLoadType(which, true);
                        }
                    } else {
                        toast(getResources().getString(R.string.nonet));
                    }

                }
            }
        });

    }

    /**
     * Thin pass-through to the download helper. isdown is true for the start-now paths and false
     * only on the shelve-for-Wi-Fi path.
     */
    private void downLoadType(AboutActivity.DownloadType which, boolean isdown) {

        downLoadBook.toDownload(which, isdown);
    }

    /**
     * 设置tab的属性
     */
    private void setTabsValue() {
        // 设置Tab是自动填充满屏幕的
        tabs.setShouldExpand(true);
        // 设置Tab的分割线是透明的
        tabs.setDividerColor(Color.TRANSPARENT);
        // 设置Tab底部线的高度
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                dm));
        // 设置Tab Indicator的高度
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                dm));
        // 设置Tab标题文字的大小
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
        // 设置Tab Indicator的颜色
        tabs.setIndicatorColor(getResources().getColor(R.color.main_color));
        // 设置选中Tab文字的颜色
        tabs.setSelectedTextColor(getResources().getColor(R.color.main_color));
        // 设置正常Tab文字的颜色
        tabs.setTextColorResource(R.color.store_bottom_gray);
        // 取消点击Tab时的背景色
        tabs.setTabBackground(0);
    }

    /**
     * Runs only from the detail success callback. The order matters: fragments must exist before
     * the tab adapter is set, and listeners are attached only once the bean they dereference is
     * loaded.
     */
    private void setview() {
        initViewByBookInfo();
        initFragments();
        initTabView();
        setListener();

        NewDetailDataBean detaildatabean = newdetailbean.getEbookdetail().getDetaildata();
        btn_downRead.setVisibility(View.VISIBLE);

        setBtnState();

        // PDA wins over purchase: a PDA book always shows the button relabelled as free PDA,
        // whatever allowpurchase says.
        if (detaildatabean.pda) {
            btn_recommend.setVisibility(View.VISIBLE); // 免费PDA
            btn_recommend.setText("免费PDA");
        } else {// 如果不允许购买 那就通过设置invisible来让推荐荐购消失
            if (detaildatabean.allowpurchase) {
                btn_recommend.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space in the layout, while GONE, used for the
                // reserve/renew button below, removes it.
                btn_recommend.setVisibility(View.INVISIBLE);
            }
        }
        // 非流式阅读时设置续借或预约按钮
        if (!detaildatabean.streamingReadFlag) {
            setBtnState();
            // 如果是已经借阅过的书,就提示续借，
            if (newdetailbean.getEbookdetail().getDetaildata().getAlreadyborrow()) { // 为true时就进入
                which = AboutActivity.DownloadType.BORROW;
                btn_reserver_borrow.setText("续借");
                // ReadSeconds is turned into whole days by integer division: 432000 seconds gives
                // 5 days, which keeps the renew button and shows the reminder, while 518400 gives
                // 6 days, which hides it.
                long seconds = newdetailbean.getEbookdetail().ReadSeconds;
                long days = seconds / (60 * 60 * 24);
                if (days > 5) {
                    btn_reserver_borrow.setVisibility(View.GONE);
                } else {
                    btn_reserver_borrow.setVisibility(View.VISIBLE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("提示")
                            .setMessage("检测到本书您已借阅，并且剩余阅读时间为" + days + "天，点击续借按钮以续借")
                            .setPositiveButton("确定", null);
                    try {
                        builder.create().show();
                    } catch (Exception e) {
                    }
                }
            } else if (detaildatabean.allowborrow) {
                which = AboutActivity.DownloadType.RESERVER;
                btn_reserver_borrow.setVisibility(View.GONE);
            } else {
                which = AboutActivity.DownloadType.RESERVER;
                // A book that can be neither borrowed nor borrowed again shows a reserve button
                // only if reserving is allowed.
                if (newdetailbean.getEbookdetail().getDetaildata().getAllowreserve())
                    btn_reserver_borrow.setText("预约");
                else
                    btn_reserver_borrow.setVisibility(View.GONE);
            }

        }
        // An empty size string is replaced with a no-information label rather than left blank.
        if (newdetailbean.getEbookdetail().getEbookdata().getFilesize().equals("")) {
            file_size.setText("暂无信息");
        } else {
            file_size.setText(newdetailbean.getEbookdetail().getEbookdata().getFilesize());
        }

        // Keeps the first seven characters of the publish date. A value shorter than seven
        // characters makes substring throw, and the catch shows it unchanged.
        String date = "";
        try {
            date = newdetailbean.getEbookdetail().getEbookdata().getPublishdate().substring(0, 7);
        } catch (Exception e) {
            date = newdetailbean.getEbookdetail().getEbookdata().getPublishdate();
            e.printStackTrace();
        }
        publish_date.setText(date);
        MyApp.getImageLoader().displayImage(newdetailbean.getEbookdetail().getEbookdata().getPic(),
                book_detail_img, MyApp.getOptions(), MyApp.getDisplayListener());

    }

    private void showShare() {
        ShareSDK.initSDK(this);
        // The share link is a fixed base address followed by the book id. It serves as the title
        // link, the content link and the site link below.
        String url = "http://www.ebookstore.example/basedata/format/release/aspx/detail/EBookDetail.aspx?pinst=YOUR_PINST_ID&RUID="
                + newdetailbean.getEbookdetail().getEbookdata().getBookid();
        String shareContent = newdetailbean.getEbookdetail().getEbookdata().getIntroduce();
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // 标题
        oks.setTitle(newdetailbean.getEbookdetail().getEbookdata().getBookname());
        // 标题链接
        oks.setTitleUrl(url);
        // 分享文本
        oks.setText(shareContent);

        // The cover picture address is shared as the image, the same one the header loads.
        oks.setImageUrl(newdetailbean.getEbookdetail().getEbookdata().getPic());
        // 分享链接
        oks.setUrl(url);
        // 评论
        oks.setComment("");
        // 分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // 分享此内容的网站地址
        oks.setSiteUrl(url);

        // 启动分享GUI
        oks.show(this);

    }

    /**
     * All in-activity messages go through ToastUtil with the activity context, except the HTTP
     * callbacks, which call Toast directly.
     */
    private void toast(String msg) {
        ToastUtil.showToast(context, msg);
    }

    /**
     * Serves the three tab pages from the activity's fragment fields, so the tab listener and the
     * pager work on the same instances.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        private final String[] titles = {"简介", "目录", "评论"};

        public MyPagerAdapter(FragmentManager fm) {

            super(fm);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a fragment only if its field is still null. Normally initFragments has
            // already filled all three, and positions beyond 2 cannot occur because getCount
            // returns 3.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (aboutFragment == null) {
                        aboutFragment = new DetailAboutFragment();
                    }
                    fragment = aboutFragment;
                    break;
                case 1:
                    if (catalogFragment == null) {
                        catalogFragment = new DetailCatalogFragment();
                    }
                    fragment = catalogFragment;
                    break;
                case 2:
                    if (commentFragment == null) {
                        commentFragment = new DetailCommentFragment();
                    }
                    fragment = commentFragment;
                    break;
            }
            return fragment;
        }

    }

    /**
     * Asks the server for the PDA tips text, shows it in a dialog, and on Continue starts a borrow
     * download.
     */
    public void GetPdaTips() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{\"pinstruid\":\"").append(MyApp.getLoginbean().getPinstId()).append("\"}");
        HttpUtil.getDataFromServer(buffer.toString(), "GetPdaTips", context,
                new HttpUtil.Callback<Object>() {

                    @Override
                    public void onSuccess(final Object bean, String json) {
                        try {
                            JSONObject jo = new JSONObject(json);
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // The text comes from the pdatips field of the raw response. If that
                            // field is missing, JSONException is caught and no dialog appears.
                            builder.setMessage(jo.getString("pdatips"));
                            builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // PDA always downloads through the borrow path, whatever which
                                    // currently holds.
                                    downLoadType(AboutActivity.DownloadType.BORROW, true);
                                }
                            });
                            builder.setNegativeButton("取消", null);

                            try {
                                builder.create().show();
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReLoad(LoginBean failloginbean) {
                        // Repeats the request after HttpUtil reports a new login, re-reading the
                        // pinst id from the current login bean.
                        GetPdaTips();

                    }

                    @Override
                    public void onFailure(String msg) {
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                    }
                }, Object.class);

    }

    /**
     * Reacts to ACTION_UPDATEACTIVITY broadcasts. Registered with the activity context, it runs on
     * the main thread and may touch views directly.
     */
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // GONE, so the button and its space both disappear until setview runs again.
            btn_recommend.setVisibility(View.GONE);

        }

    }

    @Override
    public void OnDownLoadComplete() {
        // Called through DownloadItemManager.DownloadComplete when a download ends. It re-reads
        // the local database to decide the buttons' final state.
        NewDetailDataBean detaildatabean = newdetailbean.getEbookdetail().getDetaildata();
        // The button is re-enabled here whether or not the database now has the book.
        btn_downRead.setEnabled(true);
        Book downloadedBook = bookDao.getBook(bookid);
        if (downloadedBook == null) {
            btn_downRead.setText("图书下载");
        } else {
            btn_downRead.setText("阅读");
            btn_recommend.setEnabled(true);

        }
        // Returns early when no row exists or the stored book has a non-zero pda value. Only a
        // stored non-PDA book can hide the recommend button, and only when purchase is not
        // allowed.
        if (downloadedBook == null || !(downloadedBook.pda == 0)) {
            return;
        } else {
            if (!detaildatabean.allowpurchase) {
                btn_recommend.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Download progress is received but not shown on this screen.
     */
    @Override
    public void loading(int progress) {

    }

    /**
     * 请求图书详情
     */
    public void getBookDetailsRequest() {
        StringBuffer buffer = new StringBuffer();
        // The detail request sends the session id, the scanned book id and the device id as a JSON
        // string.
        buffer.append("{\"SessionId\":\"").append(MyApp.getSessionId()).append("\",")
                .append("\"BookID\":\"").append(bookid).append("\",")
                .append("\"DeviceId\":\"").append(MyApp.getApp().getDeviceID()).append("\"}");
        LogUtils.i("扫描请求参数" + bookid);
        HttpUtil.getDataFromServer(buffer.toString(), "GetEBookDetail", context,
                new HttpUtil.Callback<NewBookDetailBean>() {

                    @Override
                    public void onSuccess(NewBookDetailBean bean, String responseInfo) {
                        LogUtils.i("图书详情" + bean.toString());
                        Log.i("扫描到的图书详情", responseInfo);
                        // 全局图书详情bean
                        newdetailbean = bean;
                        downLoadBook.setDetailbean(bean);
                        // A first choice of path from allowborrow alone. For non-streaming books
                        // setview may overwrite it based on alreadyborrow.
                        if (!newdetailbean.getEbookdetail().getDetaildata().allowborrow) {
                            // 预约
                            which = AboutActivity.DownloadType.RESERVER;
                        } else {
                            // 借阅
                            which = AboutActivity.DownloadType.BORROW;
                        }
                        // Only reached once the bean is stored and passed to the download helper,
                        // so everything setview builds can dereference it.
                        setview();

                    }

                    @Override
                    public void onReLoad(LoginBean loginbean) {
                        // Re-sends the detail request after HttpUtil reports a new login, reading
                        // the refreshed session id.
                        getBookDetailsRequest();

                    }

                    @Override
                    public void onFailure(String msg) {

                        LogUtils.i(msg);

                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                    }
                }, NewBookDetailBean.class);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findView looks up its views.
        setContentView(R.layout.activity_bookdetail);
        super.onCreate(savedInstanceState);
        context = this;

        //得到广播实例
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATEACTIVITY);
        broadcastReceiver = new UpdateUIBroadcastReceiver();
        // Registered before any data loads, so the button-hiding broadcast can arrive at any time
        // while the screen is alive.
        this.registerReceiver(broadcastReceiver, intentFilter);

        findView();
        ShareSDK.initSDK(this);
        initData();
        // Runs last because it needs the bookid and the DownloadBook that initData sets up.
        getBookDetailsRequest();
    }

    @Override
    protected void onDestroy() {
        try {
            // An IllegalArgumentException whose message says the receiver was not registered is
            // ignored, so destroying the screen does not crash on it.
            this.unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            if (e.getMessage().contains("Receiver not registered")) {
                // 未注册时忽略
            } else {
                // Any other IllegalArgumentException is rethrown unchanged.
                throw e;
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key's release closes the screen and consumes the event; other keys go on as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyUp(keyCode, event);
        finish();
        return true;
    }

}
