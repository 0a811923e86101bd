/*
 * A read-only variant of the book list that loads from BookDao only the books matching a given
 * name, and sorts them by the same saved preference.
 */
package com.obrerio.book.activity;

import android.content.Context;

import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.bean.Book;
import com.obrerio.book.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookListMagezineName {
    /*管理下载任务，内部维护一个列表。指挥别人干活的*/
    private BookDao bookDao;
    public List<Book> downloadInfoList;
    private Context mContext;

    public BookListMagezineName(Context mContext,String name) {
        this.mContext = mContext;
        bookDao = new BookDao(mContext);

        getList(name);
        if (downloadInfoList == null) {
            downloadInfoList = new ArrayList<Book>();
        }
    }

    /**
     * 得到数据库中所有的bookmagezine
     */
    private List<Book> getList(String name) {

        // The name goes straight to the DAO query; a null result is replaced with an empty list in
        // the constructor.
        downloadInfoList = bookDao.findAllBookMagzineName(name);
        return downloadInfoList;
    }

    public List<Book> getDownloadInfoList() {
        // This sets Book's static comparison mode, which also changes later sorts of Book lists
        // elsewhere. The list is sorted in place and returned as the same object.
        int sortint = SharedPreferencesUtil.getPrefInt(mContext, "SORT_WAY_MAGEZIN", 1);
        switch (sortint) {
            case 0:
                Book.COMPARE_TYPE = 0;
                break;
            case 1:
                Book.COMPARE_TYPE = 1;
                break;
            case 2:
                Book.COMPARE_TYPE = 2;
                break;
        }
        Collections.sort(downloadInfoList);
        return downloadInfoList;
    }

    public int getDownloadInfoListCount() {
        return downloadInfoList.size();
    }

}
