// 替身（stand-in）：同时启动两个服务器替身，见下方类说明。
package stubserver;

import java.io.File;

/**
 * 替身：启动应用的两个服务器替身——HTTP JSON 服务器（PberServer）与跑步机桥接服务器（Bridge），同一进程、共享状态。
 * 命令行：java stubserver.StubServers，运行到被结束为止。设置（Java 系统属性）：
 * pber.port（默认 18080）、bridge.port（默认 18081）、bridge.host（登录应答中桥接器的主机，默认 127.0.0.1）、
 * pber.www（协议页、头像图片、升级包所在目录，默认 stubs/server/www）、pber.apk（升级文件）、pber.versionCode / pber.versionName /
 * pber.mandatory / pber.releaseNotes（版本应答）、pber.vcodeKey（获取验证码的口令）、pber.hdDesc（可选的活动描述，逗号分隔）、
 * pber.hdMinutes（活动时长，默认 60）、pber.hdMax（活动人数上限，默认 20）、oss.id / oss.key（图片存储的口令）、
 * oss.dir（图片存储目录，与 OSS 替身相同）、bridge.offline（不在线的跑步机二维码，逗号分隔）。
 * 测试可在进程内 start(0, 0)（0 = 任取空闲端口），再用 httpPort()/bridgePort()/host()/smsCode(phone)。
 */
public class StubServers {
	static long started = System.currentTimeMillis();
	private static PberServer http;
	private static Bridge bridge;
	private static int httpPort, bridgePort;

	public static synchronized void start(int hp, int bp) throws Exception {
		stop();
		started = System.currentTimeMillis();
		http = new PberServer();
		bridge = new Bridge(http);
		bridgePort = bridge.start(bp);
		http.bridgeAddr = setting("bridge.host", "127.0.0.1") + ":" + bridgePort;
		httpPort = http.start(hp);
		for (String b : setting("bridge.offline", "").split(","))
			if (!b.trim().isEmpty())
				bridge.offline.add(b.trim());
		System.out.println("[stubservers] http " + host() + "  bridge " + http.bridgeAddr);
	}

	public static synchronized void stop() {
		if (http != null)
			http.stop();
		if (bridge != null)
			bridge.stop();
		http = null;
		bridge = null;
	}

	public static int httpPort() {
		return httpPort;
	}

	public static int bridgePort() {
		return bridgePort;
	}

	/** 供 pber.host 使用的地址 */
	public static String host() {
		return "http://127.0.0.1:" + httpPort;
	}

	/** 最近一次为该手机号生成的验证码 */
	public static String smsCode(String phone) {
		synchronized (http) {
			return http.codes.get(phone);
		}
	}

	/** 最近一次生成的验证码 */
	public static String lastSmsCode() {
		synchronized (http) {
			return http.lastCode;
		}
	}

	/** 设置跑步机是否在线 */
	public static void setOnline(String barcode, boolean online) {
		if (online)
			bridge.offline.remove(barcode);
		else
			bridge.offline.add(barcode);
	}

	static String setting(String key, String def) {
		return System.getProperty(key, def);
	}

	static String www() {
		return setting("pber.www", "stubs/server/www");
	}

	public static void main(String[] args) throws Exception {
		if (!new File(www()).isDirectory())
			System.out.println("[stubservers] 找不到 " + www() + "（用 -Dpber.www=目录 指定）");
		start(Integer.getInteger("pber.port", 18080), Integer.getInteger("bridge.port", 18081));
		Thread.currentThread().join();
	}
}
