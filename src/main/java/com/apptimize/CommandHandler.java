/*
 * Defines how the dashboard's commands, each given as its JSON object, reach the code that acts on
 * them.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Handles the dashboard's view and editing commands that {@link ServerSyncManager#handleCommand} hands on.
 */
interface CommandHandler {

   /** Refresh after a reset or an applied change. */
   void refresh();

   void a(JSONObject command);

   void b(JSONObject command);

   void c(JSONObject command);

   void d(JSONObject command);

   void e(JSONObject command);

   void f(JSONObject command);
}
