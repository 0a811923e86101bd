/*
 * Shows the news-paper categories fetched from the server and lets the user open one category or
 * go to the title search. onCreate takes the shelf list `nativeNewsList` from the launching
 * intent, then findView, initData and setListener run in that order. initData binds the adapter
 * and sends the request, and the callback fills `list` and refreshes the ListView. The detail and
 * search screens are started with request code 1 and receive `nativeNewsList`. When one of them
 * returns result code 1, onActivityResult replaces the list with its "updateList" extra, so the
 * next screen opened gets the updated shelf.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAddActivity extends AppCompatActivity {

    private LayoutInflater inflater;
    private MyAdapter adapter;
    /**
     * Categories from the server, in ListView position order; both the adapter and the row click
     * index into this list.
     */
    private List<Book> list = new ArrayList<>();
    /**
     * Shelf newspapers handed in by the caller; this screen only forwards the list and swaps it
     * for the copy a child screen returns.
     */
    private List<Book> nativeNewsList = new ArrayList<>();
    private Context context;
    private CircularProgress circular_progress;
    private TextView tv_left;
    private ListView sortadd_lv;
    private ImageView iv_right_search;
    /**
     * Reassigned for each JSON element in the success callback; each new Book is appended to
     * `list`.
     */
    private Book newsBook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_newssortadd);
        super.onCreate(savedInstanceState);
        // The key must match the one the caller used, and the value must be an ArrayList for this
        // cast to succeed.
        nativeNewsList = (ArrayList<Book>) getIntent().getSerializableExtra("nativeNewsList");
        context = this;
        inflater = LayoutInflater.from(context);
        // Views must be looked up first, because initData uses `sortadd_lv` and sendRequest uses
        // `circular_progress`.
        findView();
        initData();
        setListener();
    }

    private void findView() {
        circular_progress = (CircularProgress) findViewById(R.id.circular_progress);
        tv_left = (TextView) findViewById(R.id.tv_left);
        iv_right_search = (ImageView) findViewById(R.id.iv_right_search);
        sortadd_lv = (ListView) findViewById(R.id.sortadd_lv);
    }

    private void initData() {

        adapter = new MyAdapter();
        // The adapter is attached before the request goes out, so notifyDataSetChanged in the
        // callback redraws a list that is already bound.
        sortadd_lv.setAdapter(adapter);
        try {
            sendRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendRequest() throws Exception {
        String getNewPaperSortPath = "http://203.0.113.10:8099/recallApi/MobileNewsPaper/GetNewsPaperByCateGory";
        circular_progress.setVisibility(View.VISIBLE);
        NetRequester requester = new NetRequester(context);
        Callback<JSONArray> callback = new Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray jsonArray, String mesg) {
                circular_progress.setVisibility(View.GONE);
                try {
                    // Each element needs an int "ID" and a string "TYPENAME". A JSONException ends
                    // the loop, but rows added before it stay and the adapter is still notified.
                    // For example, if the second of three elements lacks "TYPENAME", only the
                    // first category is shown.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        newsBook = new Book();
                        newsBook.set_id(jsonObject.getInt("ID"));
                        newsBook.setBookname(jsonObject.getString("TYPENAME"));
                        // Appends without clearing, so a repeated request adds its results after
                        // the rows already loaded.
                        list.add(newsBook);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String msg) {
                circular_progress.setVisibility(View.GONE);
                ToastUtil.showToast(context, msg);
            }

            @Override
            public void onReLoad(LoginBean loginBean) {
                try {
                    sendRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        requester.getNewsSortFromServer(getNewPaperSortPath, callback);

    }

    private void setListener() {
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_right_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NewsSearchActivity.class);
                intent.putExtra("nativeNewsList", (Serializable) nativeNewsList);
                // Request code 1 routes the returned shelf list to onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
        sortadd_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, NewAddDetilActivity.class);
                // The position is valid for `list` because getCount returns `list.size()`.
                int cateId = list.get(position)._id;
                String name = list.get(position).bookname;
                intent.putExtra("cateId", cateId);
                intent.putExtra("className", name);
                intent.putExtra("nativeNewsList", (Serializable) nativeNewsList);
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    // NewsSearchActivity.finish sets result code 1 with "updateList"; any other
                    // request or result code leaves `nativeNewsList` unchanged.
                    case 1:
                        nativeNewsList = (ArrayList<Book>) data.getSerializableExtra("updateList");
                        break;
                }
        }
    }

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call and ignores `convertView`; the holder is only
            // attached as a tag.
            convertView = inflater.inflate(R.layout.item_newssort_lib, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.newsSortName = (TextView) convertView.findViewById(R.id.news_sortname);
            convertView.setTag(viewHolder);
            final Book book = list.get(position);
            viewHolder.newsSortName.setText(book.getBookname());
            return convertView;
        }
    }

    private class ViewHolder {
        TextView newsSortName;
    }
}
