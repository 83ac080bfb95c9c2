/*
 * Stand-in for the outside ImageSDK imaging library, which no registry serves. Only Denoise is
 * called; here it is a plain median filter over each colour channel.
 */
package com.mixasoft.ImageSDK;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ImageSDK
{
    /**
     * Reduces noise in place with a median filter whose reach grows with strength (1 up to 9,
     * 2 from 10 on, and so on). mode is accepted and not used. Like a native library, it writes
     * the pixels straight into the bitmap's memory.
     */
    public void Denoise(Bitmap bitmap, int strength, int mode)
    {
        int radius = 1 + Math.max(strength, 0) / 10;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = bitmap.getRowBytes();
        int pixelBytes = rowBytes / width;

        byte[] in = new byte[bitmap.getByteCount()];
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(in));
        byte[] out = in.clone();
        int[] window = new int[(2 * radius + 1) * (2 * radius + 1)];

        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                for (int c = 0; c < pixelBytes; c++)
                {
                    int n = 0;
                    for (int dy = Math.max(0, y - radius); dy <= Math.min(height - 1, y + radius); dy++)
                        for (int dx = Math.max(0, x - radius); dx <= Math.min(width - 1, x + radius); dx++)
                            window[n++] = in[dy * rowBytes + dx * pixelBytes + c] & 0xff;
                    Arrays.sort(window, 0, n);
                    out[y * rowBytes + x * pixelBytes + c] = (byte) window[n / 2];
                }

        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(out));
    }
}
