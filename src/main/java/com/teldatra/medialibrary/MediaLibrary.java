/*
 * Lets the user browse the device's audio library by album, artist or song title through
 * MediaStore queries, and tick tracks into a static selection map keyed by each track's uri.
 * onCreate starts a chain of AsyncTasks that loads albums, then artists, then songs into static
 * caches that outlive the activity, beginning with the first cache still null. Each show method
 * rebuilds the layout, wraps an adapter with an "add all" header and a "remove all" footer, and
 * shows a progress dialog with a pending flag when its cache is not loaded yet; the loader's
 * onPostExecute then redraws that tab. done returns the selection as a Track array under the
 * "tracks" extra.
 */
package com.teldatra.medialibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldatra.remote.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class MediaLibrary extends Activity {

	private ListView display;
	private TextView title_content;
	// songs details
	public static final int TRACK_ALBUM = 0;
	/**
	 * The TRACK_ values are column indexes into the cursor built from the projection in getSongs,
	 * so they must follow its order: album, artist, title, data, duration.
	 */
	public static final int TRACK_ARTIST = 1;
	public static final int TRACK_TITLE = 2;
	public static final int TRACK_DATA = 3;
	public static final int TRACK_DURATION = 4;
	// artist details
	public static final int ARTIST_NAME = 0;
	/**
	 * Column indexes into the getArtists projection and also slots of each artist row; NBALBUM and
	 * NBTRACKS are kept as strings read from the cursor.
	 */
	public static final int ARTIST_NBALBUM = 1;
	public static final int ARTIST_NBTRACKS = 2;
	public static final int ARTIST_KEY = 3;
	// album details
	public static final int ALBUM_TITLE = 0;
	/**
	 * Column indexes into the getAlbums projection and slots of each String[4] album row, so
	 * ALBUM_ID holds the album key read from ALBUM_KEY.
	 */
	public static final int ALBUM_ARTIST = 1;
	public static final int ALBUM_ART = 2;
	public static final int ALBUM_ID = 3;

	/**
	 * Tell showSongsFromAlbum where its back button returns: the full album list or the albums of
	 * one artist.
	 */
	private final int FROM_ALBUMS = 0;
	private final int FROM_ARTIST = 1;
	RelativeLayout tabSongs;
	RelativeLayout tabArtists;
	RelativeLayout tabAlbums;

	RelativeLayout addAllLayout;
	TextView addAllTextView;
	RelativeLayout removeAllLayout;
	TextView removeAllTextView;

	/**
	 * Each cache is the Object[3] from getAlbums, getArtists or getSongs: rows, section letters,
	 * and the start index of each section as a string. Being static, a filled cache is reused by
	 * later instances and its loader is skipped; null means not loaded yet or the query gave
	 * nothing.
	 */
	static Object[] allAlbums;
	static Object[] allArtists;
	static Object[] allSongs;

	/**
	 * Insertion order is kept so done can number tracks in the order they were picked; it is
	 * recreated empty in every onCreate.
	 */
	private static LinkedHashMap<String, Track> trackSelected;

	ProgressDialog retrievingData;
	/**
	 * Set when a tab is opened before its cache is loaded, so the matching loader's onPostExecute
	 * redraws that tab.
	 */
	boolean needToShowSongs, needToShowAlbums, needToShowArtists;
	/**
	 * Set once the loader for that list has finished, even with a null result; the show methods
	 * then draw the list only if the cache is non-null.
	 */
	boolean artistsSearchDone;
	boolean songsSearchDone;
	boolean albumsSearchDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackSelected = new LinkedHashMap<String, Track>();
		setContentView(R.layout.library);
		display = (ListView) findViewById(R.id.scroll_library);
		title_content = (TextView) findViewById(R.id.title_content);
		tabSongs = (RelativeLayout) findViewById(R.id.tab_songs);
		tabArtists = (RelativeLayout) findViewById(R.id.tab_artists);
		tabAlbums = (RelativeLayout) findViewById(R.id.tab_albums);
		needToShowSongs = needToShowAlbums = needToShowArtists = false;
		artistsSearchDone = songsSearchDone = albumsSearchDone = false;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addAllLayout = (RelativeLayout) inflater.inflate(R.layout.addall, null);
		addAllTextView = (TextView) addAllLayout.findViewById(R.id.addAllText);
		removeAllLayout = (RelativeLayout) inflater.inflate(
				R.layout.removeall, null);
		removeAllTextView = (TextView) removeAllLayout
				.findViewById(R.id.removeAllText);

		// The loaders run in the order albums, artists, songs, each onPostExecute starting the
		// next, so the first null cache decides where loading resumes and the earlier ones are
		// marked done. Example: albums and artists cached but songs null starts only
		// AllSongsGetter.
		if (allAlbums == null) {
			AllAlbumsGetter getter = new AllAlbumsGetter();
			getter.execute();
		} else if (allArtists == null) {
			albumsSearchDone = true;
			AllArtistsGetter getter = new AllArtistsGetter();
			getter.execute();
		} else if (allSongs == null) {
			albumsSearchDone = true;
			artistsSearchDone = true;
			AllSongsGetter getter = new AllSongsGetter();
			getter.execute();
		} else {
			albumsSearchDone = true;
			artistsSearchDone = true;
			songsSearchDone = true;
		}

		// The albums tab is shown first; if albums are still loading this shows the progress
		// dialog and sets needToShowAlbums.
		showAllAlbums(tabAlbums);
	}

	public void showAllSongs(final View v) {

		// Inflating the layout again gives a fresh ListView without the header, footer or listener
		// of the previous tab, so display and title_content must be looked up again after it.
		setContentView(R.layout.library);

		RelativeLayout tab = (RelativeLayout) findViewById(v.getId());
		tab.setSelected(true);

		TextView back = (TextView) findViewById(R.id.cancel);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				done(v);
			}
		});

		display = (ListView) findViewById(R.id.scroll_library);
		title_content = (TextView) findViewById(R.id.title_content);

		title_content.setText(getResources().getString(R.string.selectSong));

		// A dialog left from a tab still waiting for data is closed before this tab decides
		// whether it needs its own.
		if (retrievingData != null) {
			retrievingData.dismiss();
			retrievingData = null;
		}
		Track[] songs;
		String[] sections, positions;

		if (songsSearchDone) {
			if (allSongs != null) {
				// Cache layout: [0] the tracks sorted by title, [1] the section letters, [2] the
				// first index of each section.
				songs = (Track[]) allSongs[0];
				sections = (String[]) allSongs[1];
				positions = (String[]) allSongs[2];

				addAllTextView.setText(getResources().getString(
						R.string.addAllSongs));
				removeAllTextView.setText(getResources().getString(
						R.string.removeAllSongs));

				display.addHeaderView(addAllLayout, null, true);
				display.addFooterView(removeAllLayout, null, true);
				display.setAdapter(new SongsAdapter(this,
						songs, sections, positions));
				// position 0 is the "add all" header, the last one the "remove all" footer
				display.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> arg0,
							final View v, final int pos, final long id) {
						// After adding every cached song, the tab is redrawn so each row's
						// checkbox reflects the selection; songs already selected keep their
						// existing entry.
						if (pos == 0) {
							for (int i = 0; i < songs.length; i++) {
								if (!trackSelected.containsKey(songs[i].uri)) {
									trackSelected.put(songs[i].uri, songs[i]);
								}
							}
							showAllSongs(tabSongs);
						} else if (pos < arg0.getCount() - 1) {
							CheckBox selected = (CheckBox) v
									.findViewById(R.id.played);
							Track song = (Track) arg0.getItemAtPosition(pos);

							if (!trackSelected.containsKey(song.uri)) {
								selected.setChecked(true);
								// trackNumber is the selection size before insertion, e.g. 0 for
								// the first pick; done renumbers every track later anyway.
								song.trackNumber = trackSelected.size();
								trackSelected.put(song.uri, song);
							} else {
								selected.setChecked(false);
								trackSelected.remove(song.uri);
							}
						} else {
							// The footer clears the whole selection, including songs picked in
							// other tabs, then redraws to uncheck every row.
							trackSelected.clear();
							showAllSongs(tabSongs);
						}
					}
				});
			}
		} else {
			// The dialog cannot be cancelled, so the user waits until AllSongsGetter finishes and,
			// seeing needToShowSongs, calls this method again, which dismisses it.
			retrievingData = new ProgressDialog(MediaLibrary.this);
			retrievingData.setCancelable(false);
			retrievingData.setIndeterminate(true);
			retrievingData.setTitle(getResources().getString(
					R.string.retrieveSong));
			retrievingData.setMessage(getResources().getString(R.string.wait));
			retrievingData.show();
			needToShowSongs = true;
		}
	}

	public void showAllAlbums(final View v) {
		setContentView(R.layout.library);
		String[][] albums;
		String[] sections = null;
		String[] positions = null;

		RelativeLayout tab = (RelativeLayout) findViewById(v.getId());
		tab.setSelected(true);

		TextView back = (TextView) findViewById(R.id.cancel);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				done(v);
			}
		});

		display = (ListView) findViewById(R.id.scroll_library);
		title_content = (TextView) findViewById(R.id.title_content);

		title_content.setText(getResources().getString(R.string.selectAlbum));

		if (retrievingData != null) {
			retrievingData.dismiss();
			retrievingData = null;
		}

		if (albumsSearchDone) {
			if (allAlbums != null) {
				albums = (String[][]) allAlbums[0];
				sections = (String[]) allAlbums[1];
				positions = (String[]) allAlbums[2];

				addAllTextView.setText(getResources().getString(
						R.string.addAllAlbum));
				removeAllTextView.setText(getResources().getString(
						R.string.removeAllAlbums));

				display.addHeaderView(addAllLayout, null, true);
				display.addFooterView(removeAllLayout, null, true);
				display.setAdapter(new AlbumsAdapter(this,
						albums, sections, positions));
				display.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent,
							final View view, final int pos, final long id) {
						if (pos == 0) {
							// "Add all" here takes every song from the songs cache, not only the
							// songs of the listed albums, and nothing while that cache is not loaded.
							Track[] songs = allSongs != null ? (Track[]) allSongs[0] : new Track[0];
							if (songs.length > 0) {
								for (int i = 0; i < songs.length; i++) {
									if (!trackSelected
											.containsKey(songs[i].uri)) {
										trackSelected.put(songs[i].uri,
												songs[i]);
									}
								}
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.allAlbumsAdded),
										Toast.LENGTH_LONG).show();
							}
						} else if (pos < parent.getCount() - 1) {
							// An album row opens that album's track list, whose back button
							// returns to this tab because of FROM_ALBUMS.
							String[] album = (String[]) parent
									.getItemAtPosition(pos);
							showSongsFromAlbum(album[ALBUM_ID],
									album[ALBUM_TITLE], album[ALBUM_ARTIST],
									album[ALBUM_ART], FROM_ALBUMS);
						} else {
							// The footer clears everything selected, not only songs of the listed
							// albums.
							trackSelected.clear();
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.allAlbumsRemoved),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		} else {
			retrievingData = new ProgressDialog(MediaLibrary.this);
			retrievingData.setCancelable(false);
			retrievingData.setIndeterminate(true);
			retrievingData.setTitle(getResources().getString(
					R.string.retrieveAlbums));
			retrievingData.setMessage(getResources().getString(R.string.wait));
			retrievingData.show();
			needToShowAlbums = true;
		}
	}

	public void showAllArtists(final View v) {
		setContentView(R.layout.library);
		String[][] artists;
		String[] sections, positions;

		RelativeLayout tab = (RelativeLayout) findViewById(v.getId());
		tab.setSelected(true);

		TextView back = (TextView) findViewById(R.id.cancel);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				done(v);
			}
		});

		display = (ListView) findViewById(R.id.scroll_library);
		title_content = (TextView) findViewById(R.id.title_content);

		title_content
				.setText(getResources().getString(R.string.selectArtist));

		if (retrievingData != null) {
			retrievingData.dismiss();
			retrievingData = null;
		}

		if (artistsSearchDone) {
			if (allArtists != null) {
				artists = (String[][]) allArtists[0];
				sections = (String[]) allArtists[1];
				positions = (String[]) allArtists[2];

				addAllTextView.setText(getResources().getString(
						R.string.addAllArtists));
				removeAllTextView.setText(getResources().getString(
						R.string.removeAllArtists));

				display.addHeaderView(addAllLayout, null, true);
				display.addFooterView(removeAllLayout, null, true);
				display.setAdapter(new ArtistsAdapter(getApplicationContext(),
						artists, sections, positions));
				display.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent,
							final View view, final int pos, final long id) {
						if (pos == 0) {
							// As in the albums tab, "add all" takes the whole songs cache, and no
							// toast appears while that cache is empty or not loaded.
							Track[] songs = allSongs != null ? (Track[]) allSongs[0] : new Track[0];
							for (int i = 0; i < songs.length; i++) {
								if (!trackSelected.containsKey(songs[i].uri)) {
									trackSelected.put(songs[i].uri, songs[i]);
								}
							}
							if (songs.length > 0) {
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.allArtistsAdded),
										Toast.LENGTH_LONG).show();
							}
						} else if (pos < parent.getCount() - 1) {
							String[] artist = (String[]) parent
									.getItemAtPosition(pos);
							// An artist row opens that artist's albums, looked up by name.
							showAlbumsFromArtist(artist[ARTIST_NAME]);
						} else {
							trackSelected.clear();
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.allArtistsRemoved),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		} else {
			retrievingData = new ProgressDialog(MediaLibrary.this);
			retrievingData.setCancelable(false);
			retrievingData.setIndeterminate(true);
			retrievingData.setTitle(getResources().getString(
					R.string.retrieveArtists));
			retrievingData.setMessage(getResources().getString(R.string.wait));
			retrievingData.show();
			needToShowArtists = true;
		}
	}

	public void showSongsFromAlbum(final String id, final String album,
			final String album_artist, final String albumArt,
			final int comingFrom) {

		// This layout shows album title, artist and art above the list; where its back button goes
		// depends on comingFrom.
		setContentView(R.layout.songsfromalbum);
		display = (ListView) findViewById(R.id.scroll_library);

		TextView displayTitle = (TextView) findViewById(R.id.title);
		TextView displayArtist = (TextView) findViewById(R.id.artist);
		TextView back = (TextView) findViewById(R.id.cancel);
		ImageView art = (ImageView) findViewById(R.id.album_art);

		displayTitle.setText(album);
		// The MediaStore placeholder artist "<unknown>" is shown with a localized string instead.
		if (album_artist.equals("<unknown>")) {
			displayArtist.setText(getResources()
					.getString(R.string.unknownArtist));
		} else {
			displayArtist.setText(album_artist);
		}
		// Any exception while parsing or setting the art path shows the noalbumart drawable
		// instead.
		try {
			art.setImageURI(Uri.parse(albumArt));
		} catch (Exception e) {
			art.setImageResource(R.drawable.noalbumart);
		}

		switch (comingFrom) {
		case FROM_ALBUMS:
			back.setText(getResources().getString(R.string.albums));
			back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showAllAlbums(tabAlbums);
				}
			});
			break;
		case FROM_ARTIST:
			back.setText(album_artist);
			back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showAlbumsFromArtist(album_artist);
				}
			});
			break;
		default:
			break;
		}

		// The id is the album key from the ALBUM_ID slot, so songs are matched on ALBUM_KEY and
		// ordered by track number; only slot [0] of getSongs' result is used because this list has
		// no section index.
		String selection = MediaStore.Audio.Media.ALBUM_KEY + " == ?";
		String[] selectArg = { id };
		String sortOrder = MediaStore.Audio.Media.TRACK + " ASC";

		final Track[] songs = (Track[]) getSongs(selection, selectArg,
				sortOrder)[0];

		addAllTextView.setText(getResources().getString(R.string.addAllFromAlbum));
		removeAllTextView.setText(getResources().getString(R.string.removeAllFromAlbum));

		display.addHeaderView(addAllLayout, null, true);
		display.addFooterView(removeAllLayout, null, true);
		display.setAdapter(new SongsAdapter(getApplicationContext(), songs,
				null, null));
		display.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View v, final int pos, final long ID) {
				// "Add all" takes only this album's songs, then redraws the same album view so
				// every checkbox is ticked.
				if (pos == 0) {
					for(int i = 0; i < songs.length; i++) {
						if (!trackSelected.containsKey(songs[i].uri)) {
							trackSelected.put(songs[i].uri, songs[i]);
						}
					}
					showSongsFromAlbum(id, album, album_artist, albumArt,
							comingFrom);
				} else if (pos < parent.getCount()-1) {
					CheckBox selected = (CheckBox) v
							.findViewById(R.id.played);
					final Track song = (Track) parent
							.getItemAtPosition(pos);

					if (!trackSelected.containsKey(song.uri)) {
						selected.setChecked(true);
						// Unlike the songs tab, trackNumber is left unchanged here; done assigns
						// it.
						trackSelected.put(song.uri, song);
					} else {
						selected.setChecked(false);
						trackSelected.remove(song.uri);
					}
				} else {
					// The footer removes only this album's songs, leaving picks from other albums
					// in the selection.
					for(int i = 0; i< songs.length; i++) {
						if(trackSelected.containsKey(songs[i].uri)) {
							trackSelected.remove(songs[i].uri);
						}
					}
					showSongsFromAlbum(id, album, album_artist, albumArt,
							comingFrom);
				}
			}
		});
	}

	public void showAlbumsFromArtist(final String artist) {
		setContentView(R.layout.library);

		display = (ListView) findViewById(R.id.scroll_library);
		title_content = (TextView) findViewById(R.id.title_content);
		TextView back = (TextView) findViewById(R.id.cancel);

		if (artist.equals("<unknown>")) {
			title_content.setText(getResources().getString(
					R.string.unknownArtist));
		} else {
			title_content.setText(artist);
		}

		back.setText(getResources().getString(R.string.artists));
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAllArtists(tabArtists);
			}
		});

		// getAlbums filters the albums table on its ARTIST column; when no album is listed under
		// this name it returns null and the fallback below searches the artist's tracks instead.
		String selection = MediaStore.Audio.Artists.ARTIST + " == ?";
		String[] selectionArgs = { artist };
		Object[] result = getAlbums(selection, selectionArgs);

		String[][] albums;
		if (result == null) {

			int count = 0;
			ArrayList<String[][]> diffAlbums = new ArrayList<String[][]>();

			// The fallback gives one getAlbums result per album key found among this artist's
			// tracks, and their row arrays are flattened into one. Example: results with 1 and 2
			// rows give count 3, filling albums[0..2] in result order.
			result = getAlbumFromSecondaryArtist(selection, selectionArgs);

			for (int i = 0; i < result.length; i++) {
				String[][] res = (String[][]) ((Object[]) result[i])[0];
				count += res.length;
				diffAlbums.add(res);
			}

			albums = new String[count][];
			count = 0;
			for(int i = 0; i <  diffAlbums.size(); i++) {
				for(int j =0; j < diffAlbums.get(i).length; j++) {
					albums[count] = diffAlbums.get(i)[j];
					count++;
				}
			}
		} else {
			albums = (String[][]) result[0];
		}

		addAllTextView.setText(getResources().getString(R.string.addAllFromArtist));
		removeAllTextView.setText(getResources().getString(R.string.removeAllFromArtist));

		display.addHeaderView(addAllLayout, null, true);
		display.addFooterView(removeAllLayout, null, true);
		// No sections or positions are passed, since this short list has no letter index.
		display.setAdapter(new AlbumsAdapter(getApplicationContext(), albums,
				null, null));
		display.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View v, final int pos, final long id) {
				if (pos == 0) {
					// Rows 1 to count-2 are the albums; each one's songs are queried again by
					// album key on the UI thread rather than taken from a cache.
					for(int i = 1; i < parent.getCount()-1; i++) {
						String[] album = (String[]) parent.getItemAtPosition(i);
						String selection = MediaStore.Audio.Media.ALBUM_KEY
								+ " == ?";
						String[] selectArg = { album[ALBUM_ID] };
						String sortOrder = MediaStore.Audio.Media.TRACK
								+ " ASC";

						Track[] songs = (Track[]) getSongs(selection, selectArg, sortOrder)[0];
						for(int j =0; j < songs.length; j++) {
							if (!trackSelected.containsKey(songs[j].uri)) {
								trackSelected.put(songs[j].uri, songs[j]);
							}
						}
					}
					Toast.makeText(
							getApplicationContext(),
							artist
									+ getResources().getString(
											R.string.allFromArtistAdded),
							Toast.LENGTH_LONG).show();
				} else if (pos < parent.getCount()-1) {
					String[] album = (String[]) parent.getItemAtPosition(pos);
					showSongsFromAlbum(album[ALBUM_ID], album[ALBUM_TITLE],
							album[ALBUM_ARTIST], album[ALBUM_ART], FROM_ARTIST);
				}  else {
					// The footer removes only songs of this artist's listed albums, then shows a
					// toast prefixed with the artist name.
					for(int i = 1; i < parent.getCount()-1; i++) {
						String[] album = (String[]) parent.getItemAtPosition(i);
						String selection = MediaStore.Audio.Media.ALBUM_KEY
								+ " == ?";
						String[] selectArg = { album[ALBUM_ID] };
						String sortOrder = MediaStore.Audio.Media.TRACK
								+ " ASC";

						Track[] songs = (Track[]) getSongs(selection, selectArg, sortOrder)[0];
						for(int j =0; j < songs.length; j++) {
							if (trackSelected.containsKey(songs[j].uri)) {
								trackSelected.remove(songs[j].uri);
							}
						}
					}
					Toast.makeText(
							getApplicationContext(),
							artist
									+ getResources().getString(
											R.string.allFromArtistRemoved),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@SuppressLint("NewApi")
	private Object[] getSongs(String selection, String[] selectArg,
			String sortOrder) {
		// Returns null only when the query cursor is null; with no matching rows it returns three
		// empty arrays.
		Object[] output = null;
		ArrayList<Track> newSongs;
		String[] sections;
		String[] positions;
		Track[] songs;
		int count, minutes, seconds, duration;

		String[] projection = { MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION };

		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				selection, selectArg, sortOrder);

		if (cursor != null) {
			newSongs = new ArrayList<Track>();
			ArrayList<String> positionsTemp = new ArrayList<String>();
			ArrayList<String> sectionTemp = new ArrayList<String>();
			char currentPositionLetter;
			count = 0;
			while (cursor.moveToNext()) {
				// A row is kept only if MediaExtractor can open the file and reports at least one
				// track; a file that throws is skipped, and the extractor is released on both
				// paths.
				MediaExtractor extractor = new MediaExtractor();
				String filePath = "";
				try {
					filePath = cursor
							.getString(MediaLibrary.TRACK_DATA);
					extractor.setDataSource(filePath);
					int numTracks = extractor.getTrackCount();

					if (numTracks > 0) {
						// DURATION is in milliseconds; e.g. 245000 gives duration 245 s, minutes 4
						// and seconds 5.
						duration = (int) (cursor.getLong(TRACK_DURATION)/1000);
						minutes = duration / 60;
						seconds = duration - minutes * 60;
						newSongs.add(new Track(cursor
								.getString(MediaLibrary.TRACK_TITLE),
								cursor.getString(MediaLibrary.TRACK_ALBUM),
								cursor.getString(MediaLibrary.TRACK_ARTIST),
								cursor.getString(MediaLibrary.TRACK_DATA),
								getAlbumArt(cursor
										.getString(MediaLibrary.TRACK_ALBUM)),
								count, duration, minutes, seconds));

						// The section key is the first title letter uppercased, with digits folded
						// to '#'; a new section starts when it differs from the last one. Titles
						// "1999", "Abba", "Apple", "Blue" give sections "#", "A", "B" and
						// positions "0", "1", "3". count advances only for kept rows, so it
						// indexes newSongs and serves as the track number.
						currentPositionLetter = Character
								.toUpperCase(newSongs.get(count).title
										.charAt(0));

						if (Character.isDigit(currentPositionLetter)) {
							currentPositionLetter = '#';
						}

						if (count == 0
								|| (sectionTemp.get(sectionTemp.size() - 1)
										.charAt(0) != currentPositionLetter)) {
							sectionTemp.add("" + currentPositionLetter);
							positionsTemp.add(String.valueOf(count));
						}

						count += 1;
					}

					extractor.release();

				} catch (Exception e) {
					extractor.release();
				}

			}
			cursor.close();

			songs = new Track[newSongs.size()];
			newSongs.toArray(songs);
			sections = new String[sectionTemp.size()];
			sectionTemp.toArray(sections);
			positions = new String[positionsTemp.size()];
			positionsTemp.toArray(positions);

			output = new Object[3];
			output[0] = songs;
			output[1] = sections;
			output[2] = positions;
		}
		return output;
	}

	private Object[] getAlbums(String selection, String[] selectionArgs) {

		String sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";

		Object[] output = null;
		String[][] albums;
		String[] sections;
		String[] positions;
		int count;

		Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Audio.Albums.ALBUM,
				MediaStore.Audio.Albums.ARTIST,
				MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ALBUM_KEY };

		Cursor cursor = getContentResolver().query(uri, projection, selection,
				selectionArgs, sortOrder);

		// Returns null both when the query fails and when no album matches; showAlbumsFromArtist
		// relies on that null to start its fallback search.
		if (cursor == null) {
			// query failed
		} else if (!cursor.moveToFirst()) {
			// no matching album
			cursor.close();
		} else {
			int numberOfAlbums = cursor.getCount();
			// moveToFirst has already succeeded, so there is at least one row and the do-while
			// reads it before advancing.
			albums = new String[numberOfAlbums][4];

			ArrayList<String> positionsTemp = new ArrayList<String>();
			ArrayList<String> sectionTemp = new ArrayList<String>();
			char currentPositionLetter;

			count = 0;
			do {
				albums[count][ALBUM_TITLE] = cursor.getString(ALBUM_TITLE);
				albums[count][ALBUM_ARTIST] = cursor.getString(ALBUM_ARTIST);
				albums[count][ALBUM_ART] = cursor.getString(ALBUM_ART);
				albums[count][ALBUM_ID] = cursor.getString(ALBUM_ID);

				currentPositionLetter = Character
						.toUpperCase(albums[count][ALBUM_TITLE].charAt(0));

				if (Character.isDigit(currentPositionLetter)) {
					currentPositionLetter = '#';
				}

				if (count == 0
						|| (sectionTemp.get(sectionTemp.size() - 1).charAt(0) != currentPositionLetter)) {
					sectionTemp.add("" + currentPositionLetter);
					positionsTemp.add(String.valueOf(count));
				}

				count += 1;
			} while (cursor.moveToNext());
			cursor.close();

			sections = new String[sectionTemp.size()];
			sectionTemp.toArray(sections);
			positions = new String[positionsTemp.size()];
			positionsTemp.toArray(positions);

			output = new Object[3];
			output[0] = albums;
			output[1] = sections;
			output[2] = positions;
		}
		return output;
	}

	private Object[] getAlbumFromSecondaryArtist(String selection, String[] args) {

		String sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";
		Object[] output = null;
		ArrayList<Object[]> result;

		// Each album key found is passed to getAlbums with this ALBUM_KEY selection.
		String selectionArg = MediaStore.Audio.Media.ALBUM_KEY + " == ?";
		String previousAlbumKey = "";

		String[] projection = { MediaStore.Audio.Albums.ALBUM_KEY };
		// The artist selection runs on the media table, one row per track, sorted by album name so
		// tracks of one album sit together; previousAlbumKey then skips repeated keys on
		// consecutive rows.
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				selection, args, sortOrder);

		if (cursor != null) {
			result = new ArrayList<Object[]>();
			while (cursor.moveToNext()) {
				// The caller's args array is reused: its first element is overwritten with the
				// current album key before it is passed to getAlbums.
				args[0] = cursor.getString(0);
				if (!cursor.getString(0).equals(previousAlbumKey)) {
					Object[] albumsForKey = getAlbums(selectionArg, args);
					if (albumsForKey != null) {
						result.add(albumsForKey);
					}
				}
				previousAlbumKey = cursor.getString(0);
			}
			cursor.close();
			// Elements are the Object[3] results of getAlbums; when nothing matches, this is an
			// empty array, not null.
			output = result.toArray();
		}
		return output;
	}

	private Object[] getArtists() {

		Object[] output = null;
		String[][] artists;
		String[] positions;
		String[] sections;
		String sortOrder = MediaStore.Audio.Artists.ARTIST + " ASC";
		int count;
		String[] projection = { MediaStore.Audio.Artists.ARTIST,
				MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
				MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
				MediaStore.Audio.Artists.ARTIST_KEY };

		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection,
				null, null, sortOrder);

		if (cursor != null) {
			// Rows are sized from getCount up front and filled in cursor order.
			artists = new String[cursor.getCount()][4];
			ArrayList<String> positionsTemp = new ArrayList<String>();
			ArrayList<String> sectionsArt = new ArrayList<String>();
			char letter;
			count = 0;
			while (cursor.moveToNext()) {

				artists[count][ARTIST_NAME] = cursor.getString(ARTIST_NAME);
				artists[count][ARTIST_NBTRACKS] = cursor
						.getString(ARTIST_NBTRACKS);
				artists[count][ARTIST_NBALBUM] = cursor
						.getString(ARTIST_NBALBUM);
				artists[count][ARTIST_KEY] = cursor.getString(ARTIST_KEY);

				letter = Character.toUpperCase(artists[count][ARTIST_NAME]
						.charAt(0));
				if (Character.isDigit(letter)) {
					letter = '#';
				}
				// Names such as "<unknown>" start with '<' and are filed under 'A' instead of
				// getting a section of their own.
				if (letter == '<') {
					letter = 'A';
				}

				if (count == 0
						|| (sectionsArt.get(sectionsArt.size() - 1).charAt(0) != letter)) {
					sectionsArt.add("" + letter);
					positionsTemp.add(String.valueOf(count));
				}
				count += 1;
			}
			cursor.close();

			sections = new String[sectionsArt.size()];
			sectionsArt.toArray(sections);
			positions = new String[positionsTemp.size()];
			positionsTemp.toArray(positions);

			output = new Object[3];
			output[0] = artists;
			output[1] = sections;
			output[2] = positions;
		}
		return output;
	}

	/**
	 * Looks up albums by name and returns the ALBUM_ART path of the first match, or null when no
	 * album has that name; getSongs calls it once per kept song.
	 */
	public String getAlbumArt(final String album) {

		String[] albumColumn = { MediaStore.Audio.Albums.ALBUM_ART,
				MediaStore.Audio.Albums.ALBUM };

		String where = MediaStore.Audio.Albums.ALBUM + " == ?";
		String[] albumIds = { album };
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumColumn,
				where, albumIds, null);

		String result;
		if (cursor.moveToFirst()) {
			result = cursor.getString(0);
			cursor.close();
		} else {
			cursor.close();
			result = null;
		}
		return result;
	}

	public void done(final View v) {
		// Only the done button with a non-empty selection returns data; the cancel button also
		// calls done and always ends with RESULT_CANCELED.
		if (v.getId() == R.id.done && trackSelected.size() > 0) {
			Intent data = new Intent();
			int count = 0;
			Track[] tracks = new Track[trackSelected.size()];
			Collection<Track> tracksSelected = trackSelected.values();
		    // Values come in insertion order, so trackNumber becomes 0 to n-1 in pick order,
		    // replacing any earlier value. Example: picking B then A gives B 0 and A 1.
		    for(Track t : tracksSelected){
		        tracks[count] = t;
		        tracks[count].trackNumber = count;
		        count++;
		    }

			data.putExtra("tracks", tracks);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * The live static map is returned, so callers see later changes and every change they make.
	 */
	public static LinkedHashMap<String, Track> getTracksSelected() {
		return trackSelected;
	}

	/**
	 * doInBackground runs the query off the UI thread; onPostExecute runs on it, so it can store
	 * the cache and redraw views.
	 */
	private class AllAlbumsGetter extends AsyncTask<Void, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Void... params) {
			return getAlbums(null, null);
		}

		@Override
		protected void onPostExecute(Object[] result) {
			allAlbums = result;
			albumsSearchDone = true;
			if (needToShowAlbums) {
				showAllAlbums(tabAlbums);
			}
			// Starting the next loader here keeps the three MediaStore queries in sequence.
			AllArtistsGetter getter = new AllArtistsGetter();
			getter.execute();
		}
	}

	private class AllArtistsGetter extends AsyncTask<Void, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Void... params) {
			return getArtists();
		}

		@Override
		protected void onPostExecute(Object[] result) {
			allArtists = result;
			artistsSearchDone = true;
			if (needToShowArtists) {
				showAllArtists(tabArtists);
			}
			AllSongsGetter getter = new AllSongsGetter();
			getter.execute();
		}
	}

	private class AllSongsGetter extends AsyncTask<Void, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Void... params) {
			// Only rows flagged as music are listed, ordered by title so letters stay together for
			// the section index.
			String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
			String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
			return getSongs(selection, null, sortOrder);
		}

		@Override
		protected void onPostExecute(Object[] result) {
			allSongs = result;
			songsSearchDone = true;
			if (needToShowSongs) {
				showAllSongs(tabSongs);
			}
		}
	}

}
