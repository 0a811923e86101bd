/*
 * Shows the user's downloaded magazines in a grid and handles search, scanning, the bottom menu,
 * sorting and multi-select deletion. The field list is the one data source: getData, goSearch and
 * the search-close handler replace it with query results from DownloadService, and MyAdapter reads
 * it by position. Each onResume reloads it through getData, which also deletes type-12 books older
 * than 30 days. The bottom menu popup, the selection bar, the delete dialog and the sort dialog
 * are each built once on first use and reused after that. isPress marks manage mode, in which rows
 * show checkboxes and the select-all button and the delete bar are visible.
 */
package com.obrerio.book.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.bean.Book;
import com.obrerio.book.camera.CaptureActivity;
import com.obrerio.book.pdf.DownloadItemManager;
import com.obrerio.book.utils.AnyUtils;
import com.obrerio.book.utils.BookManager;
import com.obrerio.book.utils.DensityUtil;
import com.obrerio.book.utils.DialogUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ScanOperations;
import com.obrerio.book.utils.SharedPreferencesUtil;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgressBar;
import com.obrerio.book.view.CustomImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also implements DownloadItemManager.DownloadComplete, but both of those callbacks are empty
 * here.
 */
public class MagazineShelfActivity extends AppCompatActivity implements
		DownloadItemManager.DownloadComplete, View.OnClickListener {
	private FrameLayout nomagazines_fl;
	private TextView help_tv;
	private ImageView scan_iv;
	private TextView tv_left;
	private ImageView iv_right_search;
	private View menuView, selectView, sortView;
	private ImageView menu_btn;
	private GridView bookshelf_gv;
	/**
	 * Replaced wholesale by each query rather than edited in place, except in the delete confirm
	 * handler, which removes entries from it directly.
	 */
	private List<Book> list = new ArrayList<Book>();
	private LayoutInflater inflater;
	private Context context;
	private PopupWindow popupWindow, selectWindow;
	private Button deleteBtn, cancelDelBtn;
	/**
	 * Paired by index with menu_image_array; getMenuAdapter reads exactly the first two entries of
	 * each.
	 */
	private String[] menu_name_array = { "期刊管理", "排序" };
	private int[] menu_image_array = { R.drawable.icon_bookshelf_books_management,
			R.drawable.sort_07 };
	private GridView menuGrid;
	private RelativeLayout rl1, rl2, rl3;
	private RadioButton name_sort_rb, time_sort_rb, remaintime_sort_rb;
	private Dialog deleteDialog, sortDialog;
	private Button bookshelf_textview;

	private MyAdapter adapter;

	/**
	 * True while in manage mode; getView reads it to show or hide every row's checkbox, and
	 * showOrHidDeleteMenu branches on it.
	 */
	private boolean isPress = false;
	/**
	 * Gate for the select-all button; the checkbox handler lowers it while it updates the
	 * selection.
	 */
	private boolean selectAllEnabled = true;
	/**
	 * Whether the select-all button last selected every book; it decides whether the next press
	 * selects all or clears all.
	 */
	private boolean isAllSelect = false;
	private TextView tv;
	private ImageView search_btn;
	private TextView iv_left_search;
	private LinearLayout magazin_search;
	private EditText edit_tv;
	private ImageView cancel_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_magazinbookshelf);
		super.onCreate(savedInstanceState);
		context = this;
		inflater = LayoutInflater.from(context);
		// Views must be found before initData attaches the adapter and setListener wires the
		// handlers to them.
		findView();
		initData();
		setListener();

	}

	private BookDao bookDao;

	private void initData() {
		// bookDao is needed later by getData to delete expired books, so it has to exist before
		// the first onResume.
		bookDao = new BookDao(this);
		bookDao.updateDB();
		adapter = new MyAdapter();
		bookshelf_gv.setAdapter(adapter);

	}

	private void setListener() {
		// Request code 1 is the one onActivityResult matches to pass the scan result to
		// ScanOperations.
		scan_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent inCP = new Intent(context, CaptureActivity.class);
				// 打开相机
				startActivityForResult(inCP, 1);
			}
		});
		help_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, HelpActivity.class));
			}
		});
		tv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		menu_btn.setOnClickListener(this);
		// Switches the title bar into search mode by hiding the title items and showing the search
		// field and its buttons.
		iv_right_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tv_left.setVisibility(View.GONE);
				iv_right_search.setVisibility(View.GONE);
				// The menu button keeps its last animated position because menuAnimation sets
				// fillAfter, so the animation is cleared before the button is hidden.
				menu_btn.clearAnimation();
				menu_btn.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);

				iv_left_search.setVisibility(View.VISIBLE);
				search_btn.setVisibility(View.VISIBLE);
				magazin_search.setVisibility(View.VISIBLE);
				edit_tv.setVisibility(View.VISIBLE);

			}
		});

		// Leaves search mode. It restores the title bar, empties the field, hides the keyboard and
		// reloads the unfiltered list.
		iv_left_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tv_left.setVisibility(View.VISIBLE);
				iv_right_search.setVisibility(View.VISIBLE);
				menu_btn.setVisibility(View.VISIBLE);
				tv.setVisibility(View.VISIBLE);

				iv_left_search.setVisibility(View.GONE);
				search_btn.setVisibility(View.GONE);
				magazin_search.setVisibility(View.GONE);
				edit_tv.setVisibility(View.GONE);

				edit_tv.setText("");
				AnyUtils.hideKeyboard(context, edit_tv);
				list = DownloadService.getDownloadMagezine(context)
						.getDownloadInfoList();
				adapter.notifyDataSetChanged();

			}
		});

		// Shows the clear button only while the field contains text.
		edit_tv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (edit_tv.length() > 0) {
					cancel_btn.setVisibility(View.VISIBLE);
				} else if (edit_tv.length() == 0) {
					cancel_btn.setVisibility(View.GONE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		bookshelf_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes straight into list, so it stays valid only while the adapter
				// shows that same list.
				Book book = list.get(position);
				LogUtils.i(book.toString());
				Uri uri = Uri.parse(book.getBookpath());

				// Stamps the book with the current time in whole seconds since the epoch before it
				// is passed to the reader as the "book" extra, with its path as the intent data.
				book.setTime((int) (System.currentTimeMillis() / 1000));
				Intent inRD = new Intent();
				inRD.putExtra("book", book);
				inRD.setAction(Intent.ACTION_VIEW);
				inRD.setData(uri);
				inRD.setClass(context, WebReaderActivity.class);
				startActivity(inRD);

			}
		});

		bookshelf_textview
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Selecting or clearing all only changes each book's flag;
						// notifyDataSetChanged then rebinds the rows, and getView's setChecked
						// calls update the checkboxes and the delete count.
						if (selectAllEnabled) {
							if (!isAllSelect) {
								bookshelf_textview.setText("反选");
								isAllSelect = true;

								for (Book book : list) {
									book.setSelect(true);
								}

							} else {
								bookshelf_textview.setText("全选");
								isAllSelect = false;
								for (Book book : list) {
									book.setSelect(false);
								}
							}

							adapter.notifyDataSetChanged();
						}
					}
				});
		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edit_tv.setText("");
			}
		});
		search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnyUtils.hideKeyboard(context, edit_tv);
				goSearch();
			}
		});
	}

	/**
	 * The keyword is trimmed first, so input that is only spaces counts as empty and no query
	 * runs.
	 */
	private void goSearch() {
		String keyword = edit_tv.getText().toString().trim();
		if (keyword.length() == 0) {
			ToastUtil.showToast(context, "请输入搜索内容");
		} else {
			// An empty result is still assigned and shown, which leaves the grid empty and brings
			// up its empty view.
			list = DownloadService
					.getDownloadMagezineName(context, keyword)
					.getDownloadInfoList();
			if (list.size() == 0) {
				ToastUtil.showToast(context, "搜索不到期刊");
			}
			adapter.notifyDataSetChanged();
		}

	}

	private void findView() {

		nomagazines_fl = (FrameLayout) findViewById(R.id.nomagazines_fl);
		help_tv = (TextView) findViewById(R.id.help_tv);
		scan_iv = (ImageView) findViewById(R.id.scan_iv);
		tv_left = (TextView) findViewById(R.id.tv_left);
		iv_right_search = (ImageView) findViewById(R.id.iv_right_search);
		menu_btn = (ImageView) findViewById(R.id.menu_btn);
		bookshelf_gv = (GridView) findViewById(R.id.bookshelf_gv);
		// With the empty view set, the grid swaps in nomagazines_fl by itself whenever the adapter
		// count is 0.
		bookshelf_gv.setEmptyView(nomagazines_fl);
		bookshelf_textview = (Button) findViewById(R.id.bookshelf_textview);
		tv = (TextView) findViewById(R.id.tv);

		iv_left_search = (TextView) findViewById(R.id.iv_left_search);
		search_btn = (ImageView) findViewById(R.id.search_btn);
		magazin_search = (LinearLayout) findViewById(R.id.magazin_search);
		edit_tv = (EditText) findViewById(R.id.edit_tv);
		cancel_btn = (ImageView) findViewById(R.id.cancel_btn);
	}

	/**
	 * Only request code 1 (the camera scan) is handled, and only when the result is RESULT_OK.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 处理扫描结果
		case 1:
			if (resultCode == RESULT_OK) {
				new ScanOperations(context, data).scanHandle();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		getData(true);
		super.onResume();
	}

	/**
	 * Uses the current search text untrimmed: any non-empty text filters by name, and empty text
	 * loads everything.
	 */
	private void getData(boolean b) {
		String keyword = edit_tv.getText().toString();
		if (!keyword.equals("")) {
			list = DownloadService.getDownloadMagezineName(context, keyword)
					.getDownloadInfoList();
		} else {
			list = DownloadService.getDownloadMagezine(context)
					.getDownloadInfoList();
		}
		// Set when any book was removed, so the list, which still holds the deleted entries, is
		// queried again.
		boolean shuaxin = false;
		long now = System.currentTimeMillis();
		for (int i = 0; i < list.size(); i++) {
			Book book = list.get(i);
			LogUtils.i(book.toString());
			// 期刊
			if (book.getBooktype() == 12) {
				// 2,592,000,000 ms is 30 days, so only books of type 12 added more than 30 days
				// ago are purged.
				if (now - book.getAddtime() > 2592000000l) {
					shuaxin = true;
					// The book's whole parent directory is deleted along with its database row.
					File parentFile = new File(book.getBookpath())
							.getParentFile();
					MyApp.deleteAllFile(parentFile);
					bookDao.deleteBook(book);
				}
			}
		}
		if (shuaxin) {
			String reloadKeyword = edit_tv.getText().toString();
			if (!reloadKeyword.equals("")) {
				list = DownloadService
						.getDownloadMagezineName(context, reloadKeyword)
						.getDownloadInfoList();
			} else {
				list = DownloadService.getDownloadMagezine(context)
						.getDownloadInfoList();
			}
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_btn:
			hidpopOrShow();
			break;
		case R.id.rl1:
			name_sort_rb.setChecked(true);
			time_sort_rb.setChecked(false);
			remaintime_sort_rb.setChecked(false);
			SharedPreferencesUtil.setPrefInt(context, "SORT_WAY_MAGEZIN", 0);
			getData(false);
			getSortMenu().cancel();
			break;
		case R.id.rl2:
			name_sort_rb.setChecked(false);
			time_sort_rb.setChecked(true);
			remaintime_sort_rb.setChecked(false);
			SharedPreferencesUtil.setPrefInt(context, "SORT_WAY_MAGEZIN", 1);
			getData(false);
			getSortMenu().cancel();
			break;
		case R.id.rl3:
			name_sort_rb.setChecked(false);
			time_sort_rb.setChecked(false);
			remaintime_sort_rb.setChecked(true);
			SharedPreferencesUtil.setPrefInt(context, "SORT_WAY_MAGEZIN", 2);
			getData(false);
			getSortMenu().cancel();
			break;
		}
	}

	/**
	 * Every selection is cleared first, so both entering and leaving manage mode start with
	 * nothing checked.
	 */
	private void showOrHidDeleteMenu() {
		for (Book book : list) {
			book.setSelect(false);
		}
		adapter.notifyDataSetChanged();
		selectWindow = getSelectPopupWindow();
		// isPress must already be set by the caller: true shows the selection bar at the bottom,
		// false leaves manage mode and hides the bar.
		if (isPress) {
			inManageState();
			selectWindow.showAtLocation(selectView, Gravity.BOTTOM, 0, 0);
		} else {
			outManageState();
			selectWindow.dismiss();
		}
	}

	/**
	 * The three views changed here are the same ones inManageState changes, set back the other
	 * way.
	 */
	private void outManageState() {
		isPress = false;
		bookshelf_textview.setVisibility(View.GONE);
		tv_left.setVisibility(View.VISIBLE);
		iv_right_search.setVisibility(View.VISIBLE);
	}

	/**
	 * The search icon is made INVISIBLE rather than GONE, so it keeps its space in the title bar.
	 */
	private void inManageState() {
		isPress = true;
		bookshelf_textview.setVisibility(View.VISIBLE);
		tv_left.setVisibility(View.GONE);
		iv_right_search.setVisibility(View.INVISIBLE);
	}

	private void hidpopOrShow() {
		final int screenHeight = MyApp.getPhoneDisplayMetrics(this).heightPixels;
		final int screenWidth = MyApp.getPhoneDisplayMetrics(this).widthPixels;

		// Distance from the bottom of the menu button to the bottom of the screen, less 25dp; the
		// button moves up by this much while the popup is open.
		final float y = screenHeight - menu_btn.getY() - menu_btn.getHeight()
				- DensityUtil.dip2px(this, 25);
		// The popup is built only on the first call, so the dismiss listener below keeps the y
		// computed on that call.
		if (popupWindow == null) {
			menuView = View.inflate(this, R.layout.gridview_menu_two, null);
			menuGrid = (GridView) menuView.findViewById(R.id.gridview);
			menuGrid.setAdapter(getMenuAdapter(menu_name_array,
					menu_image_array));
			menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Called while the popup is open, so this call dismisses it before the chosen
					// action runs.
					hidpopOrShow();
					switch (position) {
					case 0:
						if (list.size() == 0) {
							toast("没有期刊");
						} else {
							// isPress is set to true before showOrHidDeleteMenu so that it enters
							// manage mode rather than leaving it.
							isPress = true;
							isAllSelect = false;
							showOrHidDeleteMenu();
						}
						break;
					case 1:
						if (getSortMenu().isShowing()) {
							getSortMenu().cancel();
						} else {
							getSortMenu().show();
						}

						break;
					}

				}

			});
			popupWindow = new PopupWindow(menuView);
			popupWindow.setFocusable(true);
			popupWindow.setWidth(screenWidth);
			popupWindow.setHeight(DensityUtil.dip2px(context, 60));
			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.menu_bg));
			popupWindow.setAnimationStyle(R.style.MenuDialogAnimation);
			popupWindow.setOutsideTouchable(true);
			// On dismiss the button moves back from -y to 0 with a rotation of 0, undoing the move
			// made when the popup opened.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					menuAnimation(0, -y, 0);
				}
			});

			// Any key event on the grid dismisses the popup; returning false lets the event carry
			// on to other handlers.
			menuGrid.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					popupWindow.dismiss();
					return false;
				}

			});
		}
		// Toggles: a second call while the popup is showing closes it.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAtLocation(menuView, Gravity.BOTTOM, 0, 0);
			// Rotates the menu button 45 degrees about its centre and moves it up by y.
			menuAnimation(45, 0, -y);
		}
	}

	private SimpleAdapter getMenuAdapter(String[] menuNameArray,
			int[] menuImageArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// The bound of 2 is fixed, so both arrays must hold at least two entries and any further
		// ones are ignored.
		for (int i = 0; i < 2; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", menuImageArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data,
				R.layout.item_menu, new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text });
	}

	/**
	 * Built once: a bar the width of the screen and 55dp tall; outside touches do not dismiss it.
	 */
	private PopupWindow getSelectPopupWindow() {
		if (selectWindow == null) {
			selectView = LayoutInflater.from(this).inflate(
					R.layout.delete_menu_news, null);
			selectWindow = new PopupWindow(selectView, MyApp
					.getPhoneDisplayMetrics(this).widthPixels, DensityUtil
					.dip2px(this, 55));
			selectWindow.setAnimationStyle(R.style.MenuDialogAnimation);
			selectWindow.setOutsideTouchable(false);
			deleteBtn = (Button) selectView.findViewById(R.id.deletebtn);
			cancelDelBtn = (Button) selectView.findViewById(R.id.returnbtn);
			cancelDelBtn.setText("取消");
			deleteBtn.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Counts selected books so that the confirmation dialog opens only when at
					// least one is selected.
					int count = 0;
					for (Book book : list) {
						if (book.isSelect()) {
							count++;
						}
					}
					if (count == 0) {
						toast("还没选中期刊!");
					} else {
						getDeleteMenu().show();
					}
				}
			});
			// Clears all selections through showOrHidDeleteMenu, then dismisses the bar and leaves
			// manage mode.
			cancelDelBtn.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showOrHidDeleteMenu();
					selectWindow.dismiss();
					outManageState();
				}
			});
		}
		return selectWindow;
	}

	/**
	 * 弹出是否删除
	 * 
	 * @return
	 */
	private Dialog getDeleteMenu() {
		// Built once and reused; the confirm handler works on whatever list holds when it is
		// pressed.
		if (deleteDialog == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.isdeletelayout_magazine,
					null);
			deleteDialog = DialogUtil.getMenuDialog(this, view);
			TextView affirm = (TextView) view.findViewById(R.id.tv_post_queren);
			TextView cancel = (TextView) view.findViewById(R.id.tv_post_quxiao);
			affirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BookManager bookManager = new BookManager(context);
					// Each selected book is passed to BookManager.deleteBookDao and then removed
					// from list.
					for (int checked = 0; checked < list.size(); checked++) {
						Book book = list.get(checked);
						if (book.isSelect()) {
							bookManager.deleteBookDao(book);
							// After a removal the next book moves down into this index, so the
							// index is stepped back to check it. Example: with books 0 and 1
							// selected, removing 0 sets checked to -1, the loop raises it to 0,
							// and the former book 1 is checked next.
							list.remove(checked);
							checked--;
							book.setSelect(false);
						}
					}
					adapter.notifyDataSetChanged();
					deleteDialog.cancel();
					// isPress is still true here, so the bar is dismissed and outManageState is
					// called right after to leave manage mode.
					showOrHidDeleteMenu();
					selectWindow.dismiss();
					outManageState();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteDialog.cancel();
				}
			});
		}
		return deleteDialog;
	}

	// 保留30天（2592000秒）减去已下载时长
	private long duBaojiRemainSeconds(Book book) {
		// getAddtime is in milliseconds, so it is divided by 1000 first. Example: added two days
		// ago gives 172,800 seconds elapsed, so 2,592,000 − 172,800 = 2,419,200 seconds remain.
		long costSeconds = (System.currentTimeMillis() / 1000 - book
				.getAddtime() / 1000);
		return 2592000L - costSeconds;

	}

	/**
	 * 
	 * @param isOnLineImage
	 * @param img
	 * @param book
	 */
	private void setItemImageView(boolean isOnLineImage, ImageView img,
			Book book) {
		// Type-12 books load their cover by URL through the shared image loader; all other types
		// use a local thumbnail.
		if (isOnLineImage) {
			MyApp.getImageLoader().displayImage(book.getPic(), img,
					MyApp.getOptions(), MyApp.getDisplayListener());
		} else {
			// Looks for "<bookid>.thumb" in the app's files directory. If it is missing or empty,
			// the raw nopic resource is decoded instead; if that also fails, the view keeps
			// whatever bitmap it already had.
			String downloadBookId = book.getBookid();
			File BookCover = new File(context.getFilesDir(), downloadBookId
					+ ".thumb");
			Bitmap bm = null;
			if (BookCover.exists() && BookCover.length() > 0) {
				bm = BitmapFactory.decodeFile(BookCover.getAbsolutePath());
			} else {
				try {
					InputStream is = getResources().openRawResource(
							R.raw.nopic);
					bm = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					bm = null;
				}
			}
			if (bm != null) {
				img.setImageBitmap(bm);
			}
		}
	}

	private String getTime(long times) {
		String time = "剩余";
		// Integer division at each level. Example: 3,000 seconds gives 50 minutes, 7,200 gives 2
		// hours and 2,419,200 gives 28 days. Zero and smaller values fall into the minute branch.
		if (times <= 3600) {
			time += times / 60 + "分钟";
		} else if (times > 3600 && times <= 3600 * 24) {
			time += times / 3600 + "小时";
		} else {
			time += times / (3600 * 24) + "天";
		}
		return time;
	}

	/**
	 * Holds one grid cell's views; it is stored as the row's tag so a recycled row skips
	 * findViewById.
	 */
	public class ViewHolder {
		CircularProgressBar circularProgressBar;
		TextView time_remaining;
		TextView shelf_bookname;
		TextView read_percent;
		CheckBox checkbox;
		CustomImageView img;
	}

	/**
	 * Reads list directly by position. getItem and getItemId are not used for lookups here; the
	 * click handlers index list themselves.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return list.size();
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
			// A new row gets its height from the decoded height of the shelf background bitmap, so
			// each cell matches one shelf layer.
			ViewHolder viewHolder;
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.item_bookshelf, null);
				viewHolder = new ViewHolder();
				viewHolder.time_remaining = (TextView) view
						.findViewById(R.id.time_remaining);
				viewHolder.shelf_bookname = (TextView) view
						.findViewById(R.id.shelf_bookname);
				viewHolder.checkbox = (CheckBox) view
						.findViewById(R.id.checkbox);
				viewHolder.img = (CustomImageView) view
						.findViewById(R.id.bookshelf_item_img);
				viewHolder.circularProgressBar = (CircularProgressBar) view
						.findViewById(R.id.item_circularProgressBar);
				viewHolder.read_percent = (TextView) view
						.findViewById(R.id.read_percent);
				view.setTag(viewHolder);
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.bookshelf_layer_center_w230);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, bm.getHeight());
				view.setLayoutParams(params);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// The book is looked up again on every bind, so a recycled row always shows the book
			// at its current position.
			Book book = list.get(position);
			viewHolder.circularProgressBar.setVisibility(View.GONE);
			viewHolder.read_percent.setVisibility(View.GONE);
			viewHolder.time_remaining.setText(getTime(duBaojiRemainSeconds(book)));
			viewHolder.shelf_bookname.setVisibility(View.VISIBLE);
			viewHolder.shelf_bookname.setText(book.getBookname());
			// A new listener is attached before setChecked runs below, so that call fires the
			// listener for this position, not for the row's previous one.
			viewHolder
					.checkbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// selectAllEnabled stays false while this handler runs. During that time the
							// select-all button ignores clicks, and this handler's own label and
							// isAllSelect changes are not undone by it.
							selectAllEnabled = false;
							if (isChecked) {
								list.get(position).setSelect(true);
								int count = 0;
								// Stops at the first unselected book; if it reaches list.size(),
								// every book is selected and the button switches to its invert
								// state.
								for (; count < list.size(); count++) {
									if (!list.get(count).isSelect()) {
										break;
									}
								}
								if (count == list.size()) {
									bookshelf_textview.setText("反选");
									bookshelf_textview
											.setTextColor(getResources()
													.getColor(
															R.color.main_text));
									isAllSelect = true;
								}
							} else {
								try {
									list.get(position).setSelect(false);
									bookshelf_textview.setText("全选");
									bookshelf_textview
											.setTextColor(getResources()
													.getColor(
															R.color.white));
									isAllSelect = false;

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							selectAllEnabled = true;
							// The delete button label is recounted from every book's flag, so it
							// stays correct whichever row changed.
							int count = 0;
							for (Book book : list) {
								if (book.isSelect()) {
									count++;
								}
							}
							if (deleteBtn != null) {
								deleteBtn.setText("删除(" + count
										+ ")");
							}
						}
					});
			// Checkboxes appear only in manage mode.
			viewHolder.checkbox.setVisibility(isPress ? View.VISIBLE
					: View.GONE);
			if (book.isSelect()) {
				viewHolder.checkbox.setChecked(true);
			} else {
				viewHolder.checkbox.setChecked(false);
			}

			// The same type-12 test that getData uses for expiry also picks the online cover.
			boolean isOnLineImage = book.getBooktype() == 12;
			setItemImageView(isOnLineImage, viewHolder.img, book);
			return view;
		}

	}

	public void toast(String str) {
		ToastUtil.showToast(context, str);
	}

	private void menuAnimation(int degrees, float fromYDelta, float toYDelta) {
		AnimationSet set = new AnimationSet(true);
		RotateAnimation animation = new RotateAnimation(0, degrees,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		TranslateAnimation translateAnimation = new TranslateAnimation(0,
				0, fromYDelta, toYDelta);
		// Only the move gets a 300 ms duration; the rotation waits out those 300 ms through its
		// start offset.
		translateAnimation.setDuration(300);
		animation.setStartOffset(300);
		set.addAnimation(animation);
		set.addAnimation(translateAnimation);
		// fillAfter keeps the button at its final angle and offset after the set ends.
		set.setFillAfter(true);
		menu_btn.startAnimation(set);
	}

	/**
	 * The radio buttons are set from the saved preference only on the first build, defaulting to
	 * 1; after that the click handler keeps them in step.
	 */
	private Dialog getSortMenu() {
		if (sortDialog == null) {
			sortView = LayoutInflater.from(this).inflate(
					R.layout.dialog_bookshelf_sort, null);
			sortDialog = DialogUtil.getMenuDialog(this, sortView);
			rl1 = (RelativeLayout) sortView.findViewById(R.id.rl1);
			rl2 = (RelativeLayout) sortView.findViewById(R.id.rl2);
			rl3 = (RelativeLayout) sortView.findViewById(R.id.rl3);
			name_sort_rb = (RadioButton) sortView
					.findViewById(R.id.name_sort_rb);
			time_sort_rb = (RadioButton) sortView
					.findViewById(R.id.time_sort_rb);
			remaintime_sort_rb = (RadioButton) sortView
					.findViewById(R.id.remaintime_sort_rb);
			rl1.setOnClickListener(this);
			rl2.setOnClickListener(this);
			rl3.setOnClickListener(this);
			// Values 0, 1 and 2 match rl1, rl2 and rl3 in onClick, which store the same numbers
			// under this key.
			int type = SharedPreferencesUtil.getPrefInt(context,
					"SORT_WAY_MAGEZIN", 1);
			switch (type) {
			case 0:
				name_sort_rb.setChecked(true);
				time_sort_rb.setChecked(false);
				remaintime_sort_rb.setChecked(false);
				break;
			case 1:
				name_sort_rb.setChecked(false);
				time_sort_rb.setChecked(true);
				remaintime_sort_rb.setChecked(false);
				break;
			case 2:
				name_sort_rb.setChecked(false);
				time_sort_rb.setChecked(false);
				remaintime_sort_rb.setChecked(true);
				break;
			}
		}
		return sortDialog;
	}

	@Override
	public void OnDownLoadComplete() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one item titled "menu" so the options menu has an entry; opening it is handled by
		// onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Opens this screen's own popup menu and returns false, so the system options panel is not
		// shown.
		hidpopOrShow();
		return false;
	}

	@Override
	public void loading(int progress) {

	}
}
