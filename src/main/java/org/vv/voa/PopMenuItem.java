package org.vv.voa;

/**
 * One row of PopMenu or PopDownMenu: the id handed to the listener, an icon resource and a label.
 */
public class PopMenuItem {
	private int id;
	private int imageId;
	private String name;

	public PopMenuItem(int id, int imageId, String name) {
		this.id = id;
		this.imageId = imageId;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getImageId() {
		return imageId;
	}

	public String getName() {
		return name;
	}
}
