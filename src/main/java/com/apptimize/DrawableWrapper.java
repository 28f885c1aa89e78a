/*
 * Wraps an Android Drawable in a holder chosen by the concrete type underneath any wrapping.
 * Bitmaps, colors and state lists each get their own holder, null yields an empty holder, and any
 * other type throws.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import java.util.ArrayList;

public class DrawableWrapper {
	private static final String apiMessage = decode("");

	public static DrawableHolder wrap(Drawable drawable) {
		if (drawable == null) {
			return new EmptyDrawableHolder();
		}

		DrawableInfo info = DrawableInfo.from(drawable);
		Drawable actual = DrawableInfo.unwrap(drawable);

		if(actual instanceof BitmapDrawable) {
			return new BitmapHolder(info, (BitmapDrawable) actual);
		} else if(actual instanceof ColorDrawable) {
			// The color is read through getColor, which this code only calls from SDK 11 on;
			// earlier versions throw with the decoded message instead.
			if (Build.VERSION.SDK_INT >= 11) {
				return new ColorHolder(info, ((ColorDrawable) actual).getColor());
			} else {
				throw new UnsupportedApiException(apiMessage);
			}
		} else if(actual instanceof StateListDrawable) {
			return new StateListHolder(info, (StateListDrawable) actual, new ArrayList<>());
		} else {
			throw new UnsupportedDrawableException(actual);
		}
	}

	// Strings are stored XOR-masked with a five-value rolling key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles with the index: for example, index 7 gives 7 % 5 = 2 and so mask 96.
			// XOR-ing again with the same mask restores the character.
			switch (i % 5) {
				case 0:
					mask = 41;
					break;
				case 1:
					mask = 12;
					break;
				case 2:
					mask = 96;
					break;
				case 3:
					mask = 124;
					break;
				default:
					mask = 60;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
