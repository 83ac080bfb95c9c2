/*
 * Robolectric tests that drive MainActivity through the menu, the list rows and the settings
 * screen. They check adding, showing, comparing, deleting, clearing, saving over handed-in files,
 * sharing, zipping, recompressing after a settings change, restoring from saved state and
 * reporting an unreadable file. Each test starts through Host.start, which empties the shared
 * Document, and waits with Host.settle for background compression before checking results.
 */
package com.calroren.jpegoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Two images at quality 95 with swapped dimensions, 320x240 and 240x320, so each row can be
     * told apart by its size.
     */
    private File a, b;

    @Before
    public void setUp() throws Exception
    {
        a = Host.jpeg(tmp.getRoot(), "a.jpg", 320, 240, 95);
        b = Host.jpeg(tmp.getRoot(), "b.jpg", 240, 320, 95);
    }

    private MainActivity startWith(File... files) throws Exception
    {
        MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));
        Host.pick(activity, files);
        return activity;
    }

    private View row(Activity activity, int position)
    {
        // Rows are found by child index, which matches list position only while every row fits on
        // screen, as it does with these short lists.
        return ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(position);
    }

    private static File compressed(int index)
    {
        // Path of the compressed copy the Document holds for the image at that position.
        return new File(Document.getInstance().getFile(index).getCompressedImage(null).getPath());
    }

    @Test
    public void addListsEachImageOnceWithItsCompressedSizes() throws Exception
    {
        MainActivity activity = startWith(a, b);

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.file_picker_tip)));
        List<String> rows = Host.rows(activity);
        assertEquals(2, rows.size());
        // A compressed row shows the default quality 80, the image dimensions and two sizes in KB.
        assertTrue(rows.get(0), rows.get(0).matches("Q-factor 80, 320x240\nSizes: [\\d.]+KB/[\\d.]+KB"));
        assertTrue(rows.get(1), rows.get(1).matches("Q-factor 80, 240x320\nSizes: [\\d.]+KB/[\\d.]+KB"));
        // Sources saved at quality 95 and recompressed at 80 must come out smaller.
        assertTrue(compressed(0).length() < a.length());
        assertTrue(compressed(1).length() < b.length());

        // Picking an image already in the list adds no second row.
        Host.pick(activity, a);
        assertEquals(2, Host.rows(activity).size());
    }

    @Test
    public void rowShowsEstimatedQualityUntilCompressed() throws Exception
    {
        List<Runnable> held = new ArrayList<>();
        // Background tasks are collected instead of run, so the row stays in its
        // not-yet-compressed state.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        MainActivity activity = startWith(a);

        int estimate = new JPEGQuality(new FileInputStream(a)).getQuality();
        // Before compression, the row shows the estimate JPEGQuality makes for the source, with a
        // progress bar.
        assertEquals("Quality ~ " + estimate, Host.rows(activity).get(0));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.progressBar).getVisibility());

        // Running the held tasks and settling must turn the row into its compressed form.
        held.forEach(Runnable::run);
        Host.settle();
        assertTrue(Host.rows(activity).get(0).startsWith("Q-factor 80"));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.tb).getVisibility());
    }

    @Test
    public void tappingAnImageComparesCompressedWithOriginal() throws Exception
    {
        // Output 160x120 halves the 320x240 image; the sampled point (120, 60) lies inside both
        // sizes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Prefs.OUTPUT_WIDTH, "160").putString(Prefs.OUTPUT_HEIGHT, "120").commit();
        MainActivity activity = startWith(a);
        row(activity, 0).findViewById(R.id.image).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;

        FileActivity file = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
        assertEquals("Compressed(a.jpg)", file.getTitle().toString());
        Bitmap shown = ((BitmapDrawable) file.mView.getDrawable()).getBitmap();
        int red = Color.red(shown.getPixel(120, 60));
        shadowOf(file).clickMenuItem(R.id.action_undo_redo);
        assertEquals("Original(a.jpg)", file.getTitle().toString());
        // Red at that point may differ by up to 40 between the compressed and original views.
        assertEquals(red, Color.red(shown.getPixel(120, 60)), 40);
        shadowOf(file).clickMenuItem(R.id.action_undo_redo);
        assertEquals("Compressed(a.jpg)", file.getTitle().toString());

        // The row's holder is used again for an image not yet compressed, which opens nothing.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        row(activity, 0).findViewById(R.id.delete).performClick();
        Host.pick(activity, b);
        row(activity, 0).findViewById(R.id.image).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void deleteRemovesThatImageOnly() throws Exception
    {
        MainActivity activity = startWith(a, b);
        row(activity, 0).findViewById(R.id.delete).performClick();
        Host.settle();

        assertEquals(1, Document.getInstance().numFiles());
        // The remaining entry is b, so the delete took the tapped row and not the other.
        assertEquals(Uri.fromFile(b), Document.getInstance().getFile(0).getInitialImage());
        assertEquals(1, Host.rows(activity).size());
    }

    @Test
    public void clearEmptiesTheList() throws Exception
    {
        MainActivity activity = startWith(a, b);
        Host.press(activity, R.id.action_clear);

        assertEquals(0, Document.getInstance().numFiles());
        assertEquals(0, Host.rows(activity).size());
    }

    @Test
    public void saveWritesOverTheHandedInImages() throws Exception
    {
        long before = a.length();
        // ACTION_EDIT with a file Uri makes saving overwrite that file with the compressed copy,
        // byte for byte in length.
        MainActivity activity = Host.start(new Intent(Intent.ACTION_EDIT, Uri.fromFile(a)));
        Host.press(activity, R.id.action_save);
        assertTrue(a.length() < before);
        assertEquals(compressed(0).length(), a.length());

        before = b.length();
        // The mdscan extra with a clip also saves over the source, and the toast names the
        // source's folder.
        Intent scan = new Intent(Intent.ACTION_SEND).putExtra("mdscan", true);
        scan.setClipData(ClipData.newRawUri("", Uri.fromFile(b)));
        activity = Host.start(scan);
        Host.press(activity, R.id.action_save);
        assertTrue(b.length() < before);
        assertEquals(activity.getString(R.string.saved_as_multi) + " " + tmp.getRoot(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsEveryImageThroughTheFileProvider() throws Exception
    {
        MainActivity activity = startWith(a, b);
        Host.press(activity, R.id.action_share);

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris)
        {
            // Shared Uris must come from the app's temporary FileProvider, not from raw file
            // paths.
            assertEquals("com.calroren.jpegoptimizer.tmpfileprovider", uri.getAuthority());
            int[] size = ImageFileUtils.getImageSize(uri, activity);
            // Width plus height is 560 for either image, so the check holds whatever order the
            // Uris come in.
            assertEquals(240 + 320, size[0] + size[1]);
        }
    }

    @Test
    public void shareZipSendsAZipOfEveryImage() throws Exception
    {
        MainActivity activity = startWith(a, b);
        Host.press(activity, R.id.action_share_zip);

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Names go through a TreeSet, so the comparison does not depend on entry order.
        assertEquals("[a.jpg, b.jpg]", Host.zipNames(activity.getContentResolver().openInputStream(zip)));
    }

    /**
     * Opens Settings, lets the change be made there, and goes back to the list.
     */
    private void changeSettings(MainActivity activity, Consumer<PreferenceActivity> change) throws Exception
    {
        Host.press(activity, R.id.action_settings);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        change.accept(Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get());
        // The settings screen is left with RESULT_CANCELED, as the back key does; MainActivity
        // still recompresses.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Host.settle();
    }

    @Test
    public void settingsRecompressTheList() throws Exception
    {
        MainActivity activity = startWith(a);
        changeSettings(activity, settings -> {
            ((EditTextPreference) settings.findPreference("output_width")).setText("100");
            ((EditTextPreference) settings.findPreference("output_height")).setText("1000");
        });
        // Width 100 bounds 320x240 to 100x75, keeping the 4:3 shape; the height of 1000 does not
        // limit it.
        assertEquals(100, ImageFileUtils.getImageSize(Uri.fromFile(compressed(0)), activity)[0]);
        assertTrue(Host.rows(activity).get(0).startsWith("Q-factor 80, 100x75"));

        byte[] plain = Files.readAllBytes(compressed(0).toPath());
        changeSettings(activity, settings ->
                ((CheckBoxPreference) settings.findPreference("noise_reduction")).setChecked(true));
        // Turning on noise reduction must change the compressed bytes.
        assertFalse(Arrays.equals(plain, Files.readAllBytes(compressed(0).toPath())));

        // Quality -1 makes the row report the source's own estimate rather than 80.
        changeSettings(activity, settings -> ((EditTextPreference) settings.findPreference("quality")).setText("-1"));
        int estimate = new JPEGQuality(new FileInputStream(a)).getQuality();
        assertTrue(Host.rows(activity).get(0).startsWith("Q-factor " + estimate + ", 100x75"));
    }

    @Test
    public void savedStateRestoresTheList() throws Exception
    {
        MainActivity activity = startWith(a, b);
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        // A Parcel round trip stands in for process death, and emptying the Document ensures the
        // rows can come only from the bundle.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(MainActivity.class.getClassLoader());
        Document.getInstance().removeAll();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        Host.settle();
        List<String> rows = Host.rows(again);
        assertEquals(2, rows.size());
        // Row 1 must still be b, with its size and default quality.
        assertTrue(rows.get(1), rows.get(1).startsWith("Q-factor 80, 240x320"));
    }

    @Test
    public void pickedFileThatIsNoImageIsReported() throws Exception
    {
        File notes = tmp.newFile("notes.jpg");
        Files.write(notes.toPath(), "not an image".getBytes());
        MainActivity activity = startWith(notes);

        assertEquals(activity.getString(R.string.error_cant_read), ShadowToast.getTextOfLatestToast());
        // A picked file that cannot be decoded gives the read error toast and a row showing the
        // estimate of 100.
        assertEquals("Quality ~ 100", Host.rows(activity).get(0));
    }
}
