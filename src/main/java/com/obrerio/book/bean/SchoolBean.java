/*
 * Describes a school with an id, a name, a server address, a modifier id, a public-address flag
 * and an external page URL. getServerName normalises the stored address when it is read. Because
 * toString goes through that getter, printing a bean can also rewrite ServerName.
 */
package com.obrerio.book.bean;

import com.obrerio.book.utils.Globle;

import java.io.Serializable;

public class SchoolBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String Ruid;
	private String SchoolName;
	private String ServerName;
	private String MODIFIERID;
	private int ifurl;
	private String pageurl;

	/**获取学校ID*/
	public String getRuid() {
		return Ruid;
	}

	/**获取学校的MODIFIERID*/
	public String getMODIFIERID() {
		return MODIFIERID;
	}

	/** 获取学校名称*/
	public String getSchoolName() {
		return SchoolName;
	}

	/** 获取学校服务器地址*/
	public String getServerName() {
		if(!ServerName.contains("http")){
			ServerName="http://"+ServerName;
		}
		// Appends Globle.SPLICE_API only when it is absent. The result is written back to the
		// field, so repeated calls do not append it twice.
		if(!ServerName.contains(Globle.SPLICE_API)){
			ServerName+=Globle.SPLICE_API;
		}
		return ServerName;
	}

	/** 是否为公共地址*/
	public int getIfurl() {
		return ifurl;
	}

	/** 获取学校外网地址*/
	public String getPageurl() {
		return pageurl;
	}

	/** 设置学校ID*/
	public void setRuid(String ruid) {
		Ruid = ruid;
	}

	/** 设置学校的MODIFIERID*/
	public void setMODIFIERID(String mODIFIERID) {
		MODIFIERID = mODIFIERID;
	}

	/** 设置学校名称*/
	public void setSchoolName(String schoolName) {
		SchoolName = schoolName;
	}

	/** 设置学校服务器地址*/
	public void setServerName(String serverName) {
		ServerName = serverName;
	}

	/** 设置为公共地址*/
	public void setIfurl(int ifurl) {
		this.ifurl = ifurl;
	}

	/** 设置学校外网地址*/
	public void setPageurl(String pageurl) {
		this.pageurl = pageurl;
	}

	@Override
	public String toString() {
		// Because this calls getServerName, it throws NullPointerException when ServerName is
		// null, and otherwise it may update the stored field.
		return "SchoolBean [Ruid=" + Ruid + ", SchoolName=" + SchoolName
				+ ", ServerName=" + getServerName() + ", MODIFIERID="
				+ MODIFIERID + ", ifurl=" + ifurl + ", pageurl=" + pageurl
				+ "]";
	}
}
