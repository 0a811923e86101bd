/*
 * Lists the schools in one city and returns the chosen one to the screen that opened it. onCreate
 * reads the city name from the Intent, binds the views, posts the name to the server and wires the
 * clicks. Unlike the province list, no adapter is attached until a response arrives; each outcome
 * calls resetAdapter, which builds a new MyAdapter and sets it on the ListView. The adapter and
 * the click handler both read schoolbeanList, so a tap returns the SchoolBean shown in that row
 * with result code 1.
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
 * @类名:LibraryListActivity
 * @描述:点了某一城市,展示该城市的学校
 *
 ***************************************/
public class LibraryListActivity extends AppCompatActivity {

    TextView tv_left;
    private Context context;
    private CircularProgress circular_progress;
    private ListView library_detail;
    private MyAdapter adapter;
    TextView tv;
    /**
     * City name from the cityname extra; it is used both as the title and as the request value.
     */
    private String cityName=null;
    protected SchoolBean[] schoolbeanList;
    /**
     * Filled in step with schoolbeanList, one name per school, and emptied by resetAdapter(true);
     * the adapter itself reads schoolbeanList instead.
     */
    private String[] libraryNameList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.librarylist_detail);
        context = this;
        Intent intent = getIntent();
        cityName = intent.getStringExtra("cityname");
        findView();
        // No adapter is attached before this request, so the list stays blank until a callback
        // calls resetAdapter.
        getAroundSchoolListFromServer(cityName);
        setListener();
    }

    private void findView() {
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv = (TextView) findViewById(R.id.tv);
        library_detail = (ListView) findViewById(R.id.library_detail);
        circular_progress = (CircularProgress) findViewById(R.id.circular_progress_detail);
        tv.setText(cityName);
        circular_progress.setVisibility(View.VISIBLE);
    }


    /**
     * 从服务器获取所选城市的学校列表
     */
    private void getAroundSchoolListFromServer(String cityname) {
        HttpUtils httpUtils = MyApp.getHttpUtils();
        String requestUrl = "http://www.library-app.example/api" + Globle.SPLICE_API + "GetServerListByCityName";
        // The body is built by concatenation; a city name of Hangzhou gives
        // {"CityName":"Hangzhou"}.
        String result = "{\"CityName\":" + "\"" + cityname + "\"}";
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
        httpUtils.send(HttpRequest.HttpMethod.POST, requestUrl, requestParams,
                new RequestCallBack<String>() {


                    @Override
                    public void onFailure(HttpException error, String msg) {
                        circular_progress.setVisibility(View.GONE);
                        LogUtils.i("失败"+msg+error.getExceptionCode());
                        toast("获取数据失败！");
                        // Even on failure a new adapter is set, and its rows follow
                        // schoolbeanList, so results from an earlier load would still show.
                        resetAdapter(true);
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
                                if (jsonArray.length() > 0) {
                                    // Both arrays get the response's length, so index i in each
                                    // one refers to the same school.
                                    schoolbeanList = new SchoolBean[jsonArray.length()];
                                    libraryNameList = new String[jsonArray.length()];
                                    String Ruid = null;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Ruid = jsonArray.getJSONObject(i).optString("Ruid");
                                        String SchoolName = jsonArray.optJSONObject(i).optString("SchoolName");
                                        String ServerName = jsonArray.optJSONObject(i).optString("ServerName");
                                        String MODIFIERID = jsonArray.optJSONObject(i).optString("MODIFIERID");
                                        // fastjson maps the whole entry onto a SchoolBean, and
                                        // that object is what a tap on this row returns.
                                        schoolbeanList[i] = JSON
                                                .parseObject(
                                                        jsonArray.optJSONObject(i).toString(),
                                                        SchoolBean.class);
                                        LogUtils.i(schoolbeanList[i].toString());

                                        libraryNameList[i] = SchoolName;
                                    }
                                    // false keeps the names just filled in libraryNameList.
                                    resetAdapter(false);
                                } else {
                                    toast("暂无学校!");
                                    resetAdapter(true);
                                }
                            } else {
                                toast(jsonObject.getString("text"));
                                resetAdapter(true);
                            }
                        } catch (JSONException e) {
                            // A malformed response is only logged; the spinner is already hidden
                            // and no adapter is set.
                            e.printStackTrace();
                        }
                    }

                });
    }

    /**
     * Builds a fresh adapter on every call instead of notifying the old one. A true flag first
     * replaces libraryNameList with an empty array, but the row count still follows
     * schoolbeanList.
     */
    private void resetAdapter(boolean flag) {

        if (flag) {
            libraryNameList = new String[0];
        }
        try {
            adapter = new MyAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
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
                // Every tap returns the school directly with result code 1; this list has no
                // web-login branch.
                Intent intent = new Intent();
                intent.putExtra("school", schoolbeanList[position]);
                LibraryListActivity.this.setResult(1, intent);
                finish();
            }
        });
    }

    /**
     * Same row logic as the province list: every call reads schoolbeanList, and no data is copied
     * into the adapter.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until a non-empty response has filled schoolbeanList.
            if (schoolbeanList == null) {
                return 0;
            }
            return schoolbeanList.length;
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
            // its tag saves the lookup on recycled rows.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 吐司信息.
     */
    private void toast(String msg) {
        // Shows a short message using this activity as the Context.
        ToastUtil.showToast(context, msg);
    }

}
