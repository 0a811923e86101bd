/*
 * Shows every school under one province and returns the chosen one to the screen that opened it.
 * onCreate reads the province id and display name from the Intent, binds the views, attaches an
 * empty adapter, starts the server request and wires the clicks. The response fills
 * schoolbeanList, which the adapter reads for its row count and row text, so each outcome calls
 * notifyDataSetChanged. A tapped school either goes straight back with result code 1, or first
 * opens WebLoginActivity, whose successful third-party login result is passed back up.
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
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.bean.SchoolBean;
import com.obrerio.book.utils.Globle;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*************************************
 * @类名:LibraryInProvinceActivity
 * @描述:点了某一省,展示该省下面所有的学校(某一省下的所有地级市对应的所有的学校)
 *
 ***************************************/
public class LibraryInProvinceActivity extends AppCompatActivity {

    TextView tv_left;
    /**
     * Province id taken from the province extra; it is sent to the server as the cityid value.
     */
    private String province = null;
    /**
     * Shown as the screen title.
     */
    private String provinceName = null;
    private Context context;
    private CircularProgress circular_progress;
    private ListView library_detail;
    private MyAdapter adapter;
    TextView tv;
    /**
     * Null until the first non-empty successful response; both the adapter and the item click
     * handler index into it by list position.
     */
    protected SchoolBean[] schoolbeanList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.librarylist_detail);
        context = this;
        Intent intent = getIntent();
        province = intent.getStringExtra("province");
        provinceName = intent.getStringExtra("provincename");
        findView();
        // initData must run before the request so the adapter already exists when a callback calls
        // notifyDataSetChanged.
        initData();
        getSchoolListFromServer(province);
        setListener();
    }

    private void findView() {
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv = (TextView) findViewById(R.id.tv);
        library_detail = (ListView) findViewById(R.id.library_detail);
        circular_progress = (CircularProgress) findViewById(R.id.circular_progress_detail);
        tv.setText(provinceName);
        // The spinner shows from the start and is hidden again in both callbacks.
        circular_progress.setVisibility(View.VISIBLE);
    }

    /**
     * 从服务器获取某个省下面的所有的学校,展示在ListView里面
     *
     * @param cityid
     */
    private void getSchoolListFromServer(String cityid) {

        HttpUtils httpUtils = MyApp.getHttpUtils();
        // The body is a one-key JSON object built by concatenation; a province id of 12 gives
        // {"cityid":"12"}.
        String result = "{\"cityid\":" + "\"" + cityid + "\"}";
        RequestParams requestParams = new RequestParams();
        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(result, "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        LogUtils.i("" + result);
        // The content type marks the UTF-8 body as JSON for the server.
        stringEntity.setContentType("application/json");
        requestParams.setBodyEntity(stringEntity);
        // The request address is the API base, then Globle.SPLICE_API, then the action name.
        String requrl = "http://www.library-app.example/api" + Globle.SPLICE_API + "GetServerList";
        httpUtils.send(HttpRequest.HttpMethod.POST, requrl, requestParams,
                new RequestCallBack<String>() {


                    @Override
                    public void onFailure(HttpException error, String msg) {
                        circular_progress.setVisibility(View.GONE);
                        LogUtils.i("失败"+msg+error.getExceptionCode());
                        toast("获取数据失败！");
                        // The list keeps whatever schoolbeanList already holds, which is no rows
                        // if nothing has loaded yet.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        circular_progress.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            // Only code 1 counts as success; any other code shows the server's
                            // text field.
                            if (jsonObject.getInt("code") == 1) {
                                JSONArray jsonArray = jsonObject.getJSONArray("serverlist");
                                if (jsonArray.length()>0) {
                                    // The array is sized to the response, and fastjson turns each
                                    // entry's JSON into a SchoolBean at the same index.
                                    schoolbeanList = new SchoolBean[jsonArray.length()];
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        schoolbeanList[i] = JSON
                                                .parseObject(
                                                        jsonArray.optJSONObject(i).toString(),
                                                        SchoolBean.class);
                                        LogUtils.i(schoolbeanList[i].toString());
                                    }
                                    adapter.notifyDataSetChanged();
                                }else {
                                    // An empty list leaves schoolbeanList as it was before.
                                    toast("暂无学校!");
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                toast(jsonObject.getString("text"));
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // A malformed response is only logged; the spinner is already hidden
                            // and the list is unchanged.
                            e.printStackTrace();
                        }
                    }

                });
    }

    // 初始化数据
    private void initData() {
        adapter = new MyAdapter();
        library_detail.setAdapter(adapter);
    }

    // 点击事件
    private void setListener() {
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        library_detail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The chosen SchoolBean travels as the school extra on either path below.
                Intent intent = new Intent();
                intent.putExtra("school", schoolbeanList[position]);
                // An ifurl value of 1 sends the user through WebLoginActivity first, and its
                // result arrives in onActivityResult with request code 0.
                if(schoolbeanList[position].getIfurl()==1){
                    intent.setClass(context, WebLoginActivity.class);
                    startActivityForResult(intent,0);
                }else{
                    // The caller receives result code 1 with the school extra, and this screen
                    // closes.
                    LibraryInProvinceActivity.this.setResult(1, intent);
                    finish();
                }

            }
        });
    }

    /**
     * The adapter keeps no data of its own and reads schoolbeanList on every call, so replacing
     * that array and notifying is enough to refresh the rows.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // No rows are shown until a non-empty response has filled the array.
            if(schoolbeanList==null){
                return 0;
            }else{
                return schoolbeanList.length;

            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the school's name rather than the SchoolBean.
            return schoolbeanList[position].getSchoolName();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        class ViewHolder {
            TextView library_list_detail;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A row view is inflated only when none is offered for reuse; the ViewHolder kept in
            // its tag saves the findViewById lookup on recycled rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_librarylist_detail, null);
                viewHolder.library_list_detail = (TextView) convertView.findViewById(R.id.library_list_detail);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.library_list_detail.setText(schoolbeanList[position].getSchoolName());
            return convertView;
        }
    }

    private void toast(String msg) {
        ToastUtil.showToast(context, msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i("requestCode:"+requestCode +"   resultCode:"+resultCode);
        // Only a successful third-party login is passed up with its data; any other result keeps
        // this list open for another choice.
        if(resultCode==WebLoginActivity.THIRD_PARTY_LOGIN_OK){
            setResult(resultCode, data);
            finish();
        }
    }
}
