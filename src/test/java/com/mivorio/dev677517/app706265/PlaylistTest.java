/*
 * Tests the playlist model through list(), which builds a playlist of "file" tracks from bare
 * urls. The tests cover how advance and previous move the current index under each repeat mode,
 * and how shuffle reorders the tracks around the current one. They also check what the index
 * lookups return out of range, and how track sources decide streaming, downloading and survival of
 * a Parcel round trip. Each test builds its own playlist, so no state is shared between tests.
 */
package com.mivorio.dev677517.app706265;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the playlist model that playing and the pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each url is passed for all three string arrays of addTracks, so every track's url and title
     * are that same string, and every track gets the type "file".
     */
    static Playlist list(String... urls) {
        String[] types = new String[urls.length];
        Arrays.fill(types, "file");
        return new Playlist.PlaylistBuilder("Audio226019/p", "P").addTracks(urls, urls, urls, types).build();
    }

    /**
     * MANUAL is the only reason the tests pass to advance, so the repeat-mode results below hold
     * for manual skips.
     */
    static final Playlist.AddReason NEXT = Playlist.AddReason.MANUAL;

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = list("a", "b", "c");
        // A new non-empty playlist starts on index 0.
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());      // OFF: stays on the first
        p.advance(NEXT);
        p.advance(NEXT);
        assertEquals("c", p.getCurrentItem().url);
        p.advance(NEXT);
        // Advancing past the last track under OFF leaves no current track, rather than wrapping;
        // one more advance from -1 restarts at 0.
        assertEquals(-1, p.getCurrentIndex());     // OFF: played out
        p.advance(NEXT);
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS both ends wrap: previous from 0 goes to the last index 2, and advance
        // from 2 returns to 0.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.advance(NEXT);
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        // Under ONE_TRACK a manual advance still moves on, wrapping from index 2 to 0 instead of
        // repeating the track.
        p.advance(NEXT);
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirst() {
        Playlist p = list("a", "b", "c", "d", "e", "f", "g", "h");
        Playlist same = list("a", "b", "c", "d", "e", "f", "g", "h");
        p.setCurrentIndex(5);
        // With the shuffle mode left unchanged, shuffle keeps both the order and the current index
        // 5.
        p.shuffle();                                 // SEQUENTIAL: order kept
        assertTrue(p.hasSameTracks(same));
        assertEquals(5, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean reordered = false;
        // Up to five shuffles are tried, and the loop stops at the first one whose order differs
        // from the built order; every round must put the current track "f" at index 0.
        for (int round = 0; round < 5 && !reordered; round++) {
            p.shuffle();
            assertEquals("f", p.getCurrentItem().url);
            assertEquals(0, p.getCurrentIndex());
            reordered = !p.hasSameTracks(same);
        }
        assertTrue(reordered);
        String[] urls = new String[p.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = p.urlAt(i);
        }
        // Sorting the shuffled urls and comparing them with the built set shows that shuffle
        // neither drops nor duplicates a track.
        Arrays.sort(urls);
        assertEquals("[a, b, c, d, e, f, g, h]", Arrays.toString(urls));
        // isSameList still holds after the reorder for two lists built with the same id and name,
        // while isSameObject tells the two instances apart.
        assertTrue(p.isSameList(same) && !p.isSameObject(same));
    }

    @Test
    public void indexChecks() {
        Playlist p = list("a", "b");
        assertNull(p.getItem(-1));
        assertNull(p.getItem(2));
        assertNull(p.urlAt(2));
        assertFalse(p.isValidIndex(2));
        // Setting an index one past the end is not clamped to the last track; it leaves no current
        // track (-1) and a null current item.
        p.setCurrentIndex(2);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        // isCurrentIndex(-1) is false even while the current index is -1.
        assertFalse(p.isCurrentIndex(-1));
        assertEquals(1, p.indexOfUrl("b"));
        assertEquals(-1, p.indexOfUrl("x"));
        // An item from another list with the same url "b" is not found, so indexOf does not match
        // by url the way indexOfUrl does.
        assertEquals(-1, p.indexOf(list("b").getItem(0)));
        // An empty playlist starts with no current track.
        assertEquals(-1, new Playlist.PlaylistBuilder("Audio226019/p", "P").build().getCurrentIndex());
    }

    @Test
    public void trackTypesAndParcel() {
        Playlist p = new Playlist.PlaylistBuilder("x", "X").addTracks(
                new String[] {"http://h/live", "a.mp3", "http://h/b.mp3", "/sdcard/c.mp3"},
                new String[] {"L", "A", "B", "C"}, new String[] {"", "", "", ""},
                new String[] {"stream", "asset", "file", "file"}).build();
        // The folder comes out empty here, although the builder's first argument is "x".
        assertEquals("", p.folder);
        AudioItem live = p.getItem(0);
        // An http url without a file name, typed "stream", is live and a stream, and it is not
        // downloadable.
        assertTrue(live.source.isLive() && live.isStream() && !live.isDownloadable());
        assertTrue(p.getItem(1).isAsset() && !p.getItem(1).isStream() && !p.getItem(1).isDownloadable());
        assertTrue(p.getItem(2).isDownloadable() && !p.getItem(2).source.isLive());
        // A local path typed "file" is neither downloadable nor a stream; only the http "file"
        // track is downloadable.
        assertFalse(p.getItem(3).isDownloadable() || p.getItem(3).isStream());
        // isSameTrack is false both against the empty item and against null.
        assertFalse(AudioItem.isSameTrack(AudioItem.empty(), live) || AudioItem.isSameTrack(null, live));

        // The artist is set after building, so the round trip below shows that a field changed
        // later is written to the Parcel too.
        live.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(live, 0);
        // The position must be reset to 0 before reading, or readParcelable would start after the
        // written data.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameTrack(live) && copy.source.isLive());
        assertEquals("L Artist", copy.title + " " + copy.artist);
        // The source is read back as the same enum constant, not a copy.
        assertSame(AudioItem.Source.STREAM, copy.source);
    }
}
