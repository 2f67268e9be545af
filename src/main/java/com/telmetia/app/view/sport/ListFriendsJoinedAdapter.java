/*
 * Shows the friends who have already joined an activity by reusing the competition-detail list
 * adapter unchanged, passing the activity and list straight to it.
 */
package com.telmetia.app.view.sport;

import com.telmetia.app.entity.Friend;
import com.telmetia.app.view.BaseRunnerActivity;

import java.util.List;

/**
 * 活动详情中已参加的跑友列表，与比赛详情的列表（CompetitionAdapter）相同
 */
public class ListFriendsJoinedAdapter extends CompetitionAdapter {

	public ListFriendsJoinedAdapter(BaseRunnerActivity context, List<Friend> list) {
		super(context, list);
	}

}
