/*
 * Holds one download's URL, save path, progress, state and flags, keyed by a long id and linked to
 * a book id. State is one of six int constants and starts at WAITING. Two items are equal exactly
 * when their ids match, and the hash code derives from the same id, so hash-based collections
 * treat them consistently.
 */
package com.obrerio.book.pdf;

import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**下载项信息*/
public class DownloadItemInfo {

    /**
     * Marked Transient for the xUtils database layer, so the live handler is left out of the
     * stored columns.
     */
    @Transient
    private HttpHandler<File> handler;
    /**
     * State codes run from 0 to 5, but setState accepts any int without checking.
     */
    public static final int WAITING=0;
    public static final int STARTED=1;
    public static final int LOADING=2;
    public static final int FAILURE=3;
    public static final int CANCELLED=4;
    public static final int SUCCESS=5;
    private int state=WAITING ;
    private String downloadUrl;
    private int part;
    private String fileSavePath;
    private int progress;
    private boolean autoResume;
    private boolean autoRename;
    private String bookid;// book 的id
    /**
     * Sole basis of equals and hashCode; items not yet given an id all hold 0 and so compare
     * equal.
     */
    private long id;// 主键id
    public String getBookid() {
		return bookid;
	}
	public void setBookid(String bookid) {
		this.bookid = bookid;
	}
    public DownloadItemInfo() {
    }
    
    @Override
    public boolean equals(Object obj) {
    	boolean result = true;
    	if(this == obj){
    		return result;
    	}
    	if(!(obj instanceof  DownloadItemInfo)){
    		result = false;
    		return result;
    	}
    	DownloadItemInfo other = (DownloadItemInfo) obj;
    	// Only ids are compared; URL, path, state and progress play no part.
    	if(this.id != other.id ){
    		return false;
    	}
    	
        return result;
    }
    
	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by xoring its high half into its low half. For id 2^32
		// + 5, the halves 1 and 5 give 4.
		return (int)(id ^(id >>>32));
	}

	public HttpHandler<File> getHandler() {
        return handler;
    }

    public void setHandler(HttpHandler<File> handler) {
        this.handler = handler;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getPart() {
        return part;
    }

    public void setPart(int part) {
        this.part = part;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }
 
    public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
    public String toString() {
        // Includes every field, the handler among them.
        return "DownloadInfo [id=" + id + ", handler=" + handler + ", state="
				+ state + ", downloadUrl=" + downloadUrl + ", part=" + part
				+ ", fileSavePath=" + fileSavePath + ", progress=" + progress
				+ ", autoResume=" + autoResume + ", autoRename=" + autoRename
				+ ", bookid=" + bookid + "]";
    }
}
