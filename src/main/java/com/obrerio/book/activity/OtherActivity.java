/*
 * Reuses the whole help screen and changes only the title and the address of the page it loads.
 */
package com.obrerio.book.activity;

import com.obrerio.book.utils.Globle;

/**
 * 其他（通告）页面：与帮助页面相同，网页显示Globle.OTHER_HTML
 */
public class OtherActivity extends HelpActivity {

    @Override
    protected String getTitleText() {
        return "其他";
    }

    @Override
    protected String getUrl() {
        return Globle.OTHER_HTML;
    }
}
