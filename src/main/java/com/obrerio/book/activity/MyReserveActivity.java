/*
 * Shows the signed-in user's reserved ebooks in a pull-to-refresh list and lets the user cancel a
 * reservation by long-pressing a row. Pages of nine are fetched from the "GetPersonal" service. A
 * header pull resets the offset and replaces the list, a footer pull advances the offset and
 * appends, and onResume loads the first page only when the list is empty. The activity and its
 * adapter hold the same list object, so each change to it is followed by notifyDataSetChanged. A
 * cancellation sends "EditEBook" with the book id and, on success, drops every row carrying that
 * id.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.bean.BookList;
import com.obrerio.book.bean.DeleteMyData;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.PullToRefreshView;
import com.obrerio.book.view.UnableScrollListview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc: 我的预约
 */
public class MyReserveActivity extends AppCompatActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
    private Context context;
    private TextView title_tv;
    private View title_return, view;
    private CircularProgress circular_progress;
    private PullToRefreshView mPullToRefreshView;
    private UnableScrollListview lv;
    /**
     * Page size sent as Count, and also the step by which startIndex advances on each footer pull.
     */
    private final int COUNT = 9;
    /**
     * Offset of the page to request; header refresh sets it to 0 and load-more raises it by COUNT
     * before the request is sent.
     */
    private int startIndex = 0;
    private String type;
    private GoogleApiClient client;
    MyReserveAdapter adapter;
    /**
     * Total reported by the last successful response, used by onFooterRefresh to decide whether
     * another page exists; it is 0 until the first response arrives, so load-more is refused
     * before then.
     */
    protected int bookTotal;
    /**
     * Backing data for the adapter, which keeps this same reference, so clearing or adding here is
     * what the list shows after notifyDataSetChanged.
     */
    private List<BookList.NewBookList> list = new ArrayList<BookList.NewBookList>();
    DeleteMyData dmd = new DeleteMyData();

    /*
    请求预约数据
     */
    private void dataRequest(final boolean isclear) {
        // The JSON body is built by concatenation, so the session id and the paging numbers go in
        // as quoted strings, and "Reservation" selects the reservation list; for example
        // startIndex 9 with COUNT 9 asks for entries 9 to 17.
        String param = "{\"PersonalFlag\":\"1\","
                + "\"typecode\":\"ebook\","
                + "\"Pinst\":\"\","
                + "\"SessionId\":\"" + MyApp.getSessionId() + "\","
                + "\"StartIndex\":\"" + startIndex + "\","
                + "\"Count\":\"" + COUNT + "\","
                + "\"PersonalCondition\":\"Reservation\","
                + "\"SearchContent\":\"\","
                + "\"Condition\":\"All\","
                + "\"GetInfoName\":\"\"}";
        NetRequester netRequester = new NetRequester(context);
        Log.i("请求参数", param);
        netRequester.getDataFromServer("GetPersonal", HttpRequest.HttpMethod.POST, param, new Callback<JSONObject>() {
            @Override
            public void onFailure(String s) {
                // Stops the matching header or footer indicator on failure too, so the pull view
                // does not stay in its loading state.
                loadComplete(isclear);
                ToastUtil.showToast(context, s);
            }

            @Override
            public void onReLoad(LoginBean loginBean) {
                // Stores the renewed login so the retried request picks up the new session id
                // through MyApp.getSessionId().
                MyApp.setLoginbean(loginBean);
                dataRequest(isclear);
            }

            @Override
            public void onSuccess(JSONObject json, String result) {
                Log.i("请求返回结果", result);
                loadComplete(isclear);
                BookList bookList = JSON.parseObject(result, BookList.class);
                // Kept so that onFooterRefresh can tell when the last page has been loaded.
                bookTotal = bookList.getTotal();
                // A refresh replaces the rows, while a load-more appends the new page after the
                // existing ones.
                if (isclear) {
                    //如果是刷新动作则清除原来的数据
                    list.clear();
                }
                for (int i = 0; i < bookList.booklist.size(); i++) {
                    list.add(bookList.getBooklist().get(i));
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /*
    点击取消预约按钮后执行的动作
     */
    private void cancelReservation(final int position) {
        LogUtils.i("" + position);
        // The position is the row index at the moment of the long press; the id is read now so the
        // success handler can match rows by id rather than by a position that may have shifted.
        String bookid = list.get(position).ebookdata.getBookid();
        // Condition "DelReservation" selects the cancel action of EditEBook, and the device id,
        // Android version and network type are sent alongside the session.
        String params = "{\"SessionId\":\"" + MyApp.getSessionId() + "\",\"BookID\":\"" + bookid
                + "\",\"DeviceId\":\"" + MyApp.getApp().getDeviceID() + "\",\"Condition\":\"DelReservation\",\"version \":\"" + MyApp.getAndroidVersion() + "\",\"networktype\":\"" + NetUtils.getNetTypeForLog(context) + "\"}";
        NetRequester netRequester = new NetRequester(context);
        netRequester.getDataFromServer("EditEBook", HttpRequest.HttpMethod.POST, params, new Callback<JSONObject>() {
            @Override
            public void onFailure(String s) {
                toast(s);
            }

            @Override
            public void onReLoad(LoginBean loginBean) {
                // Repeats the same cancellation once the login has been renewed.
                cancelReservation(position);
            }

            @Override
            public void onSuccess(JSONObject json, String result) {
                try {
                    // The server's "renewtips" text is shown to the user; if that key is missing,
                    // getString throws and the list is left unchanged.
                    toast(json.getString("renewtips"));
                    // Removes every row with the cancelled id, and i-- re-checks the index that
                    // the next element slides into; for example ids [A,B,B,C] cancelling B leaves
                    // [A,C].
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).ebookdata.getBookid().equals(bookid)) {
                            list.remove(i--);
                        }
                    }
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //找到控件
    private void findView() {
        title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setVisibility(View.VISIBLE);
        title_tv.setText("我的预约");
        title_return = findViewById(R.id.title_return);
        circular_progress = (CircularProgress) findViewById(R.id.circular_progress);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.classsortpulltorefresh);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mPullToRefreshView.setHeadBackGroundColor(getResources().getColor(R.color.pull_head_bg));
        mPullToRefreshView.setFootBackGroundColor(getResources().getColor(R.color.pull_bottom_bg));
        lv = (UnableScrollListview) findViewById(R.id.lv);
    }

    //设置列表适配器
    private void initTabView() {
        // The adapter receives the activity's list object itself rather than a copy.
        adapter = new MyReserveAdapter(this, list);
        lv.setAdapter(adapter);
    }

    //装载数据完毕
    private void loadComplete(boolean isclear) {
        // Hides the spinner that showList displays for the initial load.
        circular_progress.setVisibility(View.GONE);
        if (isclear) {//刷新操作
            mPullToRefreshView.onHeaderRefreshComplete();
        } else {//加载更多操作
            mPullToRefreshView.onFooterRefreshComplete();
        }

    }

    //设置监听
    private void setListener() {
        title_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, NewDetailActivity.class);
                // Adapter positions equal list indexes because the adapter reads the same list, so
                // the tapped row's ebookdata is what opens in the detail screen.
                intent.putExtra("book", list.get(position).ebookdata);
                startActivity(intent);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("取消预约？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelReservation(position);
                    }
                });
                builder.setNegativeButton("取消", null);
                // An exception thrown while showing the dialog is only logged instead of ending
                // the activity.
                try {
                    builder.create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true consumes the long press, so it does not also trigger the item
                // click.
                return true;
            }
        });
    }

    private void toast(String s) {
        ToastUtil.showToast(context, s);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorites);
        context = this;

        findView();
        initTabView();
        setListener();
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Stops when the next offset would reach the reported total; for example with bookTotal
        // 20, startIndex 9 gives 18 < 20, so page 18 is requested, and then 18 + 9 = 27 ≥ 20 ends
        // paging.
        if (startIndex + COUNT >= bookTotal) {
            view.onFooterRefreshComplete();
            ToastUtil.showToast(context, "没有更多图书");
        } else {
            startIndex += COUNT;
            dataRequest(false);
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // The old rows stay visible until the response arrives, because dataRequest(true) clears
        // them only on success.
        startIndex = 0;
        dataRequest(true);
    }

    @Override
    public void onResume() {
        // Fetches only when the list is empty, so coming back from the detail screen keeps the
        // loaded rows and offset.
        showList();
        super.onResume();
    }

    public void showList() {
        if (list.size() == 0) {
            circular_progress.setVisibility(View.VISIBLE);
            dataRequest(true);
        }
    }

    /*
    图书预约列表适配器
     */
    class MyReserveAdapter extends BaseAdapter {
        private Context context;
        /**
         * The same instance as the activity's list, unless null was passed.
         */
        private List<BookList.NewBookList> list;

        public MyReserveAdapter(Context context, List<BookList.NewBookList> list) {
            super();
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
            final ViewHolder holder;
            // A recycled row keeps its ViewHolder in the view tag, so the findViewById lookups run
            // only when a row is first inflated.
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
            BookList.NewBookList book = list.get(position);
            holder.authorOr_introduct.setVisibility(View.VISIBLE);
            // The cover loads asynchronously through the shared image loader, using app-wide
            // display options and listener.
            MyApp.getImageLoader().displayImage(book.ebookdata.getPic(), holder.item_book_icon, MyApp.getOptions(), MyApp.getDisplayListener());
            holder.item_book_title.setText(book.ebookdata.getBookname());
            holder.authorOr_introduct.setText(book.ebookdata.getAuthor());
            return convertView;
        }

        class ViewHolder {
            ImageView item_book_icon;
            TextView item_book_title;
            TextView authorOr_introduct;
        }

        /**
         * A null list becomes an empty one, so getCount and getView always have a list to read.
         */
        public void setList(List<BookList.NewBookList> list) {
            if (list != null) {
                this.list = list;
            } else {
                this.list = new ArrayList<BookList.NewBookList>();
            }
        }

    }
}
