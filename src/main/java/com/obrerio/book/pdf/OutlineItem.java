package com.obrerio.book.pdf;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One catalogue entry: its depth, title, page (counted from 1) and paragraph index. The paragraph
 * index is stored under "Paraix", the key CatalogDaoImpl reads back.
 */
public class OutlineItem {
	public final int	level;
	public final String	title;
	public final int	page;
	@JSONField(name = "Paraix")
	public final int	paraix;

	/**
	 * A page of 0 means the entry has no destination page.
	 */
	public OutlineItem(int level, String title, int page, int paraix) {
		this.level = level;
		this.title = title;
		this.page = page;
		this.paraix = paraix;
	}
}
