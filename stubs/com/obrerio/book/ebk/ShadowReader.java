package com.obrerio.book.ebk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libebk, the native format decoder and page layout engine behind ebk.Reader, which
 * can't be had here: a Robolectric shadow (registered in src/test/resources/robolectric.properties)
 * that replaces the loadLibrary of Reader's static initializer and its native methods.
 *
 * Page books: the stubs/ server serves an EBK book file and each of its part files as PDFs, so a
 * conversion yields the path it was given.
 * Part names: partname(partsLength, currentPart) gives "part" + currentPart, so part N (N >= 1) of
 * a book is stored and fetched under bookpath/baseurl + ".part" + N (Reader.parsepart adds the
 * dot); part 0 has no suffix. EbkActivity splits a book's pages evenly over its 10 parts: part N
 * holds pages N*k+1 .. (N+1)*k of the book, k = ceil(totalpagecount / 10).
 */
@Implements(Reader.class)
public class ShadowReader {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String ebk2pdf(String file) {
        return file;
    }

    @Implementation
    protected static String part2pdf(String file) {
        return file;
    }

    @Implementation
    protected static String partname(String partsLength, String currentPart) {
        return "part" + currentPart;
    }

    // Flowing books: FlowingText reads a flowing book file (plain text) and pages it.
    @Implementation
    protected static String OpenCXBF(String file) { return FlowingText.open(file); }

    @Implementation
    protected static void CloseCXBF() { FlowingText.close(); }

    @Implementation
    protected static int ParagraphCount() { return FlowingText.paragraphCount(); }

    @Implementation
    protected static String ParagraphString(int Index) { return FlowingText.paragraphString(Index); }

    @Implementation
    protected static String Catalog() { return FlowingText.catalog(); }

    @Implementation
    protected static int Page(int Index, int number) { return FlowingText.page(Index, number); }

    @Implementation
    protected static String PageHtml(int PageIndex) { return FlowingText.pageHtml(PageIndex); }

    @Implementation
    protected static String PageInfo(int PageIndex) { return FlowingText.pageInfo(PageIndex); }

    @Implementation
    protected static String ImagePosition(int id) { return FlowingText.imagePosition(id); }

    @Implementation
    protected static String FontInfo(int type) { return FlowingText.fontInfo(type); }

    @Implementation
    protected static void SetFontInfo(int fontname, int fontSize, int emCount, int bkColorType, int backcolor,
            int forecolor) { FlowingText.setFontInfo(fontname, fontSize, emCount, bkColorType, backcolor, forecolor); }
}
