/*
 * Reads a fixed run of frame files for a prefix from the app assets and keeps their raw bytes in a
 * static cache. On each request it XORs one frame with a repeating key and decodes it to a Bitmap.
 * loadAll fills the cache when a prefix other than the cached one is asked for, and frame() and
 * available() both go through it.
 */
package app.exe.pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Loader for XOR-encrypted frames stored at assets/<prefix>/<prefix><idx3>.bin (idx from 001).
 */
public class FrameStore {
    /** Number of frames loaded per prefix. */
    public static final int ALARM_FRAME_COUNT = 200;

    /**
     * Repeating key: byte j of a file is XORed with KEY[j % KEY.length], and applying the same XOR
     * twice restores the input.
     */
    private static final byte[] KEY = {'K','E','Y','_','H','E','R','E'};
    // Holds the frames of cachePrefix only; another prefix replaces them.
    private static byte[][] cache;
    private static String cachePrefix;

    /**
     * Synchronized so that concurrent first calls build the array only once. File i+1 goes to slot
     * i, so slot 0 holds <prefix>001.bin.
     */
    private static synchronized byte[][] loadAll(Context ctx, String prefix) {
        if (cache != null && prefix.equals(cachePrefix)) return cache;
        byte[][] all = new byte[ALARM_FRAME_COUNT][];
        for (int i = 0; i < ALARM_FRAME_COUNT; i++)
            all[i] = readAsset(ctx, prefix + "/" + String.format("%s%03d.bin", prefix, i + 1));
        cache = all;
        cachePrefix = prefix;
        return all;
    }

    /**
     * Any failure, including a missing asset, returns null, so absent frames become null slots
     * rather than errors.
     */
    private static byte[] readAsset(Context ctx, String path) {
        try (InputStream is = ctx.getAssets().open(path)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192]; int n;
            while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
            return buf.toByteArray();
        } catch (Exception e) { return null; }
    }

    /** Decrypt and decode one frame of the given prefix; null when missing or undecodable. */
    public static Bitmap frame(Context ctx, String prefix, int index) {
        byte[][] all = loadAll(ctx, prefix);
        // index is the zero-based slot, so index 0 is file 001; an out-of-range or unread slot
        // gives null.
        if (index < 0 || index >= all.length || all[index] == null) return null;
        byte[] enc = all[index];
        byte[] out = new byte[enc.length];
        for (int j = 0; j < enc.length; j++) out[j] = (byte) (enc[j] ^ KEY[j % KEY.length]);
        try {
            return BitmapFactory.decodeByteArray(out, 0, out.length);
        } catch (Exception e) { return null; }
    }

    /** Do frames exist for this prefix. */
    public static boolean available(Context ctx, String prefix) {
        // Checks only the first frame, file 001.
        return frame(ctx, prefix, 0) != null;
    }
}
