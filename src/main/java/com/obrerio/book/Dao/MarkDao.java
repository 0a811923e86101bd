package com.obrerio.book.Dao;

import com.obrerio.book.bean.BookMarkBean;

import java.util.List;

/**
 * Bookmark storage scoped to the single book id that the implementation was built with.
 */
public interface MarkDao {
	
	/**
	 * 查询指定图书的所有书签
	 * @return 获得所有书签
	 */
	public List<BookMarkBean> findAllMark();
	
	
	/**
	 * 删除指定的书签
	 * @param id 书签记录id
	 * @return         true或false
	 */
	public boolean deleteMark(long id);
	
	/**
	 * 删除指定图书的所有书签
	 */
	public boolean deleteAllMark();
	
	/**
	 * 为指定图书添加书签
	 * @param mark 书签信息
	 *@return  true或false
	 */
	public boolean addMark(BookMarkBean mark);
	
	/**
	 * 获取图书书签数
	 * @return  书签数
	 */
	public int getMarkCount();
	
	/**
	 * 获取当前图书id
	 */
	public String getBookId();
}
