/*
 * Holds a playlist of six string fields and a list of tracks with four string fields each.
 * PlaylistLoader builds one from a private file and PlaylistExpander builds one from parallel
 * arrays. Both helpers carry a volatile state another thread may set to CANCELLED; their loops
 * check it before each track, so a cancel part way through leaves the tracks built so far. The
 * file layout is a long timestamp, six UTF strings, an int track count, then four UTF strings per
 * track, and load and save must keep that order.
 */
package com.mr.tda;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it in the app's private files;
 * PlaylistExpander builds it from parallel arrays of track fields.
 */
public class Playlist {
	public static class Track {
		public final String fileName;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String fileName, String title, String description, String trackType) {

			this.fileName = fileName;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public final String id;
	public final String title;
	public final String description;
	public final String imageUrl;
	public final String author;
	public final String baseUrl;
	/**
	 * The list passed in is kept, not copied, so a playlist built from a loader or expander shares
	 * its list.
	 */
	public final List<Track> tracks;

	private Playlist(String id, String title, String description, String imageUrl, String author, String baseUrl, List<Track> tracks) {

		this.id = id;
		this.title = title;
		this.description = description;
		this.imageUrl = imageUrl;
		this.author = author;
		this.baseUrl = baseUrl;
		this.tracks = tracks;
	}

	/**
	 * The playlist that loader has read.
	 */
	Playlist(PlaylistLoader loader, Context context) {

		// The loader must hold a playlist, from load or from the other constructor, or
		// loader.playlist is null here.
		this(loader.playlist.id, loader.playlist.title, loader.playlist.description, loader.playlist.imageUrl,
			loader.playlist.author, loader.playlist.baseUrl, loader.playlist.tracks);
	}

	/**
	 * Loads a playlist from, or saves one to, a private file: the time of saving, the playlist's
	 * fields, then its tracks.
	 */
	public static class PlaylistLoader {
		public enum LoadState { READY, RUNNING, DONE, CANCELLED, FAILED }

		/**
		 * Volatile because PlaylistManager sets CANCELLED from the main thread while the worker
		 * runs load.
		 */
		volatile LoadState state = LoadState.READY;
		/**
		 * Set by load from the file, or by save to the time of saving.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {

		}

		PlaylistLoader(Playlist playlist) {

			this.playlist = playlist;
		}

		boolean isCancelled() {

			return state == LoadState.CANCELLED;
		}

		void load(Context context, String filename) throws IOException {

			// A cancel set before load is kept rather than overwritten with RUNNING, but the file
			// is still opened and its header read.
			if (!isCancelled()) state = LoadState.RUNNING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				timestamp = in.readLong();
				String id = in.readUTF(), title = in.readUTF(), description = in.readUTF(), imageUrl = in.readUTF(),
					author = in.readUTF(), baseUrl = in.readUTF();
				List<Track> tracks = new ArrayList<>();
				// A count of zero or less gives no tracks. A cancel stops the loop and leaves the
				// rest of the file unread, so the playlist holds only the tracks read so far.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = new Playlist(id, title, description, imageUrl, author, baseUrl, tracks);
			} catch (IOException e) {
				// FAILED replaces any state, CANCELLED included, and the exception is rethrown so
				// the caller can tell a missing file from other failures.
				state = LoadState.FAILED;
				throw e;
			}
			// A cancelled load keeps state CANCELLED even though playlist was built.
			if (!isCancelled()) state = LoadState.DONE;
		}

		void save(Context context, String filename) throws IOException {

			timestamp = System.currentTimeMillis();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				out.writeLong(timestamp);
				// Written in the order load reads them. Every field must be non-null, since
				// writeUTF throws NullPointerException on null.
				for (String field : new String[] { playlist.id, playlist.title, playlist.description, playlist.imageUrl, playlist.author, playlist.baseUrl }) {
					out.writeUTF(field);
				}
				out.writeInt(playlist.tracks.size());
				for (Track track : playlist.tracks) {
					for (String field : new String[] { track.fileName, track.title, track.description, track.trackType }) {
						out.writeUTF(field);
					}
				}
			}
			// Reached only after the file is closed without error, and it replaces any earlier
			// state, CANCELLED included.
			state = LoadState.DONE;
		}
	}

	/**
	 * Builds a playlist from its fields and parallel arrays of track fields.
	 */
	public static class PlaylistExpander {
		public enum ExpandState { READY, RUNNING, DONE, CANCELLED }

		volatile ExpandState state = ExpandState.READY;
		/**
		 * These fields default to "" so a built playlist has no null fields for
		 * PlaylistLoader.save.
		 */
		String description = "";
		String imageUrl = "";
		String author = "";
		String baseUrl = "";
		private final String id;
		private final String title;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistExpander(String id, String title) {

			this.id = id;
			this.title = title;
		}

		/**
		 * Index i of each array describes the same track.
		 */
		PlaylistExpander addTracks(String[] fileNames, String[] titles, String[] descriptions, String[] trackTypes) {

			// The same cancel rule as load: a cancel set earlier is not replaced by RUNNING.
			if (!isCancelled()) state = ExpandState.RUNNING;
			// The loop runs over fileNames; the other arrays must be at least as long. With three
			// file names and two titles, i = 2 throws ArrayIndexOutOfBoundsException; extra
			// entries in the other arrays are ignored.
			for (int i = 0; i < fileNames.length && !isCancelled(); i++) {
				tracks.add(new Track(fileNames[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * The built playlist shares the expander's track list, so a later addTracks on this
		 * expander would change it too.
		 */
		Playlist build() {

			if (!isCancelled()) state = ExpandState.DONE;
			return new Playlist(id, title, description, imageUrl, author, baseUrl, tracks);
		}

		void cancel() {

			state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {

			return state == ExpandState.CANCELLED;
		}
	}
}
