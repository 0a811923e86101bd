// Stand-in for the flowing (CXBF) side of the native libebk behind ebk.Reader; ShadowReader hands
// Reader's flowing methods to it. It reads a flowing book as plain UTF-8 text:
//   - one paragraph a line; blank lines are skipped;
//   - a chapter title is a line starting with "# " (level 1), "## " (level 2) or "### " (level 3);
//     the title, without its mark, is a paragraph of its own and a catalogue entry;
//   - a line "!image LENGTH" puts an image before the next paragraph (it is no paragraph itself);
//     the images' bytes follow the text after a NUL byte, in the order of their lines, and are
//     numbered from 0 (image 0, when first, is the cover). A page shows them from the reader's
//     local image server (CxbfHttpServer on localhost:8089), which asks ImagePosition for the bytes.
// It pages the paragraphs for the font info last set, and gives the catalogue, page HTML and page
// info as JSON in the shapes the callers parse.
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
	// per paragraph, the ids of the images shown before it
	private static final List<List<Integer>> imagesBefore = new ArrayList<List<Integer>>();
	// start and length in the file of each image
	private static final List<int[]> images = new ArrayList<int[]>();
	private static int[] fontInfo = { 0, 18, 600, 0, 0xFFFFFFFF, 0xFF333333 };

	/**
	 * Returns "1" when the file is read, "0" when it can't be.
	 */
	public static synchronized String open(String file) {
		close();
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(new File(file).toPath());
		} catch (IOException e) {
			return "0";
		}
		int end = 0;
		while (end < bytes.length && bytes[end] != 0) {
			end++;
		}
		int start = end + 1;
		List<Integer> waiting = new ArrayList<Integer>();
		for (String line : new String(bytes, 0, end, StandardCharsets.UTF_8).split("\n")) {
			line = line.replace("\uFEFF", "").trim();
			if (line.startsWith("!image ")) {
				int length = Integer.parseInt(line.substring(7).trim());
				waiting.add(images.size());
				images.add(new int[] { start, length });
				start += length;
				continue;
			}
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
				imagesBefore.add(waiting);
				waiting = new ArrayList<Integer>();
			}
		}
		paginate();
		return "1";
	}

	public static synchronized void close() {
		paragraphs.clear();
		levels.clear();
		pages.clear();
		imagesBefore.clear();
		images.clear();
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
	 * index in data-p and the index of its first char in data-c (cxbf.html reads both); a
	 * paragraph's images come before its first piece, each an img from the local image server.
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
			if (from == 0) {
				for (int id : imagesBefore.get(p)) {
					html.append("<img src=\"http://localhost:8089/?id=").append(id).append("\">");
				}
			}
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
	 * Where image number id lies in the file; an empty range for no such image.
	 */
	public static synchronized String imagePosition(int id) {
		int[] image = id >= 0 && id < images.size() ? images.get(id) : new int[2];
		return "{\"startPosition\":" + image[0] + ",\"length\":" + image[1] + "}";
	}
}
