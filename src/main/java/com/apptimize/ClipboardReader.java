/*
 * Reads the primary clip from the system clipboard and, when its first item has text, writes that
 * text into the given settings object's appKey field. applyClipboardText is the entry point and
 * calls getClipData. On the main thread getClipData asks the clipboard service directly. On any
 * other thread it starts a ClipboardFetchThread that shares an AtomicReference with the caller,
 * and it returns whatever that reference holds once the thread ends. Log messages come from a
 * string table that the static initializer builds once, when the class loads.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class ClipboardReader
{

    /**
     * Returns the primary clip or null. Null covers a missing manager, a SecurityException, a
     * NullPointerException from the platform calls, or an interrupt while waiting on the helper
     * thread.
     */
    private static ClipData getClipData(final Context ctx) {
        ClipData clip;
        // Only the main-thread branch calls getSystemService here; every other thread hands the
        // read to the helper thread.
        if (AppEnvironment.isMainThread()) {
            try {
                ClipboardManager manager = (ClipboardManager)ctx.getSystemService(strings[2]);
                if (manager == null) {
                    Logger.warn(AppEnvironment.TAG, strings[1]);
                    clip = null;
                    return clip;
                }

                clip = manager.getPrimaryClip();
            } catch (SecurityException e) {
                Logger.warn(AppEnvironment.TAG, strings[0]);
                clip = null;
                return clip;
            } catch (NullPointerException e) {
                // This failure returns null without logging anything, unlike the other failures in
                // this method.
                clip = null;
                return clip;
            }
        } else {
            // Reads the clipboard on a helper thread and waits for its result.
            final AtomicReference<ClipData> reference = new AtomicReference<ClipData>(null);
            Thread thread = new ClipboardFetchThread(ctx, reference);
            thread.start();

            try {
                // Blocks the calling thread until the helper has finished, so the value read from
                // the reference afterwards is final.
                thread.join();
            } catch (InterruptedException e) {
                Logger.info(AppEnvironment.TAG, strings[3]);
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here and code higher up can still see the interrupt.
                Thread.currentThread().interrupt();
                clip = null;
                return clip;
            }

            // The reference starts as null, so if the helper stored nothing the method returns
            // null.
            clip = reference.get();
        }

        return clip;
    }

    /**
     * Changes the passed settings in place and returns that same object on every path, whether or
     * not appKey was changed.
     */
    public static SdkSettings applyClipboardText(Context ctx, SdkSettings settings) {
        ClipData clip = getClipData(ctx);
        // A missing clip or one with no items leaves appKey as it was.
        if (clip == null || clip.getItemCount() == 0) {
            Logger.verbose(AppEnvironment.TAG, strings[4]);
            return settings;
        }

        // Only the first item is read and later items are ignored; an item whose text is null also
        // leaves appKey unchanged.
        ClipData.Item item = clip.getItemAt(0);
        if (item.getText() != null) {
            String text = item.getText().toString();
            if (text != null) {
                settings.appKey = text;
                return settings;
            }
        }

        return settings;
    }

    /**
     * Table of five log texts, assigned once at the end of the static initializer and indexed 0 to
     * 4 by the log calls above.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[5];
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        while (true) {
            // Each pass of the outer loop turns the current encoded text into one entry. State -1
            // stores into slot 0, states 0, 1 and 2 store into slots 1 to 3, and state 3 stores
            // slot 4, publishes the array and leaves the loop.
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            // A one-character string is XOR-ed before the length check.
            boolean xorNext = length == 1;
            // The inner loop alternates between XOR steps and length checks, so every character is
            // XOR-ed once with a mask chosen by its position modulo 5. For example, position 7
            // gives 7 % 5 = 2, which selects the mask 50.
            while (true) {
                if (xorNext) {
                    int mask;
                    switch (position % 5) {
                        case 0:
                            mask = 81;
                            break;
                        case 1:
                            mask = 108;
                            break;
                        case 2:
                            mask = 50;
                            break;
                        case 3:
                            mask = 104;
                            break;
                        default:
                            mask = 109;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ mask);
                    position++;
                    xorNext = false;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    switch (currentState) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue decode;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue decode;
                        case 3:
                            decoded[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                xorNext = true;
            }
        }
    }

}
