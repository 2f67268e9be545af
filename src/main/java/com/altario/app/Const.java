/*
 * Holds shared public constants: a database version number, a role code string and two string
 * keys.
 */
package com.altario.app;

public class Const {
	static public final int DB_VER_NUM=3;
	static public final String ROLE_CODE_CONTENT="content";
	static public final String KEY_URL_upgrade = "KEY_URL_upgrade";
	static public final String KEY_USERNAME = "username";
}
