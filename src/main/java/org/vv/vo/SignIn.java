package org.vv.vo;

/**
 * One sign-in of tb_sign_in with the sentence shown for it.
 */
public class SignIn {
	private int id;
	private long signTime;
	private String en;
	private String ch;

	public SignIn(int id, long signTime, String en, String ch) {
		this.id = id;
		this.signTime = signTime;
		this.en = en;
		this.ch = ch;
	}

	public int getId() {
		return id;
	}

	public long getSignTime() {
		return signTime;
	}

	public String getEn() {
		return en;
	}

	public String getCh() {
		return ch;
	}
}
