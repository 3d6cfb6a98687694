/*
 * Turns each album record, a String[] held by IndexedAdapter, into a list row by reading the
 * title, artist and art fields at MediaLibrary's ALBUM_* indexes; a null art entry shows the
 * bundled noalbumart drawable instead.
 */
package com.teldatra.medialibrary;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldatra.remote.R;

/**
 * Album rows: title, artist and album art, indexed by MediaLibrary's ALBUM_* constants.
 */
public class AlbumsAdapter extends IndexedAdapter {

	public AlbumsAdapter(Context context, String[][] albums, String[] sections, String[] positions) {
		super(context, albums, sections, positions);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = row(R.layout.albums, convertView, parent);
		String[] album = (String[]) getItem(position);
		((TextView) row.findViewById(R.id.title)).setText(album[MediaLibrary.ALBUM_TITLE]);
		((TextView) row.findViewById(R.id.artist)).setText(album[MediaLibrary.ALBUM_ARTIST]);
		ImageView art = (ImageView) row.findViewById(R.id.album_art);
		// Both branches set the image, so a recycled row never keeps the art of the album it
		// showed before.
		if (album[MediaLibrary.ALBUM_ART] != null) {
			art.setImageURI(Uri.parse(album[MediaLibrary.ALBUM_ART]));
		} else {
			art.setImageResource(R.drawable.noalbumart);
		}
		return row;
	}
}
