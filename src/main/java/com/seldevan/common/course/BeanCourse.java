package com.seldevan.common.course;

/**
 * One course video: its tag (the key BbgConfigCommon's getVideoUrl and openVideo take), its
 * title and the video's file name.
 */
public final class BeanCourse {
	private final int tag;
	private final String title;
	private final String path;

	private BeanCourse(int tag, String title, String path) {
		this.tag = tag;
		this.title = title;
		this.path = path;
	}

	/** A course whose video is the file path of the video folder. */
	public static BeanCourse getInsPath(int tag, String title, String path) {
		return new BeanCourse(tag, title, path);
	}

	public int getTag() {
		return tag;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}
}
