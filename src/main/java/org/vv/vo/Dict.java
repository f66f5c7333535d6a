package org.vv.vo;

/**
 * One saved word of tb_dict with its translation (HTML) and the time it was added.
 */
public class Dict {
	private int id;
	private long addTime;
	private String word;
	private String translate;

	public Dict(int id, long addTime, String word, String translate) {
		this.id = id;
		this.addTime = addTime;
		this.word = word;
		this.translate = translate;
	}

	public int getId() {
		return id;
	}

	public long getAddTime() {
		return addTime;
	}

	public String getWord() {
		return word;
	}

	public String getTranslate() {
		return translate;
	}
}
