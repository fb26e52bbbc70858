/*
 * Plain mutable pair of pixel coordinates; the no-argument constructor leaves both at 0.
 */
package cn.talrolor.zefit2.mykronoz.model;

/**
 * 图表上的一个像素点
 */
public class Point {

	public int px;//横坐标
	public int py;//纵坐标

	public Point() {
	}

	public Point(int px, int py) {
		this.px = px;
		this.py = py;
	}
}
