/*
 * Exposes a native library, loaded when the class initialises, for opening a document, reading
 * pages, paragraphs, the catalog and font info, and converting to PDF. Most entries are direct
 * native calls. The Java helpers route PDF conversion by part, pull a paragraph index out of page
 * JSON and build a part suffix. Several wrappers are synchronized on the class, so those
 * particular native calls never run at the same time as each other.
 */
package com.obrerio.book.ebk;

import org.json.JSONException;
import org.json.JSONObject;

public class Reader {
    public static native void CloseCXBF();
    public static native String OpenCXBF(String file);
    public static native int Page(int Index, int number);//根据段落索引和字符索引取得页码
    public static native int ParagraphCount();//获取段落数
    public static native String Catalog();//获取目录
    public static native String ParagraphString(int Index);//段落内容
    public static native void SetFontInfo(int fontname, int fontSize, int emCount, int bkColorType, int backcolor, int forecolor);//设置
    public static native String PageHtml(int PageIndex);//获取指定页对用的html
    public static native String ImagePosition(int id);
    public static native String FontInfo(int type);//获取字体信息
    public static native String PageInfo(int PageIndex);//获取页面以下信息


    private static native String ebk2pdf(String file);

    private static native String part2pdf(String file);

    private static native String partname(String partsLength, String currentPart);

    public static synchronized String ebk(String path) {
        return ebk2pdf(path);
    }

    /**
     * part == 0 converts the whole file; any other value converts a part.
     */
    public static String ebkToPdf( int part, String path) {
        // Zero goes through ebk2pdf; any other value goes through part2pdf, which receives only
        // the path and not the part number.
        if (part == 0) {
            return ebk(path);
        } else {
            return part(path);
        }
    }

    public static int getparaIx(int currentpage) {
        // Stays -1 when the JSON from PageInfo cannot be parsed or lacks paragraphIndex.
        int paraIx = -1;
        String json = PageInfo(currentpage);
        try {
            JSONObject pageInfo = new JSONObject(json);
             paraIx = pageInfo.getInt("paragraphIndex");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paraIx;
    }

    public static synchronized String parsepart(int parts, int currentpart) {
        String name =Reader.partname(String.valueOf(parts), String.valueOf(currentpart));
        // Part 0 yields an empty suffix; any other part yields the native name after a dot, so a
        // name n becomes ".n".
        if (currentpart == 0) {
            return "";
        } else {
            return "."+name;
        }
    }
    public static synchronized String part(String path){
        return part2pdf(path);
    }
    static {
        // Runs once when the class is loaded, before any of its native methods can be called.
        System.loadLibrary("ebk");
    }
}
