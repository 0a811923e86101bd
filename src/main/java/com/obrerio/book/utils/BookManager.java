/*
 * Removes books from the shelf. Returning sends all the book ids in one request and, once the
 * server answers, deletes each book's files and database record; with no login, the books are only
 * removed locally. deleteFile removes either the book's own id-named folder or just its file, then
 * the record.
 */
package com.obrerio.book.utils;

import android.content.Context;

import com.lidroid.xutils.http.client.HttpRequest;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.LoginBean;
import com.obrerio.book.manager.MyBooksManager;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架图书的归还与删除
 */
public class BookManager {

	private Context context;

	public BookManager(Context context) {
		this.context = context;
	}

	/**
	 * 向服务器归还图书，服务器答复后删除本地图书
	 */
	public void returnBook(final List<Book> books) {
		// 无人登录时没有要归还的借阅，同离线时一样只在本地删除
		if (MyApp.getLoginbean() == null) {
			for (Book book : books) {
				// Passing true removes the files as well as the record.
				deleteFile(true, book);
			}
			return;
		}
		JSONObject json = new JSONObject();
		JSONArray bookIds = new JSONArray();
		try {
			for (Book book : books) {
				bookIds.put(book.getBookid());
			}
			json.put("SessionId", MyApp.getSessionId());
			json.put("BookIDList", bookIds);
			json.put("DeviceId", MyApp.getApp().getDeviceID());
			json.put("version", MyApp.getAndroidVersion());
			json.put("networktype", NetUtils.getNetTypeForLog(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A failed request keeps every book and its files, so the return can be tried again.
		HttpUtil.getDataFromServer("EBookReturn", HttpRequest.HttpMethod.POST, json.toString(), context,
				new HttpUtil.Callback<JSONObject>() {

					@Override
					public void onSuccess(JSONObject result, String responseResult) {
						// 已到期或已在其他设备归还的图书服务器可能不再受理，本地同样删除
						for (Book book : books) {
							deleteFile(true, book);
						}
						// The server's operatetips text is shown as it is.
						ToastUtil.showToast(context, result.optString("operatetips"));
					}

					@Override
					public void onFailure(String errorMessage) {
						ToastUtil.showToast(context, "归还失败，稍后再试");
					}

					@Override
					public void onReLoad(LoginBean loginbean) {
						// Retries the whole list, rebuilding the JSON with the current session id.
						returnBook(books);
					}
				});
	}

	/**
	 * 从书架删除图书
	 * @param deleteLocalFile 是否同时删除图书文件
	 */
	public void deleteFile(boolean deleteLocalFile, Book book) {
		if (deleteLocalFile) {
			// bookpath must not be null, because new File(null) throws.
			File file = new File(book.getBookpath());
			File dir = file.getParentFile();
			// 借阅下载的图书单独存放在以bookid命名的文件夹中，连同分卷一起删除
			if (dir != null && dir.getName().equals(book.getBookid())) {
				MyApp.deleteAllFile(dir);
			} else {
				// A file in any other folder is deleted on its own, and its folder is left in
				// place.
				file.delete();
			}
		}
		// The record is removed even when deleteLocalFile is false or the file delete fails.
		deleteBookDao(book);
	}

	/**
	 * 删除数据库记录
	 */
	public void deleteBookDao(Book book) {
		MyBooksManager.delBook(context, book, new BookDao(context));
	}

	public void deleteNewspaperInDB(Book book) {
		// Removes only the newspaper's database record, not its files.
		new BookDao(context).deleteNewspaper(book);
	}
}
