/*
 * Shows the signed-in reader's recall list. A POST carrying the reader barcode fetches a JSON
 * array under "data", and MyAdapter renders it as rows of title, due date and a computed
 * overdue-day count. resultJSONarr is the one piece of shared state: null means nothing is loaded,
 * and onResume, pull-down refresh and the adapter's row count all key off it. Tapping a row posts
 * a renewal for that book and only toasts the server's reply, without reloading the list. findView
 * must run before initDataAndView in onCreateView, ahead of any request, because the callbacks use
 * the spinner, adapter and refresh view.
 */
package com.obrerio.book.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.PullToRefreshView;
import com.obrerio.book.view.UnableScrollListview;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 移动图书馆催还
 */
public class MovLibRecallFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    /**
     * Root inflated in onCreateView; findView looks up every child view from it.
     */
    private View mView;
    /**
     * The hosting activity, captured in onCreate. It is used for colours, toasts, row inflation
     * and as the request context.
     */
    private Context mContext;
    private CircularProgress circular_progress;
    private PullToRefreshView mPullToRefreshView;
    private UnableScrollListview listView;
    /**
     * Parsed "data" array from the last successful fetch. Null means nothing is loaded: onResume
     * then fetches, and getCount reports zero rows.
     */
    private JSONArray resultJSONarr;
    private MyAdapter adapter;

    /**
     * Both refresh listeners point at this fragment, so pulling down calls onHeaderRefresh and
     * pulling up calls onFooterRefresh.
     */
    private void findView() {
        listView = (UnableScrollListview) mView.findViewById(R.id.lv);

        circular_progress = (CircularProgress) mView.findViewById(R.id.circular_progress);
        mPullToRefreshView = (PullToRefreshView) mView.findViewById(R.id.refresh_view);

        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mPullToRefreshView.setHeadBackGroundColor(ContextCompat.getColor(mContext, R.color.rice_white));
        mPullToRefreshView.setFootBackGroundColor(ContextCompat.getColor(mContext, R.color.rice_white));

    }

    private void initDataAndView() {

        // The adapter reads resultJSONarr at bind time, so a later fetch only needs
        // notifyDataSetChanged, not a new adapter.
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * 进行网络请求,返回列表,处理
     */
    private void netRequest() throws JSONException {
        // The spinner stays visible until loadComplete runs from either the failure or the success
        // callback.
        circular_progress.setVisibility(View.VISIBLE);
        JSONObject object = new JSONObject();

        // The bean is read again on every call, so a retry through onReLoad sends whatever barcode
        // MyApp holds at that moment, under the key readerResult.
        LoginBean loginbean = MyApp.getLoginbean();
        object.put("pinstid", "YOUR_PINSTID");
        object.put("readerResult", loginbean.getReaderBarcode());
        HttpUtil.requestForMovLib("http://203.0.113.10:8080/MobileLibrary/RecallController/Recall", HttpRequest.HttpMethod.POST, object.toString(), mContext, new HttpUtil.Callback<JSONObject>() {
            @Override
            public void onFailure(String message) {
                ToastUtil.showToast(mContext, message);
                loadComplete();
            }

            @Override
            public void onReLoad(LoginBean bean) {
                // Retries by rebuilding and resending the whole request; the bean argument is not
                // used.
                try {
                    netRequest();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject object, String response) {
                LogUtils.i("图书催还：" + response);
                // optJSONArray yields null when "data" is absent or not an array. In that case the
                // field stays null and the next onResume fetches again.
                resultJSONarr = object.optJSONArray("data");

                // A missing array and an empty one both count as no records. The adapter is still
                // notified below, so any old rows disappear.
                if (resultJSONarr == null || resultJSONarr.length() == 0) {
                    //返回数据为空
                    ToastUtil.showToast(mContext, "没有催还记录");
                }
                adapter.notifyDataSetChanged();
                loadComplete();
            }
        });
    }

    /**
     * 续借选中的图书
     */
    private void renewBook(final JSONObject obj) throws JSONException {
        // Unlike netRequest, this path never calls loadComplete. Each callback hides the spinner
        // itself, and the pull-down header is left alone.
        circular_progress.setVisibility(View.VISIBLE);
        LoginBean loginbean = MyApp.getLoginbean();
        JSONObject params = new JSONObject();
        params.put("pinstid", "YOUR_PINSTID");
        params.put("readerBarcode", loginbean.getReaderBarcode());
        // Book barcode, department and library are copied from the tapped row's JSON; optString
        // sends an empty string for any missing key.
        params.put("bookBarcode", obj.optString("bookBarcode"));
        params.put("departmentId", obj.optString("departmentId"));
        params.put("libraryId", obj.optString("libraryId"));
        HttpUtil.requestForMovLib("http://203.0.113.10:8080/MobileLibrary/RenewController/Renew", HttpRequest.HttpMethod.POST, params.toString(), mContext, new HttpUtil.Callback<JSONObject>() {
            @Override
            public void onFailure(String message) {
                ToastUtil.showToast(mContext, message);
                circular_progress.setVisibility(View.GONE);
            }

            @Override
            public void onReLoad(LoginBean bean) {
                try {
                    // obj is final and captured, so the retry resends the same book.
                    renewBook(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject object, String response) {
                // The outcome is only reported, with the title on the first line and the server
                // message on the second. The list is not refreshed, so the row stays as it was.
                ToastUtil.showToast(mContext, obj.optString("title") + "\n" + object.optString("message"));
                circular_progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shared end step for list fetches, on success and on failure alike: it hides the spinner and
     * closes the pull-down header.
     */
    protected void loadComplete() {
        circular_progress.setVisibility(View.GONE);
        mPullToRefreshView.onHeaderRefreshComplete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before onCreateView, which needs it for the ContextCompat colours set in
        // findView.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_moving_lib, container, false);
        // findView must come first, because initDataAndView sets the adapter on listView, which
        // findView assigns.
        findView();
        initDataAndView();
        return mView;
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // There is no paging; pulling up only toasts and closes the footer.
        ToastUtil.showToast(mContext, "没有更多记录");
        mPullToRefreshView.onFooterRefreshComplete();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Clearing first keeps the state consistent with "not loaded" if the request fails.
        resultJSONarr = null;
        adapter.notifyDataSetChanged();
        try {
            netRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only while nothing is loaded, so returning to the fragment after a successful
        // load keeps the current rows instead of requesting again.
        if (resultJSONarr == null) {
            try {
                netRequest();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows while resultJSONarr is null, so the list is blank between a clear and the
            // next response.
            return resultJSONarr == null ? 0 : resultJSONarr.length();
        }

        @Override
        public Object getItem(int position) {
            // Always null; rows are read from resultJSONarr by position instead, so nothing may
            // rely on this.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                // Inflated with a null parent. The ViewHolder kept in the tag saves the three
                // lookups when a row is recycled.
                view = LayoutInflater.from(mContext).inflate(R.layout.item_recall_lib, null);
                viewHolder = new ViewHolder();
                viewHolder.titleTv = (TextView) view.findViewById(R.id.tv1);
                viewHolder.dueDateTv = (TextView) view.findViewById(R.id.tv2);
                viewHolder.overdueDaysTv = (TextView) view.findViewById(R.id.tv3);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            //图书名字,应归时间,超期天数

            if (resultJSONarr != null) {
                final JSONObject object = resultJSONarr.optJSONObject(position);
                viewHolder.titleTv.setText(object.optString("title"));
                // A new listener is set on each bind, so a recycled row renews the book now at its
                // position, not the one it first showed.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            renewBook(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                viewHolder.dueDateTv.setText("应还时间：" + object.optString("dueDate"));
                String dateString = object.optString("dueDate");
                // The dueDate must be in "yyyy/MM/dd" form; if it fails to parse, overdueDaysTv is left
                // unchanged and may keep a recycled row's value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                Date now = new Date(System.currentTimeMillis());
                Date dueDate = null;
                try {
                    dueDate = sdf.parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (dueDate != null) {
                    // Whole days since the parsed due date (midnight, default time zone),
                    // truncated toward zero. 1000*3600*24 is 86,400,000 ms, which fits in int. For
                    // example, 36 hours after the due date gives 1, and 12 hours before it gives
                    // 0.
                    long between = (now.getTime() - dueDate.getTime()) / (1000 * 3600 * 24);
                    Log.i("between", String.valueOf(between));
                    // One is added, so those examples show 2 and 1. A due date 36 hours ahead
                    // gives −1 + 1 and shows 0.
                    viewHolder.overdueDaysTv.setText(String.valueOf(between + 1));
                }
            }

            return view;
        }

        private class ViewHolder {
            TextView titleTv;
            TextView dueDateTv;
            TextView overdueDaysTv;
        }
    }
}
