/*
 * Wraps one source JPEG (a content Uri) and its numbered output file in the cache directory. The
 * constructor records the original's stream size and estimated quality, then picks an unused cache
 * name. startCompress runs compress on a CompressTask. compress decodes and rotates the original,
 * optionally denoises it, shrinks it to fit the target box and writes a JPEG, remembering the
 * settings so identical repeat requests are skipped. The save methods copy that output to the
 * public Pictures folder, a chosen document tree, MediaStore, the original's own path or a temp
 * directory, optionally copying EXIF, and custom serialization stores both Uris as strings.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.mixasoft.ImageSDK.ImageSDK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class JPEGFile implements Serializable {

    /**
     * Transient because Uri is not Serializable; writeObject and readObject carry it as a string
     * instead.
     */
    private transient Uri mInitialImage = null;
    /**
     * -1 means not yet measured, 0 means the stream could not be read or parsed, otherwise the
     * JPEGQuality estimate.
     */
    private int mInitialQuality = -1;
    /**
     * Taken from available() on a freshly opened stream, not from a file length.
     */
    private long mInitialFileSize = 0;

    private long mCompressedFileSize = 0;
    private transient Uri mCompressedImage = null;
    /**
     * Stays -1 until a write succeeds; compress compares this and the noise flag against a new
     * request to decide whether the existing output can be reused.
     */
    private int mCompressedQuality = -1;
    private boolean mCompressedNoiseReduction = false;
    private ExifInterface mExif;

    //-------------------------------------------
    class CompressTask extends AsyncTask<Void, Void, Void> {

        ImageFileUtils.Callbacks callbacks = null;
        int index;
        Context context;

        @Override
        protected Void doInBackground(Void... params) {

            // A non-positive preference width or height falls back to the original's own size, so
            // compress will not downscale.
            int w = Prefs.getOutputWidth(context);
            int h = Prefs.getOutputHeight(context);

            if (w <= 0 || h <= 0) {
                int[] size = ImageFileUtils.getImageSize(mInitialImage, context);
                w = size[0];
                h = size[1];
            }

            // compress is synchronized on this JPEGFile, so two tasks for the same image run one
            // after the other rather than writing the cache file together.
            compress(Prefs.getQuality(context),
                    Prefs.getNoiseReduction(context),
                    w, h, context);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground; callbacks is null when the starting
            // context did not implement Callbacks.
            if (callbacks != null)
                callbacks.stopCompress(index);
        }

        CompressTask(Context context, ImageFileUtils.Callbacks cb, int idx) {
            this.context = context;
            callbacks = cb;
            index = idx;
        }
    }
    //--------------------------------------------

    public Uri getInitialImage() {
        return mInitialImage;
    }

    public int getInitialQuality(Context context) {
        // Lazy path for the same measurement the constructor performs, used only while the value
        // is still -1.
        if (mInitialQuality == -1) {
            try (InputStream is = context.getContentResolver().openInputStream(mInitialImage)) {
                mInitialFileSize = is.available();
                JPEGQuality jpq = new JPEGQuality(is);
                mInitialQuality = jpq.getQuality();
            } catch (Throwable e) {
                mInitialQuality = 0;
            }
        }

        return mInitialQuality;
    }

    /**
     * Decodes the full original, then rotates it by the angle ImageFileUtils reports; if rotation
     * fails the unrotated bitmap is still returned, and any other failure yields null.
     */
    public Bitmap getInitialBitmap(Context context, boolean checkTextureSize) {
        try {
            InputStream is = context.getContentResolver().openInputStream(mInitialImage);

            Bitmap bm = BitmapFactory.decodeStream(is);
            is.close();

            try {
                // rotate if need
                float angle = ImageFileUtils.getOrientation(mInitialImage, context);
                if (angle != 0) {
                    Matrix matrix = new Matrix();
                    // Rotating about the origin is enough because createBitmap with a matrix sizes
                    // the new bitmap to the transformed bounds.
                    matrix.postRotate(angle, 0, 0);

                    Bitmap rotated = Bitmap.createBitmap(
                            bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true
                    );
                    // Frees the unrotated pixels right away, since both full-size bitmaps would
                    // otherwise be held at once.
                    bm.recycle();
                    bm = rotated;
                }
            } catch (Exception | OutOfMemoryError ignore) {
            }

            return checkTextureSize ? correctBmSize(bm) : bm;
        } catch (Throwable e) {
            return null;
        }
    }

    public Bitmap getCompressedBitmap(Context context, boolean checkTextureSize) {
        if (mCompressedImage == null)
            return null;

        // The output Uri is always built with Uri.fromFile, so its path can be checked on disk
        // directly.
        File f = new File(mCompressedImage.getPath());
        if( !f.exists() )
            return null;

        try {
            InputStream is = context.getContentResolver().openInputStream(mCompressedImage);

            Bitmap bm = BitmapFactory.decodeStream(is);
            is.close();
            return checkTextureSize ? correctBmSize(bm) : bm;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Asks every EGL configuration for its maximum pbuffer width and keeps the largest, never
     * going below 2048; for example, configs reporting 4096 and 8192 give 8192, and none give
     * 2048.
     */
    public static int getMaxTextureSize() {
        // Safe minimum default size
        final int IMAGE_MAX_BITMAP_DIMENSION = 2048;

        // Get EGL Display
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // Initialise
        int[] version = new int[2];
        egl.eglInitialize(display, version);

        // Query EGL Display
        int[] totalConfigurations = new int[1];
        // This first call passes no array and only fills in the number of configurations, which
        // sizes the array for the second call.
        egl.eglGetConfigs(display, null, 0, totalConfigurations);

        // Query actual list configurations
        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

        int[] textureSize = new int[1];
        int maximumTextureSize = 0;

        int i = 0;

        // Iterate through all the configurations and raise the maximum texture size
        for (i = 0; i < totalConfigurations[0]; i++) {
            egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
            if (maximumTextureSize < textureSize[0])
                maximumTextureSize = textureSize[0];
        }

        // Release
        egl.eglTerminate(display);
        return Math.max(maximumTextureSize, IMAGE_MAX_BITMAP_DIMENSION);
    }

    /**
     * Shrinks a bitmap over 100 MiB or with a side over the texture limit. For 8000x6000 ARGB
     * (192,000,000 bytes), sqrt(104857600/192000000)*0.9 ≈ 0.665 gives about 5320x3990; with a
     * 4096 limit that is still too wide, so the ratio becomes min(4096/8000, 4096/6000) = 0.512,
     * giving 4096x3072.
     */
    private Bitmap correctBmSize(Bitmap bm) {

        int maxSize = getMaxTextureSize();
        if (bm.getByteCount() > (100 * 1024 * 1024) ||
                bm.getHeight() > maxSize || bm.getWidth() > maxSize) {
            float ratio = (float) Math.sqrt((1024 * 1024 * 100f) / bm.getByteCount()) * 0.9f;
            int h, w;
            w = (int) (bm.getWidth() * ratio);
            h = (int) (bm.getHeight() * ratio);

            if (w > maxSize || h > maxSize) {
                ratio = (float) Math.min(maxSize / (double) bm.getWidth(), maxSize / (double) bm.getHeight());
            }
            w = (int) (bm.getWidth() * ratio);
            h = (int) (bm.getHeight() * ratio);
            bm = Bitmap.createScaledBitmap(bm, w, h, true);
        }

        return bm;
    }

    private void generateCompressed(Context context) {

        // Tries 1.jpg, 2.jpg and so on in the cache directory until Document reports that no
        // loaded image already uses that file.
        int i = 1;
        File f;

        while (true) {

            f = new File(context.getCacheDir(), Integer.toString(i++) + ".jpg");

            if (!Document.getInstance().compressedExist(f, context))
                break;

        }

        // Removes a leftover file of the chosen name so compress does not mistake it for current
        // output and skip encoding.
        if (f.exists())
            f.delete();


        mCompressedImage = Uri.fromFile(f);
    }

    public JPEGFile(Uri uri, Context context) {

        mInitialImage = uri;

        // Same measurement as getInitialQuality, done eagerly, so mInitialQuality is set here
        // whether or not the read succeeds.
        try (InputStream is = context.getContentResolver().openInputStream(mInitialImage)) {
            mInitialFileSize = is.available();
            JPEGQuality jpq = new JPEGQuality(is);
            mInitialQuality = jpq.getQuality();
        } catch (Throwable e) {
            mInitialQuality = 0;
        }

        generateCompressed(context);
    }

    public Uri getCompressedImage(Context context) {

        if (mInitialImage == null)
            return null;

        return mCompressedImage;
    }

    public synchronized void compress(int quality, boolean noise_reduction, int width, int height, Context context) {

        if (mCompressedImage == null)
            return;


        File file = new File(mCompressedImage.getPath());
        // Skips re-encoding when the existing output used the same quality and noise setting, one
        // of its dimensions matches the target and the other fits in it.
        if (file.exists() && quality == mCompressedQuality && noise_reduction == mCompressedNoiseReduction) {
            int[] size = ImageFileUtils.getImageSize(mCompressedImage, context);

            if ((size[0] == width && size[1] <= height) || (size[1] == height && size[0] <= width)) {
                //compressed exist
                return;
            }
        }

        int final_quality = quality;
        // A request of -1 or one above the original's estimate is lowered to that estimate; an
        // original estimated at 75 asked for 90 is written at 75.
        if (final_quality == -1 || (final_quality > mInitialQuality))
            final_quality = mInitialQuality;


        Bitmap bim = getInitialBitmap(context, false);
        if (bim == null) {
            Document.setError(Document.ERROR_CANT_READ);
            return;
        }
        int w = bim.getWidth();
        int h = bim.getHeight();

        // Denoising modifies the decoded bitmap in place before any scaling.
        if( noise_reduction )
            removeNoise(bim);

        // Only shrinks, keeping the aspect ratio inside width x height. For 4000x3000 into
        // 1920x1080, 1920*3000 = 5,760,000 > 1080*4000 = 4,320,000, so height is the limit:
        // 1440x1080, using integer division.
        if (width > 0 && height > 0 && (w > width || h > height)) {

            int ww, hh;

            if (width * h > height * w) {
                ww = (height * w) / h;
                hh = height;
            } else {
                hh = (width * h) / w;
                ww = width;
            }

            // Scales by drawing onto a new ARGB_8888 canvas with filtering and anti-aliasing
            // rather than through createScaledBitmap.
            Bitmap bmp = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            canvas.drawBitmap(bim, null, new Rect(0, 0, ww, hh), paint);

            bim = bmp;
        }


        try {

            // The old output is deleted before a new one is opened for writing.
            new File(mCompressedImage.getPath()).delete();

            OutputStream os = context.getContentResolver().openOutputStream(mCompressedImage);
            bim.compress(Bitmap.CompressFormat.JPEG, final_quality, os);
            os.close();

            InputStream is = context.getContentResolver().openInputStream(mCompressedImage);
            // available() gives a first size, which the on-disk length replaces whenever the file
            // exists.
            mCompressedFileSize = is.available();
            is.close();

            if (new File(mCompressedImage.getPath()).exists())
                mCompressedFileSize = new File(mCompressedImage.getPath()).length();
        } catch (Throwable e) {
            Document.setError(Document.ERROR_CANT_WRITE);
            return;
        }

        // Recorded only after a successful write, so a failed attempt never causes a later
        // identical request to be skipped.
        mCompressedQuality = final_quality;
        mCompressedNoiseReduction = noise_reduction;
    }

    private void removeNoise(Bitmap bitmap)
    {
        ImageSDK sdk = new ImageSDK();
        sdk.Denoise(bitmap, 10 , 0);
    }

    public int getCompressedQuality(Context context) {
        return mCompressedQuality;
    }

    public boolean myEquals(JPEGFile jpegFile) {
        // Two entries count as the same image when their original Uris compare equal, whatever
        // their output files or settings are.
        return mInitialImage.compareTo(jpegFile.mInitialImage) == 0;
    }

    /**
     * Reports the start through Callbacks on the calling thread before the background task begins;
     * the matching stopCompress arrives with the same idx from onPostExecute.
     */
    public void startCompress(Context context, int idx) {

        ImageFileUtils.Callbacks callbacks = null;
        if (context instanceof ImageFileUtils.Callbacks)
            callbacks = (ImageFileUtils.Callbacks) context;

        if (callbacks != null)
            callbacks.startCompress(idx);

        CompressTask task = new CompressTask(context, callbacks, idx);
        task.execute();
    }

    public long getOriginalSize() {
        return mInitialFileSize;
    }

    public long getCompressedSize() {
        return mCompressedFileSize;
    }

    public boolean saveUri(Activity activity) {

        if (!new File(mCompressedImage.getPath()).exists())
            return false;

        // Overwrites the original Uri with the compressed bytes.
        return ImageFileUtils.copyFile(activity, mCompressedImage, mInitialImage);
    }


    /**
     * Returns the folder the copy went to, or null. The mdscam flag overwrites the original path,
     * API 29 and above go through saveQ, and older versions copy into Pictures under the preferred
     * folder name or "Optimized JPEGs" with a unique file name.
     */
    public synchronized String save(Activity activity, boolean mdscam) {

        if (!new File(mCompressedImage.getPath()).exists()) {
            return null;
        }

        String folder_name = null;

        if (mdscam) {
            return saveFromMdscam(activity);
        }

        String name = ImageFileUtils.getName(mInitialImage, activity, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return saveQ(activity, name);

        folder_name = Prefs.getGalleryLocation(activity);

        if (folder_name == null)
            folder_name = "Optimized JPEGs";

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder_name);

        if (!folder.exists())
            if (!folder.mkdirs()) {
                return null;
            }

        File f = ImageFileUtils.uniqueFile(name, folder.getPath());


        if( ImageFileUtils.copyFile(mCompressedImage.getPath(), f.getPath() ) )
        {
            if (Prefs.preserveExif(activity)) {
                ImageFileUtils.preserveExif( activity, mInitialImage, f.getPath());
            }
            // Broadcasts a media scan so the gallery indexes the new file.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);
            return f.getParent();
        }
        return null;
    }

    private String saveQ(Activity activity, String filename) {
        // A document tree chosen in preferences takes priority; otherwise the copy goes through
        // MediaStore into the gallery folder name.
        Uri tree = Prefs.getJPEGDir(activity);
        if (tree != null) {
            return saveQ(activity, tree, filename);
        }

        return saveQ(activity, Prefs.getGalleryLocation(activity), filename);
    }

    /**
     * Creates a new image/jpeg document in the tree and returns the tree root's display name, or
     * null when any step throws.
     */
    private String saveQ(Activity activity, Uri tree, String filename) {

        try {

            Uri treeUri = DocumentsContract.buildDocumentUriUsingTree(tree,
                    DocumentsContract.getTreeDocumentId(tree));
            filename = getUniqueName(activity, filename, tree);
            Uri dest = DocumentsContract.createDocument(activity.getContentResolver(), treeUri, "image/jpeg", filename);
            if (ImageFileUtils.copyFile(activity, mCompressedImage, dest)) {
                if (Prefs.preserveExif(activity)) {
                    ImageFileUtils.preserveExif(activity, mInitialImage, dest);
                }
                DocumentFile root = DocumentFile.fromTreeUri(activity, tree);
                return root.getName();
            }
        } catch (Throwable ignore) {
        }
        return null;

    }

    /**
     * Adds a counter until the tree has no file of that name: if "photo.jpg" is taken, it tries
     * "photo (1).jpg", then "photo (2).jpg"; suffixed names always end in ".jpg", whatever the
     * original extension was.
     */
    private String getUniqueName(Activity activity, String filename, Uri treeUri) {

        DocumentFile root = DocumentFile.fromTreeUri(activity, treeUri);
        if (root.findFile(filename) != null) {
            String name = filename;
            int i = filename.lastIndexOf(".");
            if (i >= 0)
                name = filename.substring(0, i);
            i = 1;
            while (true) {
                filename = name + " (" + Integer.toString(i) + ").jpg";
                if (root.findFile(filename) == null)
                    break;
                i++;
            }
        }
        return filename;
    }

    /**
     * Uses the same numbering as getUniqueName, but checks for existing files with MediaStore
     * queries, then inserts a new entry under Pictures/<folder_name> and returns that folder name.
     */
    private String saveQ(Activity activity, String folder_name, String filename) {

        ContentResolver resolver = activity.getContentResolver();

        String[] existProjection = {MediaStore.MediaColumns.RELATIVE_PATH
                , MediaStore.MediaColumns.DISPLAY_NAME};

        Cursor clFiles = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                existProjection, "relative_path LIKE? " + " AND _display_name =? ", new String[]{"%" + folder_name + "%", filename}, null);

        if (clFiles.getCount() > 0) {
            clFiles.close();

            String name = filename;
            int i = filename.lastIndexOf(".");
            if (i >= 0)
                name = filename.substring(0, i);
            i = 1;
            while (true) {
                filename = name + " (" + Integer.toString(i) + ").jpg";
                clFiles = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        existProjection, "relative_path LIKE? " + " AND _display_name =? ", new String[]{"%" + folder_name + "%", filename}, null);

                boolean exists = clFiles.getCount() > 0;
                clFiles.close();
                if (!exists)
                    break;
                i++;
            }
        }
        clFiles.close();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folder_name);


        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (ImageFileUtils.copyFile(activity, mCompressedImage, uri)) {
            if (Prefs.preserveExif(activity)) {
                ImageFileUtils.preserveExif(activity, mInitialImage, uri);
            }
            return folder_name;
        }

        return null;
    }

    private String saveFromMdscam(Activity activity) {

        // Writes the compressed file straight over the original's file path and returns that
        // file's parent directory.
        File f = new File(mInitialImage.getPath());

        if( ImageFileUtils.copyFile(mCompressedImage.getPath(), f.getPath() ) )
            return f.getParent();

        return null;
    }

    /**
     * Copies the output to a uniquely named file in the app's temp directory, with optional EXIF,
     * and returns it; returns null if there is no output or no temp directory.
     */
    public synchronized File saveInTemp(Activity activity) {
        if (!new File(mCompressedImage.getPath()).exists()) {
            return null;
        }

        File tmpDir = ImageFileUtils.getTmpFileDir(activity);
        if (tmpDir == null)
            return null;

        File f = ImageFileUtils.uniqueFile(ImageFileUtils.getName(mInitialImage, activity, true), tmpDir.getPath());
        if (ImageFileUtils.copyFile(mCompressedImage.getPath(), f.getPath())) {
            if (Prefs.preserveExif(activity)) {
                ImageFileUtils.preserveExif(activity, mInitialImage, f.getPath());
            }
            return f;
        }

        return null;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // The Uri strings follow the default fields in this order, and readObject must read them
        // back in the same order; both Uris must be non-null here.
        oos.defaultWriteObject();
        oos.writeObject(mInitialImage.toString());
        oos.writeObject(mCompressedImage.toString());
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        mInitialImage = Uri.parse((String) ois.readObject());
        mCompressedImage = Uri.parse((String) ois.readObject());
    }

}
