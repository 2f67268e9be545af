/*
 * One treadmill message over TCP. Numeric fields start at 0, so they read as zero when a message
 * leaves them out. Flags are strings compared against "1" by null-safe helpers.
 */
package com.telmetia.app.entity;

import java.util.List;

/**
 * 跑步机（TCP）消息；数值默认为0
 *
 */
public class SocketData4j {
	/**
	 * 活动参加者的疲劳状态
	 */
	public class TiredList {
		/**
		 * These fields are declared in this non-static inner class, so each instance needs an
		 * enclosing SocketData4j.
		 */
		public String tiredState1;
		public String tiredState2;
		public String tiredState3;
		public String tiredState4;
		public String tiredState5;
	}

	// 命令
	public String cmd;
	// 消息
	public String msg;
	// 操作结果："1"成功
	public String result;
	// 跑步机是否在线："1"在线
	public String online;
	// 跑步机是否运行中："1"运行中
	public String running;
	// 速度（km/h）
	public Double pbj_speed = 0d;
	// 坡度
	public Integer pbj_slope = 0;
	// 本次运动时间（秒）
	public Integer time = 0;
	// 步数
	public Integer pbj_step = 0;
	// 里程（千米）
	public Double pbj_distance = 0d;
	// 能耗（千卡）
	public Double pbj_nenghao = 0d;
	// 减脂（克）
	public Double pbj_fat = 0d;
	// 糖分（克）
	public Double pbj_sugar = 0d;
	// 正在进行的活动的参加者
	public List<Friend> list;
	// 活动创建者id
	public String creatorId;
	// 跟跑状态："0"退出，"1"跟跑，"2"领跑人未开启
	public String follow;
	// 领跑模式："1"开启
	public String startLeaderMode;
	// 领跑速度（km/h）
	public Double speed = 0d;
	/**
	 * Stays null when the message does not fill it.
	 */
	public TiredList tiredList;

	public SocketData4j() {
		super();
	}

	public boolean isHeartBeat() {
		// Putting the constant first makes a null cmd give false.
		return "PBJ_HEARTBEAT".equals(cmd);
	}

	public boolean isPberOnLine() {
		return "1".equals(online);
	}

	public boolean isOperateSuccess() {
		return "1".equals(result);
	}

	public boolean isOnRunning() {
		return "1".equals(running);
	}
}
