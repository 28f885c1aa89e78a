/*
 * Holds platform exception classes, so callers can test a caught exception by class.
 */
package com.apptimize;

import android.os.RemoteException;
import android.os.TransactionTooLargeException;

/**
 * Platform classes that only exist from a given API level on; read only after the level check.
 */
final class Compat {

   /** thrown by Messenger.send when the binder buffer is full for a moment (API 15): the send may be retried */
   static final Class<? extends RemoteException> retryableExceptionClass = TransactionTooLargeException.class;

   private Compat() {
   }
}
