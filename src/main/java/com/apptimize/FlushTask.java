package com.apptimize;

import java.util.TimerTask;

class FlushTask extends TimerTask {
	final SocketClient owner;

	FlushTask(final SocketClient timer) {
		owner = timer;
	}

	@Override
	public void run() {
        TaskRunner.execute(SocketClient.TAG, new FlushCallback(this));
	}
}
