/*
 * Handler for hub messages, called with each message to process.
 */
package com.apptimize;

import android.os.Message;

/**
 * Processes a message from the hub on the SDK's executor (see {@link MessageDispatchTask}).
 */
interface MessageHandler {

   void processMessage(Message msg);
}
