/*
 * Lists six personal entries (borrowing, recommendations, favorites, comments, corrections,
 * reservations) and opens the matching activity when a row is tapped. The private adapter draws
 * each row from two parallel arrays, and the click listener maps row position to an activity
 * class, so the array order and the switch cases must agree.
 */
package com.obrerio.book.activity;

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

public class MyBookInfoActivity extends AppCompatActivity {
    /**
     * Used by the adapter to inflate rows and by the click listener to build intents.
     */
    private MyBookInfoActivity mContext;
    //初始化控件
    private TextView tv_left;
    private TextView textView;
    private ListView listView;

    private MyBookInfoAdapter adapter;

    private void findView() {
        textView = (TextView) findViewById(R.id.tv);
        textView.setText(R.string.title_activity_my_book_info);

        listView = (ListView) findViewById(R.id.lv);
        tv_left = (TextView) findViewById(R.id.tv_left);
    }

    private void initDataAndAdapter() {
        adapter = new MyBookInfoAdapter();
        listView.setAdapter(adapter);
    }

    private void setListener() {
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBookInfoActivity.this.finish();
            }
        });

        //点击ListView的item界面跳转
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Positions 0 to 5 follow the order of the adapter arrays; any other position
                // starts nothing.
                switch (position) {
                    case 0:
                        intent = new Intent(mContext, MyBorrowActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(mContext, MyRecommendActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(mContext, MyFavoritesActivity.class);
                        startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent(mContext, MyCommentsActivity.class);
                        startActivity(intent);
                        break;
                    case 4:
                        intent = new Intent(mContext, MyCorrectionActivity.class);
                        startActivity(intent);
                        break;
                    case 5:
                        intent = new Intent(mContext, MyReserveActivity.class);
                        startActivity(intent);
                        break;

                }

            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_book_info);
        // Assigned before initDataAndAdapter, because getView inflates with mContext.
        mContext = this;

        findView();
        initDataAndAdapter();
        setListener();
    }

    private class MyBookInfoAdapter extends BaseAdapter {
        /**
         * images and names are parallel; getCount uses the length of images, so names needs at
         * least as many entries.
         */
        private int images[] = {R.drawable.myborrow, R.drawable.myrecommend, R.drawable.mycollect, R.drawable.mycommet, R.drawable.mymistake, R.drawable.myreserve};
        private String names[] = {"我的借阅", "我的荐购", "我的收藏", "我的评论", "我的纠错", "我的预约"};

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object getItem(int position) {
            // No item object exists; getItemId returns the position, which is the only identity a
            // row has.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // New rows are inflated once and store their holder in the tag, and recycled rows
            // reuse that holder; both paths rebind the icon and text for the current position.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_my_book_info, null);
                holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.iv);
                holder.tv = (TextView) convertView.findViewById(R.id.tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.iv.setImageResource(images[position]);
            holder.tv.setText(names[position]);

            return convertView;
        }

        private class ViewHolder {
            ImageView iv;
            TextView tv;
        }
    }
}
