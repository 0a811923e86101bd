/*
 * Shows a book's rating and up to three of its comments, with buttons that open the full list or
 * the screen for writing a comment. setBookInfo stores the book and posts a GetComment request for
 * its id. The reply's commentlist is parsed into NewCommentBean objects, stored back on the book
 * and displayed by setView. MyAdapter reads the comments field directly, so the list changes by
 * replacing that field and notifying the adapter. onCreateView must run before setBookInfo,
 * because setView needs the views and the adapter.
 */
package com.obrerio.book.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.activity.AllcommentsActivity;
import com.obrerio.book.activity.CommentActivity;
import com.obrerio.book.bean.BookInFoBean;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.NewBookInfoBean;
import com.obrerio.book.bean.NewCommentBean;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailCommentFragment extends Fragment implements View.OnClickListener{

	private View view;
	private RatingBar rank_ratingbar;
	private TextView tv_rating;
	private ListView lv_comment;
	private TextView nocomment;
	private Button btn_allcomment; //查看全部评论按钮
	private Button postcomment_btn;//提交评论按钮
	private TextView tv_comment_count; //评论计数
	
	private MyAdapter adapter;
	private NewBookInfoBean newbookInfo;
	private NetRequester mRequest;
	private JSONObject mRequestJson;
	/**
	 * Starts empty so the adapter has a list to count before any reply arrives. It is later
	 * replaced by the parsed reply and then cut to at most three.
	 */
	private List<NewCommentBean> comments=new ArrayList<NewCommentBean>();
	private BookInFoBean bookInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_detail_comment, container, false);

		findView();
		
		initData();
		
		setListener();
		
		return view;
	}

	private void findView() {
		rank_ratingbar = (RatingBar) view.findViewById(R.id.rank_ratingbar);
		tv_rating = (TextView) view.findViewById(R.id.tv_rating);
		tv_comment_count = (TextView) view.findViewById(R.id.tv_comment_count);
		nocomment = (TextView) view.findViewById(R.id.nocomment);
		lv_comment = (ListView) view.findViewById(R.id.lv_comment);
		btn_allcomment = (Button) view.findViewById(R.id.btn_allcomment);
		postcomment_btn = (Button) view.findViewById(R.id.postcomment_btn);
	}
	
	private void initData() {
		adapter = new MyAdapter();
		lv_comment.setAdapter(adapter);
	}
	
	/**
	 * 发送请求，获取评论列表
	 */
	private void sendRequest() {
		mRequest = new NetRequester(getActivity());
		mRequestJson = new JSONObject();
		try {
			// The request carries only the book id taken from the book's ebook data.
			mRequestJson.put("BookId", newbookInfo.getEbookdata().getBookid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mRequest.getDataFromServer("GetComment", HttpRequest.HttpMethod.POST, mRequestJson.toString(), new Callback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response, String json) {
                LogUtils.i("请求到的评论列表："+response.toString());
                JSONArray jsonArray = response.optJSONArray("commentlist");
                comments = JSON.parseArray(jsonArray.toString(), 
                                                                                      NewCommentBean.class);
                // The full parsed list is stored on newbookInfo before setView shortens the field,
                // so the book passed to AllcommentsActivity keeps every comment.
                newbookInfo.setCommentlist(comments);
		        setView();
			}

			@Override
			public void onFailure(String msg) {
				
			}

			@Override
			public void onReLoad(LoginBean loginBean) {
				
			}
		});
	}

	private void setListener() {
		postcomment_btn.setOnClickListener(this);
		btn_allcomment.setOnClickListener(this);
	}

	/**
	 * 设置页面
	 */
	private void setView() {
		//设置评论计数，评论个数
		int size = comments.size();
		// The total is taken before truncation, so the labels show the real count. Example: 7
		// comments leave 3 rows, show (7人评论) and a visible button reading 查看全部评论(7条). With exactly
		// 3 comments the button is hidden.
		if (size>3) {
			comments=comments.subList(0, 3);
		}
		adapter.notifyDataSetChanged();
		//自己定计数
		if (size>0) {
			tv_comment_count.setText("("+size+"人评论)");
		}else {
			// With no comments the counter is hidden and the nocomment message is shown.
			tv_comment_count.setVisibility(View.GONE);
			nocomment.setVisibility(View.VISIBLE);
		}
		//设置查看更多
		if (size<=3) {
			btn_allcomment.setVisibility(View.INVISIBLE);
		}else {
			btn_allcomment.setText("查看全部评论("+size+"条)");
			btn_allcomment.setVisibility(View.VISIBLE);
		}

		//设置评分
		if (newbookInfo.ebookdata.rank!= null && !newbookInfo.ebookdata.rank.equals("")) {
			rank_ratingbar.setRating(Float.valueOf(newbookInfo.ebookdata.rank));
		}else {
			rank_ratingbar.setRating(0);
		}
		tv_rating.setText(rank_ratingbar.getRating()+"分");
	}
	
	/**
	 * 设置数据
	 * @param newbookInfo
	 */
	public void setBookInfo(NewBookInfoBean newbookInfo) {
		LogUtils.i(newbookInfo.toString());
		this.newbookInfo = newbookInfo;
		sendRequest();
	}
	
	/**
	 * 评论适配器
	 *
	 */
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
			// Every row has id 0, so rows are addressed only by position.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflated rows keep their child views in a ViewHolder tag, so recycled rows skip the
			// lookups.
			if (convertView == null) {
				//若没有缓存，加载并缓存布局
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_detailcomment, parent, false);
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
			// Each comment's rank string is parsed as a float for the row's rating bar.
			holder.rb.setRating(Float.parseFloat(comment.getRank()));
			holder.user.setText(comment.getUsername());
			holder.time.setText(comment.getTime());
			holder.comment.setText(comment.getDetail());
			return convertView;
		}
		
		private class ViewHolder {
			RatingBar rb;
			TextView user;
			TextView time;
			TextView comment;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//查看全部评论
		case R.id.btn_allcomment:
		    Intent intent = new Intent(getActivity(), AllcommentsActivity.class);
		    intent.putExtra("bookinfo",newbookInfo);
			startActivity(intent);
			break;
		//评论按钮
		case R.id.postcomment_btn:
			// Posting needs a login. With no login bean, or with login mode 1, only a toast is
			// shown.
			if (MyApp.getLoginbean()==null || MyApp.getLoginbean().getLoginMode()==1) {
				ToastUtil.showToast(getActivity(), "登录后使用该功能");
			}else {
			Intent intentc = new Intent(getActivity(), CommentActivity.class);
			intentc.putExtra("BookId", newbookInfo.getEbookdata().getBookid());
			startActivity(intentc);
			}
			break;
		default:
			break;
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the current comments field whenever the fragment resumes.
        adapter.notifyDataSetChanged();
    }
}
