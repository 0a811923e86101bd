/*
 * Shows the comments for one book, chosen by the "BookId" and "BookName" intent extras. onCreate
 * sets the layout and stores the context, then findView puts the book name in the title and wires
 * the back button. initData reads the book id and attaches an empty adapter, and requestComments
 * posts the session and book id to "GetMyComment". A successful response's "data" array replaces
 * the adapter's contents, a failure shows a toast, and onReLoad sends the same request again.
 */
package com.obrerio.book.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.obrerio.book.R;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCommentDetailActivity extends AppCompatActivity {

    /**
     * Holds this activity once onCreate has set it. requestComments and the adapter's inflater
     * read it, so both must run after that assignment.
     */
    private MyCommentDetailActivity context;
    private TextView title_tv;
    private TextView title_return;
    /**
     * findView assigns this field with findViewById, and initData depends on that before attaching
     * the adapter.
     */
    @ViewInject(R.id.comment_list)
    private ListView commentList;

    private MyAdapter adapter;


    private String bookid;

    private void requestComments(String bookid) {
        // The JSON body is built by concatenation from the session id, the book id, the Android
        // version and the network type label.
        String entity = "{\"SessionId\":\"" + MyApp.getSessionId() + "\",\"BookId\":\"" + bookid + "\",\"version \":\"" + MyApp.getAndroidVersion() + "\",\"networktype\":\"" + NetUtils.getNetTypeForLog(context) + "\"}";
        HttpUtil.getDataFromServer("GetMyComment", HttpRequest.HttpMethod.POST, entity, context, new HttpUtil.Callback<JSONObject>() {

            @Override
            public void onFailure(String error) {
                ToastUtil.showToast(context, error);
            }

            @Override
            public void onSuccess(JSONObject object, String message) {
                LogUtils.i(message);
                // optJSONArray yields null when "data" is missing or is not an array, and getCount
                // then reports zero rows.
                JSONArray arr = object.optJSONArray("data");
                adapter.setCommentsArr(arr);
            }

            @Override
            public void onReLoad(LoginBean loginBean) {

                // The new login bean is ignored here, and the same book id is simply requested
                // again.
                requestComments(bookid);
            }
        });
    }


    private void findView() {
        // 书名
        String bookname = getIntent().getStringExtra("BookName");

        title_tv = (TextView) findViewById(R.id.tv);
        title_tv.setText(bookname);
        title_return = (TextView) findViewById(R.id.tv_left);
        title_return.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        commentList = (ListView) findViewById(R.id.comment_list);


    }

    private void initData() {
        // 书籍ID
        bookid = getIntent().getStringExtra("BookId");

        // The adapter starts with no array, so the list stays empty until the first successful
        // response.
        adapter = new MyAdapter();
        commentList.setAdapter(adapter);

    }

    class MyAdapter extends BaseAdapter {

        private JSONArray commentsArr;

        /**
         * The whole array is replaced rather than appended to. Passing null empties the list
         * through getCount.
         */
        public void setCommentsArr(JSONArray commentsArr) {
            this.commentsArr = commentsArr;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return commentsArr == null ? 0 : commentsArr.length();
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
            // Each row is read by position straight from the array held by the adapter.
            JSONObject comment = commentsArr.optJSONObject(position);
            View v = null;
            if (convertView == null) {
                // A recycled row is reused as it is, so every field below is set again for each
                // position to overwrite what the previous row left.
                v = LayoutInflater.from(context).inflate(R.layout.comment_list_item, null);
            } else {
                v = convertView;
            }
            TextView userName = (TextView) v.findViewById(R.id.comment_item_user);
            RatingBar ratingBar = (RatingBar) v.findViewById(R.id.comment_item_rate);
            TextView date = (TextView) v.findViewById(R.id.comment_item_time);
            TextView content = (TextView) v.findViewById(R.id.comment_item_content);
            View divide = v.findViewById(R.id.comment_item_divide);
            // The divider is hidden on every row, including recycled ones.
            divide.setVisibility(View.GONE);
            userName.setText(comment.optString("username"));
            // A missing or non-numeric "rank" shows no stars.
            ratingBar.setRating((float) comment.optDouble("rank", 0));
            date.setText(comment.optString("time"));
            content.setText(comment.optString("detail"));
            return v;
        }

    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // findView and initData both need the inflated views, so the layout must exist before
        // either is called.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_detail);
        context = this;
        findView();
        initData();
        // The comments are fetched once per creation, and nothing here reloads them on resume.
        requestComments(bookid);

    }

}
