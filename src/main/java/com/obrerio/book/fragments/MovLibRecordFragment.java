/*
 * Shows the signed-in reader's borrowing records. A POST with the reader barcode fetches a JSON
 * array under "data", and MyAdapter draws each entry as a title and due date with a renew button.
 * resultJSONarr is shared between the request callbacks, the lifecycle methods and the adapter,
 * and null means not yet loaded. Pressing renew posts that book's barcode, department and library.
 * When the reply passes the success check, the list is cleared and fetched again. findView must
 * run before initDataAndView, and both before any request, since the callbacks use the spinner,
 * adapter and refresh view.
 */
package com.obrerio.book.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 移动图书馆借阅记录
 */
public class MovLibRecordFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    private View mView;
    private Context mContext;
    private CircularProgress circular_progress;
    private PullToRefreshView mPullToRefreshView;
    private UnableScrollListview listView;
    /**
     * Holds the last fetched "data" array. onResume fetches only while it is null, and the adapter
     * shows zero rows then.
     */
    private JSONArray resultJSONarr;
    private MyAdapter adapter;
    /**
     * Prefix placed before each row's due date.
     */
    private String SHOULD_RETURN_TIME = "应还时间:";
    /**
     * Label given to each row's button once, when the row is first inflated.
     */
    private String RENEW = "续借";

    /**
     * Registers this fragment for both pull directions and sets the header and footer backgrounds;
     * mContext must already be set.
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

        adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * 进行网络请求,返回列表,处理
     */
    private void netRequest() throws JSONException {
        circular_progress.setVisibility(View.VISIBLE);
        JSONObject object = new JSONObject();
        MyApp.getLoginbean();
        object.put("pinstid", "YOUR_PINSTID");
        // The bean is fetched on every call, so a retry through onReLoad sends the current
        // barcode, under the key readerResult.
        object.put("readerResult", MyApp.getLoginbean().getReaderBarcode());
        HttpUtil.requestForMovLib("http://203.0.113.10:8080/MobileLibrary/RecordController/Record", HttpRequest.HttpMethod.POST, object.toString(), mContext, new HttpUtil.Callback<JSONObject>() {
            @Override
            public void onFailure(String message) {
                ToastUtil.showToast(mContext, message);
                loadComplete();
            }

            @Override
            public void onReLoad(LoginBean bean) {
                // The bean argument goes unused; the whole request is rebuilt and sent again.
                try {
                    netRequest();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject object, String response) {
                LogUtils.i("借阅记录：" + response);
                // Replaces the held array in full; nothing is appended across fetches.
                resultJSONarr = object.optJSONArray("data");

                if (resultJSONarr.length() == 0) {
                    //返回数据为空
                    ToastUtil.showToast(mContext, "没有借阅记录");
                }
                // Redraws from the new array; loadComplete then hides the spinner and closes the
                // pull-down header.
                adapter.notifyDataSetChanged();
                loadComplete();
            }
        });
    }

    /**
     * 续借选中的图书
     */
    private void renewBook(final JSONObject obj) throws JSONException {
        // Only the renewal callbacks hide the spinner again; a renewal never touches the pull-down
        // header.
        circular_progress.setVisibility(View.VISIBLE);
        LoginBean loginbean = MyApp.getLoginbean();
        JSONObject params = new JSONObject();
        params.put("pinstid", "YOUR_PINSTID");
        params.put("readerBarcode", loginbean.getReaderBarcode());
        // Book fields come from the row's JSON; optString sends an empty string for any missing
        // key.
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
                // Success is decided only by the reply's message being exactly 10 characters long.
                // Any other message is toasted under the title, which is wrapped in 《》 marks.
                if (object.optString("message").length() == 10) {
                    ToastUtil.showToast(mContext, "续借成功");
                    // Clearing before netRequest means a later onResume still fetches if this
                    // request fails. The notify below then redraws from whatever the array holds
                    // at that moment.
                    resultJSONarr = null;
                    try {
                        netRequest();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtil.showToast(mContext, "《" + obj.optString("title") + "》" + "\n" + object.optString("message"));
                }
                adapter.notifyDataSetChanged();
                circular_progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * End step for list fetches, on success and on failure; renewals hide the spinner themselves
     * instead.
     */
    protected void loadComplete() {
        circular_progress.setVisibility(View.GONE);
        mPullToRefreshView.onHeaderRefreshComplete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held for the fragment's life and needed by findView, row inflation and toasts.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_moving_lib, container, false);
        findView();
        initDataAndView();
        return mView;
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Records arrive in one response, so pulling up only reports that there are no more and
        // closes the footer.
        ToastUtil.showToast(mContext, "没有更多记录");
        mPullToRefreshView.onFooterRefreshComplete();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Cleared so a later onResume fetches again if this request fails. The adapter is not
        // notified here, so old rows stay visible until a response arrives.
        resultJSONarr = null;
        try {
            netRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Loads on first display and after any clear; a loaded list is kept when the fragment
        // resumes.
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
            // Zero rows until an array is held.
            return resultJSONarr == null ? 0 : resultJSONarr.length();
        }

        @Override
        public Object getItem(int position) {
            // Always null; bind code indexes resultJSONarr directly.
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
                // Row views are looked up once and kept in the tag. The button label is set here,
                // not on every bind.
                view = LayoutInflater.from(mContext).inflate(R.layout.item_moving_lib, null);
                viewHolder = new ViewHolder();
                viewHolder.titleTv = (TextView) view.findViewById(R.id.tv1);
                viewHolder.tv2 = (TextView) view.findViewById(R.id.tv2);
                viewHolder.tv3 = (TextView) view.findViewById(R.id.tv3);
                viewHolder.tv4 = (TextView) view.findViewById(R.id.tv4);
                viewHolder.dueDateTv = (TextView) view.findViewById(R.id.tv5);
                viewHolder.renewBt = (Button) view.findViewById(R.id.bt);
                viewHolder.renewBt.setText(RENEW);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            if (resultJSONarr != null) {
                final JSONObject obj = resultJSONarr.optJSONObject(position);
                viewHolder.titleTv.setText(obj.optString("title"));
                // tv2 and tv3 are hidden on every bind, so recycled rows never show them; tv4 is
                // looked up but never written.
                viewHolder.tv2.setVisibility(View.GONE);
                viewHolder.tv3.setVisibility(View.GONE);
                viewHolder.dueDateTv.setText(SHOULD_RETURN_TIME + obj.optString("dueDate"));
                // The listener is replaced on each bind, so the button renews the book now at this
                // position, even on a recycled row.
                viewHolder.renewBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            renewBook(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            return view;
        }

        private class ViewHolder {
            TextView titleTv;
            TextView tv2;
            TextView tv3;
            TextView tv4;
            TextView dueDateTv;
            Button renewBt;
        }
    }
}
