/*
 * One leaderboard entry. getData picks the metric that matches the board type and appends its
 * unit, so a single row layout can serve the step, speed and distance boards.
 */
package com.telmetia.app.entity;

/**
 * 排行榜中的一项
 *
 */
public class SportRank {
	public String memberid;
	public String name;
	public String sex;
	// 头像
	public String picpath;
	// 名次
	public Integer rank;
	// 步数
	public Integer step;
	// 速度（km/h）
	public Double speed;
	// 里程（千米）
	public Double distance;

	/**
	 * 按排行类型（step、speed、distance）取带单位的数值
	 */
	public String getData(String key) {
		if ("step".equals(key)) {
			return step + " 步";
		} else if ("speed".equals(key)) {
			return speed + " km/h";
		} else if ("distance".equals(key)) {
			return distance + " 千米";
		}
		// Any other key, null included, yields an empty string rather than throwing, because each
		// equals call is made on the literal.
		return "";
	}
}
