/*
 * Holds an expiry-time response: a numeric code, a text message and a list of entries, each
 * pairing an ExpireTime string with a renew flag; the list starts empty, not null.
 */
package com.obrerio.book.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetExpiretimeBean implements Serializable {
	public int code;
	public String text;
	public List<Expiredatalist> expiredatalist = new ArrayList<Expiredatalist>();

	public List<Expiredatalist> getExpiredatalist() {
		return expiredatalist;
	}

	public void setExpiredatalist(List<Expiredatalist> expiredatalist) {
		this.expiredatalist = expiredatalist;
	}

	public class Expiredatalist {
		public String ExpireTime;
		public boolean renew;
	}
}
