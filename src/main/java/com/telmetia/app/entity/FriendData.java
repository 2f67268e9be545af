/*
 * A friend's speed for a chart, sorted fastest first.
 */
package com.telmetia.app.entity;

/**
 * 图表中好友的速度，按速度从快到慢排序
 *
 */
public class FriendData implements Comparable<FriendData> {
	public String memberid;
	public String name;
	// 速度（km/h）
	public float speed;

	public FriendData(String memberid, String name, float speed) {
		this.memberid = memberid;
		this.name = name;
		this.speed = speed;
	}

	public int compareTo(FriendData o) {
		// The arguments are reversed, so speeds 8 and 10 sort as 10 and then 8.
		return Float.compare(o.speed, speed);
	}
}
