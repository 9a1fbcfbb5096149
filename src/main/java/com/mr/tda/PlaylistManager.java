/*
 * Serves four actions on the IntentService worker thread. LOAD reads a playlist file through
 * PlaylistLoader and checks its age; EXPAND rebuilds the current playlist with tracks from four
 * string-array resources; SAVE writes the current playlist; CANCEL does its work in onStartCommand
 * on the main thread. Results go out as local broadcasts, and the static currentPlaylist is
 * replaced before each success broadcast. Every status change is also stored in shared preferences
 * for the static status checks. The loader and expander fields are how onStartCommand and
 * onDestroy reach a running job to cancel it.
 */
package com.mr.tda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mr.tda.Playlist.PlaylistExpander;
import com.mr.tda.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles requests to load, expand and save playlists. Runs as an {@link android.app.IntentService} on a
 * separate thread that will not block the UI thread.
 *
 */
public class PlaylistManager extends IntentService {
	// IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_LOAD = "com.mr.tda.Audioplayer_1603022357_753cae3b9f.PlaylistManager.action.LOAD";
	/**
	 * onHandleIntent and onStartCommand match actions with equals; an intent with any other
	 * action, or none, does nothing.
	 */
	private static final String ACTION_EXPAND = "com.mr.tda.Audioplayer_1603022357_753cae3b9f.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mr.tda.Audioplayer_1603022357_753cae3b9f.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mr.tda.Audioplayer_1603022357_753cae3b9f.PlaylistManager.action.CANCEL";

	// These local broadcasts will let interested activities know that the background service has completed and results
	// can be post-processed, e.g. BROADCAST_PLAYLIST_LOADED to get results from ACTION_LOAD
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mr.tda.Audioplayer_1603022357_753cae3b9f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries only the playlist id; receivers take the playlist itself from getCurrentPlaylist.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mr.tda.Audioplayer_1603022357_753cae3b9f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mr.tda.Audioplayer_1603022357_753cae3b9f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent when a load ended without a playlist and without a cancel, that is stale, missing or
	 * unreadable; EXTRA_STATUS tells which.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mr.tda.Audioplayer_1603022357_753cae3b9f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries EXTRA_STATUS and, when known, the file name or playlist id; cancelled loads and
	 * expands are reported this way as well.
	 */
	private static final String BROADCAST_ERROR = "com.mr.tda.Audioplayer_1603022357_753cae3b9f.PlaylistManager.broadcast.ERROR";

	// SharedPreferences
	private static final String PREFERENCES = "com.mr.tda.Audioplayer_1603022357_753cae3b9f.PlaylistManager";
	/**
	 * Key under PREFERENCES whose value is a PlaylistStatus constant's name.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Data appended to broadcasts about the results of ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE
	private static final String EXTRA_STATUS = "com.mr.tda.PlaylistManager.extra.STATUS";
	/**
	 * Read from requests too: LOAD and SAVE take the file to read or write here, and EXPAND takes
	 * the file to save to.
	 */
	private static final String EXTRA_FILENAME = "com.mr.tda.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mr.tda.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read only for EXPAND.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mr.tda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Data to be appended to ACTION_LOAD intent for parameters for how to process the request
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mr.tda.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Data to be appended to ACTION_EXPAND intent for parameters for how to process the request

	// resource ids for parallel arrays of file names, titles, descriptions, and track types
	private static final String EXTRA_FILES_RES_ID = "com.mr.tda.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mr.tda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mr.tda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mr.tda.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Timeout for saved playlists
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000; // One day (24 hours)

	/**
	 * Static, so it outlives each service instance, and later EXPAND and SAVE requests start from
	 * the last playlist loaded, expanded or set.
	 */
	private static Playlist currentPlaylist = null; // static in memory data to be passed to activities
	/**
	 * onDestroy reads this on the main thread to decide whether the loader may be cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // latest status, also stored in shared preferences
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy may set its state to
	 * CANCELLED from the main thread.
	 */
	private volatile PlaylistLoader loader; // track loading status
	private volatile PlaylistExpander expander; // track expanding status
	private LocalBroadcastManager broadcastManager; // used to broadcast results to UI

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class. Any LOAD or EXPAND
	 * this instance handles afterwards reports a cancel.
	 */
	private volatile boolean cancelled;

	/**
	 * IntentService needs a no-argument constructor here; the name labels its worker thread.
	 */
	public PlaylistManager() {

		super("PlaylistManager");
	}

	/**
	 * Intent to load playlist file without a maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// The explicit component sends the intent to this service whatever its action.
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 is needed because onHandleIntent falls back to a one-day limit when this
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	/**
	 * Load of playlist from filename.
	 * @param filename Name of file to load playlist from.
	 * @param maxAgeMillis Number of milliseconds to allow playlist to be cached.
	 *                     Pass 0 to accept the playlist regardless of its age.
	 * @return The loaded playlist, or null if it could not be loaded, was cancelled or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		// A new loader for each request, stored in the field before load runs so a cancel from the
		// main thread can reach it.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent reading the file is not counted in the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Both checks are needed: load sets FAILED only when it throws, and a cancel
				// during load returns normally with state CANCELLED and a partial track list.
				if (!loader.isCancelled() && loader.state != PlaylistLoader.LoadState.FAILED) {
					// E.g. a timestamp 25 hours old gives age 90000000, above the one-day limit of
					// 86400000, so the playlist is STALE. A negative age (timestamp in the future)
					// is also STALE, but only when a limit is set.
					long age = now - loader.timestamp;
					// if maxAge is set to 0, the age of this playlist is not checked
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Built from the loader's playlist and shares its track list.
						result = new Playlist(loader, this);
						// FRESH is also set when the age check was skipped with maxAgeMillis 0.
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.playlistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// The stack trace goes to the log; the caller learns only the status.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	public static String getActionPrefix() {

		// Shared by the ACTION_ and BROADCAST_ constants but not by the EXTRA_ keys; keep it in
		// step with them.
		return "com.mr.tda.Audioplayer_1603022357_753cae3b9f.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * Null until a load, an expand or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Save of the given playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if (playlist != null) {
			success = (filename != null) && !"".equals(filename);
			if (success) {
				// SAVE has already set SAVING; this call covers the save that follows an EXPAND,
				// so onDestroy does not cancel it either.
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field, so onDestroy and a cancel request now act on the
				// save. onDestroy leaves it alone only while the status is SAVING.
				loader = new PlaylistLoader(playlist);
				if (loader != null) {
					try {
						// The time recorded here is what a later LOAD measures the file's age
						// from.
						loader.save(this, filename);
						// SAVED is stored before the broadcast, so a receiver calling isSaving
						// gets false.
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
						// Falls through to the ERROR_SAVING report below.
						success = false;
					}
				}
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError copies the current status into the intent, so the status must be set
			// first. A null or empty filename or a null playlist lands here without touching the
			// loader.
			broadcastError(filename, null);
		}
	}

	/**
	 * Save the current status.
	 * @param code The latest status code.
	 */
	private void setStatus(PlaylistStatus code) {

		status = code;
		// Every change is written to preferences because the static isLoading, isSaving and
		// isExpanding checks read the stored value, not this field.
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Notify locally that the playlist has been saved.
	 * @param filename Name of the file the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Only the file name goes out; the playlist saved is the one getCurrentPlaylist returns at
		// this point, both for SAVE and after EXPAND.
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save a status name to the stored preferences.
	 * @param key Key
	 * @param value Value
	 */
	private void saveStatus(String key, PlaylistStatus value) {

		// The same preferences file and key that readStatus reads.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored as the constant's name, which readStatus turns back into a constant with
				// valueOf.
				editor.putString(key, value.name());
				// commit writes synchronously; this runs on the worker thread, not the UI thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 * @param filename The name of the file used for loading or saving, if any.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These static checks read whatever status was stored last. Nothing clears it when the service
	 * stops, so it may come from a request that has ended or was interrupted.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus code = readStatus(context);
		// EXPANDING counts as both loading and saving, since an expand may end with a save.
		return code == PlaylistStatus.LOADING || code == PlaylistStatus.EXPANDING;
	}

	/**
	 * SAVING is set by SAVE and by a save that follows an EXPAND.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus code = readStatus(context);
		return code == PlaylistStatus.SAVING || code == PlaylistStatus.EXPANDING;
	}

	/**
	 * Read the status from the stored preferences.
	 * @return The value read for the status.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Taking a ContextWrapper means an Activity or the Application can ask; both see the same
		// preferences file.
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException when the stored name matches no
				// constant, so renaming or removing a PlaylistStatus constant breaks readers of a
				// value written under the old name.
				result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// All broadcast helpers use this, so no broadcast may be sent before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// cancel a running load, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// Setting the state to CANCELLED is how a running loader is told to stop.
			if (loader != null && (loader.state == PlaylistLoader.LoadState.READY || loader.state == PlaylistLoader.LoadState.RUNNING)) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Tell expander to stop, if there is one
		if (expander != null && (expander.state == PlaylistExpander.ExpandState.READY || expander.state == PlaylistExpander.ExpandState.RUNNING)) {
			// Unlike the loader, the expander is cancelled whatever the status is.
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent, which IntentService may pass when the service is restarted, is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the file name is checked, so isLoading is true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get the one-day limit; 0 disables the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
				// Status goes LOADING then ERROR_LOADING. The error broadcast carries an empty
				// name as given and leaves out a null one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// report a cancelled load as an error
					if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null && expander.isCancelled()))) {
						// A cancel that arrives after loadPlaylist returns still ends as
						// CANCELLED_LOADING, and the loaded playlist is not made current.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					// if loading succeeded, broadcast update to interested listeners
					} else if (playlist != null) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							// The id lets receivers check which playlist getCurrentPlaylist now
							// holds.
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}
					// if loading the playlist failed, broadcast that fact
					} else {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is NOT_FOUND, STALE or ERROR_LOADING, as set in
						// loadPlaylist.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(result);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand playlist from currentPlaylist and broadcast result to interested subscribers
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND only works on the current playlist; without one, from a LOAD or
				// setCurrentPlaylist, it ends with ERROR_EXPANDING and no id.
				final Playlist playlist = PlaylistManager.currentPlaylist;
				if (playlist != null) {
					// Kept for the error broadcasts below, which run even when nothing was built.
					final String playlistId = playlist.id;
					// A missing extra yields id 0, which getStringArray cannot resolve, so callers
					// must supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// save the playlist to disk afterwards if requested
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// handle a cancel request before expanding
					if (cancelled) {
						// Checked before any resource is read; a cancel during building is caught
						// by the check after it.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand or onDestroy can cancel it
							// while the tracks are built.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								/*
								 * Tracks are specified with separate arrays of file names,
								 * titles, descriptions and track types.
								 */
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.baseUrl = playlist.baseUrl;
								// The four arrays are parallel: index i of each describes the same
								// track.
								expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building because a cancel can arrive from the main thread
					// while the expander runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// When a save follows, the stored status then moves on from EXPANDED to
						// SAVING and to SAVED or ERROR_SAVING, so the final status is the save's
						// result.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before listeners are told of
						// it.
						AudioService.playlistExpanded(expandedPlaylist);
						// if expanding succeeded, broadcast update to interested listeners
						if (expandedPlaylist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast for the same reason as after a load.
							currentPlaylist = expandedPlaylist;
							result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(result);
						}
						// Runs only after the expanded broadcast, so listeners hear of the
						// expansion even if the save fails.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					// if expanding the playlist failed, broadcast that fact
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save currentPlaylist
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
				savePlaylist(PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches a load or expand already running on the worker. The flag is volatile for
				// that reason.
				cancelled = true;
				// Marked even while the status is SAVING, unlike in onDestroy. PlaylistLoader.save
				// never reads the state, and it sets DONE when it finishes.
				if (loader != null) loader.state = PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf asks the system to stop the service; onDestroy then runs its own cancel
				// checks as well.
				stopSelf();
			}
		}

		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
