/*
 * Supplies the bookshelf list or grid with one cell per book plus one trailing cell that shows a
 * placeholder cover. For each book, getView binds a ViewHolder that shows download or reading
 * status, picks a remaining-time label from the book type, and in manager mode wires a checkbox
 * that updates the activity's select-all text and button counts. It also attaches a weak reference
 * to that holder to the book's download callback. The shared downloadRequestCallBack, built in the
 * constructor, uses that reference to refresh the one holder and then the whole adapter as
 * progress arrives. resumeDownload restarts a download and asks first when on a mobile network.
 */
package com.obrerio.book.adapter;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.obrerio.book.R;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.activity.BookShelfActivity;
import com.obrerio.book.activity.ManagerCallBack;
import com.obrerio.book.bean.Book;
import com.obrerio.book.utils.DownloadRequestCallBack;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.view.CircularProgressBar;
import com.obrerio.book.view.CustomImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

public class BookShelfAdapter extends BaseAdapter {

	/**
	 * The owning activity, used for inflating views, loading resources and files, and directly
	 * changing its select-all label and delete and return buttons.
	 */
	private BookShelfActivity mInstance;
	/**
	 * Set to false while a checkbox change is being handled and back to true once the selection
	 * state has been updated.
	 */
	public boolean chooseFlag = true;
	/**
	 * Becomes true when a check leaves every book selected, and false after any uncheck.
	 */
	public boolean isAllSelect = false;
	/**
	 * When true, each book cell shows its selection checkbox. The placeholder cell never shows
	 * one.
	 */
	public boolean isInBookManagerMode = false;

	/**
	 * Books in display order, where position i shows list.get(i) and position list.size() is the
	 * placeholder. A null list leaves only the placeholder.
	 */
	public List<Book> list;

	public BookShelfAdapter(BookShelfActivity mInstance) {
		this.mInstance = mInstance;

		// One callback serves every row and every download. Its userTag is replaced in getView
		// with the holder currently showing that book, so refreshes reach whichever recycled view
		// holds the book now.
		downloadRequestCallBack = new DownloadRequestCallBack() {

			// 刷新单条
			@Override
			public void refreshListItem() {
				// userTag stays null until getView has attached a holder for a book with an active
				// download handler.
				if (this.userTag != null) {

					@SuppressWarnings("unchecked")
					WeakReference<ViewHolder> container = (WeakReference<ViewHolder>) this.userTag;
					try {
						// A weak reference lets a holder be collected once its view is gone. A
						// null result simply skips the refresh.
						ViewHolder holder = container.get();
						if (holder != null) {
							holder.refresh();
							// After updating the single holder, notifyDataSetChanged rebinds every
							// visible cell so labels and rings stay consistent.
							notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		};

	}

	/**
	 * 剩余的秒数
	 */
	private long duBaojiRemainSeconds(Book book) {
		// Takes 30 days in seconds (86400 × 30 = 2,592,000) and subtracts the seconds elapsed
		// since addtime, which is in milliseconds, hence the division by 1000. For example, a book
		// added 2 days ago leaves 2,419,200, which getTime shows as 28 days.
		return 86400 * 30 - (System.currentTimeMillis() / 1000 - book.getAddtime() / 1000);
	}

	/**
	 * remain is in seconds and is reduced by integer division. Up to 3600 it shows minutes (59
	 * gives 0), up to 86400 it shows hours (7200 gives 2), and above that whole days (90000 gives
	 * 1).
	 */
	private String getTime(long remain) {
		String time = "剩余";
		if (remain <= 3600) {
			long minutes = remain / 60;
			time = time + minutes + "分钟";
		} else if (remain > 3600 && remain <= 3600 * 24) {
			long hour = remain / 3600;
			time = time + hour + "小时";
		} else {
			long day = remain / (3600 * 24);
			time = time + day + "天";
		}
		return time;
	}

	/**
	 * Assigned once in the constructor and handed both to download handlers in getView and to
	 * DownloadService in resumeDownload.
	 */
	public DownloadRequestCallBack downloadRequestCallBack;

	@Override
	public int getCount() {
		if (list == null) {
			return 1;
		}
		return list.size() + 1;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only newly inflated views get a holder and a fixed height. Recycled views keep both.
		if (convertView == null) {
			convertView = LayoutInflater.from(mInstance).inflate(R.layout.item_bookshelf,
					null);
			ViewHolder tag = new ViewHolder();
			tag.time_remaining = (TextView) convertView.findViewById(R.id.time_remaining);
			tag.shelf_bookname = (TextView) convertView.findViewById(R.id.shelf_bookname);
			tag.borrow_machine_tag = (ImageView) convertView.findViewById(R.id.borrow_machine_tag);
			tag.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			tag.img = (CustomImageView) convertView.findViewById(R.id.bookshelf_item_img);
			tag.circularProgressBar = (CircularProgressBar) convertView.findViewById(R.id.item_circularProgressBar);
			tag.read_percent = (TextView) convertView.findViewById(R.id.read_percent);
			convertView.setTag(tag);

			// 设置item的宽高
			Bitmap shelfBackground = BitmapFactory.decodeResource(mInstance.getResources(),
					R.drawable.bookshelf_layer_center_w230);

			// The row height is set to the shelf background image's height so each row lines up
			// with the shelf artwork. The bitmap is decoded here only to read that height.
			AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
					shelfBackground.getHeight());
			convertView.setLayoutParams(itemLayoutParams);
			convertView.setTag(tag);

		}
		final ViewHolder tag = (ViewHolder) convertView.getTag();
		// On a recycled view this redraws the status for the holder's previous book before the new
		// book is bound. On a fresh holder the book is null, so nothing happens.
		tag.refresh();
		// The placeholder cell hides the name, time, checkbox, ring and tag and shows the
		// cover_net image. It is also the only cell when list is null.
		if (list == null || position == list.size()) {
			tag.read_percent.setVisibility(View.GONE);
			tag.img.setImageResource(R.drawable.cover_net);
			tag.shelf_bookname.setVisibility(View.GONE);
			tag.shelf_bookname.setText("");
			tag.time_remaining.setText("");
			tag.checkbox.setVisibility(View.GONE);
			tag.circularProgressBar.setVisibility(View.GONE);
			tag.borrow_machine_tag.setVisibility(View.GONE);
		} else {
			Book book = list.get(position);
			// The progress ring appears unless the book is in state 4, which refresh shows as a
			// read percentage, or is type 3, which is shown as a local PDF.
			if (book.getState() != 4 && book.getBooktype() != 3) {
				tag.circularProgressBar.setVisibility(View.VISIBLE);
				tag.circularProgressBar.setProgress(book.getProgress());
			} else{
				tag.circularProgressBar.setVisibility(View.GONE);
			}
			// update stores the book in the holder so later callback refreshes use it, then sets
			// read_percent from the book's state.
			tag.update(book);

			tag.read_percent.setVisibility(View.VISIBLE);
			tag.shelf_bookname.setVisibility(View.VISIBLE);
			tag.shelf_bookname.setText(book.getBookname());
			tag.borrow_machine_tag.setVisibility(View.GONE);
			/** 剩余时间类型 */
			String time = "";
			// Picks the bottom label by book type. Types 4 and 6 also show the borrow-machine tag,
			// and type 3 hides the book name.
			switch (book.getBooktype()) {
			case 2:
				// For limited type-2 books the label is 试读图书, and Sjflag 1 overrides it with 下架图书.
				if (book.Islimit()) {
					tag.time_remaining.setText("试读图书");
					if (book.getSjflag() == 1) {
						tag.time_remaining.setText("下架图书");
					}
				} else {
					// ReadHour counts whole days (the loan's days left, less today); zero prints
					// as zero minutes and is shown as returned, the same as -1.
					time = getTime(book.getReadHOur() * 86400L);
					if (time.equals("剩余0分钟") || book.getReadHOur() == -1) {
						tag.time_remaining.setText("已归还");
					} else {
						tag.time_remaining.setText(time);
					}
				}
				break;
			case 3:
				tag.shelf_bookname.setVisibility(View.GONE);
				tag.time_remaining.setText("本地PDF");
				break;
			case 4:
				tag.borrow_machine_tag.setVisibility(View.VISIBLE);
				// Types 4 and 6 count down 30 days from addtime instead of using ReadHOur.
				tag.time_remaining.setText(getTime(duBaojiRemainSeconds(book)));
				break;
			case 5:
				// For type 5, the off-shelf test is Sjflag 2, whereas type 2 uses Sjflag 1.
				if (book.getSjflag() == 2) {
					tag.time_remaining.setText("下架图书");
				} else {
					tag.time_remaining.setText("免费图书");
				}
				break;
			case 6:
				tag.borrow_machine_tag.setVisibility(View.VISIBLE);
				tag.time_remaining.setText(getTime(duBaojiRemainSeconds(book)));
				break;
			case 7:
				// Type 7 uses the same day-to-seconds mapping and returned-label rule as
				// non-limited type-2 books.
				time = getTime(book.getReadHOur() * 86400L);
				tag.time_remaining.setText(time);
				if (book.getReadHOur() == -1 || (time.equals("剩余0分钟"))) {
					tag.time_remaining.setText("已归还");
				}
				break;
			case 8:
				tag.time_remaining.setText("试读图书");
				break;
				case 10:
					tag.time_remaining.setText("试读图书");
					break;
			case 11:
				tag.time_remaining.setText("试读图书");
				break;
			default:
				break;
			}
			// The listener is replaced on every bind so it captures the current position. Because
			// it is attached before setChecked below, a programmatic check change on a recycled
			// view also runs it and updates the counts.
			tag.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// 响应全局cb选择事件
					chooseFlag = false;
					if (isChecked) {
						list.get(position).setSelect(true);
						int count = 0;
						// count stops at the first unselected book, so it reaches list.size() only
						// when every book is selected. For example, with three books all selected,
						// count becomes 3.
						while (count < list.size() && list.get(count).isSelect()) {
							count++;
						}
						if (count == list.size()) {
							mInstance.selectall_tv.setText("反选");
							mInstance.selectall_tv
									.setTextColor(ContextCompat.getColor(mInstance, R.color.main_text));
							isAllSelect = true;
						}
					} else {
						try {
							list.get(position).setSelect(false);
							mInstance.selectall_tv.setText("全选");
							mInstance.selectall_tv
									.setTextColor(ContextCompat.getColor(mInstance, R.color.white));
							isAllSelect = false;
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					chooseFlag = true;

					// Both counts are rebuilt from the whole list on each change. deleteNum counts
					// selected books, and returnNum counts the selected books that are borrowed.
					int deleteNum = 0;
					int returnNum = 0;
					for (Book book : list) {
						if (book.isSelect()) {
							deleteNum++;
							if (book.isBorrowBook()) {
								returnNum++;
							}
						}
					}
					if (mInstance.deleteBtn != null) {
						mInstance.deleteBtn.setText("本地删除(" + deleteNum + ")");
					}
					if (mInstance.returnbtn != null) {
						mInstance.returnbtn.setText("归还(" + returnNum + ")");
					}
					
				}
			});
			tag.checkbox
					.setVisibility(isInBookManagerMode ? View.VISIBLE : View.GONE);
			// Restores the stored selection on a recycled checkbox. CompoundButton calls the
			// listener only when the checked state actually changes.
			if (book.isSelect()) {
				tag.checkbox.setChecked(true);
			} else {
				tag.checkbox.setChecked(false);
			}
			/** 是否从网络地址加载封面 */
			boolean loadFromNetwork = false;
			int booktype = book.getBooktype();
			// This flag is true for types 2, 5, 7, 8 and 10, and setItemImageView treats true as
			// load-from-network.
			loadFromNetwork = booktype == 2 || booktype == 5 || booktype == 8
					|| booktype == 7 || booktype == 10;
			// 书架图片显示
			setItemImageView(loadFromNetwork, tag.img, book);
			// Only books with a live download handler are wired to refresh this cell.
			HttpHandler<File> handler = book.getHandler();
			if (handler != null) {
				RequestCallBack<File> callBack = handler.getRequestCallBack();
				// A ManagerCallBack whose base callback is missing or of another type gets the
				// shared callback. One that already holds a DownloadRequestCallBack keeps it.
				if (callBack instanceof ManagerCallBack) {
					ManagerCallBack managerCallBack = (ManagerCallBack) callBack;
					if (managerCallBack.getBaseCallBack() == null) {
						managerCallBack.setBaseCallBack(downloadRequestCallBack);
					} else if (!(managerCallBack.getBaseCallBack() instanceof DownloadRequestCallBack)) {
						managerCallBack.setBaseCallBack(downloadRequestCallBack);
					}
				}

				// 将tag作为贯穿请求和响应的载体
				callBack.setUserTag(new WeakReference<ViewHolder>(tag));
			}

		}
		return convertView;
	}

	/**
	 * The holder keeps its bound book so the download callback can call refresh again without a
	 * full rebind.
	 */
	private class ViewHolder {
		private Book book;
		TextView time_remaining;
		TextView shelf_bookname;
		TextView read_percent;
		CheckBox checkbox;
		ImageView borrow_machine_tag;
		CustomImageView img;
		CircularProgressBar circularProgressBar;

		private void refresh() {
			if (book != null) {
				// States 0–2 show 待下载 until a handler exists, then 下载中 with a percentage. States 3
				// and 5 show 待下载. State 4 shows the read percentage and hides the ring. Other
				// states leave the views untouched.
				switch (book.getState()) {
				case 0:
				case 1:
				case 2:
					if (book.getHandler() == null) {
						read_percent.setText("待下载");
					} else {
						read_percent.setText("下载中" + book.getProgress() + "%");
						circularProgressBar.setProgress(book.getProgress());
					}
					break;
				case 3:
				case 5:
					read_percent.setText("待下载");
					circularProgressBar.setProgress(book.getProgress());
					break;
				case 4: {
					String percent = "未读";
					if (book.getCurrentpage() != 0) {
						// Adding 1 counts the current page as read. For example, currentpage 49 of
						// 200 gives 50 / 200 × 100 = 25.0%. Page 0 shows 未读.
						float readPercent = (float) (book.getCurrentpage() + 1) / book.getTotalpagecount() * 100.0F;
						percent = "已读 " + new DecimalFormat("0.0").format(readPercent) + "%";
					}
					read_percent.setText(percent);
					circularProgressBar.setVisibility(View.GONE);
					break;
				}
				default:
					break;
				}
			}

		}

		public void update(final Book book) {
			this.book = book;
			refresh();
		}

	}

	/**
	 * 恢复下载
	 */
	public void resumeDownload(final Book book) {
		// On mobile data the download starts only after the user confirms in the dialog. On other
		// network types it resumes immediately.
		if (NetUtils.getNetType(mInstance) == NetUtils.TYPE_MOBILE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mInstance).setTitle("提醒")
					.setMessage("检测到当前使用的是移动网络，可能会产生流量费用，推荐在WIFI中下载！")
					.setNegativeButton("取消下载", null)
					.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							int booktype = book.getBooktype();
							if (booktype == 10) {
								// The final argument is 1 for book types 10, 6, 8 and 7, and 10
								// for every other type, in both the dialog and direct paths.
								DownloadService.resumeDownload(null, mInstance, book, downloadRequestCallBack, 1);
							} else if (booktype == 6) {
								DownloadService.resumeDownload(null, mInstance, book, downloadRequestCallBack, 1);
							} else if (booktype == 8) {
								DownloadService.resumeDownload(null, mInstance, book, downloadRequestCallBack, 1);
							} else if (booktype == 7) {
								DownloadService.resumeDownload(null, mInstance, book, downloadRequestCallBack, 1);
							} else {
								DownloadService.resumeDownload(null, mInstance, book, downloadRequestCallBack, 10);
							}
							notifyDataSetChanged();
						}
					});
			// If showing the dialog throws, the error is printed and no download is started.
			try {
				builder.create().show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			int booktype = book.getBooktype();
			if (booktype == 10) {
				DownloadService.resumeDownload(null, mInstance, book, downloadRequestCallBack, 1);
			} else if (booktype == 6) {
				DownloadService.resumeDownload(null, mInstance, book, downloadRequestCallBack, 1);
			} else if (booktype == 8) {
				DownloadService.resumeDownload(null, mInstance, book, downloadRequestCallBack, 1);
			} else if (booktype == 7) {
				DownloadService.resumeDownload(null, mInstance, book, downloadRequestCallBack, 1);
			} else {
				DownloadService.resumeDownload(null, mInstance, book, downloadRequestCallBack, 10);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * 设置展示的图片
	 */
	public void setItemImageView(boolean online, ImageView img, Book book) {
		if (online) {
			MyApp.getImageLoader().displayImage(
					book.getPic(), img, MyApp.getOptions(),
					MyApp.getDisplayListener());
		} else {
			Bitmap bitmap = null;
			String bookid = book.getBookid();
			File file = new File(mInstance.getFilesDir(), bookid + ".thumb");
			// A thumbnail file that exists but is empty is treated as missing, so the nopic image
			// is used.
			if (file.exists() && file.length() > 0) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			} else {
				try {
					InputStream is = mInstance.getResources().openRawResource(
							R.raw.nopic);
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					bitmap = null;
				}

			}
			// If no bitmap could be decoded, the image view keeps whatever it showed before.
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
			}
		}
	}
}
