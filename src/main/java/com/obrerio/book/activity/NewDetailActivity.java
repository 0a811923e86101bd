/*
 * Reuses the scan detail screen for a book passed in as an object by rewriting the incoming extras
 * before the parent starts.
 */
package com.obrerio.book.activity;

import android.os.Bundle;

import com.obrerio.book.bean.NewBookBean;

/**
 * 书籍详情页面：与扫描进入的详情页是同一个页面，图书由"book"(NewBookBean)传入，
 * 以其bookid作为"bookid"交给NewDetailForScanActivity请求详情
 */
public class NewDetailActivity extends NewDetailForScanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NewBookBean book = (NewBookBean) getIntent().getSerializableExtra("book");
        // Runs before super.onCreate, so the "bookid" extra is already present then. A missing
        // "book" extra throws a NullPointerException here.
        getIntent().putExtra("bookid", book.getBookid());
        super.onCreate(savedInstanceState);
    }
}
