/*
 * Binds each image held by the Document singleton to a card that shows its compressed preview,
 * quality and sizes. mInWork holds positions whose compression is running; those cards show a
 * progress bar instead of the info bar, and the activity adds and removes positions through
 * setInWork and removeFromWork. Thumbnails are loaded with Glide under a signature built from MIME
 * type, modification date and orientation, so a changed compressed file is not served from the old
 * cache entry. Taps on delete go back to the activity through ImageFileUtils.Callbacks, and taps
 * on the image open FileActivity.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;
import java.util.ArrayList;

public class JPEGAdapter extends RecyclerView.Adapter<JPEGAdapter.JPEGViewHolder> {

	Activity mActivity;
	/**
	 * Positions only, not files, so it must be kept in step by the activity when rows are removed
	 * or moved.
	 */
	ArrayList<Integer> mInWork = new ArrayList<>();

	/**
	 * Columns read to build the Glide cache signature for content URIs.
	 */
	private static final String[] IMAGE_PROJECTION = {
			MediaStore.Images.ImageColumns._ID,
			MediaStore.Images.ImageColumns.DATE_TAKEN,
			MediaStore.Images.ImageColumns.DATE_MODIFIED,
			MediaStore.Images.ImageColumns.MIME_TYPE,
			MediaStore.Images.ImageColumns.ORIENTATION,
	};


	public class JPEGViewHolder extends RecyclerView.ViewHolder {
		TextView info;
		ImageView image;
		View infoBar;
		ProgressBar progress;
		ImageButton deleteBtn;

		public JPEGViewHolder(View itemView) {
			super(itemView);
			info = itemView.findViewById(R.id.info);
			image = itemView.findViewById(R.id.image);
			infoBar = itemView.findViewById(R.id.tb);
			progress = itemView.findViewById(R.id.progressBar);
			deleteBtn = itemView.findViewById(R.id.delete);
		}
	}

	public JPEGAdapter(Activity parent) {
		mActivity = parent;
	}

	@Override
	public JPEGViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.file_card, viewGroup, false);
		return new JPEGViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final JPEGViewHolder jpegViewHolder, final int position) {
		if (mInWork.contains(position)) {
			jpegViewHolder.infoBar.setVisibility(View.INVISIBLE);
			jpegViewHolder.progress.setVisibility(View.VISIBLE);
		} else {
			jpegViewHolder.infoBar.setVisibility(View.VISIBLE);
			jpegViewHolder.progress.setVisibility(View.INVISIBLE);
		}

		JPEGFile jf = Document.getInstance().getFile(position);

		Uri cImg = jf.getCompressedImage(jpegViewHolder.itemView.getContext());

		String mimeType = "image/jpeg";
		int orientation = 0;
		long date = System.currentTimeMillis();

		String s;
		// For file URIs the signature date is the file's last-modified time; other URIs are
		// queried, and if the cursor is null the reads below throw, are caught, and the defaults
		// stay in place.
		if (ContentResolver.SCHEME_FILE.equals(cImg.getScheme()) && (s = cImg.getPath()) != null && s.length() > 0) {
			File fl = new File(s);
			date = fl.lastModified();
		} else {
			Cursor cursor = mActivity.getContentResolver().query(cImg, IMAGE_PROJECTION, null, null, null);
			if (cursor != null)
				cursor.moveToFirst();
			try {
				date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED));
			} catch (Throwable t) {
			}
			try {
				mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
			} catch (Throwable t) {
			}

			try {
				orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
			} catch (Throwable t) {
			}
			if (cursor != null)
				cursor.close();
		}

		// A new date or orientation changes the signature, which makes Glide reload instead of
		// reusing a thumbnail of an earlier compression.
		MediaStoreSignature sig = new MediaStoreSignature(mimeType, date, orientation);

		Glide.with(jpegViewHolder.itemView.getContext()).load(jf.getCompressedImage(jpegViewHolder.itemView.getContext())).optionalFitCenter().signature(sig).into(jpegViewHolder.image);

		int iq = jf.getInitialQuality(jpegViewHolder.itemView.getContext());
		long os = jf.getOriginalSize();
		long ns = jf.getCompressedSize();


		// Sends the position captured at bind time to the activity's onFileDeleted.
		jpegViewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Context context = jpegViewHolder.itemView.getContext();
				if (context instanceof ImageFileUtils.Callbacks)
					((ImageFileUtils.Callbacks)context).onFileDeleted(position);
			}
		});

		// Full details and the click-through need both sizes to be positive; otherwise only the
		// initial quality estimate is shown.
		if (os > 0 && ns > 0) {

			String info = jpegViewHolder.image.getContext().getString(R.string.qfactor) + " " + Integer.toString(jf.getCompressedQuality(jpegViewHolder.itemView.getContext())) + ", ";

			// Uses getImageSize, so the dimensions shown already account for EXIF rotation.
			int[] sz = ImageFileUtils.getImageSize(jf.getCompressedImage(jpegViewHolder.itemView.getContext()), jpegViewHolder.itemView.getContext());

			info += Integer.toString(sz[0]) + "x" + Integer.toString(sz[1]) + "\n";


			info += jpegViewHolder.image.getContext().getString(R.string.sizes);

			info += " " + ImageFileUtils.getSizeString(os) + "/" + ImageFileUtils.getSizeString(ns);

			jpegViewHolder.info.setText(info);

			jpegViewHolder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Context context = jpegViewHolder.itemView.getContext();
					Intent intent = new Intent(context, FileActivity.class);
					intent.putExtra(FileActivity.JPEG_FILE, jf);
					mActivity.startActivityForResult(intent, ImageFileUtils.FILEACTIVITY_CODE);
				}
			});
		} else {
			jpegViewHolder.info.setText("Quality ~ " + Integer.toString(iq));
			// A recycled holder would otherwise still open its previous row's file.
			jpegViewHolder.image.setOnClickListener(null);
		}

	}

	@Override
	public int getItemCount() {
		return Document.getInstance().numFiles();
	}

	public void setInWork(int position) {
		mInWork.add(position);
	}

	public void removeFromWork(int position) {
		int pos;

		// Looks up the index first because remove(int) removes by index; passing position directly
		// would remove the wrong entry.
		if ((pos = mInWork.indexOf(position)) != -1)
			mInWork.remove(pos);
	}
}
