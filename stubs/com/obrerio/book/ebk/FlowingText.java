// Stand-in for the flowing (CXBF) side of the native libebk behind ebk.Reader; ShadowReader hands
// Reader's flowing methods to it. It reads a flowing book as plain UTF-8 text:
//   - one paragraph a line; blank lines are skipped;
//   - a chapter title is a line starting with "# " (level 1), "## " (level 2) or "### " (level 3);
//     the title, without its mark, is a paragraph of its own and a catalogue entry.
// It pages the paragraphs for the font info last set, and gives the catalogue, page HTML and page
// info as JSON in the shapes the callers parse. Such a file holds no images.
package com.obrerio.book.ebk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FlowingText {

	private static final List<String> paragraphs = new ArrayList<String>();
	private static final List<Integer> levels = new ArrayList<Integer>();
	// first paragraph index and char index of each page
	private static final List<int[]> pages = new ArrayList<int[]>();
	private static int[] fontInfo = { 0, 18, 600, 0, 0xFFFFFFFF, 0xFF333333 };

	/**
	 * Returns "1" when the file is read, "0" when it can't be.
	 */
	public static synchronized String open(String file) {
		close();
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "0";
		}
		for (String line : lines) {
			line = line.replace("\uFEFF", "").trim();
			int level = 0;
			while (level < 3 && line.startsWith("#", level)) {
				level++;
			}
			if (level == 0 || !line.startsWith(" ", level)) {
				level = 0;
			}
			line = line.substring(level).trim();
			if (!line.isEmpty()) {
				paragraphs.add(line);
				levels.add(level);
			}
		}
		paginate();
		return "1";
	}

	public static synchronized void close() {
		paragraphs.clear();
		levels.clear();
		pages.clear();
	}

	public static synchronized int paragraphCount() {
		return paragraphs.size();
	}

	public static synchronized String paragraphString(int index) {
		return index >= 0 && index < paragraphs.size() ? paragraphs.get(index) : "";
	}

	/**
	 * emCount is the number of characters a page holds at this font size; the book is paged again.
	 */
	public static synchronized void setFontInfo(int fontname, int fontSize, int emCount, int bkColorType,
			int backcolor, int forecolor) {
		fontInfo = new int[] { fontname, fontSize, emCount, bkColorType, backcolor, forecolor };
		paginate();
	}

	/**
	 * The font info last set; the stand-in has one font, so type is not used.
	 */
	public static synchronized String fontInfo(int type) {
		String[] names = { "fontname", "fontSize", "emCount", "bkColorType", "backcolor", "forecolor" };
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < names.length; i++) {
				json.put(names[i], fontInfo[i]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	private static void paginate() {
		pages.clear();
		int capacity = Math.max(fontInfo[2], 1);
		int room = capacity;
		pages.add(new int[] { 0, 0 });
		for (int p = 0; p < paragraphs.size(); p++) {
			if (room == 0) {
				pages.add(new int[] { p, 0 });
				room = capacity;
			}
			int length = paragraphs.get(p).length();
			int c = 0;
			while (length - c > room) {
				c += room;
				pages.add(new int[] { p, c });
				room = capacity;
			}
			room -= length - c;
		}
	}

	/**
	 * The page holding char number of paragraph index.
	 */
	public static synchronized int page(int index, int number) {
		int page = 0;
		while (page + 1 < pages.size() && (pages.get(page + 1)[0] < index
				|| pages.get(page + 1)[0] == index && pages.get(page + 1)[1] <= number)) {
			page++;
		}
		return page;
	}

	/**
	 * {"paragraphIndex":..,"charIndex":..} of the page's first character; "{}" for no such page.
	 */
	public static synchronized String pageInfo(int page) {
		if (page < 0 || page >= pages.size()) {
			return "{}";
		}
		return "{\"paragraphIndex\":" + pages.get(page)[0] + ",\"charIndex\":" + pages.get(page)[1] + "}";
	}

	/**
	 * One element a paragraph piece: p for text, h1 to h3 for titles, each carrying its paragraph
	 * index in data-p and the index of its first char in data-c (cxbf.html reads both).
	 */
	public static synchronized String pageHtml(int page) {
		if (page < 0 || page >= pages.size()) {
			return "";
		}
		int[] start = pages.get(page);
		int[] end = page + 1 < pages.size() ? pages.get(page + 1) : new int[] { paragraphs.size(), 0 };
		StringBuilder html = new StringBuilder();
		for (int p = start[0]; p < paragraphs.size() && (p < end[0] || p == end[0] && end[1] > 0); p++) {
			String text = paragraphs.get(p);
			int from = p == start[0] ? start[1] : 0;
			int to = p == end[0] ? end[1] : text.length();
			String tag = levels.get(p) == 0 ? "p" : "h" + levels.get(p);
			html.append('<').append(tag).append(" data-p=\"").append(p).append("\" data-c=\"").append(from)
					.append("\">").append(escape(text.substring(from, to))).append("</").append(tag).append('>');
		}
		return html.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The titles as a tree: [{"text":..,"Paraix":..,"children":[..]}, ..].
	 */
	public static synchronized String catalog() {
		JSONArray root = new JSONArray();
		JSONObject[] last = new JSONObject[4];
		try {
			for (int p = 0; p < paragraphs.size(); p++) {
				int level = levels.get(p);
				if (level == 0) {
					continue;
				}
				JSONObject node = new JSONObject().put("text", paragraphs.get(p)).put("Paraix", p);
				JSONArray siblings = root;
				for (int l = level - 1; l > 0; l--) {
					if (last[l] != null) {
						siblings = last[l].optJSONArray("children");
						if (siblings == null) {
							siblings = new JSONArray();
							last[l].put("children", siblings);
						}
						break;
					}
				}
				siblings.put(node);
				last[level] = node;
				for (int l = level + 1; l < last.length; l++) {
					last[l] = null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * A text book holds no images: every image id gets an empty range.
	 */
	public static String imagePosition(int pageIndex) {
		return "{\"startPosition\":0,\"length\":0}";
	}
}
