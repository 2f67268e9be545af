/*
 * Shared constants for messaging: message-type codes as dotted strings, read-state flags, and a
 * page size of six rows.
 */
package com.telmetia.im;

public class ConstIM {
	
	// 0.0.1
	public static final String  MSG_TYPE_ADD_FRIEND = "0.0.1";
	
	public static final String  MSG_TYPE_SPORT_READY_TO_GO = "0.0.2";
	// 1.0.1
	public static final String  MSG_TYPE_CHAT = "1.0.1";
	
	// 0.0
	public static final String  MSG_TYPE_SYS = "0.0";
	// 0.1.1
	public static final String  MSG_TYPE_SPORT_INVITE = "0.1.1";
	
	
	
	/**
	 * UNREAD and READ are boxed Integers while All is a plain int, so compare them with equals
	 * rather than ==.
	 */
	public static final Integer  UNREAD = 0;
	
	public static final Integer  READ = 1;
	
	public static final int All = 2;
	
	
	
	// 每页多少条
	public static final int VALUE_ROWS  = 6;
}
