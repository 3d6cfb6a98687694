package com.teldatra.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * STAND-IN for the phone's MediaStore provider (authority "media"); not part of the product.
 * It scans a music folder laid out as artist/album/"NN title.wav" (16-bit PCM WAV files) into an
 * SQLite database and answers the Audio.Media, Audio.Albums and Audio.Artists queries from it.
 * Each file's PCM is also handed to Robolectric's MediaExtractor, so that the app's decoding reads
 * the real samples. The folder is stubs/music, or the one named by MUSIC_DIR.
 */
public class MediaStoreStandIn extends ContentProvider {
	// The previous instance's database is closed when a new one is set up.
	private static SQLiteDatabase db;

	protected File musicDir() {
		String dir = System.getenv("MUSIC_DIR");
		return new File(dir != null && !dir.isEmpty() ? dir : "stubs/music");
	}

	@Override
	public boolean onCreate() {
		if (db != null) {
			db.close();
		}
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, _data TEXT,"
				+ " duration INTEGER, track INTEGER, is_music INTEGER, album_key TEXT, artist_key TEXT, album_art TEXT)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT, album_key TEXT UNIQUE)");
		db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT, number_of_albums INTEGER,"
				+ " number_of_tracks INTEGER, artist_key TEXT)");
		try {
			scan(musicDir());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private static File[] sorted(File dir) {
		File[] files = dir.listFiles();
		files = files != null ? files : new File[0];
		Arrays.sort(files);
		return files;
	}

	private void scan(File root) throws IOException {
		for (File artist : sorted(root)) {
			for (File album : sorted(artist)) {
				File cover = new File(album, "cover.png");
				if (!cover.exists()) {
					cover = new File(album, "cover.jpg");
				}
				String art = cover.exists() ? cover.getAbsolutePath() : null;
				ContentValues albumRow = new ContentValues();
				albumRow.put("album", album.getName());
				albumRow.put("artist", artist.getName());
				albumRow.put("album_art", art);
				albumRow.put("album_key", key(album.getName()));
				// The first artist met on an album stays its album artist.
				db.insertWithOnConflict("albums", null, albumRow, SQLiteDatabase.CONFLICT_IGNORE);
				for (File song : sorted(album)) {
					if (song.getName().endsWith(".wav")) {
						addSong(song, artist.getName(), album.getName());
					}
				}
			}
		}
		db.execSQL("UPDATE media SET album_art = (SELECT album_art FROM albums WHERE albums.album_key = media.album_key)");
		db.execSQL("INSERT INTO artists (artist, number_of_albums, number_of_tracks, artist_key)"
				+ " SELECT artist, COUNT(DISTINCT album_key), COUNT(*), artist_key FROM media GROUP BY artist_key");
	}

	private void addSong(File song, String artist, String album) throws IOException {
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(song.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int channels = 0, rate = 0, bits = 0;
		byte[] pcm = null;
		// RIFF chunks after the 12-byte header: "fmt " gives the format, "data" the samples.
		for (int pos = 12; pos + 8 <= wav.limit(); pos += 8 + ((wav.getInt(pos + 4) + 1) & ~1)) {
			String id = new String(wav.array(), pos, 4, "US-ASCII");
			if (id.equals("fmt ")) {
				channels = wav.getShort(pos + 10);
				rate = wav.getInt(pos + 12);
				bits = wav.getShort(pos + 22);
			} else if (id.equals("data")) {
				pcm = Arrays.copyOfRange(wav.array(), pos + 8, Math.min(wav.limit(), pos + 8 + wav.getInt(pos + 4)));
			}
		}
		if (pcm == null || bits != 16) {
			return;
		}
		String name = song.getName().replaceFirst("\\.wav$", "");
		String[] numberAndTitle = name.split(" ", 2);
		ContentValues row = new ContentValues();
		row.put("title", numberAndTitle.length > 1 ? numberAndTitle[1] : name);
		row.put("track", numberAndTitle.length > 1 ? Integer.parseInt(numberAndTitle[0]) : 0);
		row.put("artist", artist);
		row.put("album", album);
		row.put("_data", song.getAbsolutePath());
		row.put("duration", pcm.length * 1000L / (rate * channels * 2));
		row.put("is_music", 1);
		row.put("album_key", key(album));
		row.put("artist_key", key(artist));
		db.insert("media", null, row);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getAbsolutePath()),
				MediaFormat.createAudioFormat("audio/raw", rate, channels), pcm);
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// content://media/external/audio/{media,albums,artists}
		return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
