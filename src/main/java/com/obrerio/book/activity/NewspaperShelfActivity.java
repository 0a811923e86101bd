/*
 * Shows the downloaded newspapers in a grid and lets the user open, search, multi-select and
 * delete them, and choose a sort order. onResume calls getData, which loads newsList from
 * DownloadService; the adapter's list points either at newsList or at searchList, and an identity
 * check tells which one is on screen. A bottom popup menu opens management mode, where isPress
 * makes each cell show a checkbox and a second popup holds the delete and cancel buttons.
 * Selection lives as flags on the Book objects, and the select-all label, isAllSelect and the
 * delete count are kept in step by the checkbox listener. On the first launch, preInstall seeds
 * three online newspapers into the database.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.bean.Book;
import com.obrerio.book.pdf.DownloadItemManager;
import com.obrerio.book.utils.AnyUtils;
import com.obrerio.book.utils.BookManager;
import com.obrerio.book.utils.DensityUtil;
import com.obrerio.book.utils.DialogUtil;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.NetUtils;
import com.obrerio.book.utils.SharedPreferencesUtil;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgressBar;
import com.obrerio.book.view.CustomImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the item-click listener of the popup menu grid, and as the click listener for the sort
 * dialog rows and the menu button. The DownloadItemManager.DownloadComplete callbacks have empty
 * bodies.
 */
public class NewspaperShelfActivity extends AppCompatActivity implements DownloadItemManager.DownloadComplete, AdapterView.OnItemClickListener, View.OnClickListener
{
    private TextView tv_left, exitInB;
    private ImageView iv_right_search, searchInB, cancelInB, menu_btn, iv_right_add;
    private Button bookshelf_textview, deleteBtn, cancelDelBtn;
    private GridView bookshelf_gv, menuGrid;
    private View title_a, title_b;
    private EditText inputInB;
    private LayoutInflater inflater;
    private MyAdapter adapter;
    private Context context;
    private BookDao bookDao;
    /**
     * Holds the filtered results of the last search. getData compares adapter.list to this object
     * by identity to tell whether search results are on screen.
     */
    private List<Book> searchList = new ArrayList<Book>();
    /**
     * Reassigned by every getData call. Selection flags are stored on the Book objects in this
     * list, not in the adapter.
     */
    private List<Book> newsList = new ArrayList<Book>();
    /**
     * isPress is management mode and decides checkbox visibility in getView. selectAllEnabled is
     * false only while a checkbox listener runs. isAllSelect records which label the select-all
     * button currently shows.
     */
    private boolean isPress = false, selectAllEnabled = true, isAllSelect = false;
    private PopupWindow popupWindow;
    private View menuView, selectView;
    private PopupWindow selectWindow;
    
    /**
     * Parallel to menu_image_array, so index i of both arrays makes up menu item i. onItemClick
     * treats position 0 as management and position 1 as sort.
     */
    private String[] menu_name_array;
    private int[] menu_image_array;
    
    /**
     * Set by the delete button's handler and only tested against zero before the confirmation
     * dialog is shown.
     */
    private int deleteSize;
    private Dialog deleteDialog;
    
    private Dialog sortDialog;
    private View sortView;
    
    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private RadioButton name_sort_rb;
    private RadioButton time_sort_rb;
    
    public NewspaperShelfActivity()
    {
        // Filled in the constructor so the popup menu adapter can be built lazily the first time
        // the menu opens.
        menu_name_array = new String[] {"报纸管理", "排序"};
        menu_image_array = new int[] {R.drawable.icon_bookshelf_books_management, R.drawable.sort_07};
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_newsshelf);
        super.onCreate(savedInstanceState);
        // context is set before preInstall, because preInstall passes it to the preferences helper
        // and to BookDao.
        context = this;
        MyApp.getMyCatchPath();
        MyApp.getMyNewAppPath();
        
        inflater = LayoutInflater.from(context);
        preInstall();
        // findView must run before setListener, which attaches listeners to the views found here.
        // initData must create the adapter before onResume's getData dereferences it.
        findView();
        initData();
        setListener();
    }
    
    @Override
    protected void onResume()
    {
        // Reloads on every return to the foreground, so newspapers added in NewsAddActivity appear
        // without restarting this screen.
        getData();
        super.onResume();
    }
    
    private void findView()
    {
        // 标题A的控件
        title_a = findViewById(R.id.title_a);
        title_b = findViewById(R.id.title_b);
        
        exitInB = (TextView)findViewById(R.id.exit_tv);
        inputInB = (EditText)findViewById(R.id.input_et);
        inputInB.setHint("输入报纸名搜索");
        
        cancelInB = (ImageView)findViewById(R.id.cancel_iv);
        searchInB = (ImageView)findViewById(R.id.search_iv);
        tv_left = (TextView)findViewById(R.id.tv_left);
        iv_right_search = (ImageView)findViewById(R.id.iv_right_search);
        menu_btn = (ImageView)findViewById(R.id.menu_btn);
        
        bookshelf_gv = (GridView)findViewById(R.id.bookshelf_gv);
        
        iv_right_add = (ImageView)findViewById(R.id.iv_right_add);
        
        bookshelf_textview = (Button)findViewById(R.id.bookshelf_textview);
    }
    
    private void initData()
    {
        bookDao = new BookDao(this);
        bookDao.updateDB();
        // The adapter's list stays null until the first getData, and getCount reports 0 in that
        // state.
        adapter = new MyAdapter();
        bookshelf_gv.setAdapter(adapter);
    }
    
    private void getData()
    {
        // 已下载的报纸
        newsList = DownloadService.getDownloadNewsPaper(context).getDownloadInfoList();
        
        // 正在显示搜索结果时不替换列表
        if (adapter.list != searchList)
        {
            adapter.list = newsList;
        }
        for (int i = 0; i < newsList.size(); i++)
        {
            LogUtils.i(newsList.get(i).toString());
        }
        
        adapter.notifyDataSetChanged();
    }
    
    private void setListener()
    {
        View.OnClickListener mClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                // One listener serves every title-bar view, so it dispatches by comparing view
                // identity.
                if (v == tv_left)
                {
                    NewspaperShelfActivity.this.finish();
                }
                else if (v == exitInB)
                {
                    title_a.setVisibility(View.VISIBLE);
                    title_b.setVisibility(View.GONE);
                    menu_btn.setVisibility(View.VISIBLE);
                    adapter.list = newsList;
                    adapter.notifyDataSetChanged();
                }
                else if (v == cancelInB)
                {
                    inputInB.setText("");
                }
                else if (v == searchInB)
                {
                    // The keyboard is hidden first so the results grid is not covered.
                    // nativeSearch clears searchList again before filling it.
                    AnyUtils.hideKeyboard(context, inputInB);
                    searchList.clear();
                    nativeSearch();
                }
                else if (v == iv_right_search)
                {
                    title_a.setVisibility(View.GONE);
                    title_b.setVisibility(View.VISIBLE);
                    // menuAnimation uses fillAfter, which keeps the button drawn in its rotated
                    // and moved end state. Clearing the animation resets that before the button is
                    // hidden.
                    menu_btn.clearAnimation();
                    menu_btn.setVisibility(View.GONE);
                    inputInB.setText("");
                }
                else if (v == iv_right_add)
                {
                    Intent intent = new Intent(NewspaperShelfActivity.this.context, NewsAddActivity.class);
                    // The cast succeeds only if the runtime list class implements Serializable;
                    // otherwise it throws ClassCastException before the activity starts.
                    intent.putExtra("nativeNewsList", (Serializable)newsList);
                    startActivity(intent);
                }
                else if (v == bookshelf_textview)
                {
                    // Clicks are ignored while a checkbox callback is updating selection, which is
                    // signalled by selectAllEnabled being false.
                    if (selectAllEnabled)
                    {
                        // Toggles every book in newsList and rebinds. getView then calls
                        // setChecked on each visible checkbox, which fires its listener and
                        // refreshes the delete count.
                        if (!isAllSelect)
                        {
                            bookshelf_textview.setText("反选");
                            isAllSelect = true;
                            for (Book book : newsList)
                            {
                                book.setSelect(true);
                            }
                        }
                        else
                        {
                            bookshelf_textview.setText("全选");
                            isAllSelect = false;
                            for (Book book : newsList)
                            {
                                book.setSelect(false);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                
            }
        };
        tv_left.setOnClickListener(mClickListener);
        exitInB.setOnClickListener(mClickListener);
        
        cancelInB.setOnClickListener(mClickListener);
        searchInB.setOnClickListener(mClickListener);
        iv_right_search.setOnClickListener(mClickListener);
        iv_right_add.setOnClickListener(mClickListener);
        bookshelf_textview.setOnClickListener(mClickListener);
        
        //输入框有内容，“X”图标才可见 
        inputInB.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // count is the number of characters that replaced the changed range in this edit,
                // not the total length. Typing one character gives 1 and shows the clear icon; a
                // deletion gives 0 and hides it.
                if (count > 0)
                {
                    cancelInB.setVisibility(View.VISIBLE);
                }
                else if (count == 0)
                {
                    cancelInB.setVisibility(View.GONE);
                }
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        
        menu_btn.setOnClickListener(this);
        
        bookshelf_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                
                // Reads from adapter.list, so the position matches whichever list is displayed,
                // full or filtered.
                Book book = adapter.list.get(position);
                Uri uri = Uri.parse(book.getBookpath());
                // Stamps the open time in whole seconds since the epoch, narrowed to int, on the
                // Book object sent with the intent. Nothing here writes it to the database.
                int nowSeconds = (int) (System.currentTimeMillis() / 1000);
                book.setTime(nowSeconds);
                LogUtils.i(book.toString());
                Intent intent = new Intent();
                intent.putExtra("book", book);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                // The explicit class overrides ACTION_VIEW resolution, so WebReaderActivity
                // receives the intent, with the book path as its data URI.
                intent.setClass(NewspaperShelfActivity.this.context, WebReaderActivity.class);
                startActivity(intent);
            }
        });
        
    }
    
    private Dialog getSortMenu()
    {
        
        // Built once. The radio buttons are set from the preference only here; after that, the row
        // handlers in onClick keep them in step.
        if (sortDialog == null)
        {
            sortView = LayoutInflater.from(NewspaperShelfActivity.this).inflate(R.layout.dialog_newsbookshelf_sort, null);
            sortDialog = DialogUtil.getMenuDialog(NewspaperShelfActivity.this, sortView);
            rl1 = (RelativeLayout)sortView.findViewById(R.id.rl1);
            rl2 = (RelativeLayout)sortView.findViewById(R.id.rl2);
            name_sort_rb = (RadioButton)sortView.findViewById(R.id.name_sort_rb);
            time_sort_rb = (RadioButton)sortView.findViewById(R.id.time_sort_rb);
            
            rl1.setOnClickListener(NewspaperShelfActivity.this);
            rl2.setOnClickListener(NewspaperShelfActivity.this);
            // With no stored preference, the default 1 checks time sort. A stored value other than
            // 0 or 1 leaves both buttons as the layout defines them.
            int sort_way = SharedPreferencesUtil.getPrefInt(context, "SORT_WAY_NEWSPAPER", 1);
            switch (sort_way)
            {
                case 0:
                    name_sort_rb.setChecked(true);
                    time_sort_rb.setChecked(false);
                    break;
                case 1:
                    name_sort_rb.setChecked(false);
                    time_sort_rb.setChecked(true);
                    break;
            }
            
        }
        return sortDialog;
    }
    
    @Override
    public void loading(int size)
    {
    }
    
    @Override
    public void OnDownLoadComplete()
    {
    }
    
    public void toast(String name)
    {
        ToastUtil.showToast(context, name);
    }
    
    /**
     * One holder per recycled cell. getView wraps it in a WeakReference and sets that as the user
     * tag of a download callback.
     */
    public class ViewHolder
    {
        TextView time_remaining, shelf_bookname, read_percent;
        CheckBox checkbox;
        CustomImageView img;
        private Book book;
        CircularProgressBar circularProgressBar;
    }
    
    /**
     * getItem returns null and getItemId returns 0, so callers read adapter.list directly by
     * position.
     */
    private class MyAdapter extends BaseAdapter
    {
        public List<Book> list;
        
        @Override
        public int getCount()
        {
            return list == null ? 0 : list.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return null;
        }
        
        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            if (convertView == null)
            {
                // Inflating with a null parent drops the root layout params from XML, which is why
                // explicit params are set a few lines below.
                convertView = inflater.inflate(R.layout.item_bookshelf, null);
                viewHolder = new ViewHolder();
                viewHolder.time_remaining = (TextView)convertView.findViewById(R.id.time_remaining);
                viewHolder.shelf_bookname = (TextView)convertView.findViewById(R.id.shelf_bookname);
                viewHolder.checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);
                viewHolder.img = (CustomImageView)convertView.findViewById(R.id.bookshelf_item_img);
                viewHolder.circularProgressBar = (CircularProgressBar)convertView.findViewById(R.id.item_circularProgressBar);
                viewHolder.read_percent = (TextView)convertView.findViewById(R.id.read_percent);
                convertView.setTag(viewHolder);
                
                // The bitmap is decoded only to read its height, which fixes every cell to the
                // pixel height of the shelf background image. It is decoded once for each newly
                // created cell.
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bookshelf_layer_center_w230);

                AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, bmp.getHeight());
                convertView.setLayoutParams(param);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            if (position == list.size())
            {// 最后一个view不显示书的内容和掩藏所有view
                viewHolder.read_percent.setVisibility(View.GONE);
                viewHolder.shelf_bookname.setVisibility(View.GONE);
                viewHolder.shelf_bookname.setText("");
                viewHolder.time_remaining.setText("");
                viewHolder.checkbox.setVisibility(View.GONE);
                viewHolder.circularProgressBar.setVisibility(View.GONE);
            }
            else
            {
                final Book book = list.get(position);
                // For real items, the progress bar, percent and title views are hidden, and the
                // book name is shown in the time_remaining view.
                viewHolder.circularProgressBar.setVisibility(View.GONE);
                viewHolder.read_percent.setVisibility(View.GONE);
                viewHolder.shelf_bookname.setVisibility(View.GONE);
                viewHolder.time_remaining.setText(book.getBookname());
                
                // Replaced on each bind because views are recycled and the closure captures this
                // position. It is set before setChecked below, so that call fires this listener
                // whenever it changes the checked state.
                viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // selectAllEnabled stays false while this listener updates selection state. The
                        // select-all button ignores clicks until it is set back to true further
                        // down.
                        selectAllEnabled = false;
                        if (isChecked)
                        {
                            // Marks the book at this position in newsList as selected.
                            newsList.get(position).setSelect(true);
                            // Stops at the first unselected book, so i reaches the size only when
                            // every book is selected. For example, with three books all selected,
                            // i ends at 3 and the label switches to the inverse-selection text.
                            int i = 0;
                            for (; i < newsList.size(); i++)
                            {
                                if (newsList.get(i).isSelect())
                                {
                                    continue;
                                }
                                else
                                {
                                    break;
                                }
                            }
                            if (i == newsList.size())
                            {
                                bookshelf_textview.setText("反选");
                                bookshelf_textview.setTextColor(getResources().getColor(R.color.main_text));
                                isAllSelect = true;
                            }
                        }
                        else
                        {
                            // Unchecking any single book resets the select-all button to its
                            // select-all label and state.
                            try
                            {
                                newsList.get(position).setSelect(false);
                                bookshelf_textview.setText("全选");
                                bookshelf_textview.setTextColor(getResources().getColor(R.color.white));
                                isAllSelect = false;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        
                        selectAllEnabled = true;
                        // Recounts from scratch on every change. deleteBtn stays null until the
                        // selection popup has been built, hence the null check.
                        int count = 0;
                        for (Book selectBook : newsList)
                        {
                            if (selectBook.isSelect())
                            {
                                count++;
                            }
                        }
                        if (deleteBtn != null)
                        {
                            deleteBtn.setText("删除(" + count + ")");
                        }
                        
                    }
                });
                // Checkboxes are visible only in management mode; the mode itself is switched
                // elsewhere and this rebind applies it.
                viewHolder.checkbox.setVisibility(isPress ? View.VISIBLE : View.GONE);
                if (book.isSelect())
                {
                    viewHolder.checkbox.setChecked(true);
                }
                else
                {
                    viewHolder.checkbox.setChecked(false);
                }
                //是否是在线
                boolean isInternet = book.getBooktype() == 9;
                //对封面图片进行设置
                setItemImageView(isInternet, viewHolder.img, book);
                // 设置回调监听
                final HttpHandler<File> handler = book.getHandler();
                // For a book with a download handler, a DownloadRequestCallBack is installed as
                // the base callback when there is none or when one of another class is set.
                if (handler != null)
                {
                    RequestCallBack<File> callBack = handler.getRequestCallBack();
                    if (callBack instanceof ManagerCallBack)
                    {
                        ManagerCallBack managerCallBack = (ManagerCallBack)callBack;
                        if (managerCallBack.getBaseCallBack() == null)
                        {
                            managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
                        }
                        else if (!(managerCallBack.getBaseCallBack() instanceof DownloadRequestCallBack))
                        {// 之前设置过又不是当前界面的
                            managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
                        }
                    }
                    // The tag is a weak reference, so a collected holder makes refreshListItem
                    // skip the rebind.
                    callBack.setUserTag(new WeakReference<ViewHolder>(viewHolder));
                }
                
            }
            return convertView;
        }
    }
    
    private SimpleAdapter getMenuAdapter(String[] menuNameArray, int[] imageResourceArray)
    {
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        // Builds one map per menu entry. The keys itemImage and itemText map, in order, to
        // item_image and item_text in the item layout.
        for (int i = 0; i < menu_image_array.length; i++)
        {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", imageResourceArray[i]);
            map.put("itemText", menuNameArray[i]);
            data.add(map);
        }
        return new SimpleAdapter(this, data, R.layout.item_menu, new String[] {"itemImage", "itemText"}, new int[] {R.id.item_image, R.id.item_text});
    }
    
    private void hidpopOrShow()
    {
        int screenHeigh = MyApp.getPhoneDisplayMetrics(NewspaperShelfActivity.this).heightPixels;
        // Distance from the button's bottom edge to the screen bottom, minus 25dp. For example:
        // screen 1920px, button y 1700, height 100, 25dp at density 3 equal to 75px, giving 45px.
        final float heigh = screenHeigh - menu_btn.getY() - menu_btn.getHeight() - DensityUtil.dip2px(NewspaperShelfActivity.this, 25); // 距离手机底部的距离
        
        if (popupWindow == null)
        {
            menuView = View.inflate(NewspaperShelfActivity.this, R.layout.gridview_menu_two, null);
            menuGrid = (GridView)menuView.findViewById(R.id.gridview);
            menuGrid.setAdapter(getMenuAdapter(menu_name_array, menu_image_array));
            menuGrid.setOnItemClickListener(this);
            popupWindow = new PopupWindow(menuView);
            popupWindow.setFocusable(true);
            popupWindow.setWidth(MyApp.getPhoneDisplayMetrics(NewspaperShelfActivity.this).widthPixels);
            popupWindow.setHeight(DensityUtil.dip2px(context, 60));
            popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.menu_bg));
            popupWindow.setAnimationStyle(R.style.MenuDialogAnimation);
            popupWindow.setOutsideTouchable(true);
            // Created only on the first call, so the dismiss animation keeps the distance captured
            // on that call. It moves the button back down and resets its rotation.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                
                @Override
                public void onDismiss()
                {
                    menuAnimation(0, -heigh, 0);
                }
            });
            // Any key event on the grid dismisses the popup. Returning false lets the event
            // continue to other handlers.
            menuGrid.setOnKeyListener(new View.OnKeyListener() {
                
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    popupWindow.dismiss();
                    return false;
                }
            });
        }
        if (popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
        else
        {
            
            popupWindow.showAtLocation(menuView, Gravity.BOTTOM, 0, 0);
            // On show, the button moves up by the computed distance, and after the move it rotates
            // to 45 degrees.
            menuAnimation(45, 0, -heigh);
        }
    }
    
    /**
     * degrees is the end rotation. fromYDelta and toYDelta are the start and end vertical offsets. The
     * rotation starts only after the 300 ms translation has finished.
     */
    private void menuAnimation(int degrees, float fromYDelta, float toYDelta)
    {
        // Sharing one interpolator and using fillAfter keeps the button drawn at its end position
        // and angle once the set finishes.
        AnimationSet group = new AnimationSet(true);
        Animation rotateAnim = new RotateAnimation(0.0f, degrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Animation transAnim = new TranslateAnimation(0, 0, fromYDelta, toYDelta);
        transAnim.setDuration(300);
        rotateAnim.setStartOffset(300);
        group.addAnimation(rotateAnim);
        group.addAnimation(transAnim);
        group.setFillAfter(true);
        menu_btn.startAnimation(group);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The popup is showing when one of its items is clicked, so this call dismisses it and
        // runs the return animation.
        hidpopOrShow();
        switch (position)
        {
            case 0:
                // With no newspapers, only a toast appears and management mode is not entered.
                if (newsList.size() == 0)
                {
                    toast("没有报纸");
                }
                else
                {
                    // isPress must be true before showOrHidDeleteMenu, which branches on it.
                    isPress = true;
                    isAllSelect = false;
                    showOrHidDeleteMenu();
                }
                break;
            case 1:
                if (getSortMenu().isShowing())
                {
                    getSortMenu().cancel();
                }
                else
                {
                    getSortMenu().show();
                }
                break;
        }
    }
    
    /**
     * Clears every selection flag first. It then shows or hides the selection popup according to
     * isPress, creating the popup on first use.
     */
    private void showOrHidDeleteMenu()
    {
        for (Book book : newsList)
        {
            book.setSelect(false);
        }
        adapter.notifyDataSetChanged();
        selectWindow = getSelectPopupWindow();
        if (isPress)
        {
            inManageState();
            selectWindow.showAtLocation(selectView, Gravity.BOTTOM, 0, 0);
        }
        else
        {
            outManageState();
            selectWindow.dismiss();
        }
    }
    
    private void nativeSearch()
    {
        // Matching is a plain substring test on the book name, so the key must appear exactly as
        // typed. An empty key shows a toast and leaves the list unchanged.
        String key = inputInB.getText().toString();
        if (key != null && !key.equals(""))
        {
            searchList.clear();
            for (int i = 0; i < newsList.size(); i++)
            {
                if (newsList.get(i).getBookname().contains(key))
                {
                    searchList.add(newsList.get(i));
                }
            }
            // An empty result is still assigned to the adapter, so the grid becomes empty
            // alongside the toast.
            if (searchList.size() == 0)
            {
                toast("没有搜索到报纸");
            }
            adapter.list = searchList;
            adapter.notifyDataSetChanged();
        }
        else
        {
            toast("请输入搜索内容");
        }
    }
    
    // 管理模式的显示内容 && 完成后的显示内容
    private void inManageState()
    {
        // Management mode shows the select-all button and hides the add, search and back controls,
        // so the user cannot leave the screen or change the list mid-selection.
        isPress = true;
        bookshelf_textview.setVisibility(View.VISIBLE);
        iv_right_add.setVisibility(View.INVISIBLE);
        tv_left.setVisibility(View.GONE);
        iv_right_search.setVisibility(View.INVISIBLE);
    }
    
    private void outManageState()
    {
        isPress = false;
        bookshelf_textview.setVisibility(View.GONE);
        iv_right_add.setVisibility(View.VISIBLE);
        tv_left.setVisibility(View.VISIBLE);
        iv_right_search.setVisibility(View.VISIBLE);
    }
    
    private PopupWindow getSelectPopupWindow()
    {
        if (selectWindow == null)
        {
            selectView = LayoutInflater.from(NewspaperShelfActivity.this).inflate(R.layout.delete_menu_news, null);
            // Spans the full screen width and is 55dp tall. Outside touches do not dismiss it; the
            // cancel button or a completed delete closes it.
            selectWindow = new PopupWindow(selectView, MyApp.getPhoneDisplayMetrics(NewspaperShelfActivity.this).widthPixels, DensityUtil.dip2px(NewspaperShelfActivity.this, 55));
            selectWindow.setAnimationStyle(R.style.MenuDialogAnimation);
            selectWindow.setOutsideTouchable(false);
            deleteBtn = (Button)selectView.findViewById(R.id.deletebtn);
            cancelDelBtn = (Button)selectView.findViewById(R.id.returnbtn);
            cancelDelBtn.setText("取消");
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    // Counts the selected newspapers. With none selected only a toast appears;
                    // otherwise the confirmation dialog is shown.
                    deleteSize = 0;
                    for (Book book : newsList)
                    {
                        if (book.isSelect())
                        {
                            deleteSize++;
                        }
                        
                    }
                    if (deleteSize == 0)
                    {
                        toast("还没选中报纸!");
                    }
                    else
                    {
                        getDeleteMenu().show();
                    }
                }
            });
            cancelDelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // isPress is still true here, so this clears the selections and keeps the
                    // popup up. The dismiss and outManageState then end the mode; the rebind
                    // requested inside runs on a later layout pass, after isPress is false, so the
                    // checkboxes disappear.
                    showOrHidDeleteMenu();
                    selectWindow.dismiss();
                    outManageState();
                }
            });
        }
        
        return selectWindow;
    }
    
    private Dialog getDeleteMenu()
    {
        if (deleteDialog == null)
        {
            View deleteView = LayoutInflater.from(context).inflate(R.layout.isdeletelayout_news, null);
            deleteDialog = DialogUtil.getMenuDialog(NewspaperShelfActivity.this, deleteView);
            
            TextView tv_post_queren = (TextView)deleteView.findViewById(R.id.tv_post_queren);
            TextView tv_post_quxiao = (TextView)deleteView.findViewById(R.id.tv_post_quxiao);
            tv_post_queren.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    BookManager bookManager = new BookManager(context);
                    // Decrementing i after each removal re-checks the element that shifted into
                    // slot i. For example, [A,B,C] with A and B selected: remove A, then B, then C
                    // is checked and kept.
                    for (int i = 0; i < newsList.size(); i++)
                    {
                        Book book = newsList.get(i);
                        if (book.isSelect())
                        {
                            // 删除数据库中的报纸
                            bookManager.deleteNewspaperInDB(book);
                            newsList.remove(i);
                            adapter.notifyDataSetChanged();
                            book.setSelect(false);
                            i--;
                        }
                        
                    }
                    
                    deleteBtn.setText("删除(" + 0 + ")");
                    // The list is reloaded from the download service only when the network is
                    // usable; otherwise the locally pruned list stays on screen.
                    if (NetUtils.isNetCanUse(context))
                    {
                        getData();
                    }
                    adapter.notifyDataSetChanged();
                    deleteDialog.cancel();
                    // Same exit sequence as the cancel button: clear the flags, dismiss the
                    // selection popup, and leave management mode.
                    showOrHidDeleteMenu();
                    selectWindow.dismiss();
                    outManageState();
                }
                
            });
            tv_post_quxiao.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    deleteDialog.cancel();
                }
            });
        }
        
        return deleteDialog;
    }
    
    /**
     * Every download event simply rebinds the whole grid, provided the holder tagged on the
     * callback is still reachable.
     */
    private class DownloadRequestCallBack extends RequestCallBack<File>
    {
        @Override
        public void onStart()
        {
            refreshListItem();
        }
        
        @Override
        public void onCancelled()
        {
            refreshListItem();
        }
        
        @Override
        public void onLoading(long total, long current, boolean isUploading)
        {
            refreshListItem();
        }
        
        @Override
        public void onSuccess(ResponseInfo<File> responseInfo)
        {
            refreshListItem();
        }
        
        @Override
        public void onFailure(HttpException error, String msg)
        {
            refreshListItem();
        }
        
        /**
         * 刷新列表项
         */
        private void refreshListItem()
        {
            if (userTag == null)
            {
                return;
            }
            // The cast relies on getView having set a WeakReference to a ViewHolder as the tag.
            WeakReference<ViewHolder> tag = (WeakReference<ViewHolder>)userTag;
            try
            {
                ViewHolder viewHolder = tag.get();
                if (viewHolder != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
        }
    }
    
    /**
     * Online books go through the shared image loader. Local books use a non-empty file named
     * after the book id plus .thumb in the app's files directory, or else the raw placeholder
     * image. If no bitmap results, the view is left as it was.
     */
    private void setItemImageView(boolean isInternet, ImageView img, Book book)
    {
        if (isInternet)
        {
            MyApp.getImageLoader().displayImage(book.getPic(), img, MyApp.getOptions(), MyApp.getDisplayListener());
        }
        else
        {
            Bitmap bitmap = null;
            String cacheKey = book.getBookid();
            File file = new File(context.getFilesDir(), cacheKey + ".thumb");
            if (file.exists() && file.length() > 0)
            {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            else
            {
                InputStream is;
                try
                {
                    is = getResources().openRawResource(R.raw.nopic);
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
                catch (IOException e)
                {
                    bitmap = null;
                }
            }
            if (bitmap != null)
            {
                img.setImageBitmap(bitmap);
            }
        }
    }
    
    private void preInstall()
    {
        // The flag defaults to true, so seeding runs until the flag is written as false at the end
        // of this method.
        boolean isFirst = SharedPreferencesUtil.getPreBoolean(context, "is_first__newspaper_shelf_activity", true);
        if (isFirst)
        {
            BookDao bookDao = new BookDao(context);
            // Each seeded book gets fixed ids 21 to 23 and type 9. The creation time is passed
            // both in int seconds and in long milliseconds.
            Book educationPaper = new Book(21, "http://203.0.113.10:8099/read/news_list.html?newsid=46", 9, 0, (int) (System.currentTimeMillis() / 1000), null, null, "中国教育报", 0, false, 0, 0, null, 0, null,
                System.currentTimeMillis(), "http://203.0.113.10:8099/read/files/logo/46.png", 0, 0, 4, 0, false, false);
            Book wenhuiPaper = new Book(22, "http://203.0.113.10:8099/read/news_list.html?newsid=579", 9, 0, (int) (System.currentTimeMillis() / 1000), null, null, "文汇报", 0, false, 0, 0, null, 0, null,
                System.currentTimeMillis(), "http://203.0.113.10:8099/read/files/logo/579.png", 0, 0, 4, 0, false, false);
            Book overseasPaper = new Book(23, "http://203.0.113.10:8099/read/news_list.html?newsid=540", 9, 0, (int) (System.currentTimeMillis() / 1000), null, null, "人民日报海外版", 0, false, 0, 0, null, 0,
                null, System.currentTimeMillis(), "http://203.0.113.10:8099/read/files/logo/540.png", 0, 0, 4, 0, false, false);
            if (bookDao.addBook(educationPaper))
            {
            }
            
            if (bookDao.addBook(wenhuiPaper))
            {
            }
            
            if (bookDao.addBook(overseasPaper))
            {
            }
            
            // The flag is cleared whatever addBook returned, so an insert that failed is not
            // retried on a later launch.
            SharedPreferencesUtil.setPrefBoolean(context, "is_first__newspaper_shelf_activity", false);
            
        }
    }
    
    @Override
    public void onClick(View v)
    {
        // The rows store 0 for name order and 1 for time order; getData is then called to reload
        // the list, and the dialog is closed. The menu button toggles the popup menu.
        switch (v.getId())
        {
            case R.id.rl1:
                name_sort_rb.setChecked(true);
                time_sort_rb.setChecked(false);
                SharedPreferencesUtil.setPrefInt(context, "SORT_WAY_NEWSPAPER", 0);
                getData();
                getSortMenu().cancel();
                break;
            case R.id.rl2:
                name_sort_rb.setChecked(false);
                time_sort_rb.setChecked(true);
                SharedPreferencesUtil.setPrefInt(context, "SORT_WAY_NEWSPAPER", 1);
                getData();
                getSortMenu().cancel();
                break;
            case R.id.menu_btn:
                hidpopOrShow();
                break;
        }
        
    }
    
}
