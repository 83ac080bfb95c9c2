/*
 * Copies each source file into one ZIP at the target path, streaming every file through a shared
 * 16 KB buffer. The caller learns only whether the whole archive was written, with no detail on
 * which file failed.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a set of files into one ZIP, one entry per file under its own name.
 */
public class Compress
{
    private final File[] mSources;
    private final String mTarget;

    public Compress(File[] sources, String target)
    {
        mSources = sources;
        mTarget = target;
    }

    /**
     * Returns false on any failure.
     */
    public boolean zip(Activity activity)
    {
        // One buffer is reused for every file, so memory use stays the same however many or large
        // the sources are.
        byte[] buffer = new byte[16384];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(mTarget)))
        {
            for (File source : mSources)
            {
                // Entries are named by file name alone, so two sources with the same name in
                // different folders give a duplicate entry, which ZipOutputStream rejects with an
                // exception that ends the whole zip.
                out.putNextEntry(new ZipEntry(source.getName()));
                try (InputStream in = new FileInputStream(source))
                {
                    int length;
                    while ((length = in.read(buffer)) > 0)
                        out.write(buffer, 0, length);
                }
                out.closeEntry();
            }
            return true;
        }
        catch (Exception e)
        {
            // Any failure, from a missing source to a full disk, lands here after
            // try-with-resources has closed both streams; a partly written target file stays on
            // disk.
            return false;
        }
    }
}
