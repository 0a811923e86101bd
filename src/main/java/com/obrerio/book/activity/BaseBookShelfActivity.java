/*
 * Runs the shelf screen shared by the book shelf activities: a grid of books, a title bar that
 * switches between normal and search mode, a bottom popup menu and a management mode for deleting
 * or returning books. onCreate binds the views, creates the BookDao and installs the title and
 * search listeners. Those listeners, the lazily built dialogs and the popups all act on the shared
 * adapter's list and flags (isInBookManagerMode, isAllSelect, chooseFlag). Search mode swaps
 * adapter.list for searchList. Changing the sort order saves it under SORT_WAY and then calls the
 * abstract afterSort so the subclass can redraw.
 */
package com.obrerio.book.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.obrerio.book.adapter.BookShelfAdapter;
import com.obrerio.book.bean.Book;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.pdf.ChoosePDFActivity;
import com.obrerio.book.utils.AnyUtils;
import com.obrerio.book.utils.BookManager;
import com.obrerio.book.utils.DensityUtil;
import com.obrerio.book.utils.DialogUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.SharedPreferencesUtil;
import com.obrerio.book.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads mInstance and adapter throughout but never assigns either, so both must be set before any
 * listener or menu method runs.
 */
public abstract class BaseBookShelfActivity extends AppCompatActivity {
    /**
     * Serves as the Context for dialogs, BookManager, toasts, preferences and every Intent started
     * from the listeners.
     */
    protected BookShelfActivity mInstance;


    protected BookDao bookDao;


    /**
     * Holds the books matched by the last search; after a search it is the same object as
     * adapter.list, so removing books in management mode also removes them from it.
     */
    protected List<Book> searchList = new ArrayList<Book>();

    protected BookShelfAdapter adapter;

    /**
     * Set to true on entering search and false on leaving it; nothing in this class reads it back.
     */
    protected boolean inSearchMode;// 当前是否正在搜索模式
    protected View title_a;// 标题-->UI去
    protected TextView title_return;// 标题-->UI返回
    public TextView iv_right_bookstore, selectall_tv, cancelselect_tv;
    protected View title_b;// 搜索-->去返回

    protected ImageView iv_right_search;
    protected TextView exit_tv;
    protected EditText input_et;
    protected ImageView cancel_iv, search_iv;// 输入文本框右侧的叉号和搜索图标
    protected GridView bookshelf_gv;
    protected ImageView menu_btn;

    protected Dialog addBookDialog;// 添加书籍入口
    protected Dialog sortDialog;
    protected View sortView;
    /**
     * Index in these two arrays equals the grid position handled in the bottom menu's item click
     * (0 management, 1 sort, 2 cloud shelf).
     */
    private String[] menu_name_array = {"图书管理", "排序", "云书架"};
    private int[] menu_image_array = {R.drawable.icon_bookshelf_books_management, R.drawable.sort_07, R.drawable.ic_cloud_bookshelf};
    protected View menuView;//  底部菜单的view
    protected PopupWindow popupWindow; // 底部菜单的
    protected GridView menuGrid;
    protected RadioButton name_sort_rb;
    protected RadioButton time_sort_rb;
    protected RadioButton remaintime_sort_rb;
    protected RelativeLayout rl1;
    protected RelativeLayout rl2;
    protected RelativeLayout rl3;
    protected LinearLayout reminder_ll;// 搜索不到相关内容时提示
    protected TextView reminder_tv;//根据当前搜索的内容进行改变提示
    protected Button go_bookstore_btn;//去书店

    /**
     * Recomputed on each delete click; when pdfSize is neither 0 nor equal to deleteSize, the
     * selection mixes book kinds and is refused.
     */
    protected int deleteSize;//所选中要删的书籍数量
    protected int pdfSize;//所选中要删的书籍中本地导入的PDF数量
    //管理模式（删除、归还）弹出的popupWindow
    protected PopupWindow delOrReturnWindow;
    protected View delOrReturnView;
    public Button deleteBtn, returnbtn;
    protected Dialog nativeDelDialog;
    protected CheckBox dialog_cb;


    /**
     * Must run after setContentView; every later method uses these references and assumes the ids
     * exist in activity_bookshelf.
     */
    private void findView() {
        AnyUtils.setupUI(findViewById(R.id.activity_bookshelf), this);
        title_a = findViewById(R.id.title_a);
        title_return = (TextView) findViewById(R.id.tv_left);
        iv_right_search = (ImageView) findViewById(R.id.iv_right_search);
        iv_right_bookstore = (TextView) findViewById(R.id.iv_right_bookstore);
        selectall_tv = (TextView) findViewById(R.id.selectall_tv);
        cancelselect_tv = (TextView) findViewById(R.id.cancelselect_tv);

        title_b = findViewById(R.id.title_b);
        exit_tv = (TextView) findViewById(R.id.exit_tv);
        input_et = (EditText) findViewById(R.id.input_et);
        input_et.setHint("输入书名搜索");
        cancel_iv = (ImageView) findViewById(R.id.cancel_iv);
        search_iv = (ImageView) findViewById(R.id.search_iv);
        bookshelf_gv = (GridView) findViewById(R.id.bookshelf_gv);
        menu_btn = (ImageView) findViewById(R.id.menu_btn);
        reminder_ll = (LinearLayout) findViewById(R.id.reminder_ll);
        reminder_tv = (TextView) findViewById(R.id.reminder_tv);
        go_bookstore_btn = (Button) findViewById(R.id.go_bookstore_btn);
    }

    /**
     * 获取底部菜单adapter
     */
    private SimpleAdapter getMenuAdapter(String[] menuNameArray, int[] imageResourceArray) {
        List<Map<String, Object>> data = new ArrayList<>();
        // Always builds exactly three menu items, so both arrays need at least three entries;
        // extra entries are ignored and fewer throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 3; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("itemImage", imageResourceArray[i]);
            map.put("itemText", menuNameArray[i]);
            data.add(map);
        }
        return new SimpleAdapter(this, data, R.layout.item_menu, new String[]{"itemImage", "itemText"}, new int[]{R.id.item_image, R.id.item_text});
    }

    /**
     * 删除模式删除前弹出的dialog
     */
    private Dialog getNativeDelDialog(boolean hideChecked) {
        // Builds the dialog and its listeners only on the first call; later calls reuse it and
        // only reset the checkbox below.
        if (nativeDelDialog == null) {
            View nativeDelView = LayoutInflater.from(mInstance).inflate(R.layout.isdeletelayout, null);
            nativeDelDialog = DialogUtil.getMenuDialog(mInstance, nativeDelView);
            TextView confirm_tv = (TextView) nativeDelView.findViewById(R.id.tv_post_queren);
            TextView cancel_tv = (TextView) nativeDelView.findViewById(R.id.tv_post_quxiao);

            // Kept as a field so the confirm listener reads the checkbox state at click time, not
            // at build time.
            dialog_cb = (CheckBox) nativeDelView.findViewById(R.id.dialog_cb);
            confirm_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BookManager bookManager = new BookManager(mInstance);
                    boolean isDeleteNativePdf = dialog_cb.isChecked();//这个标记用来区分是否删除本本身文件
                    // Copies the selected books into a separate list first, so adapter.list is not
                    // changed while it is being scanned.
                    List<Book> deleteBookList = new ArrayList<Book>();
                    for (int i = 0; i < adapter.list.size(); i++) {
                        Book book = adapter.list.get(i);
                        if (book.isSelect()) {
                            deleteBookList.add(book);
                        }
                    }
                    for (Book book : deleteBookList) {
                        int bookType = book.getBooktype();
                        // Type 3 (logged as a locally imported PDF), types 6 and 4, and type 10
                        // are all deleted from the device, passing the checkbox state along.
                        if (bookType == 3) {
                            LogUtils.i(book.getBookname() + "是本地导入的PDF");
                            bookManager.deleteFile(isDeleteNativePdf, book);//本地删除

                        } else if (bookType == 6 || bookType == 4) {
                            LogUtils.i(book.getBookname() + "是借阅机下载的图书");
                            bookManager.deleteFile(isDeleteNativePdf, book);
                        } else if (bookType == 10) {
                            bookManager.deleteFile(isDeleteNativePdf, book);
                        } else {
                            // A limited book is sent to returnBook when the network is usable;
                            // offline it falls back to a local delete, like unlimited books.
                            if (book.Islimit()) {// 受限图书
                                LogUtils.i(book.getBookname() + "是受限图书");
                                List<Book> books = new ArrayList<Book>();
                                books.add(book);
                                if (NetUtils.isNetCanUse(mInstance)) {
                                    bookManager.returnBook(books);
                                } else {
                                    bookManager.deleteFile(isDeleteNativePdf, book);
                                }
                            } else {// 不受限
                                LogUtils.i(book.getBookname() + "不受限");
                                bookManager.deleteFile(isDeleteNativePdf, book);
                            }
                        }
                    }
                    // Removes the processed books from the shown list only after every BookManager
                    // call has been made.
                    for (Book book : deleteBookList) {
                        adapter.list.remove(book);
                    }
                    adapter.notifyDataSetChanged();
                    // Resets the counter label, then closes the dialog. The following dismiss and
                    // setButtonUnpress leave management mode off, whatever showOrHidDeleteMenu
                    // shows in between.
                    deleteBtn.setText("本地删除(0)");
                    nativeDelDialog.cancel();
                    showOrHidDeleteMenu();
                    delOrReturnWindow.dismiss();
                    setButtonUnpress();
                }
            });
            cancel_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    nativeDelDialog.cancel();
                }
            });
        }
        // When the selection has no type-3 books, the checkbox is forced on and locked; when all
        // selected books are type 3, the user chooses, starting from unchecked.
        if (hideChecked) {
            dialog_cb.setChecked(true);
            dialog_cb.setEnabled(false);
        } else {
            dialog_cb.setChecked(false);
            dialog_cb.setEnabled(true);
        }
        return nativeDelDialog;
    }

    /**
     * 获取删除模式弹出的底部菜单
     */
    private PopupWindow getSelectPopupWindow() {
        // Creates the delete/return bar once; later calls return the same window, whose buttons
        // are kept in the public fields.
        if (delOrReturnWindow == null) {
            delOrReturnView = LayoutInflater.from(this).inflate(R.layout.delete_menu, null);

            // Spans the full screen width and is 55dp tall, measured with the screen metrics and
            // DensityUtil.
            delOrReturnWindow = new PopupWindow(delOrReturnView, MyApp.getPhoneDisplayMetrics(this).widthPixels, DensityUtil.dip2px(this, 55));
            delOrReturnWindow.setAnimationStyle(R.style.MenuDialogAnimation);
            // Touches outside do not close the bar, so the user can keep tapping books in the grid
            // while it is shown.
            delOrReturnWindow.setOutsideTouchable(false);
            deleteBtn = (Button) delOrReturnView.findViewById(R.id.deletebtn);
            returnbtn = (Button) delOrReturnView.findViewById(R.id.returnbtn);
            returnbtn.setText("归还(0)");

            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Counts the selected books and how many of them are type 3, then picks one of
                    // three outcomes from the two counts.
                    deleteSize = 0;
                    pdfSize = 0;
                    boolean noNativeFiles = true;
                    for (Book book : adapter.list) {
                        if (book.isSelect()) {
                            if (book.getBooktype() == 3) {
                                pdfSize++;
                                noNativeFiles = false;
                            }
                            deleteSize++;
                        }
                    }

                    // Example: three selected with one type-3 book gives pdfSize 1 and deleteSize
                    // 3, which reaches the refusal toast; two type-3 books give 2 and 2, and the
                    // dialog opens with the checkbox free.
                    if (deleteSize == 0) {
                        toast("还没选中图书!");
                    } else if (pdfSize == deleteSize || pdfSize == 0) {
                        // noNativeFiles is true exactly when pdfSize is 0, which makes the dialog
                        // lock the delete-file checkbox.
                        getNativeDelDialog(noNativeFiles).show();
                    } else {
                        toast("请将本地导入图书单独执行删除，以避免本地源文件也将默认被同时删除");
                    }
                }
            });
            returnbtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only books that are both selected and report isBorrowBook are returned;
                    // other selected books stay on the shelf and stay selected.
                    List<Book> returnBookList = new ArrayList<Book>();
                    for (Book book : adapter.list) {
                        if (book.isSelect() && book.isBorrowBook()) {
                            returnBookList.add(book);
                        }
                    }
                    if (returnBookList.size() == 0) {
                        toast("还没选中可归还的图书!");
                    } else {
                        // Removes the books from the grid before handing them to returnBook, then
                        // leaves management mode and redraws.
                        for (Book book : returnBookList) {
                            adapter.list.remove(book);
                        }
                        BookManager bookManager = new BookManager(mInstance);
                        bookManager.returnBook(returnBookList);
                        setButtonUnpress();
                        delOrReturnWindow.dismiss();
                        adapter.notifyDataSetChanged();

                    }
                }
            });
        }
        return delOrReturnWindow;
    }

    private void initData() {
        bookDao = new BookDao(this);
    }

    /**
     * 菜单按钮的旋转和平移动画
     */
    private void menuAnimation(int wantRotate, float from_yDelta, float to_yDelta) {
        // The true argument makes both animations share one interpolator; the translation runs for
        // 300ms and the rotation is offset to start when it ends.
        AnimationSet animationSet = new AnimationSet(true);
        // Rotates about the button's own centre (0.5, 0.5 relative to itself) from 0 to wantRotate
        // degrees.
        Animation rotateAnimation = new RotateAnimation(0, wantRotate, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Animation translateAnimation = new TranslateAnimation(0, 0, from_yDelta, to_yDelta);
        translateAnimation.setDuration(300);
        rotateAnimation.setStartOffset(300);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(translateAnimation);
        // fillAfter keeps the button in its moved and rotated position. titleSearchOperations
        // clears that state before the button is hidden for search mode.
        animationSet.setFillAfter(true);
        menu_btn.startAnimation(animationSet);
    }

    /**
     * Both helpers require findView to have run, since they attach listeners to the found views.
     */
    private void setListener() {
        titleSearchOperations();
        titleNormalOperation();
    }

    /**
     * One listener serves five views and tells them apart by reference.
     */
    private void titleNormalOperation() {
        OnClickListener titleListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == title_return) {
                    finish();
                } else if (v == iv_right_bookstore) {
                    Intent i = new Intent(mInstance, BookStoreActivity.class);
                    startActivity(i);
                } else if (v == selectall_tv) {
                    // Select-all only acts while chooseFlag is set; it toggles isAllSelect, sets
                    // every book's flag to match and swaps the label between 反选 and 全选.
                    if (adapter.chooseFlag) {
                        if (!adapter.isAllSelect) {
                            selectall_tv.setText("反选");
                            adapter.isAllSelect = true;
                            for (Book vo : adapter.list) {
                                vo.setSelect(true);
                            }
                        } else {
                            selectall_tv.setText("全选");
                            adapter.isAllSelect = false;
                            for (Book vo : adapter.list) {
                                vo.setSelect(false);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }

                } else if (v == menu_btn) {
                    hidpopOrShow();
                } else if (v == cancelselect_tv) {
                    // Clears the mode flag first, so showOrHidDeleteMenu takes its hide branch,
                    // clears selections and restores the normal title.
                    adapter.isInBookManagerMode = false;
                    showOrHidDeleteMenu();
                }
            }
        };
        title_return.setOnClickListener(titleListener);
        iv_right_bookstore.setOnClickListener(titleListener);
        selectall_tv.setOnClickListener(titleListener);
        cancelselect_tv.setOnClickListener(titleListener);
        menu_btn.setOnClickListener(titleListener);
    }

    private void titleSearchOperations() {
        OnClickListener titleListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == iv_right_search) {// 搜索键
                    inSearchMode = true;
                    title_a.setVisibility(View.GONE);
                    title_b.setVisibility(View.VISIBLE);
                    menu_btn.clearAnimation();
                    menu_btn.setVisibility(View.GONE);
                } else if (v == exit_tv) {// 退去搜索
                    // Leaving search reloads the full list from MyBooksManager instead of reusing
                    // the old one, and empties the input and searchList.
                    inSearchMode = false;
                    title_a.setVisibility(View.VISIBLE);
                    title_b.setVisibility(View.GONE);
                    menu_btn.setVisibility(View.VISIBLE);
                    reminder_ll.setVisibility(View.GONE);
                    bookshelf_gv.setVisibility(View.VISIBLE);
                    input_et.setText("");
                    searchList.clear();
                    adapter.list = MyBooksManager.getBooks(mInstance);
                    adapter.notifyDataSetChanged();
                } else if (v == search_iv) {// 一键搜索
                    String keyString = input_et.getText().toString();
                    String pinyin;
                    String pinyinCapital;
                    String pinyinLower;
                    // An empty key gives searchList a new list and leaves adapter.list unchanged,
                    // so the grid keeps showing its current contents. A key made only of spaces is
                    // not treated as empty here.
                    if (keyString.equals("")) {
                        searchList = new ArrayList<Book>();
                        reminder_ll.setVisibility(View.GONE);
                        bookshelf_gv.setVisibility(View.VISIBLE);
                        ToastUtil.showToast(mInstance, "请输入书名搜索!");
                    } else {
                        // Each search rescans every book from MyBooksManager, not the current grid
                        // contents.
                        searchList.clear();
                        List<Book> books = MyBooksManager.getBooks(mInstance);
                        for (int i = 0; i < books.size(); i++) {
                            Book book = books.get(i);
                            pinyin = MyApp.getStringPinYin(book.getBookname());
                            pinyinCapital = pinyin.toUpperCase();
                            pinyinLower = pinyinCapital.toLowerCase();

                            // A book matches when its name contains the key, or when its pinyin in
                            // all upper or all lower case starts with it. A mixed-case key such as
                            // "Ab" can therefore match only through the book name.
                            if (book.getBookname().contains(keyString) || pinyinCapital.startsWith(keyString)
                                    || pinyinLower.startsWith(keyString)) {
                                LogUtils.i(book.getBookname());
                                searchList.add(book);
                            }
                        }
                        // With no match the grid is hidden and the reminder shows the key; the
                        // go-to-store button in that reminder searches the store with the same
                        // text.
                        if (searchList.size() == 0) {
                            reminder_tv.setText("抱歉没找到与“" + keyString + "”相关的内容");
                            reminder_ll.setVisibility(View.VISIBLE);
                            bookshelf_gv.setVisibility(View.GONE);
                        } else {
                            reminder_ll.setVisibility(View.GONE);
                            bookshelf_gv.setVisibility(View.VISIBLE);
                        }
                        // After a search, adapter.list is the same object as searchList. Later
                        // searches scan the whole shelf again.
                        adapter.list = searchList;
                        adapter.notifyDataSetChanged();
                    }
                } else if (v == cancel_iv) {// 置空
                    input_et.setText("");
                } else if (v == go_bookstore_btn) {
                    // Stores the trimmed text in the static field before starting the activity, so
                    // it is already set when that activity reads it.
                    SearchStoreActivity.searchContent = input_et.getText().toString().trim();
                    Intent intent = new Intent(mInstance, SearchStoreActivity.class);
                    startActivity(intent);
                }
            }
        };
        input_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The clear icon is shown only while the input has at least one character.
                if (input_et.length() > 0) {
                    cancel_iv.setVisibility(View.VISIBLE);
                } else {
                    cancel_iv.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        iv_right_search.setOnClickListener(titleListener);
        exit_tv.setOnClickListener(titleListener);
        search_iv.setOnClickListener(titleListener);
        cancel_iv.setOnClickListener(titleListener);
        go_bookstore_btn.setOnClickListener(titleListener);
    }

    /**
     * 获取书籍排序对话框菜单
     */
    protected Dialog getSortMenu() {
        // Builds the sort dialog once; the radio buttons are set from the saved SORT_WAY only at
        // build time and are changed by clicks afterwards.
        if (sortDialog == null) {
            sortView = LayoutInflater.from(this).inflate(R.layout.dialog_bookshelf_sort, null);
            sortDialog = DialogUtil.getMenuDialog(this, sortView);

            rl1 = (RelativeLayout) sortView.findViewById(R.id.rl1);
            rl2 = (RelativeLayout) sortView.findViewById(R.id.rl2);
            rl3 = (RelativeLayout) sortView.findViewById(R.id.rl3);
            name_sort_rb = (RadioButton) sortView.findViewById(R.id.name_sort_rb);
            time_sort_rb = (RadioButton) sortView.findViewById(R.id.time_sort_rb);
            remaintime_sort_rb = (RadioButton) sortView.findViewById(R.id.remaintime_sort_rb);
            OnClickListener listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each row checks its own radio button, unchecks the other two, saves 0, 1 or
                    // 2 under SORT_WAY, calls afterSort and closes the dialog.
                    switch (v.getId()) {
                        case R.id.rl1:
                            name_sort_rb.setChecked(true);
                            time_sort_rb.setChecked(false);
                            remaintime_sort_rb.setChecked(false);
                            SharedPreferencesUtil.setPrefInt(mInstance, "SORT_WAY", 0);
                            afterSort();
                            getSortMenu().cancel();
                            break;
                        case R.id.rl2:
                            name_sort_rb.setChecked(false);
                            time_sort_rb.setChecked(true);
                            remaintime_sort_rb.setChecked(false);
                            SharedPreferencesUtil.setPrefInt(mInstance, "SORT_WAY", 1);
                            afterSort();
                            getSortMenu().cancel();
                            break;
                        case R.id.rl3:
                            name_sort_rb.setChecked(false);
                            time_sort_rb.setChecked(false);
                            remaintime_sort_rb.setChecked(true);
                            SharedPreferencesUtil.setPrefInt(mInstance, "SORT_WAY", 2);
                            afterSort();
                            getSortMenu().cancel();
                            break;
                        default:
                            break;
                    }
                }
            };
            rl1.setOnClickListener(listener);
            rl2.setOnClickListener(listener);
            rl3.setOnClickListener(listener);
            // A missing preference reads as 1, so the time radio button is checked by default;
            // values other than 0 to 2 leave all three unchecked.
            switch (SharedPreferencesUtil.getPrefInt(mInstance, "SORT_WAY", 1)) {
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
                default:
                    break;
            }
        }
        return sortDialog;
    }

    /**
     * 获取添加书籍对话框
     */
    protected Dialog getAddBookDialog() {
        // Created once; both entries start their activity and then close the dialog, and any other
        // id only closes it.
        if (addBookDialog == null) {
            View addView = LayoutInflater.from(this).inflate(R.layout.dialog_bookshelf_addbook, null);
            addBookDialog = DialogUtil.getMenuDialog(this, addView);

            LinearLayout bookstore_ll = (LinearLayout) addView.findViewById(R.id.bookstore_ll);
            LinearLayout nativebook_ll = (LinearLayout) addView.findViewById(R.id.nativebook_ll);
            OnClickListener listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.bookstore_ll:
                            Intent i = new Intent(mInstance, BookStoreActivity.class);
                            startActivity(i);
                            break;
                        case R.id.nativebook_ll:
                            startActivity(new Intent(mInstance, ChoosePDFActivity.class));
                            break;
                        default:
                            break;
                    }
                    getAddBookDialog().cancel();
                }
            };
            bookstore_ll.setOnClickListener(listener);
            nativebook_ll.setOnClickListener(listener);
        }
        return addBookDialog;
    }

    /**
     * 显示或隐藏底部菜单
     */
    protected void hidpopOrShow() {
        // Measures how far the menu button rises: screen height minus the button's bottom edge
        // minus 25dp. Example: height 1920, y 1500, button height 150 and 25dp = 75px give 195, so
        // the button moves up 195px.
        final float from_yDelta = MyApp.getPhoneDisplayMetrics(this).heightPixels - menu_btn.getY() - menu_btn.getHeight() - DensityUtil.dip2px(this, 25);
        if (popupWindow == null) {
            menuView = View.inflate(this, R.layout.gridview_menu, null);
            menuGrid = (GridView) menuView.findViewById(R.id.gridview);
            menuGrid.setAdapter(getMenuAdapter(menu_name_array, menu_image_array));
            menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Calls hidpopOrShow first; the window is showing, so this dismisses it and
                    // starts the reverse animation before the chosen action runs.
                    hidpopOrShow();
                    switch (position) {
                        case 0:
                            adapter.isInBookManagerMode = true; // 可以多选
                            adapter.isAllSelect = false; // 进去时不是全选
                            showOrHidDeleteMenu();// 显示底部菜单
                            break;
                        case 1:
                            if (getSortMenu().isShowing()) {
                                getSortMenu().cancel();
                            } else {
                                getSortMenu().show();
                            }
                            break;
                        case 2:
                            // Without a login bean, or with login mode 1, the cloud shelf entry
                            // opens the login screen instead and returns.
                            if (MyApp.getLoginbean() == null || MyApp.getLoginbean().getLoginMode() == 1) {
                                Intent intent = new Intent(mInstance, LoginActivity.class);
                                startActivity(intent);
                                return;
                            }
                            Intent i = new Intent(mInstance, MyCloudShelfActivity.class);
                            startActivity(i);
                            break;
                        default:
                            break;
                    }
                }
            });
            // Built on the first call only. The dismiss listener therefore keeps the from_yDelta
            // computed on that first call.
            popupWindow = new PopupWindow(menuView);
            popupWindow.setFocusable(true);
            popupWindow.setWidth(MyApp.getPhoneDisplayMetrics(this).widthPixels);
            popupWindow.setHeight(DensityUtil.dip2px(mInstance, 60));
            // Together with focusable and outside-touchable, the background drawable lets a touch
            // outside the popup dismiss it.
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg));
            popupWindow.setAnimationStyle(R.style.MenuDialogAnimation);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The button moves back down from -from_yDelta to 0 and its rotation returns
                    // to 0. This undoes the show animation below.
                    menuAnimation(0, -from_yDelta, 0);
                }
            });
            // Any key on the grid dismisses the menu; returning false lets the key event continue
            // to other handlers.
            menuGrid.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    popupWindow.dismiss();
                    return false;
                }
            });
        }
        // Toggles the menu: it is shown at the bottom with the button raised and turned 45
        // degrees; dismissing it runs the reverse animation through the dismiss listener.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAtLocation(menuView, Gravity.BOTTOM, 0, 0);
            menuAnimation(45, 0f, -from_yDelta);
        }
    }

    /**
     * 显示或隐藏删除菜单
     */
    protected void showOrHidDeleteMenu() {
        // 每次都执行清楚长按选中的
        for (Book bookShelfVo : adapter.list) {
            bookShelfVo.setSelect(false);
        }
        // Selections are cleared on every call, both when entering and leaving management mode, so
        // each session starts with nothing selected.
        adapter.notifyDataSetChanged();

        // Ensures the bar and its buttons exist before showing or dismissing it.
        delOrReturnWindow = getSelectPopupWindow();
        // The adapter flag decides the branch, so callers set isInBookManagerMode before calling.
        if (adapter.isInBookManagerMode) {
            setButtonPress();
            delOrReturnWindow.showAtLocation(delOrReturnView, Gravity.BOTTOM, 0, 0);
        } else {
            setButtonUnpress();
            delOrReturnWindow.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before findView so that findViewById can find the views; setListener
        // runs last because it needs those views.
        setContentView(R.layout.activity_bookshelf);
        super.onCreate(savedInstanceState);
        findView();
        initData();
        setListener();
    }

    /**
     * 设置图书管理的按钮按下状态
     */
    protected void setButtonPress() {
        // Management mode shows the select-all and cancel actions and hides the back, search and
        // store entries in the title.
        adapter.isInBookManagerMode = true;
        selectall_tv.setVisibility(View.VISIBLE);
        cancelselect_tv.setVisibility(View.VISIBLE);
        title_return.setVisibility(View.GONE);
        iv_right_search.setVisibility(View.GONE);
        // INVISIBLE keeps the store entry's space in the title bar, while the back and search
        // entries are removed from the layout.
        iv_right_bookstore.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置图书管理的按钮未按下状态
     */
    protected void setButtonUnpress() {
        // Turns the adapter flag off and restores the title bar views hidden by setButtonPress.
        adapter.isInBookManagerMode = false;
        selectall_tv.setVisibility(View.GONE);
        cancelselect_tv.setVisibility(View.GONE);
        title_return.setVisibility(View.VISIBLE);
        iv_right_search.setVisibility(View.VISIBLE);
        iv_right_bookstore.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the message through ToastUtil, using mInstance as the Context.
     */
    protected void toast(String content) {
        ToastUtil.showToast(mInstance, content);
    }

    /**
     * 改变排序方式后UI更新
     */
    protected abstract void afterSort();
}
