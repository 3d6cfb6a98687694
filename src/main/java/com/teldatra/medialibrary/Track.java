/*
 * Carries one song's tags, file path, art, place in the selection and length from the library
 * screen to its caller; being Serializable, an array of them travels in the result intent's
 * "tracks" extra. The fields are set only by the constructor, and the length is kept both as
 * totalSeconds and as minutes plus seconds, which the constructor does not check against each
 * other.
 */
package com.teldatra.medialibrary;

import java.io.Serializable;

/**
 * One song of the music library. uri is the file path; trackNumber is its place in the
 * selection handed to the streamer.
 */
public class Track implements Serializable {
	private static final long serialVersionUID = 1L;

	String title;
	String album;
	String artist;
	String uri;
	String albumArt;
	int trackNumber;
	int totalSeconds;
	int durationMinutes;
	int durationSeconds;

	public Track(String title, String album, String artist, String uri, String albumArt,
			int trackNumber, int totalSeconds, int durationMinutes, int durationSeconds) {
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.uri = uri;
		this.albumArt = albumArt;
		this.trackNumber = trackNumber;
		this.totalSeconds = totalSeconds;
		this.durationMinutes = durationMinutes;
		this.durationSeconds = durationSeconds;
	}

	public String getTitle() {
		return title;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getUri() {
		return uri;
	}

	public String getAlbumArt() {
		return albumArt;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public int getTotalSeconds() {
		return totalSeconds;
	}

	public int getDurationMinutes() {
		return durationMinutes;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}
}
