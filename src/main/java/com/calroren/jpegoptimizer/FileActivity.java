/*
 * Shows one JPEGFile, passed in the intent under JPEG_FILE, in a zoomable PhotoView, starting with
 * the compressed image. The menu action switches between original and compressed by painting the
 * other image into one mutable bitmap, and the title changes to match. The activity finishes at
 * once when the extra is missing or the compressed bitmap cannot be decoded.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import uk.co.senab.photoview.PhotoView;

public class FileActivity extends AppCompatActivity
{
    public static final String JPEG_FILE = "JPEG_FILE";

    private Bitmap      mBitmap;
    PhotoView           mView;
    JPEGFile            mJf = null;
    
    String              mNameInitial;
    String              mNameCompressed;
    boolean             mInitial = false;
    float               mScale;
    float               mMaxZoom;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mJf = (JPEGFile)getIntent().getSerializableExtra(JPEG_FILE);
        if(mJf == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_file);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        mNameInitial = ImageFileUtils.getName(mJf.getInitialImage(), this, false);
        // Both names come from the initial image; the last argument selects the name of the
        // compressed version.
        mNameCompressed = ImageFileUtils.getName(mJf.getInitialImage(), this, true);

        updateTitle();
        mView = findViewById(R.id.photo_view);

        Bitmap bitmap = mJf.getCompressedBitmap(this, true);
        if (bitmap == null)
        {
            finish();
            return;
        }
        // A mutable copy is needed so the toggle can draw into it with a Canvas; it also fixes the
        // bitmap at the compressed size.
        mBitmap = bitmap.copy(bitmap.getConfig(), true);

        mView.setImageBitmap(mBitmap);
        mInitial = false;

        int[] initialSize = ImageFileUtils.getImageSize(mJf.getInitialImage(),this);
        int[] compressedSize = ImageFileUtils.getImageSize(mJf.getCompressedImage(this), this);
        // Ratio of original to compressed width; for example, 4000 and 2000 pixels give 2.0.
        mScale = (float)initialSize[0] / (float)compressedSize[0];

        mMaxZoom = mView.getMaximumScale();
    }

    private void updateTitle()
    {
        // The title is the label for the image on show, followed by its name in parentheses.
        setTitle(getString(this.mInitial ? R.string.original : R.string.compressed) + "(" + (this.mInitial ? this.mNameInitial : this.mNameCompressed) + ")");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Up navigation returns RESULT_OK with an empty intent.
        if (id == android.R.id.home)
        {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }

        if (id == R.id.action_undo_redo)
        {
            mView.getScale();
            mView.getDisplayRect();

            if(mInitial)
            {
                Bitmap bitmap = mJf.getCompressedBitmap(this, true);
                if(bitmap != null)
                {
                    // The other image is drawn into the displayed bitmap, the original scaled to
                    // its size, rather than set as a new bitmap. The view keeps its current zoom
                    // and pan.
                    Canvas canvas = new Canvas(mBitmap);
                    // Drawn at the origin without scaling, because mBitmap was copied from the
                    // compressed image and has the same size.
                    canvas.drawBitmap(bitmap, 0f, 0f, null);
                    mView.invalidate();
                    mInitial = false;
                }
            }
            else
            {
                Bitmap bitmap = mJf.getInitialBitmap(this, true);
                if(bitmap != null)
                {
                    Canvas canvas = new Canvas(mBitmap);
                    // The original is scaled into the full bitmap rectangle; for example, a
                    // 4000x3000 original fills a 2000x1500 bitmap.
                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), null);
                    mView.invalidate();
                    mInitial = true;
                }
            }
            updateTitle();

            return true;
        }

        // Any other item is left unhandled and returns false.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_file, menu);
        return true;
    }
}
