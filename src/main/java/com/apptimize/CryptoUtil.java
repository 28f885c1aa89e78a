/*
 * Byte and text helpers: stream draining, charset encoding, gzip compression, hex formatting,
 * public-key encryption in fixed-size chunks, a digest over merged string lists, and
 * order-insensitive Adler-32 checksums of nested collections and maps. readAll backs
 * gzipDecompress and toHexString backs digestStrings. checksum, mapChecksum and updateChecksum
 * call each other recursively to handle nested values. Algorithm names, charset names and log
 * messages come from a string table that the static initializer builds once. I/O failures are
 * rethrown unchecked through sneakyThrow, while the crypto and digest methods log the failure and
 * return an empty string.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CryptoUtil {

    private static final String tag = CryptoUtil.class.getSimpleName();


    /**
     * Key bytes that rsaEncrypt reads as an X509EncodedKeySpec on every call.
     */
    public static final byte[] publicKey = new byte[]{ };

    /**
     * Drains the stream into memory 4096 bytes at a time until read returns -1. The finally block
     * closes both streams even when a read throws.
     */
    public static byte[] readAll(InputStream input) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                }
                input.close();
                return output.toByteArray();
            } finally {
                input.close();
                output.close();
            }
        } catch (IOException e) {
            // Any IOException leaves unchecked, so callers do not have to declare it.
            throw sneakyThrow(e);
        }
    }

    /**
     * @return the UTF-8 bytes of the given text, as sent in a request body
     */
    public static byte[] toBytes(String input) {
        return input.getBytes(java.nio.charset.Charset.forName("UTF-8"));
    }

    public static byte[] gzipCompress(String input) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The text is encoded with the charset named in strings[12]; an unknown name throws
            // UnsupportedEncodingException, an IOException that is rethrown below.
            byte[] data = input.getBytes(strings[12]);
            GZIPOutputStream zip = new GZIPOutputStream(output);
            try {
                zip.write(data);
            } finally {
                // The gzip stream writes its trailer when it is closed, so the close must come
                // before toByteArray; reading the buffer earlier would give an incomplete stream.
                zip.close();
                output.close();
            }
            return output.toByteArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Declares IOException because the GZIPInputStream constructor reads the gzip header at once
     * and throws if it is bad. Errors during the read itself come out of readAll unchecked.
     */
    public static String gzipDecompress(byte[] input) throws IOException {
        byte[] data = readAll(new GZIPInputStream(new ByteArrayInputStream(input)));
        return new String(data, strings[13]);
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte is formatted on its own with the pattern in strings[1], and the pieces are
            // appended in input order.
            sb.append(String.format(strings[1], b));
        }
        return sb.toString();
    }

    /**
     * Builds the key from publicKey on every call. The cipher is initialised for encryption, and
     * the chunked output is passed to Base64Encoder. Any security or charset failure is logged,
     * and the method returns an empty string.
     */
    public static String rsaEncrypt(String input) {
        try {
            PublicKey key = KeyFactory.getInstance(strings[4]).generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance(strings[5]);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] data = encryptInBlocks(input.getBytes(strings[6]), Cipher.ENCRYPT_MODE, cipher);
            return Base64Encoder.encode(data);
        } catch (GeneralSecurityException e) {
            Logger.error(tag, strings[2], e);
            return "";
        } catch (UnsupportedEncodingException e) {
            Logger.error(tag, strings[3], e);
            return "";
        }
    }

    /**
     * Splits data into consecutive chunks of 100 bytes in encrypt mode, or 128 otherwise, runs
     * doFinal on each chunk separately and concatenates the outputs. For 250 bytes: at i=100 bytes
     * 0-99 are flushed and a 100-byte buffer is made because 200 ≤ 250. At i=200 bytes 100-199 are
     * flushed and a 50-byte buffer is made, since 300 > 250 gives 250 - 200. The final doFinal
     * after the loop handles bytes 200-249.
     */
    private static byte[] encryptInBlocks(byte[] data, int InputMode, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        byte[] base = new byte[0];
        byte[] result = new byte[0];
        int blockSize = (InputMode == Cipher.ENCRYPT_MODE ? 100 : 128);
        base = new byte[blockSize];
        for (int i = 0; i < data.length; i++) {
            if (i > 0 && (i % blockSize) == 0) {
                result = concatArrays(result, cipher.doFinal(base));
                // Sizing the next buffer to the bytes that remain means the final chunk holds no
                // unused slots, so doFinal gets only real data.
                int lastBlockSize = ((i + blockSize) > data.length ? data.length - i : blockSize);
                base = new byte[lastBlockSize];
            }
            base[i % blockSize] = data[i];
        }
        return concatArrays(result, cipher.doFinal(base));
    }

    private static byte[] concatArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Hashes the sorted union of the given string lists into a hex string.
     *
     * @return The hex digest, or an empty string on failure.
     */
    public static String digestStrings(List<String> s1, List<String> s2, List<String> s3, List<String> s4) {
        try {
            SortedSet<String> sortedStrings = new TreeSet<String>();
            if (s1 != null) {
                sortedStrings.addAll(s1);
            }
            if (s2 != null) {
                sortedStrings.addAll(s2);
            }
            if (s3 != null) {
                sortedStrings.addAll(s3);
            }
            if (s4 != null) {
                sortedStrings.addAll(s4);
            }
            final MessageDigest digest = MessageDigest.getInstance(strings[8]);
            for (String s : sortedStrings) {
                // Two zero bytes go before each string as a separator. Without them, "ab","c" and
                // "a","bc" would feed the same bytes to the digest.
                digest.update((byte) 0);
                digest.update((byte) 0);
                digest.update(s.getBytes(strings[9]));
            }
            return toHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            Logger.error(tag, strings[10], e);
        } catch (UnsupportedEncodingException e) {
            Logger.error(tag, strings[11], e);
        }
        return "";
    }

    /**
     * Turns whole-valued Double and Float values into Long, so 3.0 and 3 both give the text "3"
     * and so the same checksum. Values outside the long range, and NaN, fail the equality test and
     * keep their type.
     */
    private static Object normalizeNumber(Object object) {
        if (object instanceof Double) {
            double d = (Double) object;
            if (d == (long)d) {
                object = (long)d;
            }
        } else if (object instanceof Float) {
            float f = (Float) object;
            if (f == (long)f) {
                object = (long)f;
            }
        }
        return object;
    }

    /**
     * Computes a checksum of the given Java object; collections and maps are order-insensitive.
     *
     * @return A checksum.
     */
    public static long checksum(Object value) {
        // This is not suitable for use in a security-sensitive context.
        Adler32 adler32 = new Adler32();
        // Each element is checksummed recursively and the results are XOR-ed together, so [a, b]
        // and [b, a] match. Two equal elements cancel, so [x, x] gives the same sub of 0 as an
        // empty list.
        if (value instanceof Collection) {
            long sub = 0;
            for (Object object : (Collection<?>)value) {
                // Allows arbitrary ordering in input lists, at the cost of allowing some collisions.
                sub ^= checksum(object);
            }
            // The combined value is fed as eight bytes into a fresh Adler32, so the result is a
            // checksum of that value rather than the XOR itself.
            updateChecksum(adler32, sub);
            return adler32.getValue();
        }
        if (value instanceof Map) {
            updateChecksum(adler32, mapChecksum((Map<?, ?>)value));
            return adler32.getValue();
        }
        // Null is checked after the Collection and Map tests because null matches neither of them.
        // It then hashes as the bytes of strings[7].
        if (value == null) {
            adler32.update(strings[7].getBytes());
        } else {
            // Uses getBytes() with no arguments, so non-ASCII text is encoded with the platform
            // default charset.
            adler32.update(normalizeNumber(value).toString().getBytes());
        }
        return adler32.getValue();
    }

    /**
     * For each entry, the checksums of the key and then the value are fed into one Adler32, whose
     * value is XOR-ed into the total. Because key and value are fed in that order, swapping a key
     * with its value changes the result. An empty map returns 0.
     */
    public static long mapChecksum(Map<?, ?> value) {
        long sub = 0;
        Adler32 adler32 = new Adler32();
        for (Map.Entry<?, ?> object : value.entrySet()) {
            updateChecksum(adler32, checksum(object.getKey()));
            updateChecksum(adler32, checksum(object.getValue()));
            // Allows arbitrary ordering of entries, at the cost of allowing some collisions.
            sub ^= adler32.getValue();
            // The reset keeps each entry's checksum independent of the entries visited before it.
            adler32.reset();
        }
        return sub;
    }

    /**
     * Feeds all eight bytes of the given long into the checksum.
     *
     * @param summer A {@link Checksum} to call update on.
     * @param sum The long value being sent to the updater.
     */
    public static void updateChecksum(Checksum summer, long sum) {
        // ByteBuffer writes the long in big-endian order, so the same value always feeds the same
        // eight bytes.
        byte[] array = ByteBuffer.allocate(8).putLong(sum).array();
        summer.update(array, 0, array.length);
    }

    /**
     * Does nothing unless DebugLog.DEBUG is set. Otherwise it serializes the object into a buffer
     * that is thrown away; a NotSerializableException is an IOException, so it is logged rather
     * than thrown.
     */
    public static void checkSerializable(Object object) {
        if (!DebugLog.DEBUG) {
            return;
        }
        try {
            ObjectOutputStream dummyWriter = new ObjectOutputStream(new ByteArrayOutputStream());
            dummyWriter.writeObject(object);
        } catch (IOException e) {
            Logger.error(tag, strings[0], e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // treats the path as ended.
        throw (T) thrown;
    }

    /**
     * Table of fourteen strings, assigned once at the end of the static initializer and indexed 0
     * to 13 by the methods above.
     */
    private static final String[] strings;
    static {
        String[] decoded = new String[14];
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        while (true) {
            // Each pass of the outer loop turns the current encoded text into one entry. State -1
            // stores slot 0, and states 0 through 11 store slots 1 to 12 in order. State 12 stores
            // slot 13, publishes the array and leaves the loop.
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            // A one-character string is XOR-ed before the length check.
            boolean xorNext = length == 1;
            // Every character is XOR-ed once with a mask chosen by its position modulo 5. For
            // example, position 6 gives 6 % 5 = 1, which selects the mask 71.
            while (true) {
                if (xorNext) {
                    int mask;
                    switch (position % 5) {
                        case 0:
                            mask = 3;
                            break;
                        case 1:
                            mask = 71;
                            break;
                        case 2:
                            mask = 39;
                            break;
                        case 3:
                            mask = 28;
                            break;
                        default:
                            mask = 2;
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
                            index = 5;
                            encoded = "";
                            state = 4;
                            continue decode;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "";
                            state = 5;
                            continue decode;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "";
                            state = 6;
                            continue decode;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "";
                            state = 7;
                            continue decode;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "";
                            state = 8;
                            continue decode;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "";
                            state = 9;
                            continue decode;
                        case 9:
                            decoded[index] = value;
                            index = 11;
                            encoded = "";
                            state = 10;
                            continue decode;
                        case 10:
                            decoded[index] = value;
                            index = 12;
                            encoded = "";
                            state = 11;
                            continue decode;
                        case 11:
                            decoded[index] = value;
                            index = 13;
                            encoded = "";
                            state = 12;
                            continue decode;
                        case 12:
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
