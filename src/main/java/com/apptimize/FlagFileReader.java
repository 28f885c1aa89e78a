/*
 * Consumes a one-shot flag file from app storage. If the file exists, the task reads its text up
 * to the first delimiter, stores a FlagInfo with the file's last-modified time and that text in
 * the shared AtomicReference, deletes the file and logs it. When reset is true, it then creates
 * the file again as an empty file, so its presence can be detected by a later run.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

final class FlagFileReader implements Runnable {
    final Context context;
    final String filename;
    final AtomicReference fileFlagInfo;
    final boolean reset;

    FlagFileReader(final Context context, final String filename, final AtomicReference fileFlagInfo, final boolean reset) {
        this.context = context;
        this.filename = filename;
        this.fileFlagInfo = fileFlagInfo;
        this.reset = reset;
    }

    @Override
    public void run() {
        final File file = StorageUtils.getFile(this.context, this.filename);
        if (file.exists()) {
            Scanner open = null;
            String next = null;
            try {
                // If opening or reading fails, the exception is logged and next stays null, so the
                // stored FlagInfo carries a null text. An empty file makes next() throw, which
                // leads to the same result.
                open = new Scanner(file, FlagFileReader.strings[4]);
                next = open.useDelimiter(FlagFileReader.strings[0]).next();
            }
            catch (Exception ex) {
                Logger.info(StorageUtils.TAG, FlagFileReader.strings[3] + ex);
            }
            finally {
                if (open != null) {
                    open.close();
                }
            }
            // the flag is recorded and the file removed even if reading its contents failed
            this.fileFlagInfo.set(new FlagInfo(new Date(file.lastModified()), next, null));
            file.delete();
            Logger.info(StorageUtils.TAG, FlagFileReader.strings[1] + file.getAbsolutePath());
        }
        // This runs whether or not a file existed, so with reset set the file is created even when
        // none was there before. Any failure to create it is silently ignored.
        if (this.reset) {
            try {
                file.createNewFile();
                Logger.info(StorageUtils.TAG, FlagFileReader.strings[2] + file.getAbsolutePath());
            }
            catch (Exception ex2) {}
        }
    }

    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode("")};

    /** Decodes a string that is stored XOR-encoded in the class file. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters by position, and applying decode twice gives
            // back the input because XOR undoes itself.
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
