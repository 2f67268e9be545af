/*
 * One avatar choice, holding its URL.
 */
package com.telmetia.app.entity;

/**
 * 可选头像
 *
 */
public class ImageAndUrl {
	// 头像地址
	public String headUrl;

	public ImageAndUrl(String headUrl) {
		this.headUrl = headUrl;
	}
}
