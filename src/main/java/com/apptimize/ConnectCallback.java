/*
 * Executor callback that drives a socket client's connect attempt. A connecting client is marked
 * as waiting to reconnect and its connection is opened; a closed client has its session stopped. A
 * reschedule schedules sessionRetry with 5.
 */
package com.apptimize;

class ConnectCallback implements ExecutorCallback {
    final SocketClient client;

    ConnectCallback(SocketClient socketClient) {
        this.client = socketClient;
    }

    @Override
    public void execute() {
        // State is read and changed while holding the client's monitor, so the check and the
        // change are one step for code that locks the same client.
        synchronized (this.client) {
            if (this.client.state == SocketState.CONNECTING) {
                this.client.state = SocketState.WAITING_TO_RECONNECT;
                this.client.openConnection();
                // With callDepth 0 the method returns here; otherwise it goes on to the closed
                // check below.
                if (ServerSyncManager.callDepth == 0) {
                    return;
                }
            }
            if (this.client.state == SocketState.CLOSED) {
                this.client.stopSession();
            }
        }
    }

    @Override
    public void reschedule() {
        this.client.sessionRetry.schedule(5L);
    }
}
