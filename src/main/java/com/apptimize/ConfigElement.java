/*
 * Exposes an element's filter conditions and its rule conditions as two separate lists.
 */
package com.apptimize;

import java.util.List;

/** A configuration element that carries two condition lists: its filter conditions and its rule conditions. */
interface ConfigElement {

   List<Condition> getFilterConditions();

   List<Condition> getRuleConditions();
}
