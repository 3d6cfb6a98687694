/*
 * Shows one Track per row; the check box is worked out again on each getView from whether the
 * song's uri is a key of MediaLibrary.getTracksSelected(), so a redrawn list follows selection
 * changes made elsewhere.
 */
package com.teldatra.medialibrary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teldatra.remote.R;

/**
 * Song rows: title, artist and a check box that tells whether the song is selected.
 */
public class SongsAdapter extends IndexedAdapter {

	public SongsAdapter(Context context, Track[] songs, String[] sections, String[] positions) {
		super(context, songs, sections, positions);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = row(R.layout.songs, convertView, parent);
		// The items are the Track[] given to the constructor, so this cast holds for every
		// position.
		Track song = (Track) getItem(position);
		((TextView) row.findViewById(R.id.title)).setText(song.getTitle());
		((TextView) row.findViewById(R.id.artist)).setText(song.getArtist());
		((CheckBox) row.findViewById(R.id.played)).setChecked(
				MediaLibrary.getTracksSelected().containsKey(song.getUri()));
		return row;
	}
}
