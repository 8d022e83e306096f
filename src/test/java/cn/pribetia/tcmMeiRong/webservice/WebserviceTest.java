/*
 * Checks that Webservice.getRemoteInfo returns "error" when webservice.url names a local port with
 * no listener.
 */
package cn.pribetia.tcmMeiRong.webservice;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class WebserviceTest {

	@Test
	public void givesErrorWhenNothingListens() throws Exception {
		// Port 0 takes a free port from the OS; closing it leaves a port that nothing listens on.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		String saved = System.getProperty("webservice.url");
		System.setProperty("webservice.url", "http://127.0.0.1:" + port + "/webservice/");
		try {
			assertEquals("error", Webservice.getRemoteInfo("getChildrenLabels", "{\"labelId\":\"x\"}"));
		} finally {
			if (saved != null) {
				System.setProperty("webservice.url", saved);
			}
		}
	}
}
