/*
 * Lets the user pick a library from a pinned-section list: nearby libraries for the located city,
 * the default library, or a province, with a separate search by name. Location is looked up on a
 * background thread. When it finishes, the nearby row is rewritten through LibraryBean and the
 * adapter is refreshed on the UI thread. Each deeper chooser is opened with request code 0. If it
 * comes back with code 1 or the third-party login code, that result is handed straight to this
 * screen's caller, so the whole chain closes at once.
 */
package com.obrerio.book.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obrerio.book.R;
import com.obrerio.book.adapter.MyPinnedListViewAdapter;
import com.obrerio.book.bean.LibraryBean;
import com.obrerio.book.utils.ToastUtil;
import com.obrerio.book.view.PinnedSectionListView;

import java.util.List;
import java.util.Locale;

/**
 * 选择图书馆：周边图书馆（定位到的城市）、畅想中心（默认图书馆）、按省份，或按名称搜索。
 * 选中的图书馆以结果码1和"school"返回；默认图书馆返回结果码2；第三方登录的图书馆返回291（"school"、"url"）。
 */
public class ChooseLibraryActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate before initData, which uses it for the adapter and the
     * geocoder thread.
     */
    private Context context;
    private TextView tv_left, tv, search_tv;
    private PinnedSectionListView library_lv;
    private MyPinnedListViewAdapter adapter;
    /** 定位到的城市，未定位到时为null **/
    private String city;

    private void findView() {
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv = (TextView) findViewById(R.id.tv);
        tv.setText("选择图书馆");
        search_tv = (TextView) findViewById(R.id.search_tv);
        library_lv = (PinnedSectionListView) findViewById(R.id.library_lv);
    }

    private void initData() {
        // Placeholder text for the nearby row, shown until locate() replaces it through the same
        // setAround and getData pair.
        LibraryBean.setAround("正在定位...");
        adapter = new MyPinnedListViewAdapter(context, LibraryBean.getData());
        library_lv.setAdapter(adapter);
        locate();
    }

    /**
     * 由最近一次的位置得到所在城市，填入"周边图书馆"
     */
    private void locate() {
        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        new Thread() {
            @Override
            public void run() {
                String locality = null;
                try {
                    // Only the last cached fix is used, network first and then GPS. No new
                    // location request is made, so a device without any cached fix finds no city.
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location == null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    // A null location, a geocoder failure or an empty address list each throws
                    // here. The catch then leaves locality null.
                    List<Address> addresses = new Geocoder(context, Locale.CHINA)
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    locality = addresses.get(0).getLocality();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String found = locality;
                // The city field and the adapter are only touched on the UI thread. A null result
                // shows the failure text and leaves city null.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        city = found;
                        LibraryBean.setAround(found != null ? found : "定位失败");
                        adapter.refresh(LibraryBean.getData());
                    }
                });
            }
        }.start();
    }

    private void setListener() {
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        search_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, SearchLibraryActivity.class), 0);
            }
        });
        library_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LibraryBean item = adapter.getItem(position);
                // Section header rows ignore clicks.
                if (item.type == LibraryBean.SECTION) {
                    return;
                }
                // 行的顺序见LibraryBean.getData()：1 周边图书馆，3 畅想中心，5起为省份
                if (position == 1) {
                    // city is null both while locating is still running and after it failed, so
                    // both cases show this toast.
                    if (city == null) {
                        ToastUtil.showToast(context, "未能定位到您所在的城市");
                    } else {
                        Intent intent = new Intent(context, LibraryListActivity.class);
                        intent.putExtra("cityname", city);
                        startActivityForResult(intent, 0);
                    }
                } else if (position == 3) {
                    // Result 2 is sent without an Intent, so the caller receives null data.
                    setResult(2);
                    finish();
                } else {
                    // Every other non-header row is treated as a province, and its text is sent
                    // under both the "province" and "provincename" extras.
                    Intent intent = new Intent(context, LibraryInProvinceActivity.class);
                    intent.putExtra("province", item.text);
                    intent.putExtra("provincename", item.text);
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选中了图书馆（1）或第三方登录完成（291）时，把结果交回LoginActivity
        if (resultCode == 1 || resultCode == WebLoginActivity.THIRD_PARTY_LOGIN_OK) {
            // The child's Intent is forwarded unchanged, so its extras reach the caller as set.
            // Any other result, such as a cancel, keeps this screen open for another choice.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_library);
        // Must be assigned before initData runs.
        context = this;
        findView();
        initData();
        setListener();
    }
}
