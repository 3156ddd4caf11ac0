/*
 * Runs playlist jobs, one intent at a time on the IntentService worker thread, choosing the job
 * from the intent action: load a stored playlist from a file, expand the current playlist with
 * tracks from string-array resources, or save it to a file. Each job records its progress in the
 * status field and through setStatus in private SharedPreferences, so the static helpers such as
 * isLoading can read it from any Context. Results go out as broadcasts with CATEGORY_DEFAULT, and
 * every failure uses the single error action carrying the status name. The loaded or expanded
 * playlist lives in the static currentPlaylist, which expand and save read, so a load or
 * setCurrentPlaylist has to come first. A cancel intent is acted on in onStartCommand on the main
 * thread, which flags the live store and builder through volatile fields.
 */
package com.dallanor.audiocache;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio61026_PlaylistManager extends IntentService {

  //-------------------
  // private constants 
  //-------------------
  private static final String ACTION_LOAD = "com.dallanor.mor3ba.Audio61026.PlaylistManager.action.LOAD";
  /**
   * Actions are matched with equals in onHandleIntent and onStartCommand; an intent whose action
   * matches none of them does nothing.
   */
  private static final String ACTION_EXPAND = "com.dallanor.mor3ba.Audio61026.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.dallanor.mor3ba.Audio61026.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.dallanor.mor3ba.Audio61026.PlaylistManager.action.CANCEL";

  // Extras
  private static final String EXTRA_FILENAME = "com.dallanor.mor3ba.PlaylistManager.extra.FILENAME";
  /**
   * Ids of string arrays used by expansion; an extra that is absent reads as 0.
   */
  private static final String EXTRA_FILES_RES_ID = "com.dallanor.mor3ba.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.dallanor.mor3ba.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dallanor.mor3ba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dallanor.mor3ba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Maximum age in milliseconds for loaded data; absent means one day, and zero or a negative
   * value turns the age check off.
   */
  private static final String EXTRA_MAX_AGE = "com.dallanor.mor3ba.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Read only when the filename extra is not the empty string; a null filename still lets it be
   * read, and savePlaylist then rejects the save.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dallanor.mor3ba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Shared Prefs
  private static final String PLAYLIST_MGR_PREFS = "com.dallanor.mor3ba.Audio61026.PlaylistManager";
  /**
   * Holds PlaylistStatus.name(); getStatus turns it back with valueOf, so the stored text has to
   * match a constant name exactly.
   */
  private static final String STATUS_KEY = "STATUS";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.dallanor.mor3ba.Audio61026.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   * Sent when a load ends without a playlist; its EXTRA_STATUS carries the reason, such as
   * NOT_FOUND or STALE.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dallanor.mor3ba.Audio61026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dallanor.mor3ba.Audio61026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED = "com.dallanor.mor3ba.Audio61026.PlaylistManager.broadcast.PLAYLIST_SAVED";

  // Error Extras
  private static final String EXTRA_STATUS = "com.dallanor.mor3ba.PlaylistManager.extra.STATUS";
  /**
   * Carries the playlist id on the expanded broadcast and on expansion errors, where no filename
   * is sent.
   */
  private static final String EXTRA_PLAYLIST_ID = "com.dallanor.mor3ba.PlaylistManager.extra.PLAYLIST_ID";

  // Broadcast Actions
  private static final String BROADCAST_ERROR = "com.dallanor.mor3ba.Audio61026.PlaylistManager.broadcast.ERROR";

  //-------------------------
  // private static variables
  //-------------------------
  private static Playlist currentPlaylist;

  //------------------------
  // private member variables
  //-------------------------
  private volatile PlaylistStore store;
  /**
   * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
   * volatile makes the latest store and builder visible there, so a cancel can reach the running
   * job.
   */
  private volatile PlaylistBuilder expander;

  /**
   * Last status set; broadcastError and the not-loaded broadcast read this field, so setStatus has
   * to run before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a cancel intent; nothing in this class sets it back to false, so it stays in effect for
   * later jobs handled by the same instance.
   */
  private volatile boolean cancelled;


  public Audio61026_PlaylistManager() {
    // The name given to IntentService labels its worker thread.
    super(Audio61026_PlaylistManager.class.getSimpleName());
  }

  /**
   * Static, so every instance and caller sees the playlist last stored by a successful load, a
   * successful expansion or setCurrentPlaylist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null unless the stored data loads and is fresh enough. On a cancel the status is left
   * as the caller set it.
   */
  private Playlist loadPlaylist(String filename,
                                long maxAgeMillis)
  {
    Playlist result = null;

    store = new PlaylistStore();

    if (store != null) {

      try {
        // The clock is read before the load, so the time spent loading is not counted in the age.
        long now = System.currentTimeMillis();

        store.load(
            this,
            filename
        );

        // A cancelled load sets no status here; it stays LOADING until onHandleIntent sets
        // CANCELLED_LOADING.
        if (store.isCancelled() || store.hasError()) {
          // Loading was either cancelled or there was an error
          if (store.hasError()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else {
          // Check age of loaded data

          long age = now - store.timestamp;

          // With the default limit of 86,400,000 ms, data stored two hours ago has age 7,200,000
          // and is FRESH; data from 25 hours ago, or a timestamp later than now (negative age), is
          // STALE and null is returned. A limit of 0 or less accepts any age.
          if ( (maxAgeMillis <= 0)
               ||
               ((age >= 0) && (age <= maxAgeMillis)) )
          {
            result = store.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException fe) {
        // A missing file is reported as NOT_FOUND instead of ERROR_LOADING; this catch has to
        // precede the IOException one because FileNotFoundException is its subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Reads the persisted status, so it works from any Context without a reference to the service;
   * with no stored value it returns UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {

    PlaylistStatus ret = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MGR_PREFS, MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains(STATUS_KEY)) {
        ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return ret;
  }


  /**
   * Lets a caller supply the playlist that EXPAND and SAVE will use without running a load.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves only with a non-null playlist and a non-empty filename; that case failing, or save
   * throwing IOException, ends at ERROR_SAVING with an error broadcast carrying the filename,
   * which may be null. Success sets SAVED before the saved broadcast goes out.
   */
  private void savePlaylist(Playlist playlistToSave,
                            String filename)
  {
    boolean saved = false;

    if (    (playlistToSave != null)
         && (filename != null) && (!"".equals(filename)) )
    {
      setStatus(PlaylistStatus.SAVING);

      // The new store replaces the field, so onStartCommand and onDestroy see this save job.
      store = new PlaylistStore(playlistToSave);

      if (store == null) {
        return;
      }

      try {
        store.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        saved = true;

        {
          // Broadcast message

          Intent ok_intent = new Intent();

          ok_intent.setAction(BROADCAST_PLAYLIST_SAVED);
          ok_intent.addCategory(Intent.CATEGORY_DEFAULT);
          ok_intent.putExtra(EXTRA_FILENAME, filename);

          sendBroadcast(ok_intent);
        }
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(
          filename,
          null
      );
    }
  }

  /**
   * Updates the field and the preference together; commit writes synchronously on the worker
   * thread, so getStatus called afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {

    this.status = newStatus;

    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_PREFS, MODE_PRIVATE);

    if (prefs != null) {

      SharedPreferences.Editor edit = prefs.edit();

      if (edit != null) {
        edit.putString(STATUS_KEY, newStatus.name());
        edit.commit();
      }
    }
  }

  /**
   * The status comes from the field, not a parameter, so callers set it first; filename and id are
   * added only when non-null.
   */
  private void broadcastError(String filename,
                              String expanding_playlist_id)
  {
    Intent error_intent = new Intent();

    error_intent.setAction(BROADCAST_ERROR);
    error_intent.addCategory(Intent.CATEGORY_DEFAULT);

    error_intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      error_intent.putExtra(EXTRA_FILENAME, filename);
    }

    if (expanding_playlist_id != null) {
      error_intent.putExtra(EXTRA_PLAYLIST_ID, expanding_playlist_id);
    }

    sendBroadcast(error_intent);
  }


  /**
   * Determine if playlist handler is currently expanding items in the playlist
   */
  static boolean isExpanding(ContextWrapper ctxt) {
    return (getStatus(ctxt) == PlaylistStatus.EXPANDING);
  }

  /**
   * Determine if playlist handler is currently loading or expanding
   */
  static boolean isLoading(ContextWrapper ctxt) {

    // EXPANDING makes both isLoading and isSaving return true.
    PlaylistStatus srv_status = getStatus(ctxt);

    return ( srv_status == PlaylistStatus.LOADING ) || (srv_status == PlaylistStatus.EXPANDING);
  }

  /**
   * Determine if playlist handler is currently saving or expanding
   */
  static boolean isSaving(ContextWrapper ctxt) {

    PlaylistStatus srv_status = getStatus(ctxt);

    return ( srv_status == PlaylistStatus.SAVING ) || (srv_status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {

    // A store still loading or saving is flagged cancelled, unless the recorded status is SAVING,
    // which leaves a save in progress unflagged.
    if ( (status != PlaylistStatus.SAVING)
         && (store != null) && (store.isLoading() || store.isSaving()) )
    {
      // Flag the current loading or saving job to stop
      store.state = JobState.CANCELLED;
    }

    // A builder that is pending as well as one that is running gets cancelled.
    if ( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
      // Stop an expansion that is still in progress

      expander.cancel();
    }

    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService calls this on its worker thread for one queued intent at a time, so load,
    // expand and save never overlap within one instance.
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted first, so isLoading is true for the whole job, including the
        // filename check.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        long maxAgeMillis = intent.getLongExtra(
            EXTRA_MAX_AGE,
            DateUtils.DAY_IN_MILLIS // one day
        );

        // A null or empty filename skips loading and ends at ERROR_LOADING.
        if ( (filename != null) && (!"".equals(filename)) ) {

          Playlist loaded_playlist = loadPlaylist(
              filename,
              maxAgeMillis
          );

          // Cancellation is checked after the load returns, so it wins over any result; the
          // expander check also picks up a builder left cancelled by an earlier expand in this
          // instance.
          if (cancelled || ((store != null) && store.isCancelled())
              || ((expander != null) && expander.isCancelled()) )
          {
            // Cancelled mid load

            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(
                filename,
                null
            );
          }
          else {
            if (loaded_playlist != null) {
              // Loaded playlist OK
              // Broadcast playlist

              if (loaded_playlist != null) {
                // Broadcast notice of new playlist

                Intent ok_intent = new Intent();

                ok_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                ok_intent.addCategory(Intent.CATEGORY_DEFAULT);

                // The shared playlist changes only when one actually loaded; a stale or missing
                // file leaves the previous one in place.
                currentPlaylist = loaded_playlist;

                ok_intent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(ok_intent);
              }
            }
            else {
              // Broadcast not loaded failure

              Intent not_loaded_intent = new Intent();

              not_loaded_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);

              // Carries the status loadPlaylist last set, for example NOT_FOUND or STALE.
              not_loaded_intent.putExtra(EXTRA_STATUS, status.name());

              not_loaded_intent.putExtra(EXTRA_FILENAME, filename);

              sendBroadcast(not_loaded_intent);
            }
          }

        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(
              filename,
              null
          );
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on the shared playlist; with none set, it goes straight to
        // ERROR_EXPANDING and an error broadcast with no id.
        Playlist playlist = currentPlaylist;

        Playlist expanded_playlist = null;

        String playlistId = null;

        if (playlist != null) {
          playlistId = playlist.getId();

          // --[Expansion parameter extras]--

          int filesRsrcId = intent.getIntExtra(
              EXTRA_FILES_RES_ID,
              0
          );

          // An absent id stays 0; a failed array lookup throws Resources.NotFoundException, caught
          // below, and the job then ends at ERROR_EXPANDING.
          int titlesRsrcId = intent.getIntExtra(
              EXTRA_TITLES_RES_ID,
              0
          );

          int descRsrcId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID,
              0
          );

          int typesRsrcId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID,
              0
          );

          String filename = intent.getStringExtra(EXTRA_FILENAME);

          boolean saveAfterExpand = false;

          // A null filename passes this test, so saveAfterExpand can be true with no filename;
          // savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpand = intent.getBooleanExtra(
                EXTRA_SAVE_AFTER_EXPANDING,
                saveAfterExpand
            );
          }

          if (!cancelled) {
            if (playlist != null) {
              Resources res = getResources();

              if (res != null) {

                // The builder goes into the field before its work starts, so a cancel or onDestroy
                // can reach it.
                expander = new PlaylistBuilder(
                    playlist.getId(),
                    playlist.getName()
                );

                if (expander != null) {

                  try {
                    String[] tracks = res.getStringArray(filesRsrcId);

                    String[] titles = res.getStringArray(titlesRsrcId);

                    String[] descriptions = res.getStringArray(descRsrcId);

                    String[] track_types = res.getStringArray(typesRsrcId);

                    // Passes the current playlist's description, author, creation time and cover
                    // art, and the four arrays, to the builder; build() yields the expanded
                    // playlist.
                    expanded_playlist = expander.setDescription(playlist.getDescription())
                        .setAuthor(playlist.getAuthor())
                        .setCreationTime(playlist.getCreatedAt())
                        .setCoverArt(playlist.getCoverArt())
                        .addTracks(
                            tracks,
                            titles,
                            descriptions,
                            track_types
                        )
                        .build();
                  }
                  catch (Resources.NotFoundException e) {
                    // No playlist is built, so the expansion is reported as ERROR_EXPANDING.
                    e.printStackTrace();
                  }
                }
              }
            }
          }
          else {
            // Cancelled before expanding started
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            // This path returns early, so no expanded broadcast or save follows.
            broadcastError(
                null,
                playlist.getId()
            );

            return;
          }

          // A builder cancelled during its work is reported as a cancel even if build returned a
          // playlist.
          if ( (expander != null) && (expander.isCancelled()) ) {
            // Cancelled via Expander

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(
                null,
                playlistId
            );
          }
          else if (expanded_playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (expanded_playlist != null) {
              // Broadcast notice of expanded playlist

              Intent ok_intent = new Intent();

              ok_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              ok_intent.addCategory(Intent.CATEGORY_DEFAULT);

              // The expanded playlist replaces the shared one before the broadcast, so receivers
              // that call getCurrentPlaylist see it.
              currentPlaylist = expanded_playlist;

              ok_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.getId());

              sendBroadcast(ok_intent);
            }

            // The save runs after EXPANDED is set and broadcast, so the status then moves to
            // SAVING and on to SAVED or ERROR_SAVING.
            if (saveAfterExpand) {
              savePlaylist(
                  expanded_playlist,
                  filename
              );
            }
          }
          else {
            // Reached when the resources fail to load, getResources returns null, or build returns
            // null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(
                null,
                playlistId
            );
          }

        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // SAVING is set before any check; savePlaylist replaces it with ERROR_SAVING when the
        // playlist or filename is missing.
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = currentPlaylist;

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(
            playlist,
            filename
        );
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Runs on the main thread before the intent is queued, so a cancel can reach a job that
    // onHandleIntent is still running; the cancel intent is still queued and does nothing there.
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        // Load and expand read these flags when their store or builder call returns, and expand
        // also checks cancelled before it starts.
        cancelled = true;

        if (store != null) {
          store.state = JobState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // stopSelf leads to onDestroy, which also cancels a builder that is still pending or
        // running.
        stopSelf();
      }
    }

    return super.onStartCommand(
        intent,
        flags,
        startId
    );
  }

}
