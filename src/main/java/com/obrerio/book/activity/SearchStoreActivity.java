/*
 * Runs a book search screen: the typed keyword becomes a SubmitSearch bean, sendRequest posts it
 * as JSON to the "SearchBook" service, and the reply fills bookList, which the inner adapter draws
 * row by row. Paging is shared state: startIndex and bookTotal sit on the activity, and pull-down
 * resets to the first page while pull-up moves forward by BOOK_COUNT. The isclear flag travels
 * with each request and decides two things when the reply lands: whether the list is replaced or
 * extended, and which pull animation loadComplete ends. Another screen can start a search by
 * setting the static searchContent before this activity is created.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.NewBookBean;
import com.obrerio.book.bean.NewBookList;
import com.obrerio.book.bean.SubmitSearch;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.AnyUtils;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.CustomImageView;
import com.obrerio.book.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

public class SearchStoreActivity extends AppCompatActivity implements
        PullToRefreshView.OnFooterRefreshListener,
        PullToRefreshView.OnHeaderRefreshListener{

    private Context mContext;
    /**
     * Rows shown by the adapter; replaced by the first page of each new search and extended by
     * each later page.
     */
    private List<NewBookBean> bookList;
    private SearchListViewAdapter adapter;
    private PullToRefreshView search_pulltorefresh;
    private ListView search_lv;
    private CircularProgress circular_progress;
    private TextView exit_tv;
    private EditText input_et;
    private ImageView search_iv,cancel_iv;
    /**
     * Page size sent as the request count and used as the step for each load-more.
     */
    public static final int BOOK_COUNT = 24;
    /**
     * Offset of the last page asked for; goSearch and onHeaderRefresh reset it to 0, and
     * onFooterRefresh advances it.
     */
    private int startIndex = 0;
    /**
     * One bean reused by every request, so refreshes and load-more repeat the keyword of the last
     * goSearch.
     */
    private SubmitSearch submitBean;
    /**
     * Total hits reported by the server, used by onFooterRefresh to decide whether another page
     * exists.
     */
    protected int bookTotal;
    /**
     * Static hand-off from other screens; it starts equal to NOTHING_TO_SEARCH, so only a caller
     * that overwrites it causes an automatic search.
     */
    public static String searchContent = "searchContent";


    private static final String NOTHING_TO_SEARCH = "searchContent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_store);
        mContext = SearchStoreActivity.this;
        findView();
        initData();
        setListener();
        // Runs after setListener and initData because goSearch needs input_et, submitBean and the
        // adapter already in place.
        initSearchState();
    }

    // 跳转过来后如果有数据传输
    private void initSearchState(){
        // Resetting to the marker after the search stops a later opening of this screen from
        // repeating the same query.
        if(!searchContent.equals(NOTHING_TO_SEARCH)){
            input_et.setText(searchContent);
            goSearch();
            searchContent = NOTHING_TO_SEARCH;
        }
    }

    private void findView() {
        exit_tv = (TextView) findViewById(R.id.exit_tv);
        cancel_iv = (ImageView) findViewById(R.id.cancel_iv);
        input_et = (EditText) findViewById(R.id.input_et);
        input_et.setHint("书名、作者、ISBN、出版社");
        search_lv = (ListView) findViewById(R.id.search_lv);
        circular_progress = (CircularProgress) findViewById(R.id.circular_progress);
        search_iv = (ImageView) findViewById(R.id.search_iv);
        search_pulltorefresh = (PullToRefreshView) findViewById(R.id.search_pulltorefresh);
        search_pulltorefresh.setOnFooterRefreshListener(this);
        search_pulltorefresh.setOnHeaderRefreshListener(this);
        search_pulltorefresh.setHeadBackGroundColor(getResources().getColor(R.color.pull_head_bg));
        search_pulltorefresh.setFootBackGroundColor(getResources().getColor(R.color.pull_bottom_bg));
    }

    private void initData() {
        submitBean = new SubmitSearch();
        bookList = new ArrayList<NewBookBean>();
        adapter = new SearchListViewAdapter();
        search_lv.setAdapter(adapter);
    }

    private void setListener() {
        exit_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        input_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // count is how many characters this edit inserted, so typing shows the clear icon
                // and an edit that only removes text hides it.
                if (count > 0) {
                    cancel_iv.setVisibility(View.VISIBLE);
                } else if (count == 0) {
                    cancel_iv.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cancel_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_et.setText("");
            }
        });
        search_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnyUtils.hideKeyboard(mContext, input_et);
                goSearch();
            }
        });
        search_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(mContext, NewDetailActivity.class);
                // This putExtra compiles only because NewBookBean is Serializable or Parcelable;
                // the detail screen reads it under the key "book".
                intent.putExtra("book", bookList.get(position));
                startActivity(intent);
            }
        });
    }

    private void goSearch() {
        // Surrounding spaces are trimmed, so input made only of spaces counts as empty and just
        // shows the prompt toast.
        String keyWord = input_et.getText().toString().trim();
        if (keyWord.length() == 0) {
            ToastUtil.showToast(mContext, "请输入搜索内容");
        } else {
            submitBean.setTypecode("ebook");
            submitBean.setPinst("");
            submitBean.setCount(BOOK_COUNT);
            submitBean.setStartIndex(startIndex);
            submitBean.setCondition("All");
            submitBean.setSearchContent(keyWord);
            // A new keyword always starts at offset 0, whatever page the previous search had
            // reached.
            startIndex = 0;
            submitBean.setStartIndex(startIndex);
            submitBean.setSessionID(MyApp.getSessionId());
            submitBean.setAndroidVersion(MyApp.getAndroidVersion());
            submitBean.setNetState(NetUtils.getNetTypeForLog(mContext));
            // On tab 1 with no session, a login toast appears instead of the spinner, but the
            // request below is still sent.
            if (MyApp.getCurrentTab() == 1 && submitBean.getSessionID() == null) {
                ToastUtil.showToast(mContext, "此功能需要登录");
            } else {
                circular_progress.setVisibility(View.VISIBLE);
            }
            sendRequest(submitBean, true);
        }
    }

    class SearchListViewAdapter extends BaseAdapter {
        ViewHolder holder;

        @Override
        public int getCount() {
            return bookList.size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        /**
         * Rows are recycled: a fresh view is inflated and its child lookups are cached in a
         * ViewHolder tag, while a reused view just reads its tag back, and then both paths fill in
         * the book at this position.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_search_result, null);
                holder = new ViewHolder();
                holder.bookTitle = (TextView) convertView
                        .findViewById(R.id.item_book_title);
                holder.bookAuthor = (TextView) convertView
                        .findViewById(R.id.item_book_author);
                holder.item_book_icon = (CustomImageView) convertView
                        .findViewById(R.id.item_book_icon);
                holder.bookIsbn = (TextView) convertView
                        .findViewById(R.id.item_book_isbn);
                holder.bookPress = (TextView) convertView
                        .findViewById(R.id.item_book_press);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NewBookBean bean = bookList.get(position);
            holder.bookTitle.setText(bean.getBookname());
            holder.bookAuthor.setText(bean.getAuthor());
            holder.bookIsbn.setText(bean.getIsbn());
            holder.bookPress.setText(bean.getPress());
            // The image loader fetches the cover asynchronously, using the app-wide display
            // options and listener.
            MyApp.getImageLoader().displayImage(bean.getPic(), holder.item_book_icon,
                    MyApp.getOptions(), MyApp.getDisplayListener());
            return convertView;
        }

        private class ViewHolder {
            TextView bookTitle, bookAuthor, bookIsbn, bookPress;
            CustomImageView item_book_icon;
        }
    }

    private void sendRequest(final SubmitSearch bean, final boolean isclear) {
        // Tab 0 sends personal flag 0; any other tab sends 1.
        if (MyApp.getCurrentTab() == 0) {
            bean.setPersonalFlag(0);
        } else {
            bean.setPersonalFlag(1);
        }
        bean.setSessionID(MyApp.getSessionId());
        String jsonString = JSON.toJSONString(bean);
        new NetRequester(mContext).getDataFromServer(jsonString, "SearchBook",
                new Callback<NewBookList>() {

                    @Override
                    public void onFailure(String msg) {
                        loadComplete(isclear);
                        // A failed load-more gives its page back, so the next pull asks for it again.
                        if (!isclear) startIndex -= BOOK_COUNT;
                        ToastUtil.showToast(mContext, "未能搜索到任何内容");
                    }

                    @Override
                    public void onReLoad(LoginBean loginBean) {
                        bean.setSessionID(loginBean.getSessionID());
                        sendRequest(bean, isclear);
                    }

                    @Override
                    public void onSuccess(NewBookList listBean, String json) {
                        // Runs before the list changes, so the spinner and pull animation stop
                        // even if the data handling below fails.
                        loadComplete(isclear);
                        LogUtils.i(json);
                        bookTotal = listBean.getTotal();
                        if (bookTotal == 0) {
                            ToastUtil.showToast(mContext, "未能搜索到任何内容");
                            bookList.clear();
                        }
                        if (isclear) {
                            // The adapter reads the bookList field on every call, so swapping in
                            // the new list object is enough for notifyDataSetChanged to show it.
                            bookList = listBean.getBooklist();
                        } else {
                            bookList.addAll(listBean.getBooklist());
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, NewBookList.class);
    }

    /**
     * isClear true marks a first page or pull-down refresh, so the header animation ends; false
     * marks a load-more, so the footer ends.
     */
    protected void loadComplete(boolean isClear) {
        circular_progress.setVisibility(View.GONE);
        if (isClear) {
            search_pulltorefresh.onHeaderRefreshComplete();
        } else {
            search_pulltorefresh.onFooterRefreshComplete();
        }
    }

    @Override
    public void onFooterRefresh(final PullToRefreshView view) {
        // Asks for a page only when its start index is within the total; for example, with
        // bookTotal 50 the offsets go 0, 24, 48, then 72 > 49 stops, and with bookTotal 48 it
        // stops at 24 + 24 = 48 > 47.
        if (startIndex + BOOK_COUNT > bookTotal - 1) {
            view.onFooterRefreshComplete();
            ToastUtil.showToast(mContext, "没有更多内容");
        } else {
            startIndex += BOOK_COUNT;
            submitBean.setStartIndex(startIndex);
            sendRequest(submitBean, false);
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Pull-down reruns the stored query from offset 0, and the true flag makes the reply
        // replace the list.
        startIndex = 0;
        submitBean.setStartIndex(startIndex);
        sendRequest(submitBean, true);
    }
}
