package com.obrerio.book.Dao;

import com.obrerio.book.pdf.OutlineItem;

/**
 * Outline storage for one book. Its id is fixed by the implementation.
 */
public interface CatalogDao {
	
	/**
	 * 存入数据库
	 * @param outlineItem  存入的数组
	 * @return                      true或false
	 */
	public  boolean saveCatalog(OutlineItem[] outlineItem);
	
	/**
	 * 删除数据库
	 */
	public void deleteCatalog();
	
	/**
	 * @return 返回目录
	 */
	public OutlineItem[] getCatalog();
}
