/*
 * Lists the books the user has commented on, loading them in pages of COUNT (nine) rows through a
 * pull-to-refresh view. Nothing is fetched in onCreate; onResume calls showList, which starts a
 * full load whenever the list is empty. Pulling the header resets startIndex to 0 and reloads with
 * isclear true, and pulling the footer advances startIndex by COUNT and appends with isclear
 * false. dataRequest posts "GetPersonal" with PersonalCondition "Comments". Its callback parses a
 * BookList, records the total and fills the list it shares with the adapter. Tapping a row opens
 * MyCommentDetailActivity with that book's id and name.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.content.Intent;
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
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.PullToRefreshView;
import com.obrerio.book.view.UnableScrollListview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyCommentsActivity extends AppCompatActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
    private View title_return;
    private PullToRefreshView mPullToRefreshView;
    private TextView title_tv;
    private View view;

    private Context context;
    private UnableScrollListview lv;
    /**
     * The page size is sent as "Count" and is also the step by which startIndex moves between
     * pages.
     */
    private final int COUNT = 9;
    /**
     * This is the offset of the page most recently requested. onFooterRefresh moves it forward
     * before requesting, and a failed append moves it back.
     */
    private int startIndex = 0;
    /**
     * The total reported by the last successful response, used by onFooterRefresh to decide
     * whether more pages exist. It is 0 before any response arrives.
     */
    protected int bookTotal;
    private CircularProgress circular_progress;

    /**
     * The adapter is handed this same list object, so changes made here show in the view once
     * notifyDataSetChanged is called.
     */
    private List<BookList.NewBookList> list = new ArrayList<>();


    DeleteMyData dmd = new DeleteMyData();


    /**
     * isclear true means replace the list with the first page and finish the header refresh. false
     * means append the page at startIndex and finish the footer refresh.
     */
    private void dataRequest(final boolean isclear) {
// 获取服务器数据
        String personalFlag = "1";
        String pinst = "";
        String sessionId = MyApp.getSessionId();
        String start = startIndex + "";
        String count = COUNT + "";
        String personalCondition = "Comments";
        String searchContent = "";
        String condition = "All";
        String getInfoName = "";
        String typecode = "ebook";
        // The JSON body is built by concatenation. StartIndex and Count come from the paging
        // fields, and PersonalCondition "Comments" selects the comment records.
        String entity = "{\"PersonalFlag\":\"" + personalFlag + "\",\"typecode\":\"" + typecode + "\",\"Pinst\":\"" + pinst + "\"" + ",\"SessionId\":\"" + sessionId + "\"" + ",\"StartIndex\":\"" + start + "\"" + ",\"Count\":\"" + count + "\"" + ",\"PersonalCondition\":\"" + personalCondition + "\"" + ",\"SearchContent\":\"" + searchContent
                + "\"" + ",\"Condition\":\"" + condition + "\"" + ",\"GetInfoName\":\"" + getInfoName + "\"" + "}";
        // A new requester is made for every call.
        NetRequester request = new NetRequester(context);
        // 日志中隐去会话ID
        Log.i("请求参数", entity.replace("\"SessionId\":\"" + sessionId + "\"", "\"SessionId\":\"***\""));
        request.getDataFromServer("GetPersonal", HttpRequest.HttpMethod.POST, entity, new com.obrerio.book.flowingread.Callback<JSONObject>() {
            @Override
            public void onReLoad(LoginBean loginBean) {
                // The returned login bean is stored, and the same request is rebuilt, which reads
                // the session id from MyApp again. startIndex is unchanged, so the same page is
                // fetched.
                MyApp.setLoginbean(loginBean);
                dataRequest(isclear);
            }

            @Override
            public void onSuccess(JSONObject t, String response) {
                Log.i("请求返回结果", response);
                // Spinner and refresh indicators are stopped before parsing, so they stop even if
                // the parsing below throws.
                loadComplete(isclear);
                BookList booklist = JSON.parseObject(response, BookList.class);
                // The stored total drives the "no more" check in onFooterRefresh.
                bookTotal = booklist.getTotal();
                // A full reload clears old rows only once a response has arrived, so a failed
                // refresh leaves the current rows on screen.
                if (isclear == true) {
                    list.clear();
                }
                for (int i = 0; i < booklist.booklist.size(); i++) {
                    list.add(booklist.getBooklist().get(i));
                }
                // 刷新adapter数据
                adapter.notifyDataSetChanged();
            }

            // A failed append undoes the advance made in onFooterRefresh, so the next footer pull
            // asks for the same page. For example, a failure at startIndex 9 sets it back to 0. A
            // failed full load leaves startIndex at 0.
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
        title_tv.setText("我的评论");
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
     * Assigned in initTabView and used by the request callbacks to redraw the list.
     */
    MyCommentsAdapter adapter;

    /**
     * This must run after findView, because lv is null until then.
     */
    private void initTabView() {
        adapter = new MyCommentsAdapter(this, list);
        lv.setAdapter(adapter);
    }

    private GoogleApiClient client;

    /**
     * Only the indicator matching the kind of load is completed: the header for a full reload, the
     * footer for an append.
     */
    private void loadComplete(boolean isclear) {
        circular_progress.setVisibility(View.GONE);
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
                MyCommentsActivity.this.finish();
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes list directly, and the extras carry the book id and name the
                // detail screen reads.
                Intent intent = new Intent(context, MyCommentDetailActivity.class);
                intent.putExtra("BookId", list.get(position).ebookdata.getBookid());
                intent.putExtra("BookName", list.get(position).ebookdata.getBookname());
                startActivity(intent);
            }
        });
    }

    private void toast(String text) {
        ToastUtil.showToast(context, text);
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
        // With COUNT 9 and a total of 20, pulls request offsets 9 and 18; the next pull sees 27 >=
        // 20 and stops. Before any response the total is 0, so the first footer pull stops here
        // too.
        if (startIndex + COUNT >= bookTotal) {
            view.onFooterRefreshComplete();
            ToastUtil.showToast(context, "没有更多图书");
            return;
        } else {
            startIndex = startIndex + COUNT;
            dataRequest(false);
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // A header pull always starts again from the first page.
        startIndex = 0;// 页码
        dataRequest(true);
    }

    @Override
    public void onResume() {
        // This first load happens on the first resume, since onCreate requests nothing.
        showList();
        super.onResume();
    }

    public void showList() {
        // Loading is keyed on an empty list, so a screen whose last load returned no rows retries
        // on every resume. A non-empty list is not refreshed.
        if (list.size() == 0) {
            circular_progress.setVisibility(View.VISIBLE);
            dataRequest(true);
        }
    }

    /**
     * Draws each book as cover image, title and author, reading the list it was given without
     * copying it.
     */
    class MyCommentsAdapter extends BaseAdapter {

        private List<BookList.NewBookList> list;
        private Context context;

        public MyCommentsAdapter(Context context, List<BookList.NewBookList> list) {
            this.context = context;
            setList(list);
        }

        /**
         * A non-null list is kept by reference. null is replaced by a fresh empty list, which
         * would then no longer be shared with the activity.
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

            // The holder caches the child views in the row's tag, so recycled rows skip the
            // findViewById lookups.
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
            // Visibility is set on every bind, since a recycled row may carry whatever state was
            // last set on it.
            holder.authorOr_introduct.setVisibility(View.VISIBLE);
            // The cover loads asynchronously through the app-wide image loader, with MyApp's
            // shared display options and listener.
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
