/*
 * Holds an annotation type and a two-dimensional PointF array of paths as the payload of an ink
 * note. Both fields can be set through the constructor or through setters.
 */
package com.obrerio.book.bean;

import android.graphics.PointF;

import com.obrerio.book.pdf.Annotation;

import java.util.Arrays;

/**
 * 手写笔记Post请求负载内容,此处没有序列化
 */
public class PostInk {
	private Annotation.Type type;
	private PointF[][] paths;

	public PostInk() {
		super();
	}

	public PostInk(Annotation.Type type, PointF[][] paths) {
		super();
		this.type = type;
		this.paths = paths;
	}

	public PointF[][] getPaths() {
		return paths;
	}

	public Annotation.Type getType() {
		return type;
	}

	public void setPaths(PointF[][] paths) {
		this.paths = paths;
	}

	public void setType(Annotation.Type type) {
		this.type = type;
	}

	/**
	 * Arrays.toString prints only the outer level, so each inner PointF array appears as an array
	 * identity string rather than as its points.
	 */
	@Override
	public String toString() {
		return "PostInk [type=" + type + ", paths=" + Arrays.toString(paths)
				+ "]";
	}

}
