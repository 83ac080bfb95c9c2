package com.calroren.jpegoptimizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import host.DocumentsStandIn;

/**
 * The start command (see the README), not a test: the default test run skips it. It starts the
 * app as Android would, picks the images given in -Dimages, presses the menu items given in
 * -Dpress and answers the pickers as the host does, printing what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    private MainActivity activity;
    private int toasts = 0;
    private AlertDialog consentForm = null;

    @Test
    public void run() throws Exception
    {
        Path storage = Files.createDirectories(new File("target/storage").getAbsoluteFile().toPath());
        ShadowEnvironment.setExternalStorageDirectory(storage);
        activity = Host.start(new Intent(Intent.ACTION_MAIN));
        report("start");

        String[] images = System.getProperty("images", "").split(",");
        File[] files = new File[images.length];
        for (int i = 0; i < images.length; i++)
            files[i] = new File(images[i]).getAbsoluteFile();
        Host.pick(activity, files);
        report("Add");

        for (String name : System.getProperty("press", "").split(","))
        {
            if (name.isEmpty())
                continue;
            Host.press(activity, activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            report(name);
        }

        System.out.println("== list");
        Host.rows(activity).forEach(row -> System.out.println(row.replace('\n', ' ')));
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        try (Stream<Path> saved = Files.walk(storage))
        {
            saved.filter(Files::isRegularFile).forEach(path -> System.out.println("saved: " + path));
        }
    }

    /**
     * Prints the toasts, intents and consent form that the last step showed, and answers the
     * pickers it started until none is left.
     */
    private void report(String step) throws Exception
    {
        System.out.println("== " + step);
        ShadowActivity shadow = shadowOf(activity);
        while (true)
        {
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shown.size(); toasts++)
                System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
            for (Intent started; (started = shadow.getNextStartedActivity()) != null; )
                System.out.println("intent: " + started + " " + started.getExtras());
            answerConsentForm();

            ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
            if (request == null)
                return;
            if (request.requestCode < 0)
                continue;
            Intent answer = new Intent();
            int result = Activity.RESULT_OK;
            if (Intent.ACTION_CREATE_DOCUMENT.equals(request.intent.getAction()))
                answer.setData(Uri.fromFile(new File("target", request.intent.getStringExtra(Intent.EXTRA_TITLE)).getAbsoluteFile()));
            else if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.intent.getAction()))
                answer.setData(DocumentsStandIn.treeUri("Optimized"));
            else
                result = Activity.RESULT_CANCELED;
            System.out.println("answer: " + (result == Activity.RESULT_OK ? answer.getData() : "back"));
            shadow.receiveResult(request.intent, result, answer);
            Host.settle();
        }
    }

    private void answerConsentForm() throws Exception
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || dialog == consentForm || !dialog.isShowing())
            return;
        consentForm = dialog;
        CharSequence[] options = shadowOf(dialog).getItems();
        String consent = System.getProperty("consent", "");
        for (int i = 0; i < options.length; i++)
        {
            System.out.println("consent form option: " + options[i]);
            if (!consent.isEmpty() && options[i].toString().toLowerCase().startsWith(consent))
            {
                System.out.println("consent form answered: " + options[i]);
                shadowOf(dialog).clickOnItem(i);
                Host.settle();
            }
        }
    }
}
