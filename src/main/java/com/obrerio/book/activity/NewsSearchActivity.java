/*
 * Searches newspapers by title on the server, lists the results with cover images and marks those
 * already on the shelf. A result not yet on the shelf can be saved into the local database, and
 * tapping a row opens it in WebReaderActivity. The search button clears the old results, goSearch
 * checks the key and fills the shared SubmitSearch bean, and sendRequest serializes the bean to
 * JSON. The callback then appends each result to `newspaperList`. Newspapers added here go into
 * `nativeNewsList`, and finish always returns that list as "updateList" with result code 1, which
 * the caller reads in onActivityResult.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.bean.SubmitSearch;
import com.obrerio.book.flowingread.Callback;
import com.obrerio.book.flowingread.NetRequester;
import com.obrerio.book.utils.AnyUtils;
import com.obrerio.book.utils.MyApp;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.CircularProgress;
import com.obrerio.book.view.CustomImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsSearchActivity extends AppCompatActivity {
    /**
     * Only read in goSearch and never changed, so every search asks for results starting at index
     * 0.
     */
    private int startIndex = 0;
    /**
     * Page size sent with every search; it requests up to 999 results in one response.
     */
    private final int COUNT = 999;
    private Context context;
    private EditText input_et;
    private TextView exit_tv;
    private ImageView search_iv, cancel_iv;
    private ListView search_lv;
    private CircularProgress circular_progress;
    /**
     * One request bean, created in initData, is reused for every search and retry; goSearch
     * depends on initData having run first.
     */
    private SubmitSearch submitBean;
    private List<Book> newspaperList = new ArrayList<>();
    public static SearchListViewAdapter adapter;
    /**
     * The DAO is built when the activity object is constructed and is used only by the add button
     * in the result rows.
     */
    private BookDao bookDao = new BookDao(NewsSearchActivity.this);
    private List<Book> nativeNewsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_newssearch);
        super.onCreate(savedInstanceState);
        context = this;
        // Same key the launching screen uses. Rows compare against this list, and finish returns
        // it.
        nativeNewsList = (ArrayList<Book>) getIntent().getSerializableExtra("nativeNewsList");
        findView();
        initData();
        setListener();
    }

    private void findView() {
        circular_progress = (CircularProgress) findViewById(R.id.circular_progress);
        exit_tv = (TextView) findViewById(R.id.exit_tv);
        search_iv = (ImageView) findViewById(R.id.search_iv);
        input_et = (EditText) findViewById(R.id.input_et);
        input_et.setHint("按报纸名搜索");
        cancel_iv = (ImageView) findViewById(R.id.cancel_iv);
        search_lv = (ListView) findViewById(R.id.search_lv);
    }

    private void goSearch() {
        String key = input_et.getText().toString().trim();
        // The key is trimmed first, so input made only of spaces counts as empty, shows a toast
        // and sends no request.
        if (key.length() == 0) {
            ToastUtil.showToast(context, "请输入搜索内容");
        } else {
            submitBean.setKey(key);
            submitBean.setCount(COUNT);
            submitBean.setStartIndex(startIndex);
            sendRequest(submitBean);
        }
    }

    private void initData() {
        submitBean = new SubmitSearch();
        adapter = new SearchListViewAdapter();
        search_lv.setAdapter(adapter);
    }

    private void sendRequest(final SubmitSearch submitBean) {
        circular_progress.setVisibility(View.VISIBLE);
        String searchUrl = "http://203.0.113.10:8099/recallApi/MobileNewsPaper/GetNewsPaperByTitle";
        // The personal flag and the current session id are written onto the shared bean just
        // before serialization, so the JSON body carries them.
        submitBean.setPersonalFlag(1);
        submitBean.setSessionID(MyApp.getSessionId());
        String json = JSON.toJSONString(submitBean);
        NetRequester requester = new NetRequester(context);
        requester.getNewsDataFromServer(json, searchUrl, new Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray jsonArray, String mesg) {
                circular_progress.setVisibility(View.GONE);
                Book newspaper;
                // An empty result shows a toast, and the loop and refresh below still run with no
                // rows added.
                if (jsonArray.length() == 0) {
                    ToastUtil.showToast(context, "没有搜索到报纸");
                }
                try {
                    // Each element needs "Id", "Name", "CoverUrl" and "FileUrl". A JSONException
                    // skips the notifyDataSetChanged below, because that call sits inside the try,
                    // so rows parsed before the failure are in the list but not redrawn from here.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        newspaper = new Book();
                        newspaper.set_id(jsonObject.getInt("Id"));
                        newspaper.setBookname(jsonObject.getString("Name"));
                        newspaper.setPic(jsonObject.getString("CoverUrl"));
                        newspaper.setBookpath(jsonObject.getString("FileUrl"));
                        // Appends without clearing; the search button clears the list before each
                        // new search so results from different keys do not mix.
                        newspaperList.add(newspaper);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                circular_progress.setVisibility(View.GONE);
                ToastUtil.showToast(context, msg);
            }

            @Override
            public void onReLoad(LoginBean loginBean) {
                submitBean.setSessionID(loginBean.getSessionID());
                sendRequest(submitBean);
            }
        });

    }

    private void setListener() {
        input_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear icon only while the field holds text. Emptying it, including
                // through the clear icon, hides the icon again.
                if (input_et.length() > 0) {
                    cancel_iv.setVisibility(View.VISIBLE);
                } else if (input_et.length() == 0) {
                    cancel_iv.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        exit_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cancel_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_et.setText("");

            }
        });
        search_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnyUtils.hideKeyboard(context, input_et);
                // Clearing before goSearch, then notifying, removes the old rows at once, even
                // when the key is empty or the request is still pending.
                newspaperList.clear();
                goSearch();
                adapter.notifyDataSetChanged();
            }
        });
        search_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes `newspaperList`, the same list getCount reports.
                Book book = newspaperList.get(position);
                LogUtils.i(book.toString());
                // The result's "FileUrl" becomes the intent data, and the whole Book goes along as
                // the "book" extra.
                Uri uri = Uri.parse(book.getBookpath());
                Intent intent = new Intent();
                intent.putExtra("book", book);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.setClass(context, WebReaderActivity.class);

                startActivity(intent);
            }
        });

    }

    private class SearchListViewAdapter extends BaseAdapter {

        /**
         * A single holder field is shared by all rows and reassigned on every getView call.
         */
        ViewHolder holder;

        @Override
        public int getCount() {
            return newspaperList.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {

            // New rows get a holder stored as a tag; recycled rows read it back, so the lookups by
            // id run once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_search_news, null);
                holder = new ViewHolder();
                holder.bookName = (TextView) convertView.findViewById(R.id.item_bookname);
                holder.item_book_icon = (CustomImageView) convertView.findViewById(R.id.item_book_pic);
                holder.item_add = (ImageView) convertView.findViewById(R.id.item_add);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Book newspaper = newspaperList.get(position);
            holder.bookName.setText(newspaper.getBookname());


            MyApp.getImageLoader().displayImage(newspaper.getPic(), holder.item_book_icon, MyApp.getOptions(),
                    MyApp.getDisplayListener());
            String bookName = newspaper.getBookname();
            boolean isContained = false;
            // Shelf membership is matched by name with a linear scan. With 5 shelf items, each row
            // makes up to 5 comparisons.
            for (int i = 0; i < nativeNewsList.size(); i++) {
                String name = nativeNewsList.get(i).getBookname();
                if (name.equals(bookName)) {
                    isContained = true;
                    break;
                }
            }
            if (isContained) {
                holder.item_add.setImageResource(R.drawable.refine);
                // The listener must be cleared, because a recycled row may still carry the add
                // listener of the item it showed before.
                holder.item_add.setOnClickListener(null);
            } else {
                holder.item_add.setImageResource(R.drawable.add);
                holder.item_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // These shelf fields are set on the in-memory Book before it is stored.
                        // `time` is in seconds while `addtime` stays in milliseconds, so 5000 ms
                        // gives a time of 5.
                        newspaper.setBooktype(9);
                        newspaper.setState(4);
                        newspaper.setReadHOur(Integer.MAX_VALUE);
                        newspaper.setAddtime(System.currentTimeMillis());
                        newspaper.setTime((int) (System.currentTimeMillis() / 1000));
                        // The database check is by id, not by name. If the id already exists,
                        // nothing happens: no toast, and the row keeps its add icon.
                        if (bookDao.getBookById(newspaper._id) == null) {
                            bookDao.addBook(newspaper);
                            LogUtils.i(String.valueOf(bookDao.findAllBookNewsPaper()));
                            ToastUtil.showToast(context, "《" + newspaper.getBookname() + "》已添加到书架");
                            // Adding to `nativeNewsList` and notifying makes this row redraw with
                            // the refine icon and no listener. It also puts the newspaper into the
                            // list returned by finish.
                            nativeNewsList.add(newspaper);
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
            }


            return convertView;
        }

        private class ViewHolder {
            TextView bookName;
            ImageView item_add;
            CustomImageView item_book_icon;
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("updateList", (Serializable) nativeNewsList);
        // Result code 1 and the "updateList" key are what NewsAddActivity.onActivityResult checks
        // for.
        setResult(1, intent);
        super.finish();

    }
}
