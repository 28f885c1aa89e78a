/*
 * Holds a key and a boolean value fixed at construction; apply puts that pair into the supplied
 * SharedPreferences editor and leaves committing to the editor's owner.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements PrefsEditor {
	final PreferenceStore owner;
	final String key;
	final boolean value;

	BooleanPrefWriter(final PreferenceStore owner, final String key, final boolean value) {
		this.owner = owner;
		this.key = key;
		this.value = value;
	}

	@Override
	public void apply(final SharedPreferences current, final SharedPreferences.Editor editor) {
		editor.putBoolean(key, value);
	}

}
