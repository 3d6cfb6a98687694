/*
 * Fills each artist row from a String[] record at MediaLibrary's ARTIST_* indexes; the album and
 * track counts arrive as strings and are joined to a localized word, so "2" becomes a text such as
 * "2 Albums".
 */
package com.teldatra.medialibrary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldatra.remote.R;

/**
 * Artist rows: name with its album and track counts, indexed by MediaLibrary's ARTIST_* constants.
 */
public class ArtistsAdapter extends IndexedAdapter {

	public ArtistsAdapter(Context context, String[][] artists, String[] sections, String[] positions) {
		super(context, artists, sections, positions);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every text is set on each call, since row may hand back a recycled view still holding
		// another artist's counts.
		View row = row(R.layout.artists, convertView, parent);
		String[] artist = (String[]) getItem(position);
		((TextView) row.findViewById(R.id.artist)).setText(artist[MediaLibrary.ARTIST_NAME]);
		((TextView) row.findViewById(R.id.nber_albums)).setText(artist[MediaLibrary.ARTIST_NBALBUM]
				+ " " + context.getString(R.string.albums));
		((TextView) row.findViewById(R.id.nber_songs)).setText(artist[MediaLibrary.ARTIST_NBTRACKS]
				+ " " + context.getString(R.string.tracks));
		return row;
	}
}
