/*
 * Keeps one process-wide list of loaded JPEG files, along with a static error code shared by all
 * tasks. Adding a file starts its compression immediately. Save, share and ZIP each run an
 * AsyncTask that copies the list on the UI thread in onPreExecute, does the file work in
 * doInBackground and reports back on the UI thread. Save and share reset the error code before
 * starting, then check it when done; showError turns it into a toast and resets it. Saving a ZIP
 * takes two steps: ZipTask records the temp ZIP path in mZIPOutput and opens a document picker,
 * and writeZIP later copies that file to the chosen Uri.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Document
{
    /**
     * Shared error codes; showError shows a message for CANT_READ and CANT_WRITE and nothing for
     * OK.
     */
    public static final int ERROR_OK        = 0;
    public static final int ERROR_CANT_READ = 1;
    public static final int ERROR_CANT_WRITE = 2;

    /**
     * Created eagerly; with the private constructor, this is the only instance.
     */
    private static final Document ourInstance = new Document();
    /**
     * One code shared by every task and activity; each setError replaces the previous value.
     */
    private static int mError = ERROR_OK;

    /**
     * Stays null until a ZipTask in save mode finishes without error; writeZIP depends on it.
     */
    private String mZIPOutput;


    /**
     * Stays null until the first addFile or restore. compressedExist, initialSize and
     * compressedSize read it without a null check.
     */
    ArrayList<JPEGFile> mFiles = null;

    public static Document getInstance()
    {
        return ourInstance;
    }

    private Document()
    {
    }

    /**
     * A file whose source is already loaded (per myEquals) is ignored. A new file is compressed at
     * once, using its list position as index.
     */
    public void addFile(Uri uri, Activity activity)
    {
        if (mFiles == null)
            mFiles = new ArrayList<JPEGFile>();
        JPEGFile jpegFile = new JPEGFile(uri, activity);
        if(isLoaded(jpegFile))
            return;
        mFiles.add(jpegFile);
        jpegFile.startCompress(activity, mFiles.size()-1);
    }

    /**
     * Linear scan with myEquals, so each add costs one comparison per loaded file.
     */
    private boolean isLoaded(JPEGFile jpegFile)
    {
        for (JPEGFile jFile : mFiles)
        {
            if(jFile.myEquals(jpegFile))
                return true;
        }
        return false;
    }

    public int numFiles()
    {
        if (mFiles == null)
            return 0;
        return mFiles.size();
    }

    /**
     * An out-of-range index or a list that is still null yields null rather than an exception.
     */
    public JPEGFile getFile(int index)
    {
        if (mFiles != null && index < mFiles.size() && index >= 0)
            return mFiles.get(index);
        return null;
    }

    /**
     * Compares the path of each file's compressed Uri with the given file's path. Files without a
     * compressed image return null and are skipped.
     */
    public boolean compressedExist(File fileCompressed, Context context)
    {
        for (JPEGFile jpegFile : mFiles)
        {
            Uri uf = jpegFile.getCompressedImage(context);
            if(uf != null)
            {
                if (fileCompressed.getPath().equals(uf.getPath()))
                    return true;
            }
        }
        return false;
    }

    public long initialSize()
    {
        long result = 0;
        for (JPEGFile jf : mFiles)
        {
            result += jf.getOriginalSize();
        }
        return result;
    }

    /**
     * Returns 0 as soon as any file reports a size of 0 or less, so a partial total is never
     * returned. For example, sizes 100, 0, 200 give 0, while 100, 200 give 300.
     */
    public long compressedSize()
    {
        long result = 0;
        for (JPEGFile jf : mFiles)
        {
            long s = jf.getCompressedSize();
            if (s > 0)
                result += s;
            else
                return 0;
        }
        return result;
    }

    /**
     * Restarts compression for each file, passing its list position as the index, just as addFile
     * does.
     */
    public void compressAll(Context context)
    {
        if (mFiles == null)
            return;
        int count = mFiles.size();
        for (int i = 0; i < count; i++)
            mFiles.get(i).startCompress(context,i);
    }

    /**
     * The whole list is stored under the key "files"; restore casts it back, so JPEGFile has to be
     * Serializable.
     */
    public void saveInstanceState(Bundle outState)
    {
        outState.putSerializable("files", mFiles);
    }

    public void restoreInstanceState(Bundle savedInstanceState)
    {
        mFiles = (ArrayList<JPEGFile>)savedInstanceState.getSerializable("files");
    }

    /**
     * Runs on the background thread and returns the message passed to onFilesSaved; an empty list
     * returns null. In Uri mode it stops at the first failed saveUri and returns "ERROR!",
     * otherwise the platform OK string. The mdscan flag is read only when the activity implements
     * Callbacks.
     */
    private String saveInternal(Activity activity, ArrayList<JPEGFile> files)
    {
        boolean mdscan = false;
        if(activity instanceof ImageFileUtils.Callbacks)
            mdscan = ((ImageFileUtils.Callbacks) activity).fromMDScan();

        if(files.size() == 0)
            return null;

        boolean error = false;
        if(((ImageFileUtils.Callbacks) activity).useUri())
        {
            for (JPEGFile jf:files)
            {
                if(!jf.saveUri(activity))
                {
                    error = true;
                    break;
                }
            }
            if(error)
                return "ERROR!";
            else
                return activity.getString(android.R.string.ok);
        }
        else
        {
            // Stops at the first file whose save returns null. On success the message names only
            // the last saved path.
            if (files.size() != 1)
            {
                // multiple files
                String lastPath = null;
                for (JPEGFile jf : files)
                {
                    lastPath = jf.save(activity, mdscan);
                    if (lastPath == null)
                    {
                        error = true;
                        break;
                    }
                }
                if (error)
                    return activity.getString(R.string.error_save);
                else
                    return activity.getString(R.string.saved_as_multi) + " " + lastPath;
            }
            else
            {
                // The single-file message uses the same saved_as_multi text, followed by its path.
                String path = files.get(0).save(activity,mdscan);
                if(path == null)
                    return activity.getString(R.string.error_save);
                return activity.getString(R.string.saved_as_multi) + " " + path;
            }
        }
    }

    /**
     * An out-of-range index is ignored; later files shift down one position.
     */
    public void deleteFile(int index)
    {
        if (index >= 0 && index < mFiles.size())
            mFiles.remove(index);
    }

    public static void setError(int error)
    {
        mError = error;
    }

    /**
     * Returns the shared code whatever argument is passed; the callers here pass ERROR_OK.
     */
    public static int getError(int error)
    {
        return mError;
    }

    /**
     * Shows the message for the current code as a long toast, then resets the code so the same
     * error is not shown twice.
     */
    public static void showError(Activity activity)
    {
        int messageID = 0;
        switch (mError)
        {
            case ERROR_CANT_READ:
                messageID = R.string.error_cant_read;
                break;

            case ERROR_CANT_WRITE:
                messageID = R.string.error_save;
                break;
        }
        if (messageID != 0)
            Toast.makeText(activity, messageID, Toast.LENGTH_LONG).show();

        Document.setError(ERROR_OK);

    }

    /**
     * The list is emptied but not set to null, so numFiles returns 0 and later adds reuse it.
     */
    public void removeAll()
    {
        if (mFiles != null)
            mFiles.clear();
    }

    /**
     * On Android Q and later, when access still needs confirming, this call only requests folder
     * access and saves nothing. Otherwise the error is reset first so a stale code cannot stop the
     * new save.
     */
    public void save(Activity activity)
    {
        if(QFileAccessKt.needConfirmAccess(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            QFileAccessKt.checkJPEGFolderAccess(activity);
            return;
        }

        Document.setError(ERROR_OK);

        if (mFiles == null)
            return;
        if ( mFiles.size() == 0)
            return;

        SaveTask saveTask = new SaveTask(activity);
        saveTask.execute();
    }

    class SaveTask extends AsyncTask<Void, Void, String>
    {
        Activity mActivity;
        ArrayList<JPEGFile> files;


        SaveTask(Activity activity)
        {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute()
        {
            // The copy is taken on the UI thread, so the background work sees a fixed list. It
            // holds the same JPEGFile objects, not copies of them.
            files = new ArrayList<JPEGFile>();
            for (int i = 0, count = mFiles.size();  i < count;  ++i)
                files.add(mFiles.get(i));
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            return saveInternal(mActivity, files);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Any error set during saving takes precedence: a toast is shown and onFilesSaved is
            // not called.
            if (Document.getError(ERROR_OK) != ERROR_OK)
            {
                Document.showError(mActivity);
                return;
            }

            if (mActivity instanceof ImageFileUtils.Callbacks)
                ((ImageFileUtils.Callbacks) mActivity).onFilesSaved(result);
        }
    }

    public void share(Activity activity)
    {
        Document.setError(ERROR_OK);

        if (mFiles == null)
            return;
        if (mFiles.size() == 0)
            return;

        ShareTask shareTask = new ShareTask(activity);
        shareTask.execute();
    }

    class ShareTask extends AsyncTask<Void, Void, File[]>
    {

        Activity mActivity;
        ArrayList<JPEGFile> jpegFiles;

        ShareTask(Activity activity)
        {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute()
        {
            // Copied on the UI thread, as for saving, so files removed meanwhile do not matter.
            jpegFiles = new ArrayList<JPEGFile>();
            for (int i = 0, count = numFiles();  i < count;  ++i)
                jpegFiles.add(mFiles.get(i));
            super.onPreExecute();
        }

        @Override
        protected File[] doInBackground(Void... voids)
        {
            // The temp directory is emptied first so files from an earlier share or ZIP are not
            // left behind. Files whose saveInTemp returns null are skipped, so fewer files than
            // loaded may be shared.
            File[] tmp_files = ImageFileUtils.getTmpFileDir(mActivity).listFiles();
            if(tmp_files != null)
                for(File f:tmp_files) f.delete();

            int count = jpegFiles.size();

            ArrayList<File> files = new ArrayList<>();
            for (int i = 0; i < count; ++i)
            {
                File tmpFile = jpegFiles.get(i).saveInTemp(mActivity);
                if (tmpFile != null)
                    files.add(tmpFile);
            }

            return files.toArray(new File[0]);
        }

        @Override
        protected void onPostExecute(File[] tmp_files)
        {
            if (getError(ERROR_OK) != Document.ERROR_OK)
            {
                Document.showError(mActivity);
                return;
            }

            // When every temp save failed and no other code was set, this reports CANT_WRITE.
            if (tmp_files == null || tmp_files.length == 0)
            {
                Document.setError(Document.ERROR_CANT_WRITE);
                Document.showError(mActivity);
                return;
            }

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            // One file is sent with ACTION_SEND and a single stream; several use
            // ACTION_SEND_MULTIPLE with a list of Uris.
            if(tmp_files.length == 1)
            {
                i.putExtra(Intent.EXTRA_STREAM,  ImageFileUtils.getUriForFile(mActivity,tmp_files[0]));
                i.setType("image/jpeg");
            }
            else
            {
                ArrayList<Parcelable> m_uris = new ArrayList<Parcelable>();
                for (File file : tmp_files)
                    m_uris.add(ImageFileUtils.getUriForFile(mActivity, file));

                i.setAction(Intent.ACTION_SEND_MULTIPLE);
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, m_uris);
                i.setType("image/*");
            }
            i.setType("image/jpeg");
            // Lets the chosen app read the content Uris made by getUriForFile.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mActivity.startActivity(Intent.createChooser(i, mActivity.getResources().getText(R.string.action_share)));
        }
     }

    public void saveZip(Activity activity)
    {
        ZipTask zipTask = new ZipTask(activity, false);
        zipTask.execute();
    }

    public void shareZip(Activity activity)
    {
        ZipTask zipTask = new ZipTask(activity, true);
        zipTask.execute();
    }

    /**
     * The mError field here shadows the static code and belongs only to this task; it alone
     * decides whether onPostExecute shows an error toast.
     */
    class ZipTask extends AsyncTask<Void, Void, String>
    {
        Activity        mActivity;
        boolean         mError = false;
        ProgressDialog  mProgress;
        Boolean         mShare;
        ArrayList<JPEGFile> jpegFiles;


        ZipTask(Activity activity, boolean share)
        {
            mShare = share;
            mActivity = activity;
        }

        @Override
        protected void onPreExecute()
        {
            // An indeterminate, non-cancelable dialog covers the work; onPostExecute dismisses it
            // and swallows any Throwable that dismiss throws.
            mProgress = ProgressDialog.show(mActivity, "",
                    mActivity.getString(R.string.processing), true);
            jpegFiles = new ArrayList<JPEGFile>();
            for (int i = 0, count = numFiles();  i < count;  ++i)
                jpegFiles.add(mFiles.get(i));
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            File[] tmp_files = ImageFileUtils.getTmpFileDir(mActivity).listFiles();
            if(tmp_files != null)
                for(File f:tmp_files) f.delete();

            int count = jpegFiles.size();
            ArrayList<File> files = new ArrayList<>();
            for (int i = 0; i < count; ++i)
            {
                File tmpFile = jpegFiles.get(i).saveInTemp(mActivity);
                if (tmpFile != null)
                    files.add(tmpFile);
            }

            File[] sources=files.toArray(new File[0]);
            // When no temp file could be written, the task sets its error flag and returns an
            // empty path.
            if(sources.length == 0)
            {
                mError = true;
                return "";
            }
            String target = ImageFileUtils.getTmpZip(mActivity);
            Compress compress = new Compress(sources, target);
            // The task's outcome is whatever zip reports, and the target path is returned either
            // way.
            mError = !compress.zip(mActivity);
            return target;
        }

        @Override
        protected void onPostExecute(String path)
        {
            try
            {
                mProgress.dismiss();
            }
            catch(Throwable t){}
            if(mError)
            {
                String message = mActivity.getString(R.string.error_save);
                Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                return;
            }

            // Share mode sends the temp ZIP directly; save mode asks the user for a destination
            // named after the temp file.
            if(mShare)
            {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_STREAM, ImageFileUtils.getUriForFile(mActivity, new File(path)));
                i.setType("application/zip");
                mActivity.startActivity(Intent.createChooser(i, mActivity.getResources().getText(R.string.action_share)));
            }
            else
            {
                // Kept for writeZIP, which copies this temp ZIP once the user picks a destination
                // under ZIP_WRITE_CODE.
                mZIPOutput = path;

                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_TITLE, new File(path).getName());
                mActivity.startActivityForResult(intent, ImageFileUtils.ZIP_WRITE_CODE);
            }
        }
    }

    /**
     * Copies the temp ZIP from mZIPOutput to the chosen Uri. The path is not part of the saved
     * instance state, so a ZipTask in save mode must already have run in this process.
     */
    public void writeZIP(Activity activity, Uri resultData)
    {
        ImageFileUtils.copyFile(activity, Uri.fromFile(new File(mZIPOutput)), resultData);
    }
}
