/*
 * Shows the books that belong to one banner, fetches them from the server each time the screen
 * resumes, and opens a book's detail screen when its row is tapped. The banner id and an optional
 * title come from the intent. onCreate sets up an adapter over a JSON array that starts as null,
 * and the request callback later replaces that array and refreshes the list. The adapter reads
 * book fields straight from the JSON objects, and a tap converts the tapped object into a
 * NewBookBean for the detail screen.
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

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.http.client.HttpRequest;
import com.obrerio.book.R;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.NewBookBean;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerDetailActivity extends AppCompatActivity {

    private MyApp app;
    private Context mContext;
    /**
     * Null until the first successful response. getCount treats null as zero rows, so the list
     * stays empty until data arrives.
     */
    private JSONArray booksJSONArr;
    /**
     * Banner id from the intent; when it is absent, requestForBooks sends no request at all.
     */
    private String ruid;
    private ListView lv;
    private MyAdapter adapter;
    private CircularProgress circular_progress;
    private String titlename;
    private TextView tv,tv_left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_banner_detail);
        app = (MyApp) getApplicationContext();
        mContext = this;
        ruid = getIntent().getStringExtra("ruid");
        titlename = getIntent().getStringExtra("titlename");
        findView();
        initDataAndAdapter();
        setListener();
    }
    private void findView(){
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv = (TextView) findViewById(R.id.tv);
        // Without a titlename extra, the title view keeps the text from the layout.
        if (titlename != null){
            tv.setText(titlename);
        }
        lv = (ListView) findViewById(R.id.lv);
        circular_progress = (CircularProgress) findViewById(R.id.circular_progress);
    }

    private void getBookListOfBannerid(final String pinstid, final String bannerruid) {
        // The body is built by string concatenation, so each id is placed between quotes exactly
        // as given. For example, pinstid "" and bannerruid abc give
        // {"pinstruid":"","bannerruid":"abc"}.
        String jsonparam = "{\"pinstruid\":\""+pinstid+"\",\"bannerruid\":\""+bannerruid+"\"}";
        HttpUtil.getDataFromServer("BannerBook", HttpRequest.HttpMethod.POST,
                jsonparam, mContext,
                new HttpUtil.Callback<JSONObject>() {
                    @Override
                    public void onFailure(String message) {
                        ToastUtil.showToast(mContext, message);
                    }

                    @Override
                    public void onReLoad(LoginBean loginBean) {
                        MyApp.setLoginbean(loginBean);
                        getBookListOfBannerid(pinstid, bannerruid);
                    }

                    @Override
                    public void onSuccess(JSONObject result, String message) {
                        // A response without EBookDataList gives null from optJSONArray, which the
                        // adapter then shows as an empty list.
                        booksJSONArr = result.optJSONArray("EBookDataList");
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    private void initDataAndAdapter() {
        adapter = new MyAdapter();
        lv.setAdapter(adapter);
    }

    private class MyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return booksJSONArr == null ? 0 : booksJSONArr.length();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the book; the code here reads booksJSONArr
            // directly instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_banner_detail,null);
                holder = new ViewHolder();
                holder.cover_iv =  (ImageView) convertView.findViewById(R.id.cover_iv);
                holder.bookname_tv = (TextView) convertView.findViewById(R.id.bookname_tv);
                holder.introduce_tv = (TextView) convertView.findViewById(R.id.introduce_tv);
                holder.author_tv = (TextView) convertView.findViewById(R.id.author_tv);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // The cover loads asynchronously through the app's shared image loader, with the
            // shared display options and listener. The texts use optString, so a missing field
            // shows as empty text.
            MyApp.getImageLoader().displayImage(booksJSONArr.optJSONObject(i).optString("pic"),
                    holder.cover_iv, MyApp.getOptions(), MyApp.getDisplayListener());
            holder.bookname_tv.setText(booksJSONArr.optJSONObject(i).optString("bookname"));
            holder.author_tv.setText(booksJSONArr.optJSONObject(i).optString("author"));
            holder.introduce_tv.setText(booksJSONArr.optJSONObject(i).optString("introduce"));
            return convertView;
        }

        private class ViewHolder {
            ImageView cover_iv;
            TextView introduce_tv,author_tv,bookname_tv;
        }
    }

    /**
     * 如果获取不到就停在这个页面吧
     */
    private void requestForBooks() {
        // 用户信息可能还没有，要判断一下为空
        if(ruid != null){
            // With no login bean yet, the request still goes out, using an empty pinst id.
            if(MyApp.getLoginbean() == null){
                getBookListOfBannerid("", ruid);
            }else{
                getBookListOfBannerid(MyApp.getLoginbean().getPinstId(), ruid);
            }
        }
    }



    private void setListener(){

        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(mContext,NewDetailActivity.class);
                // fastjson parses the tapped JSON object's text into a NewBookBean, and the detail
                // screen receives it under the key book.
                NewBookBean bean = JSON.parseObject(booksJSONArr.optJSONObject(i).toString(), NewBookBean.class);
                intent.putExtra("book",bean);
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Because the fetch runs in onResume, the list is reloaded each time the screen returns to
        // the foreground, not only when it is created.
        requestForBooks();
    }
}
