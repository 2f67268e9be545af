/*
 * Leaderboard response that pairs the other members' entries with the caller's own entry, both as
 * SportRank items, plus the inherited error fields.
 */
package com.telmetia.app.entity;

import java.util.List;

/**
 * 排行榜
 *
 */
public class SportRank4j extends BaseBeanRunners {
	public SportRank4j(Integer errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public SportRank4j() {
		super();
	}

	// 排行（不含本人）
	public List<SportRank> list;
	// 本人的排行，rank为本人名次
	public SportRank rank;
}
