/*
 * Lets the user browse external storage for PDF files and open one, adding it to the bookshelf
 * first. onCreate builds a Runnable that re-lists the current directory into the adapter: a parent
 * entry when one exists, then subdirectories, then PDF files, each group sorted by name ignoring
 * case. Clicks map the list position back onto the same arrays. A click either changes the static
 * current directory and re-posts that Runnable, or hands the chosen file to PDFActivity. The last
 * directory and each directory's scroll position are kept in static fields, so they outlast this
 * screen while the process lives.
 */
package com.obrerio.book.pdf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.util.LogUtils;
import com.obrerio.book.Dao.BookDao;
import com.obrerio.book.R;
import com.obrerio.book.Service.DownloadService;
import com.obrerio.book.bean.Book;
import com.obrerio.book.manager.MyBooksManager;
import com.obrerio.book.utils.MyApp;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 选择本地PDF文件
 */
public class ChoosePDFActivity extends ListActivity {
  private  TextView head_back;
  private TextView title_tv;
  private ChoosePDFAdapter adapter;
  private Handler mHandler;
  private Runnable mUpdateFiles;
  private File[] mDirs;
  private File[] mFiles;
  private File mParent;
  /**
   * First visible list position per absolute directory path, saved when leaving a directory and on
   * pause, and restored by lastPosition after each re-listing.
   */
  private static Map<String, Integer> mPositions = new HashMap<String, Integer>();
  /**
   * Current directory; static so that reopening the picker resumes where the user left. It stays
   * null until storage is first found readable.
   */
  private static File mDirectory = null;
  @Override
  public void finish() {
    super.finish();
    // Both the back label and the no-media dialog button close through here, so they share this
    // slide-out animation.
    overridePendingTransition(R.animator.right_in, R.animator.right_out);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_choose_pdf);
    final String state = Environment.getExternalStorageState();
    
    head_back=(TextView) findViewById(R.id.tv_left);
	  head_back.setOnClickListener(new View.OnClickListener(){
		  @Override
		public void onClick(View v) {
			  finish();
		}});
	  title_tv =(TextView) findViewById(R.id.tv);
	  title_tv.setText("选择本地PDF文件");
	
    // Read-only media is enough, since the picker only lists files and opens them.
    if (Environment.MEDIA_MOUNTED.equals(state) ||
        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can read the external media.
    	
      if (mDirectory == null) {
          mDirectory = Environment.getExternalStorageDirectory();
      }
      adapter = new ChoosePDFAdapter(getLayoutInflater());
      setListAdapter(adapter);
      mHandler = new Handler();
      mUpdateFiles = new Runnable() {
        @Override
        public void run() {
          Resources res = getResources();
          String appName = res.getString(R.string.app_name);
          String titleFormat = res.getString(R.string.picker_title_App_Ver_Dir);
          // The title format is filled with the app name, a fixed "1.0" string and the current
          // directory.
          String title = String.format(titleFormat, appName, "1.0", mDirectory);
          setTitle(title);
          // This is null at the filesystem root, which hides the parent entry and shifts the
          // position arithmetic in onListItemClick.
          mParent = mDirectory.getParentFile();
          mDirs = mDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
              return file.isDirectory();
            }

          });

          // listFiles returns null when the directory can't be read, so an empty array keeps the
          // loops and the index arithmetic working.
          if (mDirs == null) {
            mDirs = new File[0];
          }
          mFiles = mDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
              return !file.isDirectory() &&
                  file.getName().toLowerCase().endsWith(".pdf");
            }
          });
          if (mFiles == null) {
            mFiles = new File[0];
          }
          
          Arrays.sort(mFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
              return a.getName().compareToIgnoreCase(b.getName());
            }
          });
          
          Arrays.sort(mDirs, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
              return a.getName().compareToIgnoreCase(b.getName());
            }
          });
          // The entry order here (parent, then directories, then files) must match the index
          // arithmetic in onListItemClick.
          adapter.clear();
          // Add the ".." entry
          if (mParent != null) {
            adapter.add(new ChoosePDFItem(ChoosePDFItem.Type.PARENT, getString(R.string.parent_directory)));
          }

          for (File dir : mDirs) {
            adapter.add(new ChoosePDFItem(ChoosePDFItem.Type.DIR, dir.getName()));
          }

          for (File file : mFiles) {
            adapter.add(new ChoosePDFItem(ChoosePDFItem.Type.DOC, file.getName()));
          }
          lastPosition();
        }
      };

      // The same Runnable serves the first listing, navigation and file events, and it always runs
      // on the main thread through mHandler.
      mHandler.post(mUpdateFiles);

      // Watches the starting directory for created or deleted entries and re-lists on each event.
      // The path is fixed when the observer is built, so navigating elsewhere does not move it.
      FileObserver observer = new FileObserver(
          mDirectory.getPath(),
          FileObserver.CREATE | FileObserver.DELETE) {
        @Override
        public void onEvent(int event, String path) {
          // FileObserver events arrive off the main thread, so the re-listing is posted instead of
          // run here.
          mHandler.post(mUpdateFiles);
        }
      };
      observer.startWatching();
    } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.no_media_warning);
        builder.setMessage(R.string.no_media_hint);
        AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dismiss),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
        });
        dialog.show();
    }

  }

  
  private void lastPosition() {
    String path = mDirectory.getAbsolutePath();
    if (mPositions.containsKey(path)) {
      getListView().setSelection(mPositions.get(path));
    }
  }
  
  
  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    super.onListItemClick(list, view, position, id);
    // Saves the scroll spot under the path being left, before mDirectory changes.
    mPositions.put(mDirectory.getAbsolutePath(), getListView().getFirstVisiblePosition());
    // Example: with a parent entry and 3 subdirectories, position 0 goes up and positions 1 to 3
    // open mDirs[0] to mDirs[2]. Position 5 gives index 4, and 4 minus 3 opens mFiles[1].
    if (position < (mParent == null ? 0 : 1)) {
      mDirectory = mParent;
      mHandler.post(mUpdateFiles);
    } else {
      int index = position - (mParent == null ? 0 : 1);
      if (index < mDirs.length) {
        mDirectory = mDirs[index];
        mHandler.post(mUpdateFiles);
      } else {
        index = index - mDirs.length;
        //添加到书架
        String fileStr = mFiles[index].getAbsolutePath();
        // The shelf record is fetched or created before the reader starts, so PDFActivity gets it
        // as the "book" extra along with the file path as data.
        Book book = addBookToShelf(fileStr);
        
        Uri fileUri = Uri.parse(fileStr);
        Intent intent = new Intent(this, PDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("book", book);
        intent.setData(fileUri);
        startActivity(intent);
      }
    }
  }
  
  /**
   * 添加书到书架
   * @param filePath 文件路径
   * @return 书架中已有的或新建的 Book 对象
   */
  private Book addBookToShelf(String filePath) {
    /**以不带扩展名的文件名作为书名*/
    int slashIndex = filePath.lastIndexOf('/');
    // Example: "/sdcard/docs/Guide.pdf" yields the text between the last '/' and the last '.',
    // which is "Guide".
    int dotIndex = filePath.lastIndexOf('.'); 
    String bookName = slashIndex == -1 ? filePath : filePath.substring(slashIndex+1, dotIndex == -1 ? filePath.length()-1 : dotIndex);
    // nameUUIDFromBytes gives the same UUID for the same path bytes every time. Picking a file
    // already on the shelf therefore finds its record instead of adding a duplicate.
    String bookId =UUID.nameUUIDFromBytes(filePath.getBytes()).toString();
    long addTime = System.currentTimeMillis();
    Book book;
    
    BookDao bookDao = new BookDao(this);
    // 查看数据库中是否已经存在此书，如果存在则记录日志，否则加入数据库
    book = bookDao.getBook(bookId);
    if (book != null) {
      LogUtils.e("书架已存在此书");
    } else {
      // The add time is passed in seconds, milliseconds divided by 1000.
      book = new Book(bookId, filePath, 3, (int) (addTime / 1000), bookName, 0,
          MyApp.getUserName());
      // Local files get unlimited reading time and state 4.
      book.setReadHOur(Integer.MAX_VALUE);
      book.setState(4);
      LogUtils.i(book.toString());
      if (MyBooksManager.addBook(this, book, bookDao)) {
        Toast.makeText(this, "加入书架成功", Toast.LENGTH_SHORT).show();
        // The book is appended to the download manager's list only when the insert succeeded.
        DownloadService.getDownloadManager(getApplicationContext()).getDownloadInfoList().add(book);
      }else{
        Toast.makeText(this, "加入书架失败", Toast.LENGTH_SHORT).show();
      }
    }
    // Returns the existing record or the new Book, even when the insert failed.
    return book;
  }
  
  
  @Override
  protected void onPause() {
    super.onPause();
    // 无存储介质时目录未初始化
    if (mDirectory != null) {
      mPositions.put(mDirectory.getAbsolutePath(), getListView().getFirstVisiblePosition());
    }
  }
}
