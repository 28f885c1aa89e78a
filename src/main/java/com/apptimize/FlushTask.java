package com.apptimize;

import java.util.TimerTask;

class FlushTask extends TimerTask {
	final Timer2 owner;

	FlushTask(final Timer2 timer) {
		owner = timer;
	}

	@Override
	public void run() {
        TaskRunner.execute(Timer2.TAG, new FlushCallback(this));
	}
}
