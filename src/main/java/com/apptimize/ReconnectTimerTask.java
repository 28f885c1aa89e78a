/*
 * Runs on the java.util.Timer thread and does no reconnect work itself; it posts a
 * ReconnectTimerCallback to TaskRunner under the socket client's tag.
 */
package com.apptimize;

import java.util.TimerTask;

class ReconnectTimerTask extends TimerTask {
	final SocketClient owner;

	ReconnectTimerTask(final SocketClient timer) {
		owner = timer;
	}

	@Override
	public void run() {
        TaskRunner.execute(SocketClient.TAG, new ReconnectTimerCallback(this));
	}
}
