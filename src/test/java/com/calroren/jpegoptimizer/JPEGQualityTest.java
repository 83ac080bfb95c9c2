/*
 * Checks the quality estimate that JPEGQuality reads from a stream. It uses JPEGs generated at two
 * known qualities and two fixed streams that are not compressed images.
 */
package com.calroren.jpegoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class JPEGQualityTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int estimate(int quality) throws Exception
    {
        // Each 64x64 image is written to a file named after its quality, so the two calls do not
        // overwrite each other.
        try (InputStream in = new FileInputStream(Host.jpeg(tmp.getRoot(), quality + ".jpg", 64, 64, quality)))
        {
            return new JPEGQuality(in).getQuality();
        }
    }

    @Test
    public void higherQualityGivesHigherEstimate() throws Exception
    {
        int low = estimate(40);
        int high = estimate(90);
        // Only the order of the estimates is checked, because exact values depend on the encoder.
        assertTrue(low + " < " + high, low < high);
    }

    @Test
    public void streamsWithoutATableGiveFixedValues()
    {
        // Neither stream is a compressed image; the estimator is expected to give 100 for the
        // short text and 20 for the short byte sequence, whatever any setting says.
        assertEquals(100, new JPEGQuality(new ByteArrayInputStream("GIF89a".getBytes())).getQuality());
        byte[] noTable = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 4, 0, 0, (byte) 0xFF, (byte) 0xD9};
        assertEquals(20, new JPEGQuality(new ByteArrayInputStream(noTable)).getQuality());
    }
}
