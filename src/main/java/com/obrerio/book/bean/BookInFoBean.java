package com.obrerio.book.bean;

/**
 * 图书详情，同NewBookInfoBean
 */
public class BookInFoBean extends NewBookInfoBean {
}
