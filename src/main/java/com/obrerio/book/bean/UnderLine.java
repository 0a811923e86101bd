package com.obrerio.book.bean;

import android.graphics.PointF;

import com.obrerio.book.pdf.Annotation;

import java.util.List;

/**
 * 下划线笔记,没有序列化
 */
public class UnderLine {

	private Annotation.Type type;
	/**
	 * The list is kept by reference, so later edits by the caller change this underline. The
	 * no-argument constructor leaves both fields null.
	 */
	private List<PointF> quadPoints;

	public UnderLine() {
		super();
	}

	public UnderLine(Annotation.Type type, List<PointF> quadPoints) {
		super();
		this.type = type;
		this.quadPoints = quadPoints;
	}

	/**
	 * @return the quadPoints
	 */
	public List<PointF> getQuadPoints() {
		return quadPoints;
	}

	/**
	 * @return the type
	 */
	public Annotation.Type getType() {
		return type;
	}

	/**
	 * @param quadPoints
	 *            the quadPoints to set
	 */
	public void setQuadPoints(List<PointF> quadPoints) {
		this.quadPoints = quadPoints;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(Annotation.Type type) {
		this.type = type;
	}
}
