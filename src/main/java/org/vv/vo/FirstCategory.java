package org.vv.vo;

/**
 * A top-level group of the category tree (a catelog element of voa_category.xml).
 */
public class FirstCategory {
	private int id;
	private String name;
	private int sort;

	public FirstCategory(int id, String name, int sort) {
		this.id = id;
		this.name = name;
		this.sort = sort;
	}

	public String getName() {
		return name;
	}
}
