// Stand-in for the MXChip FTC service: what a Wi-Fi module that answered reports.
package com.mxchip.ftc_service;

import java.net.Socket;

public interface FTC_Listener {
	void onFTCfinished(Socket s, String data);

	void isSmallMTU(int MTU);
}
