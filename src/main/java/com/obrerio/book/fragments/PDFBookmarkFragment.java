/*
 * Lists the saved bookmarks of the Book passed in the "book" argument, loaded from MarkDaoImpl for
 * that book's id. Each row has a checkbox. Checked bookmarks collect in the adapter's
 * deleteBookMarks, and the delete button is visible while that selection is not empty. Deleting
 * removes each selected bookmark from the store and from the shared list, then sets
 * Globle.isMarkChange. Tapping a row makes the hosting activity finish with the bookmark's page as
 * its result code.
 */
package com.obrerio.book.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obrerio.book.Dao.MarkDaoImpl;
import com.obrerio.book.R;
import com.obrerio.book.bean.Book;
import com.obrerio.book.bean.BookMarkBean;
import com.obrerio.book.utils.Globle;

import java.util.ArrayList;
import java.util.List;

public class PDFBookmarkFragment extends Fragment {

	private String from;
	private View view;
	private Book book;
	private FragmentActivity context;
	private MarkDaoImpl markDao;
	private MyAdapter adapter;
	private ListView markList;
	private Button deleteButton;
	/**
	 * Loaded once in initData. The adapter and both click handlers read it by position, so it must
	 * be set before setAdapter.
	 */
	private List<BookMarkBean> list;

	
	
	private void findView() {
		markList =(ListView) view.findViewById(R.id.readmanage_mark_list);
		// The empty view is shown whenever the adapter reports no rows, including after the last
		// bookmark is deleted.
		markList.setEmptyView(view.findViewById(R.id.readmanage_mark_empty));
		deleteButton = (Button) view.findViewById(R.id.readmanage_mark_button);
	}

	private void initData() {
		adapter = new MyAdapter();
		markDao = new MarkDaoImpl(context, book.getBookid());
		list = markDao.findAllMark();
		markList.setAdapter(adapter);
	}

	public static PDFBookmarkFragment newInstance(Bundle args){
		PDFBookmarkFragment fragment = new PDFBookmarkFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	private void setListener() {
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<BookMarkBean> selected = adapter.getDeleteBookMarkBean();
				int deleteNum = selected.size();
				// Nothing is selected, so there is nothing to delete.
				if (deleteNum == 0)
					return;
				for (int i = 0; i < deleteNum; i++) {
					BookMarkBean mark = selected.get(i);
					// Removes the bookmark from the store by its _id, then removes it from the
					// displayed list.
					markDao.deleteMark(mark.get_id());
					// list.remove(mark) matches through BookMarkBean.equals; the selection list is
					// not cleared here.
					list.remove(mark);
				}
				adapter.notifyDataSetChanged();
				// Set after any deletion so that shown code elsewhere reading Globle.isMarkChange
				// sees the bookmarks have changed.
				Globle.isMarkChange = true;
			}
		});
		markList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				BookMarkBean mark = list.get(position);
				// The page number becomes the activity's result code for whoever started it.
				context.setResult(mark.getPage());
				context.finish();
				
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		from = getArguments().getString("from");
		book = (Book) getArguments().getSerializable("book");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_bookmark, null);
		
		findView();
		initData();
		setListener();
		
		return view;
	}

	private class MyAdapter extends BaseAdapter {
		/**
		 * The selected bookmarks. Membership is tested by _id through exist, not by object
		 * identity.
		 */
		private ArrayList<BookMarkBean> deleteBookMarks = new ArrayList<BookMarkBean>();

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * Linear scan of the selection by _id. It returns false for an empty selection.
		 */
		private boolean exist(long id) {
			boolean found = false;
			int size = deleteBookMarks.size();
			for (int i = 0; i < size; i++) {
				if (deleteBookMarks.get(i).get_id() == id) {
					found = true;
					break;
				}
			}
			return found;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		public ArrayList<BookMarkBean> getDeleteBookMarkBean() {
			return deleteBookMarks;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_bookmark, null);
			}
			final BookMarkBean bean = list.get(position);
			((TextView) convertView.findViewById(R.id.page_tv)).setText("第" + bean.getPage() + "页");
			((TextView) convertView.findViewById(R.id.time_tv)).setText(bean.getContent());
			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.mark_item_checkbox);
			// The listener is attached before setChecked so that a recycled view first drops the
			// old row's listener. Setting the check state afterwards may call the new listener
			// with the current bean, which changes nothing when the bean is already so.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The handler exits when the checkbox already matches the selection. This way
					// the setChecked call in getView, or a repeated event, neither duplicates nor
					// removes an entry.
					if (isChecked == exist(bean.get_id()))
						return;
					if (isChecked) {
						deleteBookMarks.add(bean);
						// The button is shown on the first selection and hidden again once the
						// selection becomes empty.
						deleteButton.setVisibility(View.VISIBLE);
					} else {
						deleteBookMarks.remove(bean);
						if (deleteBookMarks.size() == 0)
							deleteButton.setVisibility(View.GONE);
					}
				}
			});
			// Restores the check state from the selection by _id, since a recycled view may still
			// show another row's state.
			checkbox.setChecked(exist(bean.get_id()));
			return convertView;
		}

	}
}
