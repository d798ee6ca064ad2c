/*
 * Plain photo holder for a question; Question fills only photoPath.
 */
package com.cyromex.ct.model;

/**
 * 问题图片对象类
 */
public class PSQPhoto {
	public String questionId;
	public String photoName;
	public String photoPath;
	public String photoData;
}
