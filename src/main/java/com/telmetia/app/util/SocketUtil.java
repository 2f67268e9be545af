/*
 * Keeps one process-wide TCP socket to a treadmill and sends JSON commands over it. initTcpSocket
 * replaces any existing socket, every send goes through TcpUtil with the same "FFFE" argument, and
 * closeSocketTcp closes the socket and clears the field. A socket must be opened before any send;
 * isSocketOk reports whether it is still usable.
 */
package com.telmetia.app.util;

import com.altario.app.util.LogMe;
import com.altario.app.util.TcpUtil;
import com.altario.app.util.Validator;

import java.io.IOException;
import java.net.Socket;

import org.json.JSONObject;

public class SocketUtil {
	
	private static Socket mSocket;
	
	public static Socket getSocketGlobal() {
		return mSocket;
	}

	

	public static Socket initTcpSocket(String host,int port) throws Exception{
		if(mSocket!=null){
			// The old socket is closed first so its connection is not left open when the field is
			// overwritten.
			closeSocketTcp();
			LogMe.e("socket","socket is not null ,restart a new one!!!!");
		}
		
		//socket连接
		mSocket = new Socket(host, port);
		return mSocket;
	}
	
	public static void closeSocketTcp() {
		LogMe.d("===========closeSocketTcp==============mSocket："+mSocket);
		if(mSocket!=null){
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Clearing the field lets isSocketOk and initTcpSocket treat the socket as absent.
			mSocket=null;
		}
	}

	public static void modifySpeed(double speed) throws Exception{
		String data="{'equipType':'1001','cmd':'PBJ_MODIFY_SPEED_SLOPE','params':['%f',0]}";
		// %f prints six decimals, so 5.5 becomes '5.500000'; the second param stays 0.
		data=String.format(data, speed);
		TcpUtil.sendData(mSocket,"FFFE",data);
	}

	public static boolean isSocketOk(){
		// isConnected stays true after close, so isClosed is also checked.
		return mSocket!=null && mSocket.isConnected() && !mSocket.isClosed();
	}

	public static void sendStop() throws Exception {
		try {
			//发送指令到跑步机
			String j="{'cmd':'PBJ_STOP','equipType':'1001'}";
			TcpUtil.sendData(mSocket,"FFFE", j);
		} catch (Exception e) {
			// The exception is only rethrown, so the caller handles any send failure.
			throw e;
		}
	}

	public static void sendStart() throws Exception {
		try {
			String data="{'cmd':'PBJ_START','equipType':'1001','params':['1','0']}";
			//发送指令到跑步机
			TcpUtil.sendData(mSocket,"FFFE", data);
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static void sendLogin(String barcodeid, String phone,
			String memberid, String sex, String height, String weight,
			String age, String sportId) throws Exception {
		JSONObject j=new JSONObject();
		try {
			j.put("cmd", "login");
			j.put("barcodeid", barcodeid);
			j.put("equipType", "1001");
			j.put("phone", phone);
			j.put("memberid", memberid);
			j.put("sex", sex);
			j.put("height", height);
			j.put("weight", weight);
			j.put("age", age);
			// A blank sportId falls back to "1001".
			j.put("prescriptionid", Validator.isBlank(sportId)?"1001":sportId);
			String data = j.toString();
			TcpUtil.sendData(mSocket,"FFFE", data);
		} catch (Exception e) {
			throw e;
		}
	}

	public static void sendGetSportSetting(String barcodeid) throws Exception{
		JSONObject j=new JSONObject();
		j.put("cmd", "getLeader");
		j.put("barcodeid", barcodeid);
		String data=j.toString();
		TcpUtil.sendData(mSocket,"FFFE", data);
	}
	

	public static void startSportWithLeader(String barcodeid) throws Exception {
		JSONObject j=new JSONObject();
		j.put("cmd", "setLeader");
		j.put("barcodeid", barcodeid);
		j.put("isLeader", "1");
		String data=j.toString();
		TcpUtil.sendData(mSocket,"FFFE", data);
	}
	
	public static void synSpeedOrNot(String barcodeid, String isSame) throws Exception{
		JSONObject j=new JSONObject();
		j.put("cmd", "isSame");
		j.put("barcodeid", barcodeid);
		j.put("isSame", isSame);
		String data=j.toString();
		TcpUtil.sendData(mSocket,"FFFE", data);
	}

	public static void sendLogout(String barcodeid) throws Exception {
		JSONObject j=new JSONObject();
		j.put("cmd", "logout");
		j.put("barcodeid", barcodeid);
		String data=j.toString();
		TcpUtil.sendData(mSocket,"FFFE", data);
	}
}
