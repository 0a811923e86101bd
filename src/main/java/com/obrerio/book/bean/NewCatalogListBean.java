/*
 * Holds a book's table of contents as a tree: a response code and text, then a list of top-level
 * CatalogList entries, each holding its children in a subcatalog list of the next nested class
 * down. Every level carries the same four fields: Paraix, text, a child list and pageno. Every
 * child list starts empty. All the nested classes are non-static inner classes, so an entry at any
 * level can only be created through an instance of the class that encloses it.
 */
package com.obrerio.book.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewCatalogListBean implements Serializable {

	public int code;
	public String text;
	public List<NewCatalogListBean.CatalogList> cataloglist = new ArrayList<CatalogList>();

	public List<NewCatalogListBean.CatalogList> getCataloglist() {
		return this.cataloglist;
	}

	public void setCataloglist(
			List<NewCatalogListBean.CatalogList> cataloglist) {
		this.cataloglist = cataloglist;
	}

	/**
	 * Prints the top-level list through the default toString() of CatalogList, which this class
	 * does not override.
	 */
	public String toString() {
		return "NewCatalogListBean [code=" + this.code + ", text=" + this.text
				+ ", cataloglist=" + this.cataloglist + "]";
	}

	/**
	 * Only this level and the outer bean have a getter and setter for their child list; deeper
	 * levels are reached through the public fields directly.
	 */
	public class CatalogList {
		public int Paraix;
		public String text;
		public List<NewCatalogListBean.CatalogList.Subcatalog> subcatalog = new ArrayList<Subcatalog>();
		public int pageno;

		public List<NewCatalogListBean.CatalogList.Subcatalog> getSubcatalog() {
			return this.subcatalog;
		}

		public void setSubcatalog(
				List<NewCatalogListBean.CatalogList.Subcatalog> subcatalog) {
			this.subcatalog = subcatalog;
		}

		/**
		 * Each nesting step adds one depth: a chapter in CatalogList keeps its sections as
		 * Subcatalog entries, and a subsection under one of those goes into a Subcatalog2.
		 */
		public class Subcatalog {
			public int Paraix;
			public String text;
			public List<NewCatalogListBean.CatalogList.Subcatalog.Subcatalog2> subcatalog = new ArrayList<Subcatalog2>();
			public int pageno;

			public class Subcatalog2 {
				public int Paraix;
				public String text;
				public List<NewCatalogListBean.CatalogList.Subcatalog.Subcatalog2.Subcatalog3> subcatalog = new ArrayList<Subcatalog3>();
				public int pageno;

				public class Subcatalog3 {
					public int Paraix;
					public String text;
					public List<NewCatalogListBean.CatalogList.Subcatalog.Subcatalog2.Subcatalog3.Subcatalog4> subcatalog = new ArrayList<Subcatalog4>();
					public int pageno;

					public class Subcatalog4 {
						public int Paraix;
						public String text;
						public List<NewCatalogListBean.CatalogList.Subcatalog.Subcatalog2.Subcatalog3.Subcatalog4.Subcatalog5> subcatalog = new ArrayList<Subcatalog5>();
						public int pageno;

						public class Subcatalog5 {
							public int Paraix;
							public String text;
							public List<NewCatalogListBean.CatalogList.Subcatalog.Subcatalog2.Subcatalog3.Subcatalog4.Subcatalog5.Subcatalog6> subcatalog = new ArrayList<Subcatalog6>();
							public int pageno;

							public class Subcatalog6 {
								public int Paraix;
								public String text;
								public List<NewCatalogListBean.CatalogList.Subcatalog.Subcatalog2.Subcatalog3.Subcatalog4.Subcatalog5.Subcatalog6.Subcatalog7> subcatalog = new ArrayList<Subcatalog7>();
								public int pageno;

								public class Subcatalog7 {
									public int Paraix;
									public String text;
									public List<NewCatalogListBean.CatalogList.Subcatalog.Subcatalog2.Subcatalog3.Subcatalog4.Subcatalog5.Subcatalog6.Subcatalog7.Subcatalog8> subcatalog = new ArrayList<Subcatalog8>();
									public int pageno;

									public class Subcatalog8 {
										public int Paraix;
										public String text;
										public List<NewCatalogListBean.CatalogList.Subcatalog.Subcatalog2.Subcatalog3.Subcatalog4.Subcatalog5.Subcatalog6.Subcatalog7.Subcatalog8.Subcatalog9> subcatalog = new ArrayList<Subcatalog9>();
										public int pageno;

										public class Subcatalog9 {
											public int Paraix;
											public String text;
											public List<NewCatalogListBean.CatalogList.Subcatalog.Subcatalog2.Subcatalog3.Subcatalog4.Subcatalog5.Subcatalog6.Subcatalog7.Subcatalog8> subcatalog = new ArrayList<Subcatalog8>();
											public int pageno;
										}
									}

								}

							}
						}
					}
				}
			}
		}
	}
}
