package server;

import com.alibaba.fastjson.JSONArray;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Files made from the catalogue: page books as PDFs (a page per screenful of a chapter's text),
 * flowing books as plain UTF-8 text (one paragraph a line, chapter titles marked, the cover picture after it), and plain
 * one-colour PNG pictures for covers, banners and logos.
 */
class BookFiles {

    /** Marks a chapter title line in a flowing book's text. */
    static final String CHAPTER_MARK = "# ";

    private static final float W = 360, H = 540, MARGIN = 36, SIZE = 11, LEADING = 16;
    private static final int LINES = (int) ((H - 2 * MARGIN - 30) / LEADING);

    /** Lays one chapter (title, then paragraphs) out from a new page; a title line starts with CHAPTER_MARK. */
    static void layoutChapter(JSONArray chapter, List<List<String>> pages) {
        List<String> lines = new ArrayList<>();
        lines.add(CHAPTER_MARK + latin(chapter.getString(0)));
        lines.add("");
        for (int i = 1; i < chapter.size(); i++) {
            lines.addAll(wrap(latin(chapter.getString(i))));
            lines.add("");
        }
        for (int i = 0; i < lines.size(); i += LINES) pages.add(new ArrayList<>(lines.subList(i, Math.min(lines.size(), i + LINES))));
    }

    private static List<String> wrap(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (width(next, SIZE) > W - 2 * MARGIN && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(next);
            }
        }
        out.add(line.toString());
        return out;
    }

    private static float width(String s, float size) {
        try {
            return PDType1Font.HELVETICA.getStringWidth(s) / 1000 * size;
        } catch (IOException e) {
            return s.length() * size / 2;
        }
    }

    /** The standard PDF fonts carry Latin-1 only: anything else is shown as '?'. */
    private static String latin(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append(c >= 32 && c < 127 || c >= 160 && c < 256 ? c : '?');
        return sb.toString();
    }

    /** A PDF of pages [from, to) of a laid-out book, numbered as in the whole book. */
    static byte[] pdf(List<List<String>> pages, int from, int to) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (int p = from; p < to; p++) {
                PDPage page = new PDPage(new PDRectangle(W, H));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    float y = H - MARGIN;
                    for (String line : pages.get(p)) {
                        boolean title = line.startsWith(CHAPTER_MARK);
                        text(cs, title ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, title ? 14 : SIZE, MARGIN, y,
                                title ? line.substring(CHAPTER_MARK.length()) : line);
                        y -= title ? LEADING + 4 : LEADING;
                    }
                    String no = "- " + (p + 1) + " -";
                    text(cs, PDType1Font.HELVETICA, 9, (W - width(no, 9)) / 2, MARGIN / 2, no);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static void text(PDPageContentStream cs, PDType1Font font, float size, float x, float y, String s) throws IOException {
        cs.beginText();
        cs.setFont(font, size);
        cs.newLineAtOffset(x, y);
        cs.showText(s);
        cs.endText();
    }

    /** A flowing book's text: its cover picture's line, its first n lines (one paragraph a line), then a NUL and the cover's bytes. */
    static byte[] text(List<String> lines, int n, String coverColor) throws IOException {
        byte[] cover = png(coverColor, 120, 160);
        StringBuilder sb = new StringBuilder("!image " + cover.length + "\n");
        for (int i = 0; i < n; i++) sb.append(lines.get(i)).append('\n');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.write(cover);
        return out.toByteArray();
    }

    /** A plain picture of one colour ("#rrggbb"). */
    static byte[] png(String color, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
