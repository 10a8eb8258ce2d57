package com.brivaro.pos.notice;

/**
 * One notice card: a tag that colours the entry, a date, a title, the body
 * text shown inline, and the full detail shown when the card is opened.
 */
public final class NoticeItem {

	public enum Tag {
		IMPORTANT,
		UPDATE,
		INFO
	}

	public final Tag tag;
	public final String date;
	public final String title;
	public final String text;
	public final String detail;

	NoticeItem(Tag tag, String date, String title, String text, String detail) {
		this.tag = tag;
		this.date = date;
		this.title = title;
		this.text = text;
		// An empty detail falls back to the inline text.
		this.detail = detail.isEmpty() ? text : detail;
	}

	/** «MM.DD» for the card. */
	public String shortDate() {
		// Takes positions 5-6 and 8-9 of yyyy-MM-dd. An empty date is returned unchanged.
		return date.length() >= 10 ? date.substring(5, 7) + "." + date.substring(8, 10) : date;
	}
}
