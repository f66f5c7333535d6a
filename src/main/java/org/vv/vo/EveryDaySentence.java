/*
 * A value holder for one daily sentence. The publication date is kept as plain text with no
 * parsing. The no-argument constructor leaves every field null or 0 for the setters to fill.
 */
package org.vv.vo;

/**
 * One daily sentence of tb_every_day: English, Chinese and the address of its audio.
 */
public class EveryDaySentence {
	/**
	 * id has no setter, so an object made by the no-argument constructor keeps id 0.
	 */
	private int id;
	private String pubDate;
	private String en;
	private String ch;
	private String mp3Url;

	public EveryDaySentence() {
	}

	public EveryDaySentence(int id, String pubDate, String en, String ch, String mp3Url) {
		this.id = id;
		this.pubDate = pubDate;
		this.en = en;
		this.ch = ch;
		this.mp3Url = mp3Url;
	}

	public int getId() {
		return id;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getEn() {
		return en;
	}

	public void setEn(String en) {
		this.en = en;
	}

	public String getCh() {
		return ch;
	}

	public void setCh(String ch) {
		this.ch = ch;
	}

	public String getMp3Url() {
		return mp3Url;
	}

	public void setMp3Url(String mp3Url) {
		this.mp3Url = mp3Url;
	}
}
