/*
 * Lists every comment of a book passed in through the intent, and lets a logged-in user open the
 * screen for writing a new comment. onCreate reads the book first, then looks up the views,
 * attaches a ListView adapter over the shared comments list, and finally wires the write-comment
 * click. The adapter keeps no data of its own; it always reads whatever list initData assigned.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.bean.NewBookInfoBean;
import com.obrerio.book.bean.NewCommentBean;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.TitleLayout;

import java.util.ArrayList;
import java.util.List;

public class AllcommentsActivity extends AppCompatActivity {
    private Context context;
    private ListView lv_comment;
    private TextView et_content;
    private TitleLayout titlelayout;
    /**
     * Starts empty, but initData replaces it with the list held by the book; the adapter reads
     * this field on every call.
     */
    private List<NewCommentBean> comments = new ArrayList<>();
    private NewBookInfoBean bookInfo;
    private MyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allcomments_layout);
        context = this;
        initData();
        findView();
        initListView();
        setListener();
    }

    private void findView(){
        lv_comment = (ListView) findViewById(R.id.lv_comment);
        titlelayout = (TitleLayout) findViewById(R.id.titlelayout);
        et_content = (TextView) findViewById(R.id.et_content);
        titlelayout.setTitle("用户评论");
    }

    private void initData(){
        // The bookinfo extra must hold a serialized NewBookInfoBean. If it is absent,
        // getSerializableExtra gives null and the next line throws.
        bookInfo = (NewBookInfoBean) getIntent().getSerializableExtra("bookinfo");
        comments = bookInfo.getCommentlist();
        // An empty comment list shows a toast and closes the screen. finish() only queues the
        // close, so onCreate still goes on to build the views and an empty adapter.
        if(comments.size() == 0){
            // The toast uses the application object rather than this activity, which is about to
            // finish.
            ToastUtil.showToast(MyApp.getApp(),"没有更多评论了");
            finish();
        }
    }

    private void initListView(){
        adapter = new MyAdapter();
        lv_comment.setAdapter(adapter);
    }

    // 点击用户评论跳转到用户评论事件
    private void setListener(){
        et_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Users with no login bean, or with login mode 1, get a toast instead. Any other
                // mode opens CommentActivity.
                if(MyApp.getLoginbean() == null || MyApp.getLoginbean().getLoginMode() == 1){
                    // 提示登录后才能使用
                    ToastUtil.showToast(context,"登录后使用该功能");
                }else {
                    // 打开评论界面
                    Intent intent = new Intent(context,CommentActivity.class);
                    // The comment screen receives the book's id under the key BookId.
                    intent.putExtra("BookId",bookInfo.getEbookdata().getBookid());
                    startActivity(intent);
                }
            }
        });
    }


    class MyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A row is inflated and its child views cached in a ViewHolder tag
            // only when the list offers no old view; otherwise the cached holder is reused and
            // only the rating and texts are reset.
            if(convertView == null){
                convertView = LayoutInflater.from(AllcommentsActivity.this).inflate(R.layout.item_detailcomment,parent,false);
                holder = new ViewHolder();
                holder.rb = (RatingBar) convertView.findViewById(R.id.rb);
                holder.user = (TextView) convertView.findViewById(R.id.user);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.comment = (TextView) convertView.findViewById(R.id.comment);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            NewCommentBean comment = comments.get(position);
            // The rank arrives as a string and is parsed to a float for the stars, so "4" becomes
            // 4.0 stars. A non-numeric rank throws NumberFormatException here, and a null rank
            // throws NullPointerException.
            holder.rb.setRating(Float.parseFloat(comment.getRank()));
            holder.user.setText(comment.getUsername());
            holder.time.setText(comment.getTime());
            holder.comment.setText(comment.getDetail());
            return convertView;
        }

        private class ViewHolder{
            RatingBar rb;
            TextView user,time,comment;
        }
    }

}
