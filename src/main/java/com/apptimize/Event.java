/*
 * Shared base of the fluent event builders. Setters store the stamps and return self(), so calls
 * chain on the concrete builder type. getConfig() builds a new JSON body each time: first the
 * three time stamps, then the subclass's writeBody fields. It wraps that body with the type, name,
 * sequence, time and metadata into a BuildConfig. Stamps that are never set stay 0.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the event builders of {@link EventQueue}: the stamps every event carries (times, sequence, the user
 * attributes in force) and {@link #getConfig()}, the built record. Each builder adds its own fields to the body.
 *
 * @param <B> the builder's own type, returned by the setters
 * @param <C> the record type the builder builds
 */
abstract class Event<B extends Event<B, C>, C extends BuildConfig> {
   static final String KEY_ORIGINAL_TIME = "originalTime";
   static final String KEY_MONOTONIC_TIME = "monotonicTime";
   static final String KEY_BOOT_OFFSET = "bootOffset";

   /**
    * The numeric type, fixed at construction and passed as is into every record.
    */
   private final int type;
   String name;
   private long sequence;
   private long time;
   private long originalTime;
   private long monotonicTime;
   private long bootOffset;
   /**
    * Never null: setMetadata turns null into an empty map, so every record carries a map.
    */
   private Map<String, Object> metadata = Collections.emptyMap();

   Event(int type, String name) {
      this.type = type;
      this.name = name;
   }

   /** @return this builder, typed as the concrete builder */
   abstract B self();

   /** @return the event's name, by default the one of its type */
   String getName() {
      return name;
   }

   /** Adds the builder's own fields to the event body. */
   abstract void writeBody(JSONObject body) throws JSONException;

   /**
    * @return the record of the event as it stands now
    */
   @SuppressWarnings("unchecked")
   public C getConfig() {
      // A new body each call, so the record reflects the setters called so far, and calling this
      // again after more setters gives a different record.
      JSONObject body = new JSONObject();
      try {
         body.put(KEY_ORIGINAL_TIME, originalTime);
         body.put(KEY_MONOTONIC_TIME, monotonicTime);
         body.put(KEY_BOOT_OFFSET, bootOffset);
         // Runs after the stamps are written, so a subclass key with the same name replaces a
         // stamp.
         writeBody(body);
      } catch (JSONException e) {
         // Putting long values never fails, so only writeBody can raise this; it surfaces as an
         // unchecked exception.
         throw new IllegalStateException(e);
      }
      // Always builds a plain BuildConfig; the cast to C is unchecked.
      return (C) new BuildConfig(type, getName(), sequence, time, metadata, body);
   }

   public B setTime(long time) {
      this.time = time;
      return self();
   }

   public long getTime() {
      return time;
   }

   public B setOriginalTime(long originalTime) {
      this.originalTime = originalTime;
      return self();
   }

   public B setMonotonicTime(long monotonicTime) {
      this.monotonicTime = monotonicTime;
      return self();
   }

   public long getMonotonicTime() {
      return monotonicTime;
   }

   public B setBootOffset(long bootOffset) {
      this.bootOffset = bootOffset;
      return self();
   }

   public B setMetadata(Map<String, Object> metadata) {
      this.metadata = metadata == null ? Collections.<String, Object>emptyMap() : metadata;
      return self();
   }

   public B setSequence(long sequence) {
      this.sequence = sequence;
      return self();
   }
}
