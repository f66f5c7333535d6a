/*
 * A plain value holder for one listed app. The constructor fills the text fields, and the icon's
 * resource id is set separately.
 */
package org.vv.vo;

/**
 * One app of the recommendation list in MoreActivity.
 */
public class App {
	private String name;
	private String intro;
	private String icon;
	private String packageName;
	/**
	 * Stays 0 until setIconResId is called, because the constructor leaves it out.
	 */
	private int iconResId;

	public App(String name, String intro, String icon, String packageName) {
		this.name = name;
		this.intro = intro;
		this.icon = icon;
		this.packageName = packageName;
	}

	public String getName() {
		return name;
	}

	public String getIntro() {
		return intro;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}
}
