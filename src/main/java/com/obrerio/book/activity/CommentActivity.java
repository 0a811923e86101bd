/*
 * Lets the user rate a book and write a comment about it, then posts both to the server. onCreate
 * binds the views, reads BookId from the intent and wires the listeners. The rating listener
 * labels whole-star values. The commit button validates the input, builds a JSON body by hand and
 * sends it under "AddPersonal". On success the screen closes; when the login is renewed, the whole
 * request is rebuilt and sent again.
 */
package com.obrerio.book.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.book.R;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.utils.HttpUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.ToastUtil;

import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity {
	private RatingBar postcomment_rate;
	private TextView postcomment_rating_tv;
	private EditText postcomment_et;
	private Button commit_btn;
	/**
	 * Holds the activity itself; toasts and the HTTP call use it.
	 */
	private CommentActivity context;
	private TextView title_tv;
	private TextView return_tv;
	private String mBookId;

	private void findView() {
		title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText("写评论");
		return_tv = (TextView) findViewById(R.id.return_tv);
		postcomment_rate = (RatingBar) findViewById(R.id.postcomment_rate);
		postcomment_rating_tv = (TextView) findViewById(R.id.postcomment_rating_tv);
		postcomment_et = (EditText) findViewById(R.id.postcomment_et);
		commit_btn = (Button) findViewById(R.id.commit_btn);
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.comment_layout);
		super.onCreate(savedInstanceState);
		context = this;
		findView();
		initData();
		setListener();
	}

	private void initData() {
		mBookId = getIntent().getStringExtra("BookId");
		// 让评分条可以点击
		postcomment_rate.setIsIndicator(false);

	}

	private void postCommentRequest(final String bookid) {
		String content = postcomment_et.getText().toString().trim();
		// A rating of 0 means no star was chosen. The rating is checked before the text, so a
		// blank, unrated form only reports the missing rating.
		if (postcomment_rate.getRating() == 0) {
			ToastUtil.showToast(context, "请给一个评分吧");
		} else if (content.length() < 5) {
			ToastUtil.showToast(context, "评论不能少于5个字");
		} else {
			// The body lacks the opening brace and first quote, which are added at the call below.
			// Only the comment text is escaped by JSONObject.quote; the rating is a float and is
			// sent as text such as "4.0".
			String body = "SessionId\":\""
					+ MyApp.getLoginbean().getSessionID() + "\",\"BookId\":\""
					+ bookid + "\",\"Content\":" + JSONObject.quote(content) + ",\"Rank\":\""
					+ postcomment_rate.getRating()
					+ "\",\"Condition\":\"Comments\",\"version \":\""
					+ MyApp.getAndroidVersion() + "\",\"networktype\":\""
					+ NetUtils.getNetTypeForLog(context) + "\"";

			HttpUtil.getDataFromServer("{\"" + body + "}",
					"AddPersonal", context,

					new HttpUtil.Callback<Object>() {

						@Override
						public void onFailure(String msg) {
							Toast.makeText(context, "发表评论失败!" + msg,
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onReLoad(LoginBean loginBean) {
							// Recursing rereads the text field and MyApp.getLoginbean(), so the
							// retried body carries whatever session MyApp holds at that point.
							postCommentRequest(bookid);
						}

						@Override
						public void onSuccess(Object t, String resultStr) {
							Toast.makeText(context, "发表评论成功!", Toast.LENGTH_SHORT)
									.show();
							finish();
						}

					}, Object.class);
		}
	}

	private void setListener() {
		return_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		postcomment_rate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Only exact whole values from 1 to 5 get a label; 0 and any fractional rating
				// show the waiting prompt.
				if (ratingBar.getRating() == 5.f) {
					postcomment_rating_tv.setText("力荐");
				} else if (ratingBar.getRating() == 4.f) {
					postcomment_rating_tv.setText("推荐");
				} else if (ratingBar.getRating() == 3.f) {
					postcomment_rating_tv.setText("还行");
				} else if (ratingBar.getRating() == 2.f) {
					postcomment_rating_tv.setText("较差");
				} else if (ratingBar.getRating() == 1.f) {
					postcomment_rating_tv.setText("很差");
				} else {
					postcomment_rating_tv.setText("等你评分");
				}
			}
		});
		commit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postCommentRequest(mBookId);
			}
		});

	}
}
