package com.calroren.jpegoptimizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import host.DocumentsStandIn;

@RunWith(RobolectricTestRunner.class)
public class SaveTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        File a = Host.jpeg(tmp.getRoot(), "a.jpg", 320, 240, 95);
        ExifInterface exif = new ExifInterface(a.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Camera Maker");
        exif.saveAttributes();
        activity = Host.start(new Intent(Intent.ACTION_MAIN));
        Host.pick(activity, a, Host.jpeg(tmp.getRoot(), "b.jpg", 240, 320, 95));
    }

    private static String[] names(File folder)
    {
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    private void answer(int requestCode, Uri place) throws Exception
    {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(place));
        Host.settle();
    }

    @Test
    public void saveWritesIntoTheGalleryFolderWithUniqueNamesAndExif() throws Exception
    {
        Host.press(activity, R.id.action_save);
        Host.press(activity, R.id.action_save);

        assertEquals(activity.getString(R.string.saved_as_multi) + " Optimized JPEGs", ShadowToast.getTextOfLatestToast());
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Optimized JPEGs");
        assertArrayEquals(new String[]{"a (1).jpg", "a.jpg", "b (1).jpg", "b.jpg"}, names(folder));
        assertEquals("Camera Maker", new ExifInterface(new File(folder, "a.jpg").getPath()).getAttribute(ExifInterface.TAG_MAKE));
    }

    @Test
    public void saveWritesIntoTheChosenOutputFolder() throws Exception
    {
        Host.press(activity, R.id.action_folder);
        answer(ImageFileUtils.JPEG_FOLDER_CODE, DocumentsStandIn.treeUri("Out"));
        Host.press(activity, R.id.action_save);
        Host.press(activity, R.id.action_save);

        assertEquals(activity.getString(R.string.saved_as_multi) + " Out", ShadowToast.getTextOfLatestToast());
        File folder = new File(Environment.getExternalStorageDirectory(), "Out");
        assertArrayEquals(new String[]{"a (1).jpg", "a.jpg", "b (1).jpg", "b.jpg"}, names(folder));
    }

    @Test
    public void saveBeforeAndroidQCopiesIntoPublicPicturesAndScansIt() throws Exception
    {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try
        {
            Host.press(activity, R.id.action_save);
            Host.press(activity, R.id.action_save);
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Optimized JPEGs");
        assertArrayEquals(new String[]{"a(1).jpg", "a.jpg", "b(1).jpg", "b.jpg"}, names(folder));
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(folder, "a.jpg")), scan.getData());
    }

    @Test
    public void saveZipWritesEveryImageToThePickedPlace() throws Exception
    {
        Host.press(activity, R.id.action_save_zip);
        File zip = new File(tmp.getRoot(), "picked.zip");
        answer(ImageFileUtils.ZIP_WRITE_CODE, Uri.fromFile(zip));

        assertEquals("[a.jpg, b.jpg]", Host.zipNames(new FileInputStream(zip)));
    }

    /**
     * Uri access as Android answers it once a granted folder is lost, until it is granted again.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowLostAccess extends ShadowContextImpl
    {
        static boolean granted = true;

        @Implementation
        protected int checkCallingOrSelfUriPermission(Uri uri, int modeFlags)
        {
            return granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
    }

    @Test
    @Config(shadows = ShadowLostAccess.class)
    public void saveAsksForTheOutputFolderAgainWhenAccessIsLost() throws Exception
    {
        Host.press(activity, R.id.action_folder);
        answer(ImageFileUtils.JPEG_FOLDER_CODE, DocumentsStandIn.treeUri("Out"));
        ShadowLostAccess.granted = false;
        Host.press(activity, R.id.action_save);

        File folder = new File(Environment.getExternalStorageDirectory(), "Out");
        assertEquals(0, folder.list().length);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_access_to_jpeg), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        Uri again = DocumentsStandIn.treeUri("Again");
        answer(ImageFileUtils.JPEG_WRITE_CODE, again);
        ShadowLostAccess.granted = true;

        assertEquals(again, Prefs.getJPEGDir(activity));
        Host.press(activity, R.id.action_save);
        assertEquals(2, new File(Environment.getExternalStorageDirectory(), "Again").list().length);
    }

    @Test
    public void saveWithAnEmptyListDoesNothing() throws Exception
    {
        Host.press(activity, R.id.action_clear);
        int toasts = ShadowToast.shownToastCount();
        Host.press(activity, R.id.action_save);

        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
