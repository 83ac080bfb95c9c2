package com.calroren.jpegoptimizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import host.DocumentsStandIn;
import host.MediaStoreProvider;

/**
 * The host's part, shared by the tests and the start command: the providers Robolectric lacks,
 * JPEGs to pick, the pickers' answers and waiting for the app's background work.
 */
class Host
{
    /**
     * Starts the app with an empty list, as a new process would.
     */
    static MainActivity start(Intent intent) throws InterruptedException
    {
        Document.getInstance().removeAll();
        Document.setError(Document.ERROR_OK);
        // Each test has its own cache folder, which FileProvider would otherwise remember.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * A noisy colour gradient saved as a JPEG at the given quality.
     */
    static File jpeg(File dir, String name, int width, int height, int quality) throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Random random = new Random(width * 31 + height);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                bitmap.setPixel(x, y, Color.rgb((x * 255 / width + random.nextInt(40)) % 256,
                        (y * 255 / height + random.nextInt(40)) % 256, random.nextInt(256)));
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return file;
    }

    /**
     * Runs the main looper until the background tasks are done and nothing more is posted.
     */
    static void settle() throws InterruptedException
    {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
    }

    static void press(Activity activity, int menuId) throws InterruptedException
    {
        shadowOf(activity).clickMenuItem(menuId);
        settle();
    }

    /**
     * Presses Add and answers the picker with the files, as the system picker does.
     */
    static void pick(Activity activity, File... files) throws InterruptedException
    {
        press(activity, R.id.action_add);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ClipData clip = ClipData.newRawUri("images", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++)
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        settle();
    }

    static String zipNames(InputStream zip) throws Exception
    {
        TreeSet<String> names = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(zip))
        {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                names.add(entry.getName());
        }
        return names.toString();
    }

    static List<String> rows(Activity activity)
    {
        RecyclerView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.info)).getText().toString());
        return rows;
    }
}
