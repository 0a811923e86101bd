package com.obrerio.book.Dao;

import com.obrerio.book.bean.PostAnnotation;
import com.obrerio.book.bean.PostContent;

/**
 * Note storage scoped to one book. getPartNote filters by part number.
 */
public interface NoteDao {
	
	/**
	 * 查询指定图书的所有笔记
	 * @return 获得所有笔记
	 */
	public PostAnnotation<String> getAllNote();
	
	/**
	 * 查询指定图书指定部分的笔记
	 * @param partNo
	 * @return 该部分所有笔记
	 */
	public PostAnnotation<String> getPartNote(int partNo);
	
	
	/**
	 * 删除指定图书指定位置的笔记
	 * @param partNo
	 * @param partPage
	 * @param noteRect
	 * @return         true或false
	 */
	public boolean deleteNote(int partNo,int partPage,String noteRect);
	
	/**
	 * 删除指定图书的所有笔记
	 */
	public boolean deleteAllNote();
	
	/**
	 * 为指定图书添加笔记
	 * @param postContent 笔记内容
	 *@return  true或false
	 */
	public boolean addNote(PostContent<String> postContent);
	
	/**
	 * 获取图书笔记数
	 * @return  笔记数
	 */
	public int getNoteCount();
}
