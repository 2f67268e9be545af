// Stand-in for the Umeng social SDK: the answer to a user-info request (status 200 with the info, else null).
package com.umeng.socialize.controller.listener;

import java.util.Map;

public interface UMDataListener {
	void onComplete(int status, Map<String, Object> info);
}
