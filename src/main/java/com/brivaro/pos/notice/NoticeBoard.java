package com.brivaro.pos.notice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Pure logic for the "Notice" strip: read the catalogs, validate and merge them.
 *
 * <p>Title and text resolve field-by-field (requested -&gt; en -&gt; ko -&gt; es -&gt; any)
 * so a notice still shows when a translation is missing.
 * No I/O: a malformed file yields nothing rather than throwing.</p>
 */
public final class NoticeBoard {

	/** The strip shows at most this many entries. */
	public static final int MAX_ITEMS = 5;

	/** Length caps for the title, the inline text and the detail. */
	static final int MAX_TITLE = 60;
	static final int MAX_TEXT = 120;
	static final int MAX_DETAIL = 2000;

	/**
	 * Strips every control character except the newline, so line breaks survive for html() to turn
	 * into <br>; tabs and carriage returns are removed.
	 */
	private static final Pattern CONTROL = Pattern.compile("[\\p{Cntrl}&&[^\\n]]");
	private static final String[] FALLBACK = { "en", "ko", "es" };

	private NoticeBoard() {
	}

	/**
	 * Parses one JSON catalog into notices for {@code language}.
	 *
	 * @param json the file content; null or malformed yields an empty list.
	 * @param language the two-letter requested language.
	 */
	public static List<NoticeItem> parse(String json, String language) {
		List<NoticeItem> out = new ArrayList<NoticeItem>();
		if (json == null) {
			return out;
		}
		try {
			// A leading byte-order mark is dropped so the parser sees the first JSON token.
			String source = json.startsWith("\ufeff") ? json.substring(1) : json;
			JsonElement doc = JsonParser.parseString(source);
			if (!doc.isJsonObject() || !doc.getAsJsonObject().has("items")
					|| !doc.getAsJsonObject().get("items").isJsonArray()) {
				return out;
			}
			JsonArray items = doc.getAsJsonObject().getAsJsonArray("items");
			for (JsonElement element : items) {
				if (!element.isJsonObject()) {
					continue;
				}
				JsonObject o = element.getAsJsonObject();
				String title = clean(pick(o.get("title"), language), MAX_TITLE);
				// A notice with no title in any language is skipped.
				if (title.isEmpty()) {
					continue;
				}
				String text = clean(pick(o.get("text"), language), MAX_TEXT);
				// Detail is taken only in the requested language. Otherwise the inline text stands
				// in, and only when that is empty too does a detail in another language get used.
				// For example, if "en" is requested, the detail exists only in "ko" and text
				// exists, the detail becomes the English text.
				String detail = clean(exact(o.get("detail"), language), MAX_DETAIL);
				if (detail.isEmpty()) {
					detail = text.isEmpty() ? clean(pick(o.get("detail"), language), MAX_DETAIL) : text;
				}
				out.add(new NoticeItem(tagOf(string(o.get("tag"))), date(string(o.get("date"))),
						title, text, detail));
			}
		} catch (RuntimeException bad) {
			// Any parse failure discards the whole file, including items already read from it.
			return new ArrayList<NoticeItem>();
		}
		return out;
	}

	/**
	 * Flattens the per-file lists, orders them newest first (dates are either
	 * yyyy-MM-dd or empty, so the strings order correctly), then by tag, and keeps
	 * {@link #MAX_ITEMS}.
	 */
	public static List<NoticeItem> merge(List<List<NoticeItem>> files) {
		List<NoticeItem> all = new ArrayList<NoticeItem>();
		for (List<NoticeItem> file : files) {
			all.addAll(file);
		}
		// Empty dates are the smallest strings, so they sort last. On the same date IMPORTANT
		// comes before UPDATE, then INFO. List.sort is stable, so remaining ties keep file order.
		all.sort(Comparator.comparing((NoticeItem i) -> i.date).reversed()
				.thenComparing(i -> i.tag.ordinal()));
		// Copied so the result does not stay a view over the working list.
		return new ArrayList<NoticeItem>(all.subList(0, Math.min(all.size(), MAX_ITEMS)));
	}

	/** An object field resolves to the requested language first; a primitive is itself. */
	static String pick(JsonElement value, String requested) {
		if (value == null || value.isJsonNull()) {
			return "";
		}
		if (value.isJsonPrimitive()) {
			return value.getAsString();
		}
		if (!value.isJsonObject()) {
			return "";
		}
		JsonObject o = value.getAsJsonObject();
		String wanted = string(o.get(requested));
		// A blank or whitespace-only translation counts as missing.
		if (!wanted.trim().isEmpty()) {
			return wanted;
		}
		for (String language : FALLBACK) {
			String s = string(o.get(language));
			if (!s.trim().isEmpty()) {
				return s;
			}
		}
		// Last resort: the first non-blank value under any other key.
		for (String language : o.keySet()) {
			String s = string(o.get(language));
			if (!s.trim().isEmpty()) {
				return s;
			}
		}
		return "";
	}

	/** An object field yields only the requested language; a primitive is itself. */
	private static String exact(JsonElement value, String requested) {
		if (value != null && value.isJsonObject()) {
			return string(value.getAsJsonObject().get(requested));
		}
		return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
	}

	private static String string(JsonElement value) {
		return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
	}

	private static NoticeItem.Tag tagOf(String tag) {
		if ("important".equalsIgnoreCase(tag)) {
			return NoticeItem.Tag.IMPORTANT;
		}
		return "update".equalsIgnoreCase(tag) ? NoticeItem.Tag.UPDATE : NoticeItem.Tag.INFO;
	}

	private static String date(String value) {
		// Checks the shape only, so a month of 13 passes.
		return value.matches("\\d{4}-\\d{2}-\\d{2}") ? value : "";
	}

	static String clean(String value, int max) {
		String flat = CONTROL.matcher(value == null ? "" : value).replaceAll("").trim();
		// Trimmed before measuring. An over-long value keeps max - 1 characters plus the ellipsis,
		// so it never exceeds max. For example, a 75-character title becomes 59 characters plus
		// the ellipsis, which is 60.
		return flat.length() <= max ? flat : flat.substring(0, max - 1).trim() + "\u2026";
	}
}
