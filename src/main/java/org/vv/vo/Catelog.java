/*
 * A mutable bean with no explicit constructor, so every field starts at the language default (0,
 * false or null) until a setter fills it. It carries one article between the listing fetcher, the
 * database and the screens: where it came from, four flags for the resources the article offers,
 * the addresses of those resources, and its download and playlist state. It is Serializable, so
 * the whole object can travel in a Bundle or Intent.
 */
package org.vv.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * One article row of tb_catelog. resourceExist is not stored; the screens set it after
 * looking for the downloaded files. Two Catelogs are equal when their ids are equal, so rows read
 * separately from the database match in DownloadQueue and Commons.playList.
 */
public class Catelog implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until setId is called. VOAFetchCatelog never sets it, so freshly fetched articles
	 * all share id 0 and are equal to each other until they get ids from the database.
	 */
	private int id;
	private String title;
	private int categoryId;
	private String categoryName;
	private String url;
	private Date date;
	/**
	 * These four flags are copied from the category by VOAFetchCatelog. VOAFetchContent reports
	 * only the parts whose flag is true, and reports error() if a flagged part is missing from the
	 * page.
	 */
	private boolean hasLRC;
	private boolean hasSound;
	private boolean hasTXT;
	private boolean hasTran;
	private String lrcURL;
	private String soundURL;
	private String txtURL;
	private String tranURL;
	/**
	 * Compared against the Commons.DOWNLOAD_STATE_* values. CatelogFragment reloads it from the
	 * database before acting on a tap, because a row already in memory can be out of date.
	 */
	private int downloadState;
	private int playList;
	private long downloadDate;
	private boolean resourceExist;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isHasLRC() {
		return hasLRC;
	}

	public void setHasLRC(boolean hasLRC) {
		this.hasLRC = hasLRC;
	}

	public boolean isHasSound() {
		return hasSound;
	}

	public void setHasSound(boolean hasSound) {
		this.hasSound = hasSound;
	}

	public boolean isHasTXT() {
		return hasTXT;
	}

	public void setHasTXT(boolean hasTXT) {
		this.hasTXT = hasTXT;
	}

	public boolean isHasTran() {
		return hasTran;
	}

	public void setHasTran(boolean hasTran) {
		this.hasTran = hasTran;
	}

	public String getLrcURL() {
		return lrcURL;
	}

	public void setLrcURL(String lrcURL) {
		this.lrcURL = lrcURL;
	}

	public String getSoundURL() {
		return soundURL;
	}

	public void setSoundURL(String soundURL) {
		this.soundURL = soundURL;
	}

	public String getTxtURL() {
		return txtURL;
	}

	public void setTxtURL(String txtURL) {
		this.txtURL = txtURL;
	}

	public String getTranURL() {
		return tranURL;
	}

	public void setTranURL(String tranURL) {
		this.tranURL = tranURL;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public int getPlayList() {
		return playList;
	}

	public void setPlayList(int playList) {
		this.playList = playList;
	}

	public void setDownloadDate(long downloadDate) {
		this.downloadDate = downloadDate;
	}

	public boolean isResourceExist() {
		return resourceExist;
	}

	public void setResourceExist(boolean resourceExist) {
		this.resourceExist = resourceExist;
	}

	/**
	 * Uses instanceof rather than a class check, so an instance of a subclass with the same id is
	 * also equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Catelog))
			return false;
		return id == ((Catelog) o).id;
	}

	/**
	 * Returns the id itself, which matches equals: equal ids always give equal hashes.
	 */
	@Override
	public int hashCode() {
		return id;
	}
}
