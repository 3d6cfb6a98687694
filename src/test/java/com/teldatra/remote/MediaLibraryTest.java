/*
 * Opens MediaLibrary from Main's source menu and checks its three tabs, drilling into an album or
 * artist, selecting songs, the add-all and remove-all rows, the letter index, the Track array
 * handed back on Done, and how tabs behave while the AsyncTask loads run. The lists MediaLibrary
 * keeps in static fields survive between visits within a test, which the later visit relies on,
 * while AppTest clears them before each test.
 */
package com.teldatra.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.teldatra.medialibrary.MediaLibrary;
import com.teldatra.medialibrary.Track;
import com.teldatra.stubs.MediaStoreStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaLibraryTest extends AppTest {

	/**
	 * Positions 0 and count - 1 are the extra rows that add all and remove all, as the index test
	 * clicks them, so only the rows between are named.
	 */
	List<String> rows() {
		List<String> names = new ArrayList<String>();
		for (int i = 1; i < list().getCount() - 1; i++) {
			names.add(name(list().getItemAtPosition(i)));
		}
		return names;
	}

	String libraryText(int id) {
		return ((TextView) library.findViewById(id)).getText().toString();
	}

	/**
	 * Done must finish with RESULT_OK; the "tracks" extra comes back as Object[], and
	 * Arrays.copyOf into Track[] throws ArrayStoreException if any element is not a Track.
	 */
	Track[] done() {
		library.findViewById(R.id.done).performClick();
		assertTrue(library.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
		Object[] tracks = (Object[]) shadowOf(library).getResultIntent().getSerializableExtra("tracks");
		return Arrays.copyOf(tracks, tracks.length, Track[].class);
	}

	@Test
	public void libraryListsAlbumsArtistsAndSongsAndReturnsTheSelection() throws Exception {
		startWithDevice();
		openLibrary();
		assertTrue(library.findViewById(R.id.tab_albums).isSelected());
		assertFalse(library.findViewById(R.id.tab_artists).isSelected());
		assertEquals(Arrays.asList("Blue Hours", "Coast", "Duets"), rows());

		// Picking an album shows its header and only its songs.
		pick("Coast");
		assertEquals("Coast", libraryText(R.id.title));
		assertEquals("Bob Bay", libraryText(R.id.artist));
		assertNotNull(((ImageView) library.findViewById(R.id.album_art)).getDrawable());
		assertEquals(Arrays.asList("Tide", "Waves"), rows());
		pick("Tide");
		// Child 0 is the add-all row, so child 1 is Tide, the album's first song, checked by the
		// pick.
		assertTrue(((CheckBox) list().getChildAt(1).findViewById(R.id.played)).isChecked());
		// Cancel inside an album goes back to the album list instead of finishing.
		library.findViewById(R.id.cancel).performClick();
		assertEquals(Arrays.asList("Blue Hours", "Coast", "Duets"), rows());

		library.findViewById(R.id.tab_artists).performClick();
		assertTrue(library.findViewById(R.id.tab_artists).isSelected());
		assertEquals(Arrays.asList("Ann Arbor", "Bob Bay", "Cy Cole"), rows());
		idle(10);
		assertEquals("2 Albums", ((TextView) list().getChildAt(1).findViewById(R.id.nber_albums)).getText().toString());
		assertEquals("3 Tracks", ((TextView) list().getChildAt(1).findViewById(R.id.nber_songs)).getText().toString());
		pick("Bob Bay");
		assertEquals(Arrays.asList("Coast"), rows());

		library.findViewById(R.id.tab_songs).performClick();
		idle(10);
		assertEquals(Arrays.asList("9 to 5", "Encore", "Morning", "Tide", "Together", "Waves"), rows());
		// Tide is child 4 after 9 to 5, Encore and Morning; its check survives the change of tab.
		assertTrue(((CheckBox) list().getChildAt(4).findViewById(R.id.played)).isChecked());
		assertFalse(((CheckBox) list().getChildAt(1).findViewById(R.id.played)).isChecked());
		Track[] tracks = done();
		assertEquals(1, tracks.length);
		assertEquals("Tide", tracks[0].getTitle());
		// The returned uri is a path to an existing file.
		assertTrue(new File(tracks[0].getUri()).exists());
		assertEquals(3, tracks[0].getTotalSeconds());
		// a later visit shows the loaded library at once, on the Albums tab too
		openLibrary();
		assertTrue(library.findViewById(R.id.tab_albums).isSelected());
		assertFalse(library.findViewById(R.id.tab_artists).isSelected());
		assertEquals(Arrays.asList("Blue Hours", "Coast", "Duets"), rows());
	}

	@Test
	public void cancelReturnsNoSongs() throws Exception {
		startWithDevice();
		openLibrary();
		library.findViewById(R.id.tab_songs).performClick();
		pick("Tide");
		library.findViewById(R.id.cancel).performClick();
		assertTrue(library.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(library).getResultCode());
	}

	@Test
	public void sectionsAddAllRemoveAllRenumberingAndTrackOnlyArtists() throws Exception {
		startWithDevice();
		openLibrary();
		library.findViewById(R.id.tab_songs).performClick();
		SectionIndexer index = (SectionIndexer) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
		assertEquals(Arrays.asList("#", "E", "M", "T", "W"), Arrays.asList(index.getSections()));
		// Positions count without the add-all row: section 4, W, starts at Waves, position 5;
		// Together, at position 4, lies past T's start at 3 but before 5, so it is in section 3.
		assertEquals(5, index.getPositionForSection(4));
		assertEquals(3, index.getSectionForPosition(4));

		shadowOf(list()).performItemClick(0);
		assertEquals(6, MediaLibrary.getTracksSelected().size());
		shadowOf(list()).performItemClick(list().getCount() - 1);
		assertEquals(0, MediaLibrary.getTracksSelected().size());

		pick("Waves");
		pick("9 to 5");
		pick("Tide");
		// Picking 9 to 5 again unselects it, and the returned tracks keep pick order numbered from
		// 0 with no gap: Waves 0, Tide 1.
		pick("9 to 5");
		// a track-only artist's albums come from its tracks
		library.findViewById(R.id.tab_artists).performClick();
		pick("Cy Cole");
		assertEquals(Arrays.asList("Duets"), rows());
		Track[] tracks = done();
		assertEquals("Waves", tracks[0].getTitle());
		assertEquals(0, tracks[0].getTrackNumber());
		assertEquals("Tide", tracks[1].getTitle());
		assertEquals(1, tracks[1].getTrackNumber());
	}

	@Test
	public void tabsAndAddAllWhileTheLibraryLoads() throws Exception {
		// The paused executor holds every AsyncTask until runAll, so each load finishes only where
		// the test lets it.
		PausedExecutorService loads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loads);
		startWithDevice();
		startLibrary();
		loads.runAll();
		idle(10);
		// the albums have loaded; the artists tab waits for its load, which then shows it
		library.findViewById(R.id.tab_artists).performClick();
		loads.runAll();
		idle(10);
		assertEquals(Arrays.asList("Ann Arbor", "Bob Bay", "Cy Cole"), rows());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
		// the songs still load, so add all has nothing to add yet
		shadowOf(list()).performItemClick(0);
		library.findViewById(R.id.tab_albums).performClick();
		shadowOf(list()).performItemClick(0);
		assertEquals(0, MediaLibrary.getTracksSelected().size());
		loads.runAll();
		idle(10);
		// Once the songs' load has run, add all selects all six.
		shadowOf(list()).performItemClick(0);
		assertEquals(6, MediaLibrary.getTracksSelected().size());
	}

	/** A library with a song whose artist MediaStore does not know. */
	public static class UnknownArtistStore extends MediaStoreStandIn {
		/**
		 * Static because Robolectric builds the provider from its class, so the folder cannot be
		 * passed to it.
		 */
		static File dir;

		@Override
		protected File musicDir() {
			return dir;
		}
	}

	@Test
	public void unknownArtistStandsUnderA() throws Exception {
		File dir = Files.createTempDirectory("music").toFile();
		for (String song : new String[] {"<unknown>/Misc/01 Hum", "Ann Arbor/Blue Hours/01 Morning", "Bob Bay/Coast/01 Tide"}) {
			File file = new File(dir, song + ".wav");
			file.getParentFile().mkdirs();
			// Every song is a copy of one sample file, laid out as artist/album/track.
			Files.copy(new File("stubs/music/Bob Bay/Coast/02 Waves.wav").toPath(), file.toPath());
		}
		UnknownArtistStore.dir = dir;
		// Registered under the media authority, this provider answers the app's MediaStore
		// queries.
		Robolectric.setupContentProvider(UnknownArtistStore.class, "media");
		startWithDevice();
		openLibrary();
		library.findViewById(R.id.tab_artists).performClick();
		assertEquals(Arrays.asList("<unknown>", "Ann Arbor", "Bob Bay"), rows());
		SectionIndexer index = (SectionIndexer) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
		// <unknown> sorts first but has no section of its own, so the sections are only A and B,
		// and B starts at Bob Bay, position 2.
		assertEquals(Arrays.asList("A", "B"), Arrays.asList(index.getSections()));
		assertEquals(2, index.getPositionForSection(1));
		pick("<unknown>");
		// The header shows the localized unknown-artist text in place of <unknown>.
		assertEquals(library.getString(R.string.unknownArtist), libraryText(R.id.title_content));
	}
}
