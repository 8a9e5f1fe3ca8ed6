package com.cylara.mobiaudit.dao;

/**
 * One server choice of the bundled urls.json list ({"name": ..., "url": ...}).
 */
public class URLListItem {

	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The URL spinner's ArrayAdapter shows this text.
	 */
	@Override
	public String toString() {
		return name;
	}
}
