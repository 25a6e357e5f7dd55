package com.altetia.bean;

/**
 * Class DialogEntry, one row of a list dialog: its text, its drawable resource id and the id
 * the caller switches on.
 */
public class DialogEntry {
	private String info = null;
	private int imageSource = 0;
	private int id = 0;

	public DialogEntry(String info, int imageSource, int id) {
		this.info = info;
		this.imageSource = imageSource;
		this.id = id;
	}

	public String getInfo() {
		return info;
	}

	public int getImageSource() {
		return imageSource;
	}

	public int getId() {
		return id;
	}
}
