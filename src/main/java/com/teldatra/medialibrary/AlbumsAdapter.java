package com.teldatra.medialibrary;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldatra.remote.R;

/**
 * Album rows: title, artist and album art, indexed by MediaLibrary's ALBUM_* constants.
 */
public class AlbumsAdapter extends IndexedAdapter {
	private final Context context;
	private final String[][] albums;

	public AlbumsAdapter(Context context, String[][] albums, String[] sections, String[] positions) {
		super(sections, positions);
		this.context = context;
		this.albums = albums;
	}

	@Override
	public int getCount() {
		return albums.length;
	}

	@Override
	public Object getItem(int position) {
		return albums[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.albums, parent, false);
		String[] album = albums[position];
		((TextView) row.findViewById(R.id.title)).setText(album[MediaLibrary.ALBUM_TITLE]);
		((TextView) row.findViewById(R.id.artist)).setText(album[MediaLibrary.ALBUM_ARTIST]);
		ImageView art = (ImageView) row.findViewById(R.id.album_art);
		if (album[MediaLibrary.ALBUM_ART] != null) {
			art.setImageURI(Uri.parse(album[MediaLibrary.ALBUM_ART]));
		} else {
			art.setImageResource(R.drawable.noalbumart);
		}
		return row;
	}
}
