/*
 * Describes one category: its names, logo, listing address, four resource flags and the classes
 * that handle it. Its id becomes the categoryId of each fetched article. Being Serializable lets
 * CatelogFragment carry it in its arguments Bundle.
 */
package org.vv.vo;

import java.io.Serializable;

/**
 * A category of the category tree (a category element of voa_category.xml), with the classes
 * that fetch its list and its content.
 */
public class SecondCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String enName;
	private String logoName;
	private String chName;
	private String url;
	private boolean hasSound;
	private boolean hasTXT;
	private boolean hasLRC;
	private boolean hasTran;
	/**
	 * A fully qualified class name. CatelogFragment loads it with Class.forName and casts a new
	 * instance to IFetchCatelog, so it must name a class that implements that interface and has an
	 * accessible no-argument constructor.
	 */
	private String fetchCatelogClass;
	private String fetchContentClass;
	private String intentClass;

	public SecondCategory(int id, String enName, String logoName, String chName, String url,
			boolean hasSound, boolean hasTXT, boolean hasLRC, boolean hasTran,
			String fetchCatelogClass, String fetchContentClass, String intentClass) {
		this.id = id;
		this.enName = enName;
		this.logoName = logoName;
		this.chName = chName;
		this.url = url;
		this.hasSound = hasSound;
		this.hasTXT = hasTXT;
		this.hasLRC = hasLRC;
		this.hasTran = hasTran;
		this.fetchCatelogClass = fetchCatelogClass;
		this.fetchContentClass = fetchContentClass;
		this.intentClass = intentClass;
	}

	public int getId() {
		return id;
	}

	public String getEnName() {
		return enName;
	}

	public String getLogoName() {
		return logoName;
	}

	public String getChName() {
		return chName;
	}

	public boolean isHasSound() {
		return hasSound;
	}

	public boolean isHasTXT() {
		return hasTXT;
	}

	public boolean isHasLRC() {
		return hasLRC;
	}

	public boolean isHasTran() {
		return hasTran;
	}

	public String getUrl() {
		return url;
	}

	public String getFetchCatelogClass() {
		return fetchCatelogClass;
	}
}
