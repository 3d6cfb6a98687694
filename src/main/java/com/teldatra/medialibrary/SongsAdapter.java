package com.teldatra.medialibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teldatra.remote.R;

/**
 * Song rows: title, artist and a check box that tells whether the song is selected.
 */
public class SongsAdapter extends IndexedAdapter {
	private final Context context;
	private final Track[] songs;

	public SongsAdapter(Context context, Track[] songs, String[] sections, String[] positions) {
		super(sections, positions);
		this.context = context;
		this.songs = songs;
	}

	@Override
	public int getCount() {
		return songs.length;
	}

	@Override
	public Object getItem(int position) {
		return songs[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.songs, parent, false);
		Track song = songs[position];
		((TextView) row.findViewById(R.id.title)).setText(song.getTitle());
		((TextView) row.findViewById(R.id.artist)).setText(song.getArtist());
		((CheckBox) row.findViewById(R.id.played)).setChecked(
				MediaLibrary.getTracksSelected().containsKey(song.getUri()));
		return row;
	}
}
