package com.teldatra.medialibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldatra.remote.R;

/**
 * Artist rows: name with its album and track counts, indexed by MediaLibrary's ARTIST_* constants.
 */
public class ArtistsAdapter extends IndexedAdapter {
	private final Context context;
	private final String[][] artists;

	public ArtistsAdapter(Context context, String[][] artists, String[] sections, String[] positions) {
		super(sections, positions);
		this.context = context;
		this.artists = artists;
	}

	@Override
	public int getCount() {
		return artists.length;
	}

	@Override
	public Object getItem(int position) {
		return artists[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.artists, parent, false);
		String[] artist = artists[position];
		((TextView) row.findViewById(R.id.artist)).setText(artist[MediaLibrary.ARTIST_NAME]);
		((TextView) row.findViewById(R.id.nber_albums)).setText(artist[MediaLibrary.ARTIST_NBALBUM]
				+ " " + context.getString(R.string.albums));
		((TextView) row.findViewById(R.id.nber_songs)).setText(artist[MediaLibrary.ARTIST_NBTRACKS]
				+ " " + context.getString(R.string.tracks));
		return row;
	}
}
