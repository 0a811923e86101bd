/*
 * Lists the user's correction records in pages of COUNT (nine) rows through a pull-to-refresh
 * view. onResume calls showList, which starts a full load when the list is empty. A header pull
 * reloads from offset 0, and a footer pull appends the next page. dataRequest posts "GetPersonal"
 * with PersonalCondition "Error" plus version and network type fields, then fills the list shared
 * with the adapter. While the activity exists, a broadcast with ACTION_UPDATEUI clears the list
 * and reloads from the first page. The receiver is registered in onCreate and unregistered in
 * onDestroy. Tapping a row opens CorrectDetailActivity with that book's id and name.
 */
package com.obrerio.book.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lidroid.xutils.http.client.HttpRequest;
import com.obrerio.book.R;
import com.obrerio.book.bean.BookList;
import com.obrerio.book.bean.DeleteMyData;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.PullToRefreshView;
import com.obrerio.book.view.UnableScrollListview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyCorrectionActivity extends AppCompatActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener
        , AdapterView.OnItemClickListener {
    private View title_return;
    private PullToRefreshView mPullToRefreshView;
    private TextView title_tv;
    private View view;

    private Context context;
    private UnableScrollListview lv;
    /**
     * The page size is sent as "Count" and is also the step for startIndex.
     */
    private final int COUNT = 9;
    /**
     * This is the offset of the latest page requested. It moves forward in onFooterRefresh, and is
     * reset to 0 by a header pull or a broadcast.
     */
    private int startIndex = 0;
    /**
     * The total from the last successful response, 0 before any. onFooterRefresh compares against
     * it.
     */
    protected int bookTotal;
    private CircularProgress circular_progress;

    /**
     * The same object is passed to the adapter, so clearing or appending here changes what the
     * list view shows after a notify.
     */
    private List<BookList.NewBookList> list = new ArrayList<BookList.NewBookList>();


    DeleteMyData dmd = new DeleteMyData();

    /**
     * isclear true replaces the rows and completes the header refresh. false appends and completes
     * the footer refresh.
     */
    private void dataRequest(final boolean isclear) {
// 获取服务器数据
        String personalFlag = "1";
        String pinst = "";
        String sessionId = MyApp.getSessionId();
        String start = startIndex + "";
        String count = COUNT + "";
        String personalCondition = "Error";
        String searchContent = "";
        String condition = "All";
        String getInfoName = "";
        // Unlike the comments screen, this body also carries the Android version and the network
        // type label.
        String version = "" + MyApp.getAndroidVersion();
        String networktype = NetUtils.getNetTypeForLog(context);
        String typecode = "ebook";
        // The JSON body is built by concatenation. PersonalCondition "Error" selects correction
        // records, and StartIndex and Count come from the paging fields.
        String entity = "{\"PersonalFlag\":\"" + personalFlag + "\",\"typecode\":\"" + typecode + "\",\"Pinst\":\""
                + pinst + "\"" + ",\"SessionId\":\"" + sessionId + "\"" + ",\"StartIndex\":\"" + start + "\"" + ",\"Count\":"
                + "\"" + count + "\"" + ",\"PersonalCondition\":\"" + personalCondition + "\"" + ",\"SearchContent\":\"" + searchContent
                + "\"" + ",\"Condition\":\"" + condition + "\"" + ",\"GetInfoName\":\"" + getInfoName + "\"" + ",\"version \":\"" + version + "\"" + ",\"networktype\":\"" + networktype + "\"" + "}";
        // A new requester is made for every call.
        NetRequester request = new NetRequester(context);
        // 日志中隐去会话ID
        Log.i("请求参数", entity.replace("\"SessionId\":\"" + sessionId + "\"", "\"SessionId\":\"***\""));
        request.getDataFromServer("GetPersonal", HttpRequest.HttpMethod.POST, entity, new com.obrerio.book.flowingread.Callback<JSONObject>() {
            @Override
            public void onReLoad(LoginBean loginBean) {
                // The new login bean is stored and the request is rebuilt from MyApp's session id,
                // with startIndex unchanged, so the same page is fetched.
                MyApp.setLoginbean(loginBean);
                dataRequest(isclear);
            }

            @Override
            public void onSuccess(JSONObject t, String response) {
                Log.i("请求返回结果", response);
                // Indicators stop before parsing, so they are reset even if the parse below
                // throws.
                loadComplete(isclear);
                BookList booklist = JSON.parseObject(response, BookList.class);
                bookTotal = booklist.getTotal();
                // Old rows are dropped only once a full reload has a response, and failed reloads
                // keep them.
                if (isclear == true) {
                    list.clear();
                }
                for (int i = 0; i < booklist.booklist.size(); i++) {
                    list.add(booklist.getBooklist().get(i));
                }
                // 刷新adapter数据
                adapter.notifyDataSetChanged();
            }

            // A failed append steps startIndex back, for example from 18 to 9, so the next footer
            // pull retries that page.
            public void onFailure(String error) {
                loadComplete(isclear);
                if (isclear == false) {
                    startIndex = startIndex - COUNT;
                }
                ToastUtil.showToast(context, error);
            }
        });
    }

    private void findView() {
        title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setVisibility(View.VISIBLE);
        title_tv.setText("我的纠错");
        title_return = findViewById(R.id.title_return);
        circular_progress = (CircularProgress) findViewById(R.id.circular_progress);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.classsortpulltorefresh);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mPullToRefreshView.setHeadBackGroundColor(getResources().getColor(R.color.pull_head_bg));
        mPullToRefreshView.setFootBackGroundColor(getResources().getColor(R.color.pull_bottom_bg));
        lv = (UnableScrollListview) findViewById(R.id.lv);
    }

    /**
     * Assigned in initTabView. The request callbacks and the broadcast receiver both notify it.
     */
    MyCorrectionAdapter adapter;

    private void initTabView() {
        adapter = new MyCorrectionAdapter(this, list);
        lv.setAdapter(adapter);
    }

    private GoogleApiClient client;

    private void loadComplete(boolean isclear) {
        // 取消进度条
        circular_progress.setVisibility(View.GONE);
        // 完成刷新
        if (isclear == true) {
            mPullToRefreshView.onHeaderRefreshComplete();
        } else {
            mPullToRefreshView.onFooterRefreshComplete();
        }
    }

    private void setListener() {
        title_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyCorrectionActivity.this.finish();
            }
        });
        // The activity itself handles row taps in onItemClick.
        lv.setOnItemClickListener(this);
    }

    private void toast(String text) {
        ToastUtil.showToast(context, text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorites);
        context = this;
        // The receiver is registered before the views are found. Because it is registered without
        // a handler, onReceive runs on the main thread, which is busy until onCreate returns, so
        // views and adapter exist by the time it runs.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATEUI);
        broadcastReceiver = new UpdateUIBroadcastReceiver();
        registerReceiver(broadcastReceiver, filter);
        findView();
        initTabView();
        setListener();
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    protected void onDestroy() {
        // This matches the registration in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // With a total of 9 the first footer pull sees 0 + 9 >= 9 and stops. With 20, offsets 9
        // and 18 are fetched, then 27 >= 20 stops.
        if (startIndex + COUNT >= bookTotal) {
            view.onFooterRefreshComplete();
            ToastUtil.showToast(context, "没有更多记录");
            return;
        } else {
            startIndex = startIndex + COUNT;
            dataRequest(false);
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // A header pull always starts over from the first page.
        startIndex = 0;// 页码
        dataRequest(true);
    }

    /**
     * Public so other code can send this action. Only receivers registered for this exact string
     * get it.
     */
    public static final String ACTION_UPDATEUI = "action.updateUI";
    UpdateUIBroadcastReceiver broadcastReceiver;

    /**
     * Registered only at runtime in onCreate, so it acts on broadcasts only while this activity
     * exists.
     */
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The list is cleared and the adapter notified right away, so old rows vanish until
            // the full reload called here finishes; it starts again from the first page.
            list.clear();
            startIndex = 0;
            dataRequest(true);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, CorrectDetailActivity.class);
        // position indexes list directly, which assumes the list view has no header rows.
        intent.putExtra("BookId", list.get(position).ebookdata.getBookid());
        intent.putExtra("BookName", list.get(position).ebookdata.getBookname());
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // The first load happens here, because onCreate does not request data.
        showList();
        super.onResume();
    }

    public void showList() {
        // Loading depends only on the list being empty, so an empty result is retried on each
        // resume and a filled list is left as is.
        if (list.size() == 0) {
            circular_progress.setVisibility(View.VISIBLE);
            dataRequest(true);
        }
    }

    /**
     * Shows cover, title and author for each record, reading the activity's list by reference.
     */
    class MyCorrectionAdapter extends BaseAdapter {

        private List<BookList.NewBookList> list;
        private Context context;


        public MyCorrectionAdapter(Context context, List<BookList.NewBookList> list) {
            this.context = context;
            setList(list);
        }

        /**
         * A non-null list is kept as the same object. null gets a private empty list that the
         * activity's updates would not reach.
         */
        public void setList(List<BookList.NewBookList> list) {
            if (list != null) {
                this.list = list;
            } else {
                this.list = new ArrayList<BookList.NewBookList>();
            }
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

            // The holder, stored in the row's tag, spares recycled rows the child lookups.
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_item, null);
                holder.item_book_icon = (ImageView) convertView.findViewById(R.id.item_book_icon);
                holder.item_book_title = (TextView) convertView.findViewById(R.id.item_book_title);
                holder.authorOr_introduct = (TextView) convertView.findViewById(R.id.authorOr_introduct);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BookList.NewBookList bookdata = list.get(position);
            // Set on every bind because recycled rows keep their earlier state.
            holder.authorOr_introduct.setVisibility(View.VISIBLE);
            // The cover is loaded asynchronously by the shared image loader, using MyApp's display
            // options and listener.
            MyApp.getImageLoader().displayImage(bookdata.ebookdata.getPic(), holder.item_book_icon, MyApp.getOptions(), MyApp.getDisplayListener());
            holder.item_book_title.setText(bookdata.ebookdata.getBookname());

            holder.authorOr_introduct.setText(bookdata.ebookdata.getAuthor());
            return convertView;


        }

        class ViewHolder {

            ImageView item_book_icon;

            TextView authorOr_introduct; // 作者或简介

            TextView item_book_title; // 书名

        }

    }

}
