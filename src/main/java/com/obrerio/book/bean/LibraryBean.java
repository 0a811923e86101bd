/*
 * Builds the rows of a sectioned library list, where each row is either a section title or a
 * selectable item, told apart by the type field (SECTION or ITEM) so an adapter can use it as a
 * view type. A single static around string is shared by all instances. getData() copies its
 * current value into the row under the first section, and both setAround and the String
 * constructor overwrite it. The position fields are carried for the list, but getData() leaves
 * them at 0.
 */
package com.obrerio.book.bean;

import java.util.ArrayList;

/**
 * 图书馆列表数据
 * 列表将会有两个类型的数据，故使用TYPE进行区分
 * 
 * if TYPE == LibraryBean.ITEM
 * text 是列表项的名称
 * 
 * else TYPE == LibraryBean.SECTION
 * text 是分组标题
 * 
 * 列表的数据参考 LibraryBean.getData()
 *
 */
public class LibraryBean {
	
	/**TYPE可以做为List RecyclerView 中的 ViewType */
	public static final int ITEM = 0 ;
	public static final int SECTION = 1;
	
	
	/**
	 * Shared by all instances and read by getData() at call time, so an update only shows in lists
	 * built after it; a list built earlier keeps the old text.
	 */
	public static  String around = "正在定位...";
	
	public static String getAround() {
		return around;
	}

	public static void setAround(String around) {
		LibraryBean.around = around;
	}

	public String text;
	public int type;
	public int sectionPosition;
	public int listPosition;

	/**
	 * 生成一个简单的图书馆实例
	 * @param type
	 * @param text
	 */
	public LibraryBean(int type, String text) {
		this.type = type;
		this.text = text;
	}

	
	/**
	 * 生成一个较为详细的图书馆实例
	 * @param type
	 * @param text 可能是城市名，也可能是图书馆名
	 * @param sectionPosition
	 * @param listPosition
	 */
	public LibraryBean(int type,String text, int sectionPosition, int listPosition) {
		this.type = type;
		this.text = text;
		this.sectionPosition = sectionPosition;
		this.listPosition = listPosition;
	}
	
	/**
	 * Only replaces the shared around text; the new instance keeps text null, type 0 (the same
	 * value as ITEM) and both positions 0.
	 */
	public LibraryBean(String around) {
		LibraryBean.around = around;
	}


	public int getListPosition() {
		return listPosition;
	}

	public int getSectionPosition() {
		return sectionPosition;
	}

	public void setListPosition(int listPosition) {
		this.listPosition = listPosition;
	}

	public void setSectionPosition(int sectionPosition) {
		this.sectionPosition = sectionPosition;
	}

	/**
	 * Returns text so a view that calls toString() can show the row directly; a bean made by the
	 * String constructor returns null here.
	 */
	public String toString() {
		return text;
	}

	/**
	 * 生成目前已开通的所有的图书馆的地区和图书馆名的列表
	 * @return
	 */
	public static ArrayList<LibraryBean> getData() {
		// The order of adds is the display order, a section title followed by its items. For
		// example, index 0 is the first section title and index 1 the item holding the around
		// text. Then comes the second section with one item, then the third section followed by
		// the province and city items.
		ArrayList<LibraryBean> libraryBeans = new ArrayList<LibraryBean>();
		libraryBeans.add(new LibraryBean(LibraryBean.SECTION, "周边图书馆"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, LibraryBean.around));
		libraryBeans.add(new LibraryBean(LibraryBean.SECTION, "其他"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "畅想中心"));
		libraryBeans.add(new LibraryBean(LibraryBean.SECTION, "全国省市"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "北京市"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "重庆市"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "上海市"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "天津市"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "安徽省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "福建省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "甘肃省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "广东省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "广西壮族自治区"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "贵州省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "海南省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "河北省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "河南省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "黑龙江省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "湖北省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "湖南省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "吉林省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "江苏省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "江西省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "辽宁省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "内蒙古自治区"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "宁夏回族自治区"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "青海省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "山东省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "山西省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "陕西省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "四川省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "西藏自治区"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "新疆维吾尔自治区"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "云南省"));
		libraryBeans.add(new LibraryBean(LibraryBean.ITEM, "浙江省"));
		return libraryBeans;
	}
}
