package com.simple.apps.blackbox.contents;

/**
 * @desc 갤러리 항목: one media store row of the grid (id, file path, thumbnail path, size) and
 * whether its check box is on.
 **/
public class ImageInfo {
	private int index;
	private int id;
	private String imagePath;
	private String thumbPath;
	private long fileSize;
	private boolean checked;

	public void setIndex(int index) {
		this.index = index;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
