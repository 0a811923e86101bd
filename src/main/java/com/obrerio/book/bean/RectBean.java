/*
 * Holds a rectangle's left, right, top and bottom edges, a separate height value and a ruid
 * string, all public and all set together.
 */
package com.obrerio.book.bean;

public class RectBean {

    public int left;
    public int right;
    public int top;
    public int bottom;
    public int height;
    public String ruid;
    /**
     * The argument order is left, right, top, bottom, which differs from the left, top, right,
     * bottom order of Android's Rect.
     */
    public RectBean(int left,int right,int top,int bottom,int height,String ruid){
        this.left=left;
        this.right=right;
        this.top=top;
        this.bottom=bottom;
        this.height=height;
        this.ruid=ruid;
    }

    @Override
    public String toString() {
        return "left:"+this.left+"\tright:"+this.right+"\ttop:"+this.top+"\tbottom:"+this.bottom
                +"\theight:"+this.height+"\truid:"+this.ruid;
    }
}
