/*
 * Each constant's name is the scope text AttributeStore writes to the database, so renaming a
 * constant leaves its stored rows unread.
 */
package com.apptimize;

/**
 * The sets of user attributes: the app's public attributes, the private ones, the participant's and the variants'.
 */
enum AttributeScope {
   PUBLIC,
   PRIVATE,
   PARTICIPANT,
   VARIANT
}
