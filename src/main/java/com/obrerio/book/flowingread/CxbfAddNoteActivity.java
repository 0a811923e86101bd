/*
 * Shows a highlighted passage and its note for editing, starting from a JSON record passed in the
 * launching Intent under "jsonString". onCreate parses that record first, then binds the views
 * from its Text and Note, then attaches the listeners. The record stays in the json field and is
 * changed in place when the note is committed. Committing writes a changed note back through
 * CxbfReaderUtil.saveUnderline and returns result code 2 with the note and the whole record, while
 * cancel just closes. Every exit goes through finish, which clears CxbfGlobal.IS_OPENED_NOTE.
 */
package com.obrerio.book.flowingread;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.R;
import com.obrerio.book.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/*

 * 类的用途：笔记划线界面

 */
public class CxbfAddNoteActivity extends AppCompatActivity {
    private CxbfAddNoteActivity context;//当前Activity的上下文

    private TextView title_tv;//标题
    private ImageView title_right_iv;//标题右边图片

    private TextView text;//划线文字
    private TextView note;//注记文字
    private Button cancel, title_commit;
    /**
     * Parsed highlight record; it stays null when the extra is missing or cannot be parsed, and
     * the commit handler both reads and updates it in place.
     */
    private JSONObject json;
    private String lineText,noteText;

    @Override
    public void finish() {
        // The flag is cleared here rather than in a button handler, so it is reset on every way
        // out, including the missing-JSON path in initData and the system back key.
        CxbfGlobal.IS_OPENED_NOTE = false;
        super.finish();
    }

    private void findView() {
        title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setVisibility(View.VISIBLE);
        title_tv.setText("笔记");

        title_right_iv = (ImageView) findViewById(R.id.delete_tv);
        title_right_iv.setVisibility(View.GONE);

        text = (TextView) findViewById(R.id.text);
        if (lineText != null) {
            text.setText(lineText);
        }
        note = (TextView) findViewById(R.id.note);
        if (noteText != null) {
            note.setText(noteText);
        }
        title_commit = (Button) findViewById(R.id.title_commit);
        title_commit.setVisibility(View.VISIBLE);
        // Starts disabled; the stored note is set above before setListener attaches the watcher,
        // so loading it does not enable the button and only a user edit does.
        title_commit.setEnabled(false);
        cancel = (Button) findViewById(R.id.cancel);
    }

    private void initData() {

        // initData runs before findView, so lineText and noteText are filled before the views display
        // them.
        String jsonString = getIntent().getStringExtra("jsonString");
        try {
            if(jsonString!=null){
                json = new JSONObject(jsonString);
            }else {
                ToastUtil.showToast(context,"添加笔记失败，请尝试删除划线重新添加");
                finish();
                return;
            }
            LogUtils.i("传入到笔记划线界面的json是：" + json.toString());
           // optString gives an empty string for a missing key, so lineText and noteText are never null
           // once parsing succeeds.
           lineText = json.optString("Text");
            noteText = json.optString("Note");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setListener() {
        note.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                title_commit.setEnabled(true);
            }
        });
        title_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String note_content = note.getText().toString().trim();
                try {
                    // Saves only when the trimmed text differs from the stored Note: a stored
                    // "abc" with typed "abc " trims to "abc", so no save happens, but the result
                    // below is still sent.
                    if (!json.optString("Note").equals(note_content)){
                        json.put("Note",note_content);
                        CxbfReaderUtil.saveUnderline(json,false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                intent.putExtra("note",note_content);
                intent.putExtra("json",json.toString());
                // The launching screen receives result code 2 with the extras "note" and "json";
                // json carries the record after any update.
                setResult(2, intent);
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cxbf_addnote);
        super.onCreate(savedInstanceState);
        context = this;
        initData();
        findView();
        setListener();
    }
}
