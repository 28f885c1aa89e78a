/*
 * Writes one byte frame to the owner's socket on run, holding the owner's write lock so frames
 * never interleave. A missing socket skips the write, and I/O or runtime failures go to the
 * owner's error callback.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriter implements Runnable {
	final WebSocketConnection owner;
	final byte[] frame;

	FrameWriter(final WebSocketConnection owner, final byte[] frame) {
		this.owner = owner;
		this.frame = frame;
	}

	@Override
	public void run() {
		try {
			//ensure that frames are written completely and in the
			//order they were submitted.
			synchronized (owner.writeLock) {
				if (owner.socket == null) {
					return;
				}
				OutputStream out = owner.socket.getOutputStream();
				out.write(frame);
				out.flush();
			}
		} catch(IOException e) {
			owner.callbacks.onError(e);
		} catch(RuntimeException e) {
			owner.callbacks.onError(e);
		}
	}
}
