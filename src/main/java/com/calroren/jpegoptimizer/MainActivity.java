/*
 * Shows the image list held by the process-wide Document and routes every menu action either to
 * Document or to a system picker. Results come back through onActivityResult and the
 * ImageFileUtils.Callbacks methods, and each change is followed by notifyDataSetChanged so the
 * RecyclerView redraws. Save is not done directly: the ads manager shows its interstitial and
 * calls afterInterstitial when that is over. The Document is written into the saved-state bundle
 * and read back in onCreate, and each lifecycle event is forwarded to the ads manager.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The list of images with the menu that adds, saves, shares and zips them.
 */
public class MainActivity extends AppCompatActivity implements ImageFileUtils.Callbacks, AdsManagerBase.AfterInterstitial
{
    /**
     * Request code for the settings screen; onActivityResult checks it before looking at the
     * result code, so leaving Settings in any way recompresses the list.
     */
    static final int SETTINGS_CODE = 1315;

    JPEGAdapter mAdapter;
    AdsManager mAdsManager = new AdsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A non-null bundle means recreation, so the list is rebuilt from saved state rather than
        // from the intent.
        if (savedInstanceState != null)
            Document.getInstance().restoreInstanceState(savedInstanceState);

        mAdapter = new JPEGAdapter(this);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);

        mAdsManager.onCreate(this);

        // Images handed in by another app are added as a pick adds them.
        Intent intent = getIntent();
        // Images sent by another app are fed through the same path as a picker result, with
        // GETIMAGE_CODE and RESULT_OK. This is skipped on recreation, when they are already in the
        // restored Document.
        if (savedInstanceState == null && (intent.getData() != null || intent.getClipData() != null))
            ImageFileUtils.ProcessResult(this, ImageFileUtils.GETIMAGE_CODE, RESULT_OK, intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Document.getInstance().saveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        Document document = Document.getInstance();
        // Each handled item falls through to return true; only unknown ids reach the superclass.
        if (id == R.id.action_add)
            ImageFileUtils.getImage(this);
        else if (id == R.id.action_save)
            // The save itself runs once the interstitial is over.
            mAdsManager.showInterstitial(this);
        else if (id == R.id.action_share)
            document.share(this);
        else if (id == R.id.action_save_zip)
            document.saveZip(this);
        else if (id == R.id.action_share_zip)
            document.shareZip(this);
        else if (id == R.id.action_clear)
        {
            document.removeAll();
            mAdapter.notifyDataSetChanged();
        }
        else if (id == R.id.action_folder)
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), ImageFileUtils.JPEG_FOLDER_CODE);
        else if (id == R.id.action_settings)
            startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_CODE);
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void afterInterstitial(Activity activity)
    {
        // The activity argument is not used; the save always runs against this activity.
        Document.getInstance().save(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // ImageFileUtils sees every result first; when it reports the result as consumed, nothing
        // below runs.
        if (ImageFileUtils.ProcessResult(this, requestCode, resultCode, data))
            return;
        // This check comes before the result-code test because returning from Settings gives
        // RESULT_CANCELED, yet the new settings must still be applied to every image.
        if (requestCode == SETTINGS_CODE)
        {
            Document.getInstance().compressAll(this);
            mAdapter.notifyDataSetChanged();
            return;
        }
        // Every remaining request needs a successful result that carries a Uri.
        if (resultCode != RESULT_OK || data == null || data.getData() == null)
            return;

        if (requestCode == ImageFileUtils.ZIP_WRITE_CODE)
            Document.getInstance().writeZIP(this, data.getData());
        else if (requestCode == ImageFileUtils.JPEG_FOLDER_CODE || requestCode == ImageFileUtils.JPEG_WRITE_CODE)
        {
            Uri tree = data.getData();
            // A persistable read and write grant keeps the folder usable after the app restarts,
            // which the stored Uri in Prefs relies on.
            getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Prefs.setJPEGDir(this, tree);
        }
    }

    @Override
    public boolean useUri()
    {
        // Opening with ACTION_EDIT makes saving write back over the handed-in images instead of
        // into a gallery folder.
        return Intent.ACTION_EDIT.equals(getIntent().getAction());
    }

    @Override
    public boolean fromMDScan()
    {
        // A missing extra counts as false.
        return getIntent().getBooleanExtra("mdscan", false);
    }

    @Override
    public void onPictureTaken(boolean single)
    {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMultiplePicturesTaken()
    {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void startCompress(int position)
    {
        // The position is marked as busy before the redraw, so its row shows progress.
        mAdapter.setInWork(position);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void stopCompress(int position)
    {
        mAdapter.removeFromWork(position);
        mAdapter.notifyDataSetChanged();
        // Once work on a position stops, any error Document has recorded is reported, for example
        // an unreadable file.
        Document.showError(this);
    }

    @Override
    public void onFileDeleted(int position)
    {
        Document.getInstance().deleteFile(position);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFilesSaved(String path)
    {
        // A null path means there is nothing to announce.
        if (path != null)
            Toast.makeText(this, path, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mAdsManager.onStart(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mAdsManager.onResume(this);
    }

    @Override
    protected void onPause()
    {
        // Ads are paused and stopped before the superclass call, mirroring onStart and onResume,
        // which forward after it.
        mAdsManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        mAdsManager.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        mAdsManager.onDestroy(this);
        super.onDestroy();
    }
}
