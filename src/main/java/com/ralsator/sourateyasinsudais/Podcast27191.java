/*
 * Shows a podcast playlist in a RecyclerView and controls its playback, download cache, track-info
 * dialogs and ringtone setting through bound services and local broadcasts. The playlist is either
 * built straight from resource arrays in onCreate or, when it is expandable, requested from
 * Podcast27191_PlaylistManager. The manager answers with broadcasts that PlaylistManagerReceiver
 * turns into the current playlist, hands to AudioService through syncPlaylistWithService and shows
 * through refreshList. onStart binds AudioService and AudioCacheService and registers four
 * receivers, and onStop saves, cancels CacheRefreshTask, unbinds and unregisters them.
 * Context-menu actions travel as group ids from onItemContextMenu to onContextItemSelected.
 */
package com.ralsator.sourateyasinsudais;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Handles the player-control view ids in onClick and receives row clicks and row context-menu
 * requests from PlaylistAdapter; refreshList passes this activity to the adapter's constructor for
 * its listener arguments.
 */
public class Podcast27191 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
  /**
   * Wraps createPlayIntent in a service PendingIntent with flags 0. PendingIntent matching ignores
   * extras, so reusing a request code would hand back an existing PendingIntent that still holds
   * its old track index. onContextItemSelected passes a fresh code from
   * RequestCodeGenerator.next() for each download-and-play request.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String notificationText, int requestCode)
  {
    PendingIntent pendingIntent = null;
    Intent intent = createPlayIntent(context, playlist, trackIndex, notificationText);
    if (intent != null) {
      pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
    }
    return pendingIntent;
  }

  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String notificationText)
  {
    // Targets AudioService explicitly with the PLAY action. Besides the track index, the intent
    // carries the playlist id, the manager's action prefix, an optional title and a PendingIntent
    // wrapping the manager's load request for the saved playlist file.
    Intent intent = new Intent("com.ralsator.sourateyasinsudais.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.ralsator.sourateyasinsudais.extra.TRACK_INDEX", trackIndex);

    // 2 is the same player-type value this activity writes to audioService.playerType wherever it
    // hands its playlist to the service; the two must stay equal.
    intent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYLIST_ID", playlist.id);
    }

    intent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYLIST_MANAGER_PREFIX", 
      Podcast27191_PlaylistManager.getActionPrefix());
    // A null or empty notification text leaves the TITLE extra out entirely, rather than sending
    // an empty string.
    if ((notificationText != null) && (!notificationText.isEmpty()))
    {
      intent.putExtra("com.ralsator.sourateyasinsudais.extra.TITLE", notificationText);
    }

    Intent loadIntent = Podcast27191_PlaylistManager.createLoadIntent(context, "Podcast27191_playlist.json");
    // The nested load PendingIntent gets its own request code, separate from the one the caller
    // uses for the outer play PendingIntent.
    int loadRequestCode = RequestCodeGenerator.next();
    PendingIntent pendingIntent = PendingIntent.getService(context, loadRequestCode, loadIntent, 0);
    intent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

    return intent;
  }

  /**
   * Builds share text for one track and wraps it in R.string.listening_to. With a title, the text
   * is the title, then album, artist and formatted date in parentheses (only the ones present,
   * comma-separated), then a space and the uri. Example: title "Ep 1", artist "Host", no album or
   * date gives "Ep 1 (Host) <uri>". With no title, only the uri is used; a null track yields the
   * format string filled with an empty string.
   */
  private String buildListeningText(AudioItem track)
  {
    String listeningTo = "";
    if (track != null)
    {
      String trackName = track.title;
      // No title: the uri alone becomes the text, and only when it is non-empty; otherwise
      // listeningTo stays empty.
      if ((trackName == null) || (trackName.length() <= 0))
      {
        String trackPath = track.uri;
        if ((trackPath != null) && (trackPath.length() > 0))
          listeningTo = track.uri;
      }
      else {
        String album = track.album;
        String artist = track.artist;
        String date = track.date;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasDate = (date != null) && (date.length() > 0);

        String extraInfo = trackName;
        // Parentheses appear only when at least one of album, artist or date is non-empty. The
        // parts keep the order album, artist, date, and ", " is placed only between parts that
        // exist.
        if ((hasAlbum) || (hasArtist) || (hasDate))
        {
          extraInfo = extraInfo + " (";

          if (hasAlbum)
          {
            extraInfo = extraInfo + album;
            if (hasArtist)
              extraInfo = extraInfo + ", " + artist;
            if (hasDate)
            {
              // The date string goes through DateParser and is shown as an abbreviated date with
              // no time of day (FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL).
              Date parsedDate = DateParser.parse(date);
              extraInfo = extraInfo + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasArtist)
          {
            extraInfo = extraInfo + artist;
            if (hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              extraInfo = extraInfo + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasDate)
          {
            Date parsedDate = DateParser.parse(date);
            extraInfo = extraInfo + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          extraInfo = extraInfo + ")";
        }

        if (extraInfo.length() > 0)
          extraInfo = extraInfo + " ";
        extraInfo = extraInfo + track.uri;
        listeningTo = extraInfo;
      }
    }

    return getString(R.string.listening_to, new Object[] { listeningTo });
  }

  /**
   * Entry point for setting a track as ringtone (kind 1), notification sound (kind 2) or alarm
   * (kind 3). The kind and track index are stored first, because the dialog callbacks and
   * onRequestPermissionsResult read them back later. The kind doubles as the permission request
   * code. When storage permission is already granted, the sound is set at once and the pending
   * pair is cleared.
   */
  private void setRingtoneWithPermission(int kind, int trackIndex)
  {
    this.pendingPermissionType = kind;
    this.pendingTrackIndex = trackIndex;

    int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale is due, the explanation dialog is shown first and the
      // system prompt is only raised from its OK button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Only the positive button goes on to the system prompt; every other outcome drops the
            // pending request.
            case DialogInterface.BUTTON_NEGATIVE:
              Podcast27191.this.pendingPermissionType = -1;
              Podcast27191.this.pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
              // The request code is pendingPermissionType, which equals kind here, so
              // onRequestPermissionsResult can map it back to the ringtone type.
              ActivityCompat.requestPermissions(Podcast27191.this, permissions, Podcast27191.this.pendingPermissionType);
              break;
            default:
              Podcast27191.this.pendingPermissionType = -1;
              Podcast27191.this.pendingTrackIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            Podcast27191.this.pendingPermissionType = -1;
            Podcast27191.this.pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

        // Request codes 1, 2 and 3 are the cases onRequestPermissionsResult handles; any other
        // kind reaches that method's default branch and sets nothing.
        ActivityCompat.requestPermissions(this, permissions, kind);
      }
    }
    else
    {
      // Maps kind to the RingtoneManager type: 1 is RINGTONE, 2 is NOTIFICATION, 3 is ALARM. Any
      // other kind sets nothing but still clears the pending request below.
      switch (kind)
      {
      case 1:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      // Nothing waits on a permission result in this branch, so the pending pair goes back to -1
      // at once.
      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis along
   * as an extra. onCreate passes 0 or one day, and onRestart passes one day. The answer arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED
   * falls back to loadPlaylistFromResources.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis)
  {
    Intent intent = new Intent("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.action.LOAD", null, this, Podcast27191_PlaylistManager.class);
    intent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.FILENAME", "Podcast27191_playlist.json");
    intent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Called when a stream lookup finishes. It clears the pending request at once, so
   * onSaveInstanceState stops saving it, then posts the dialog update to the activity's handler.
   * With no info, or TrackInfo.empty(), only the track title is shown.
   */
  private void showTrackInfo(final AudioItem audioToGet, final TrackInfo info)
  {
    this.pendingTask = null;
    this.pendingItem = null;

    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        public void run() {
          // Drops the "getting track info" progress dialog (id 3) before the result dialog (id 2)
          // is shown, so the next showDialog(3) builds a fresh one.
          Podcast27191.this.removeDialog(3);

          String shoutcast = "";
          // TrackInfo.empty() is compared by identity; it is the value the lookup listener treats
          // as a failed lookup, and it shows the same title-only dialog as a null result.
          if ((info != null) && (info != TrackInfo.empty()))
          {
            String newline = System.getProperty("line.separator");

            String streamTitle = info.getSongTitle();
            // With a current song title, the dialog title is the item title, a blank line, then
            // the song. For example "Radio\n\nSong A"; with no song title, only the item title is
            // shown.
            if (streamTitle.length() > 0)
            {
              String name = audioToGet.title;
              Podcast27191.this.trackInfoTitle = name + newline + newline + streamTitle;
            }
            else
            {
              Podcast27191.this.trackInfoTitle = audioToGet.title;
            }

            // Any non-zero status counts as online.
            boolean online = info.status != 0;
            String streamStatus = Podcast27191.this.getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline);

            int listeners = info.currentListeners;
            int uniqueListeners = info.uniqueListeners;
            int peakListeners = info.peakListeners;
            int maxListeners = info.maxListeners;
            int bitrate = info.bitrate;

            // Builds the five-line stream-status text: online or offline, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each on its own line using
            // the platform line separator.
            shoutcast = streamStatus + newline + Podcast27191.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(listeners), Integer.valueOf(uniqueListeners) }) + newline + Podcast27191.this
              .getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(peakListeners) }) + newline + Podcast27191.this
              .getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(maxListeners) }) + newline + Podcast27191.this
              .getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(bitrate) });
          }
          else
          {
            Podcast27191.this.trackInfoTitle = audioToGet.title;
          }

          Podcast27191.this.trackInfoShoutcast = shoutcast;
          // Streams have no tag data here, so artist, album and year are blanked; onPrepareDialog
          // then hides those rows.
          Podcast27191.this.trackInfoArtist = "";
          Podcast27191.this.trackInfoAlbum = "";
          Podcast27191.this.trackInfoYear = "";
          Podcast27191.this.trackInfoDescription = audioToGet.description;
          // A new result always opens scrolled to the top; only a recreated dialog restores a
          // saved scroll offset.
          Podcast27191.this.trackInfoScrollY = 0;
          Podcast27191.this.showingTrackInfo = true;
          Podcast27191.this.showDialog(2);
          Podcast27191.this.isDifferentFromLastBad(audioToGet.uri);
        }
      });
    }
  }

  /**
   * The same click listener serves OK and Cancel and tells them apart by the which argument; the
   * cancel listener covers back-press and outside touches, which send no button click.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Returns false when the cache service is not bound or the uri is null or empty. Otherwise it
   * checks the local path the cache holds for that track uri (the cache's key) on disk.
   */
  private boolean cacheFileExists(String uri)
  {
    // The field is read once into a local because CacheRefreshTask calls this from its background
    // thread while onStop can set audioCacheService to null on the main thread.
    AudioCacheService cacheService = this.audioCacheService;
    return (cacheService != null) && (uri != null) && (uri.length() > 0)
      && (new File(cacheService.getLocalPath(uri)).exists());
  }

  /**
   * True for any non-null uri other than the last one whose stream lookup returned
   * TrackInfo.empty().
   */
  private boolean isDifferentFromLastBad(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * Used when canWriteSettings() is false, which can only happen on API 23 and later. OK opens the
   * system write-settings screen for this package with request code 50; onActivityResult checks
   * the permission again and continues through setRingtoneWithPermission with the stored kind and
   * index. Cancel or dismissal clears the pending request.
   */
  private void requestWriteSettingsPermission(int kind, int trackIndex)
  {
    this.pendingPermissionType = kind;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Podcast27191.this.pendingPermissionType = -1;
          Podcast27191.this.pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The "package:" uri points the settings screen at this app's own entry; it must match
          // the application id.
          intent.setData(Uri.parse("package:com.ralsator.sourateyasinsudais"));
          Podcast27191.this.startActivityForResult(intent, 50);
          break;
        default:
          Podcast27191.this.pendingPermissionType = -1;
          Podcast27191.this.pendingTrackIndex = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        Podcast27191.this.pendingPermissionType = -1;
        Podcast27191.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.verify();
        // isEqualTo true means the service still holds the playlist this screen had before, so no
        // index remapping runs. When it differs, the service's current track is found in the new
        // copy and selected there.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          // The service holds an unrelated playlist: return here, leaving the service's playlist
          // and player type untouched.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is used directly only when it still points at the service's
          // current item. Otherwise the current item is looked up in the new playlist, first as an
          // item, then by uri alone. Example: service at index 3 whose current item is now fifth
          // in the reloaded list gives index 4.
          if ((trackIndex == -1) || (!AudioItem.isSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())))
          {
            AudioItem currentTrack = this.audioService.getCurrentItem();
            if (currentTrack != null) {
              trackIndex = newPlaylist.indexOfItem(currentTrack);
              if (trackIndex == -1)
                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
            } else {
              trackIndex = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's own current index as loaded.
          if (newPlaylist.isValidIndex(trackIndex))
            newPlaylist.setCurrentIndex(trackIndex);
        }
        // onItemContextMenu reads playerState from the local playlist, so it is copied from the
        // service here.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Runs whenever the service is bound and newPlaylist is non-null, including when the service
      // had no playlist at all.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 2;
    }
  }

  /**
   * statusText is kept for onSaveInstanceState. titleView is looked up lazily and cached; onStop
   * and playTrack reset it to null, which forces a fresh lookup on the next call.
   */
  private void setStatusText(String text)
  {
	this.statusText = text;

    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(text);
  }

  /**
   * Selects the track locally, hands the whole playlist to the service, marks it active and sends
   * a PLAY intent with the index. The item comes from the adapter; with no adapter or no bound
   * service, nothing is sent. If the service is not yet bound, the same intent is also used to
   * bind it.
   */
  private void playTrack(final int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem audioToPlay = null;
    if (adapter != null) {
      audioToPlay = adapter.getItem(index);
    }

    if ((audioToPlay != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setPlaylistActive(true);

      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.ralsator.sourateyasinsudais.extra.TRACK_INDEX", index);

      if (this.audioCacheService != null)
      {
        // A saved playback position from the cache becomes the SEEK_TO extra. A negative result
        // means none is stored, and then no SEEK_TO is sent.
        int seekTo = this.audioCacheService.getProgress(audioToPlay.uri);
        if (seekTo >= 0) {
          intent.putExtra("com.ralsator.sourateyasinsudais.extra.SEEK_TO", seekTo);
        }
      }
      startService(intent);
      // Cleared so the next setStatusText looks up the title view again.
      this.titleView = null;
      // audioBinding marks a bind in progress, so onStop unbinds even if onServiceConnected has
      // not run yet and onStart does not bind twice.
      if (!this.audioBound)
      {
        this.audioBinding = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index with an item, not a live
   * stream, and a phone present unless the type is not RINGTONE. Each failure shows its own toast.
   * On success, SetRingtoneService gets the item, the playlist folder and the type; its answer
   * comes back through SetRingtoneReceiver.
   */
  private void setRingtone(int trackIndex, int type)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem track = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (track != null)
        {
          if (track.trackType.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { ringtoneTypeName(type) }), Toast.LENGTH_LONG)
              .show();
          }
          else if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE))
          {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.ralsator.sourateyasinsudais.SetRingtoneService.AUDIO_ITEM", track);
            serviceIntent.putExtra("com.ralsator.sourateyasinsudais.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            serviceIntent.putExtra("com.ralsator.sourateyasinsudais.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
          }
          else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeName(type) }), Toast.LENGTH_LONG)
        .show();
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts. The shown callers pass only
   * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int type)
  {
    int typeStringId = 0;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE:
      typeStringId = R.string.ringtone; break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeStringId = R.string.notification_sound; break;
    case RingtoneManager.TYPE_ALARM:
      typeStringId = R.string.alarm_sound; break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(typeStringId);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  private static String getAnalyticsEventName() {
    // Always yields "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast27191_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static parentChecker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Starts a fresh expansion of the playlist from the four resource arrays through the playlist
   * manager. A playlist carrying the id, manual advance, shuffle mode, repeat off and the episode
   * activity name is built without fromResources and stored as the manager's current playlist. The
   * resource ids go in the intent, with SAVE_AFTER_EXPANDING set. The refresh spinner starts here
   * and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING error.
   */
  private void loadPlaylistFromResources() {
    Intent intent = new Intent("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27191_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Podcast27191/podcast_playlist_2";
    expander.advanceMode = Playlist.AdvanceMode.MANUAL;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.activityClassName = "com.ralsator.sourateyasinsudais.Podcast27191_Episode";
    Playlist playlist = expander.build();

    // PlaylistManagerReceiver later reads the expanded result back through getCurrentPlaylist.
    Podcast27191_PlaylistManager.setCurrentPlaylist(playlist);

    intent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27191_track_files);
    intent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27191_track_titles);
    intent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27191_track_descriptions);

    intent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27191_track_types);
    intent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.FILENAME", "Podcast27191_playlist.json");
    intent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Attaches the current playlist to the list, creating the adapter on first use and updating the
   * existing one afterwards, then restores the saved scroll position. When both a playlist and the
   * audio service are present, a requested auto-play track starts here. onServiceConnected does
   * the same check, so whichever of the playlist and the service arrives second starts playback.
   */
  private void refreshList() {
    if (this.recyclerView == null) {
      return;
    }

    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
        if (this.audioCacheService != null)
          adapter.setAudioCache(this.audioCacheService);
      }
    }
    restoreScrollPosition();

    if ((this.playlist != null) && (this.audioService != null))
    {
      int indexToPlay = -1;
      if (this.autoPlayTrack >= 0) {
        indexToPlay = this.autoPlayTrack;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Playback starts only if the service is stopped, or paused on a different playlist. A
        // service playing anything, or paused on this same playlist, is left alone, which keeps
        // the user's paused position.
        boolean play = (this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist));
        if (play) {
          playTrack(indexToPlay);
        }
        // Reset so a later refresh, for example after a reload broadcast, does not start the track
        // again.
        this.autoPlayTrack = -1;
      } else if (this.autoPlayPending) {
        indexToPlay = 0;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        boolean play = (this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist));
        if (play) {
          playTrack(indexToPlay);
        }
      } else {
        return;
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Gives the shuffle mode applied to each playlist built or loaded here; as written it returns
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode currentShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Reads "listIndex" from this activity's own preferences (getPreferences) and scrolls there;
   * with nothing saved it scrolls to row 0.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Writes the first fully visible row, plus the playlist's player state name and current index
   * when a playlist exists. It runs from onPause and before a manual refresh, and does nothing
   * until the layout manager exists.
   */
  private void saveListState()
  {
    if (this.layoutManager != null) {
      // NO_POSITION (no row fully visible, for example while the list is empty) is stored as 0.
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          // commit() writes synchronously, so the values are stored before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is bound, a local playlist exists and the service holds the same
   * playlist. AudioServiceReceiver ignores every broadcast when this is false, and next/previous
   * go to the service only when it is true.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    // Below API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime check
    // is needed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, meaning no phone,
    // blocks setting a ringtone.
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    // Requires MEDIA_MOUNTED exactly; a read-only mount (MEDIA_MOUNTED_READ_ONLY) or no storage
    // counts as unavailable.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Receivers are created and registered in onStart only while null and are unregistered and set
   * to null in onStop, so a non-null field means it is registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Delivers the in-process broadcasts from the app's own services; nothing registered through it
   * sees system broadcasts.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * The most recently started cache refresh; onStop cancels it and clears the field.
   */
  private CacheRefreshTask cacheRefreshTask;

  /**
   * Inflated by onCreateDialog(2) and reused; onSaveInstanceState reads the scroll offset from its
   * scroll view.
   */
  private View trackInfoView = null;
  /**
   * The trackInfo fields feed dialog 2 through onPrepareDialog and are saved and restored across
   * recreation; a null or empty text hides that row.
   */
  int trackInfoScrollY;
  String trackInfoTitle = null;
  String trackInfoAlbum = null;
  String trackInfoArtist = null;
  String trackInfoYear = null;
  String trackInfoShoutcast = null;
  String trackInfoDescription = null;
  /**
   * pendingItem is the track whose info is being fetched and pendingTask the running loader. Both
   * are set while dialog 3 is up and cleared when a result arrives or the lookup is cancelled.
   * pendingItem is saved as "GettingTrackInfo" and read back in onCreate, where onPrepareDialog(3)
   * can use it again.
   */
  AudioItem pendingItem = null;
  TrackInfoTask pendingTask = null;

  /**
   * Uri of the last live stream whose lookup returned TrackInfo.empty(). That uri skips the
   * network lookup next time and shows only its title. volatile makes writes visible to reads from
   * any thread.
   */
  volatile String lastBadHtml = null;

  protected LinearLayoutManager layoutManager;
  /**
   * True when the resource playlist needs expanding through the playlist manager; it then decides
   * between load, save and expand requests and building the playlist directly. Saved as
   * "PlaylistIsExpandable".
   */
  private boolean playlistExpandable = false;
  private boolean autoPlayPending = false;
  private boolean retainingConfig = false;
  private int toolbarColor = 0;
  protected RecyclerView recyclerView;
  private MenuItem refreshMenuItem;
  /**
   * A refresh spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
   * starts it once the item is there.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
   */
  private boolean needRefreshAction;
  private String statusText;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi cacheApi;

  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallback passes it to
   * AppInfo.getAppName.
   */
  int themeId = -1;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  /**
   * -1 means no ringtone request is waiting; otherwise the kind (1 to 3) and the track index
   * stored before a permission prompt.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Static, so one checker is shared by all instances of this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Refreshed from the podcast preferences on every onStart.
   */
  private PlayMode playMode = PlayMode.STREAM;

  private Toast toast = null;

  private int lastPosition = -536870913;
  private int lastDuration = -536870913;
  private AudioService audioService;
  /**
   * audioBound turns true in onServiceConnected; audioBinding turns true when bindService is
   * called. onStop unbinds if either is set and resets both.
   */
  private boolean audioBound = false, audioBinding = false;
  /**
   * On connection it takes the service from the binder and, if a local playlist exists, reconciles
   * the two. A service with no or an empty playlist receives the local one. A service on the same
   * playlist has its instance adopted locally and in the adapter, so both sides share one object.
   * A cache refresh and any pending auto-play follow, then the menu is rebuilt.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      Podcast27191.this.audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());

      Podcast27191.this.audioBound = true;
      if ((Podcast27191.this.playlist != null) && (Podcast27191.this.audioService != null))
      {
        Playlist tempPlaylist = Podcast27191.this.audioService.getPlaylist();
        if ((tempPlaylist == null) || (tempPlaylist.size() == 0)) {
          Podcast27191.this.audioService.setPlaylist(Podcast27191.this.playlist);
          Podcast27191.this.audioService.playerType = 2;
          Podcast27191.this.audioService.setPlaylistActive(true);
        }
        else if (Podcast27191.this.playlist.isSamePlaylist(tempPlaylist))
        {
          // From here the activity and the service hold the same Playlist object, so index and
          // player-state changes made by the service are visible here.
          Podcast27191.this.playlist = tempPlaylist;
          Podcast27191.this.audioService.playerType = 2;
          Podcast27191.this.audioService.setPlaylistActive(true);
          PlaylistAdapter adapter = (PlaylistAdapter)Podcast27191.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(tempPlaylist);
          }

        }

        Podcast27191.this.cacheRefreshTask = new CacheRefreshTask();
        if (Podcast27191.this.cacheRefreshTask != null) {
          Podcast27191.this.cacheRefreshTask.execute(new Void[0]);
        }
        if (Podcast27191.this.autoPlayTrack >= 0) {
          Podcast27191.this.playTrack(Podcast27191.this.autoPlayTrack);
          Podcast27191.this.autoPlayTrack = -1;
          Podcast27191.this.autoPlayPending = false;
        } else if (Podcast27191.this.autoPlayPending) {
          Podcast27191.this.playTrack(0);
          Podcast27191.this.autoPlayPending = false;
        }
      }
      // Rebuilding the menu re-runs onPrepareOptionsMenu, whose "go to current track" visibility
      // depends on the service.
      Podcast27191.this.supportInvalidateOptionsMenu();
    }

    // Only the flag is cleared; the audioService field keeps its last reference until onDestroy.
    public void onServiceDisconnected(ComponentName name) {
      Podcast27191.this.audioBound = false;
    }
  };
  /**
   * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is
   * consumed by refreshList or onServiceConnected, whichever can play first.
   */
  private int autoPlayTrack = -1;

  private boolean cacheBound;
  private boolean cacheBinding;
  private AudioCacheService audioCacheService;
  /**
   * On connection the cache service is switched to the shared "audio_cache.dat" and given this
   * screen's own cache file for mergeAndDelete; onStart repeats both calls when already bound. The
   * playlist is then marked active if the service plays it, the adapter gets the cache and a
   * refresh task starts.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      Podcast27191.this.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());

      Podcast27191.this.cacheBound = true;
      Podcast27191.this.audioCacheService.switchTo("audio_cache.dat");
      Podcast27191.this.audioCacheService.mergeAndDelete("Podcast27191_cache.dat");

      if (Podcast27191.this.audioService != null)
      {
        boolean samePlaylist = (Podcast27191.this.playlist != null) && 
          (Podcast27191.this.playlist.isSamePlaylist(Podcast27191.this.audioService.getPlaylist()));
        if (samePlaylist) {
          Podcast27191.this.audioService.setPlaylistActive(true);
        }

      }

      PlaylistAdapter adapter = (PlaylistAdapter)Podcast27191.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setAudioCache(Podcast27191.this.audioCacheService);
      }
      Podcast27191.this.cacheRefreshTask = new CacheRefreshTask();
      if (Podcast27191.this.cacheRefreshTask != null)
        Podcast27191.this.cacheRefreshTask.execute(new Void[0]);
    }

    public void onServiceDisconnected(ComponentName name)
    {
      // cacheApi and the adapter's cache reference are dropped so nothing keeps using the
      // lost service.
      Podcast27191.this.cacheBound = false;
      Podcast27191.this.cacheApi = null;

      PlaylistAdapter adapter = (PlaylistAdapter)Podcast27191.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setAudioCache(null);
    }
  };
  /**
   * Each run shows the current-time view when timeVisible is set and hides it otherwise, then
   * flips the flag, so repeated runs make the time blink.
   */
  private StatusBlinker blinkUpdater = new StatusBlinker(new Runnable()
  {
    public void run() {
      if (Podcast27191.this.currentTimeView != null)
      {
        Podcast27191.this.currentTimeView.setVisibility(Podcast27191.this.timeVisible ? View.VISIBLE : View.INVISIBLE);

        Podcast27191.this.timeVisible = (!Podcast27191.this.timeVisible);
      }
    }
  });
  /**
   * These flags gate context-menu groups 1, 2 and 3 (ringtone, notification, alarm) and group 4
   * (share); all start false.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareEnabled = false;
  private boolean shareMenuVisible = false;
  private boolean timeVisible = false;

  /**
   * Created during construction on the main thread, so runnables posted to it run on the main
   * thread, where dialogs may be changed.
   */
  private final Handler handler = new Handler();
  /**
   * Copies the service position into the seek bar and the time text; a position of -1 shows
   * "0:00". It reposts itself every 1000 ms through the seek bar only while the service is
   * playing, so it stops on pause or once seekBar is cleared in onStop.
   */
  private Runnable positionUpdater = new Runnable()
  {
    public void run() {
      if ((Podcast27191.this.audioService != null) && (Podcast27191.this.seekBar != null))
      {
        int pos = Podcast27191.this.audioService.getPosition();
        if (pos != -1) {
          Podcast27191.this.seekBar.setProgress(pos);

          if (Podcast27191.this.currentTimeView == null) {
            Podcast27191.this.currentTimeView = ((TextView)Podcast27191.this.findViewById(R.id.time_current));
          }
          if (Podcast27191.this.currentTimeView != null)
            Podcast27191.this.currentTimeView.setText(TimeFormat.format(pos));
        }
        else
        {
          Podcast27191.this.seekBar.setProgress(pos);

          if (Podcast27191.this.currentTimeView == null) {
            Podcast27191.this.currentTimeView = ((TextView)Podcast27191.this.findViewById(R.id.time_current));
          }
          if (Podcast27191.this.currentTimeView != null) {
            Podcast27191.this.currentTimeView.setText("0:00");
          }
        }

        if (Podcast27191.this.audioService.isPlaying()) {
          Podcast27191.this.seekBar.postDelayed(Podcast27191.this.positionUpdater, 1000L);
        }
      }
    }
  };
  /**
   * Display rotation captured in onCreate; -1 means no display was available.
   */
  private int rotation = -1;

  /**
   * Static, so it applies to all instances; onItemContextMenu adds download items only when it is
   * true.
   */
  private static boolean downloadAllowed;

  /**
   * Sets up the list, restores saved state, reads the auto-play request and then picks the
   * playlist source. While the manager is idle, an expandable playlist is loaded from the saved
   * file and a plain one is built directly from resources and shown. While the manager is still
   * busy, no new request is sent and only the flags and spinner are restored. Volume, banner ad
   * and rotation setup follow.
   */
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast27191_activity_title);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.themeId == -1) {
      this.themeId = AppInfo.getThemeId(this);
    }
    boolean wasShowingTrackInfo;
    if (icicle != null) {
      // An info lookup still in progress (pendingItem saved) counts as showing track info; that
      // choice sets the load's maximum age to 0 below.
      wasShowingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = wasShowingTrackInfo;
      this.lastBadHtml = icicle.getString("LastBad7Html");
      this.pendingItem = icicle.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        wasShowingTrackInfo = true;
      }
      this.trackInfoTitle = icicle.getString("TrackInfoTitle");
      this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
      this.trackInfoArtist = icicle.getString("TrackInfoArtist");
      this.trackInfoYear = icicle.getString("TrackInfoYear");
      this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = icicle.getString("TrackInfoDescription");
      this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

      this.statusText = icicle.getString("StatusText");
      if (this.statusText != null) {
        // Puts the saved status text back into the title view.
        setStatusText(this.statusText);
      }

      this.progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
    }
    else {
      wasShowingTrackInfo = false;
    }

    Intent thisIntent = getIntent();
    if ((thisIntent != null) && (icicle == null)) {
      // -1 means the launching intent asks for no particular track. A recreated screen has played
      // it already.
      this.autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
      thisIntent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;

    // When the manager reports a load or expansion already running, no second request is sent; the
    // running one's broadcast is awaited.
    if (!Podcast27191_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27191_track_types, R.array.Podcast27191_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // 0 replaces the one-day limit when track info was open before
        // recreation.
        long maxAgeMillis = (this.showingTrackInfo) || (wasShowingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
        loadPlaylistWithMaxAge(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast27191/podcast_playlist_2";
        Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Podcast27191_track_files, R.array.Podcast27191_track_titles, R.array.Podcast27191_track_descriptions, R.array.Podcast27191_track_types);
        loadedExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
        loadedExpander.shuffleMode = currentShuffleMode();
        loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
        loadedExpander.activityClassName = "com.ralsator.sourateyasinsudais.Podcast27191_Episode";

        this.playlist = loadedExpander.build();
        refreshList();
      }

    }
    else {
      // With no saved state the flags are recomputed from the resources; after recreation they
      // already came from the bundle.
      if (icicle == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27191_track_types, R.array.Podcast27191_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Podcast27191_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      this.rotation = display.getRotation();
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Keys here must match those read in onCreate exactly, including "LastBad7Html". The scroll
   * offset is only read while the info dialog is showing and its view exists; otherwise no offset
   * is saved and onCreate defaults it to 0.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds AudioService with the START action and player type 2, and starts and binds
   * AudioCacheService; each only when not already bound or binding. A bound cache service is
   * instead switched back to the shared cache file. Then it registers the cache, audio, ringtone
   * and playlist-manager receivers, each only if not already registered.
   */
  public void onStart()
  {
    super.onStart();
    Context context = getApplicationContext();

    this.playMode = PodcastPreferences.getDefaultPlayMode(this);

    if ((!this.audioBound) && (!this.audioBinding)) {
      this.audioBinding = true;
      Intent intent = new Intent("com.ralsator.sourateyasinsudais.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE", 2);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    if ((!this.cacheBound) && (!this.cacheBinding)) {
      this.cacheBinding = true;
      Intent intent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.START", null, context, AudioCacheService.class);

      // Starting the cache service before binding keeps it running after onStop unbinds, since a
      // started service lives until it is stopped.
      startService(intent);
      bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((this.cacheBound) && (this.audioCacheService != null))
    {
      this.audioCacheService.switchTo("audio_cache.dat");
      this.audioCacheService.mergeAndDelete("Podcast27191_cache.dat");
    }

    if (this.audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DELETED");

      filter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.LOADED");
      filter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
      }
    }

    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinsudais.broadcast.STATE_CHANGED");
      filter.addAction("com.ralsator.sourateyasinsudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ralsator.sourateyasinsudais.broadcast.POSITION_CHANGED");
      filter.addAction("com.ralsator.sourateyasinsudais.broadcast.TRACK_CHANGED");
      filter.addAction("com.ralsator.sourateyasinsudais.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinsudais.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralsator.sourateyasinsudais.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
    }
  }

  public void onPause()
  {
    super.onPause();
    // The list position and player state are written here, the last callback that is always
    // reached before the activity can be killed on older platforms.
    saveListState();
    this.retainingConfig = false;
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. Then it
   * cancels the refresh task, unbinds both services and unregisters all four receivers. Cached
   * views are dropped and the spinner is stopped.
   */
  public void onStop()
  {
    super.onStop();

    if ((this.playlistExpandable) && (!Podcast27191_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheRefreshTask != null) {
      this.cacheRefreshTask.cancel(true);
      this.cacheRefreshTask = null;
    }
    if ((this.audioBound) || (this.audioBinding)) {
      unbindService(this.audioConnection);
      this.audioBound = false;
      this.audioBinding = false;
    }

    // The adapter drops its cache reference before the service is unbound below.
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setAudioCache(null);
    }

    // Called while audioCacheService still holds the live service; it is set to null only in the
    // unbind block after this.
    AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);

    if ((this.cacheBound) || (this.cacheBinding)) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBinding = false;
      this.audioCacheService = null;
    }

    if (this.audioCacheServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * On return from stop, an expandable playlist is refreshed according to the manager's stored
   * status: EXPANDED re-expands from resources, SAVED reloads the file with a one-day maximum age,
   * and any other status requests nothing.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Podcast27191_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        loadPlaylistFromResources();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
      }

    }

  }

  public void onResume()
  {
    super.onResume();
  }

  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    // Share is pinned to the toolbar with its icon only when shareMenuVisible; otherwise it is
    // removed from the menu.
    if (this.shareMenuVisible)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }if (this.needRefreshAction) {
      // The refresh item is remembered for start/stopRefreshAnimation; a spinner requested before
      // the menu existed starts now.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Passes the inflater and menu to the superclass's three-argument variant.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  public boolean onOptionsItemSelected(MenuItem menuitem)
  {
    boolean handled = false;
    switch (menuitem.getItemId())
    {
    // Opens the episode screen for the current track only when the service is playing this
    // playlist and an index is selected; the same rule drives this item's visibility in
    // onPrepareOptionsMenu.
    case R.id.goto_current_track:
      boolean haveTrack = (this.playlist != null) && (this.audioService != null);
      int currentTrackIndex = -1;
      if (haveTrack)
      {
        boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        currentTrackIndex = this.playlist.getCurrentIndex();
        haveTrack = isPlayingThisPlaylist;
      }

      if ((!haveTrack) || (currentTrackIndex == -1)) {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      else {
        Intent episodeIntent = new Intent(this, Podcast27191_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
        // The playlist is published as the manager's current playlist before the episode screen
        // opens, as onItemClick does.
        Podcast27191_PlaylistManager.setCurrentPlaylist(this.playlist);
        startActivity(episodeIntent);
      }
      handled = true;
      break;
    case R.id.preferences:
      Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
      startActivity(preferencesIntent);
      handled = true;
      break;
    case R.id.refresh:
      // The list position is saved before the playlist is expanded again from resources.
      saveListState();
      loadPlaylistFromResources();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.share:
      String sharemsg = "";
      // Share text prefers the service's now-playing text plus the current item's uri. Without a
      // track in the service, the local current item is used through buildListeningText. Failing
      // both, the text names the app.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String trackTitle = this.audioService.getNowPlayingText();
        // The R.string.no_track placeholder is never shared as a title.
        if ((trackTitle != null) && (trackTitle.length() > 0) && 
          (!trackTitle.equals(getString(R.string.no_track))))
          sharemsg = getString(R.string.listening_to, new Object[] { trackTitle });
        AudioItem currentTrack = this.audioService.getCurrentItem();
        if (currentTrack != null) {
          String path = currentTrack.uri;
          if (sharemsg.length() > 0)
            sharemsg = sharemsg + " ";
          sharemsg = sharemsg + path;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        AudioItem currentTrack = this.playlist.getCurrentItem();
        sharemsg = buildListeningText(currentTrack);
      }

      if (sharemsg.length() == 0) {
        sharemsg = getString(R.string.listening_to, new Object[] {
          AppInfo.getAppName(this, this.themeId) });
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, sharemsg);
      startActivity(intent);
      handled = true;
      break;
    // Menu repeat choices apply the mode without a toast (null text).
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }break;
    case R.id.shuffle_mode_off:
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      break;
    case R.id.shuffle_mode_on:
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      break;
    case R.id.stop:
      // Stop is always reported handled, even with no service bound.
      if (this.audioService != null) {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;
    default:
      break;
    }

    // Items not handled above, including the shuffle choices, go to the superclass.
    if (!handled)
      handled = super.onOptionsItemSelected(menuitem);

    return handled;
  }

  /**
   * Applies the repeat mode to the service and the local playlist and stores its name under
   * "REPEAT_MODE" in a named preferences file, not this activity's getPreferences file. A
   * non-empty text is shown in a single reused Toast, so quick repeated taps replace the message
   * instead of queueing new toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.ralsator.sourateyasinsudais.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((text != null) && (text.length() > 0))
      if (text != null) {
        if (text.length() > 0) {
          if (this.toast == null)
          {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
          }
        }
      }
  }

  /**
   * Request code 50 comes from requestWriteSettingsPermission. resultCode is not consulted; the
   * permission is checked again. When granted, the stored request continues, and may still raise
   * the storage prompt; when refused, the pending request is dropped.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case 50:
      boolean success = canWriteSettings();
      if (!success) {
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
      }
      else if ((this.pendingPermissionType != -1) && (this.pendingTrackIndex != -1)) {
        setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
      }
      break;
    default:
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Codes 1 to 3 are the kinds used as request codes by setRingtoneWithPermission. A grant sets
   * the sound for the stored track, and a denial or empty result sets nothing. The pending request
   * is cleared afterwards in every case, including codes passed to the superclass.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingPermissionType = -1;
    this.pendingTrackIndex = -1;
  }

  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      // Same test as the goto_current_track handler: the service must hold this playlist and a
      // current index must be set.
      boolean haveTrack = (this.playlist != null) && (this.audioService != null);
      int currentTrackIndex = -1;
      if (haveTrack) {
        boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        currentTrackIndex = this.playlist.getCurrentIndex();

        haveTrack = isPlayingThisPlaylist;
      }

      item.setVisible(((haveTrack) && (currentTrackIndex != -1)));
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Each context menu item carries the track position as its item id and the action as its group
   * id, both set in onItemContextMenu. The group numbers here must stay in step with the ones
   * added there. Groups 0, 5 and 7 to 10 are not handled here, so they fall through to the
   * superclass.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean isHandled = false;

    int itemIndex = item.getItemId();
    // A -1 item id carries no track, so such items skip every group and go straight to the
    // superclass.
    if (itemIndex != -1)
    {
      switch (item.getGroupId()) {
      case 0:
        break;
      case 1:
        // Ringtone, notification and alarm first need WRITE_SETTINGS on API 23 and later, then
        // storage permission. Example: without WRITE_SETTINGS, the dialog opens the settings
        // screen, onActivityResult(50) calls setRingtoneWithPermission, which may prompt for
        // storage, and onRequestPermissionsResult finally calls setRingtone.
        if (this.ringtoneAllowed) {
          if (canWriteSettings())
            setRingtoneWithPermission(1, itemIndex); else
            requestWriteSettingsPermission(1, itemIndex);
        }
        // Reported handled even when the feature is off, so the superclass never sees these
        // groups.
        isHandled = true;
        break;
      case 2:
        if (this.notificationAllowed) {
          if (canWriteSettings())
            setRingtoneWithPermission(2, itemIndex); else
            requestWriteSettingsPermission(2, itemIndex);
        }
        isHandled = true;
        break;
      case 3:
        if (this.alarmAllowed) {
          if (canWriteSettings())
            setRingtoneWithPermission(3, itemIndex); else
            requestWriteSettingsPermission(3, itemIndex);
        }
        isHandled = true;
        break;
      case 4:
        if (this.shareEnabled) {
          Intent intent = null;
          String listeningTo = "";
          if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(itemIndex);
            if (selectedItem != null) {
              listeningTo = buildListeningText(selectedItem);
              if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, new Object[] {
                  AppInfo.getAppName(this, this.themeId) });
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null)
            startActivity(intent);
        }
        isHandled = true;
        break;
      case 5:
        break;
      case 6:
        if (this.playlist != null) {
          AudioItem infoItem = this.playlist.getItem(itemIndex);
          if (infoItem != null) {
            // pendingItem must be set before showDialog(3), because onPrepareDialog(3) reads it to
            // start the lookup.
            this.pendingItem = infoItem;
            showDialog(3);
          }
        }
        isHandled = true;
        break;
      case 7:
        break;
      case 8:
        break;
      case 9:
        break;
      case 10:
        break;
      case 11:
        if (this.playlist != null) {
          AudioItem audioToPlay = this.playlist.getItem(itemIndex);

          if ((audioToPlay != null) && (audioToPlay.isRemote()) && 
            (!audioToPlay.trackType.isLiveStream()))
          {
            // Download and play, for remote non-live tracks only. The play PendingIntent gets a
            // fresh request code so it cannot merge with another track's. The bound cache service
            // starts the download directly; when it is unbound, a DOWNLOAD intent with AUTOPLAY
            // and the same PendingIntent goes through startService instead.
            int requestCode = RequestCodeGenerator.next();
            PendingIntent pendingIntent = Podcast27191.createPlayPendingIntent(this, this.playlist, itemIndex, audioToPlay.title, requestCode);
            if (pendingIntent != null)
            {
              if (this.audioCacheService != null) {
                this.audioCacheService.startDownload(audioToPlay.uri, false, true, pendingIntent);
              }
              else
              {
                Context context = getApplicationContext();
                Intent downloadIntent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);

                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", audioToPlay.uri);
                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }

              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
            else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

          }

        }
        isHandled = true;
        break;
      case 12:
        if (this.playlist != null) {
          AudioItem audioToDownload = this.playlist.getItem(itemIndex);

          if ((audioToDownload != null) && (audioToDownload.isRemote()) && 
            (!audioToDownload.trackType.isLiveStream()))
          {
            // Download only, for remote non-live tracks, through the bound service or an explicit
            // DOWNLOAD intent with AUTOPLAY false.
            if (this.audioCacheService != null) {
              this.audioCacheService.download(audioToDownload.uri, false);
            }
            else
            {
              Context context = getApplicationContext();
              Intent downloadIntent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);

              downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", audioToDownload.uri);
              downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }

          }

        }
        isHandled = true;
        break;
      case 13:
        // Cancelling needs the bound cache service; there is no intent fallback, so nothing
        // happens while it is unbound.
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem audioToDownload = this.playlist.getItem(itemIndex);
          if (audioToDownload != null) {
            this.audioCacheService.cancelDownload(audioToDownload.uri);
          }

        }

        isHandled = true;
        break;
      case 14:
      // Stream (14) and play (15) both go through playTrack, which resumes from any saved cache
      // progress.
      case 15:
        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        isHandled = true;
        break;
      case 16:
        // Pause is sent only when this row is the service's current track on this same playlist,
        // and the playlist is marked active first.
        if ((this.audioService != null) && (this.playlist != null) && 
          (this.playlist
          .isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex)))
        {
          this.audioService.playerType = 2;
          this.audioService.setPlaylistActive(true);
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }

        isHandled = true;
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && 
          (this.playlist
          .isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex)))
        {
          this.audioService.playerType = 2;
          this.audioService.setPlaylistActive(true);
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        isHandled = true;
        break;
      // Rewind: on the playing track the service seeks to 0 and the saved progress is reset when
      // the cache is bound. On another track, only the saved progress is reset, and only with the
      // cache bound. The list redraws only when something was reset.
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean doClear = false;
          boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService
            .getPlaylist());
          if ((samePlaylist) && (this.playlist.isCurrentIndex(itemIndex)))
          {
            this.audioService.playerType = 2;
            this.audioService.setPlaylistActive(true);
            this.audioService.seekTo(0);
            doClear = true;
            if (this.audioCacheService != null)
              this.audioCacheService.setProgress(this.playlist.getCacheKey(itemIndex), 0);
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setProgress(this.playlist.getCacheKey(itemIndex), 0);
            doClear = true;
          }

          if (doClear)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        isHandled = true;
        break;
      case 19:
        if (this.playlist != null)
        {
          // Deletes the cached file through the bound service or a DELETE intent; the resulting
          // DELETED broadcast shows a toast when the uri is in this playlist.
          AudioItem audioToDelete = this.playlist.getItem(itemIndex);
          if (audioToDelete != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(audioToDelete.uri);
            }
            else
            {
              Context context = getApplicationContext();
              Intent deleteIntent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.DELETE", null, context, AudioCacheService.class);

              deleteIntent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", audioToDelete.uri);
              startService(deleteIntent);
            }
          }
        }
        isHandled = true;
      }

    }

    if (!isHandled) {
      isHandled = super.onContextItemSelected(item);
    }

    return isHandled;
  }

  /**
   * Publishes the local playlist as the manager's current playlist and asks the manager to write
   * it to the playlist file; the resulting PLAYLIST_SAVED broadcast triggers nothing here.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.action.SAVE", null, this, Podcast27191_PlaylistManager.class);
    intent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.FILENAME", "Podcast27191_playlist.json");
    Podcast27191_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    ProgressDialog progress;
    switch (id)
    {
    // Dialog 2 is built once and kept by the activity; onPrepareDialog refills its rows on each
    // showing. OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
    // it.
    case 2:
      LayoutInflater factory = LayoutInflater.from(this);
      this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      dialog = builder.setTitle(R.string.track_info_dialog_title)
        .setView(this.trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          Podcast27191.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          Podcast27191.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      progress = new ProgressDialog(this);
      dialog = progress;
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      // Cancelling the progress dialog stops the running lookup and removes the dialog, so a late
      // result finds no pending task; with no task running, cancelling only closes the dialog.
      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog) {
          if (Podcast27191.this.pendingTask != null) {
            Podcast27191.this.pendingTask.cancel(true);
            Podcast27191.this.pendingTask = null;
            Podcast27191.this.pendingItem = null;
            Podcast27191.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2: the title falls back to R.string.track_has_no_title. Each optional row (heading,
    // divider line, text) for artist, album, year, stream status and description is visible only
    // when its text is non-empty and GONE otherwise.
    if (id == 2) {
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String title = this.trackInfoTitle;
          if ((title == null) || (title.length() <= 0))
            title = getString(R.string.track_has_no_title);
          titleText.setText(title);
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View streamHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View streamLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView streamText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (streamHeading != null)
            streamHeading.setVisibility(View.VISIBLE);
          if (streamLine != null)
            streamLine.setVisibility(View.VISIBLE);
          if (streamText != null) {
            streamText.setText(this.trackInfoShoutcast);
            streamText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (streamHeading != null)
            streamHeading.setVisibility(View.GONE);
          if (streamLine != null)
            streamLine.setVisibility(View.GONE);
          if (streamText != null) {
            streamText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                // Posted so the scroll runs after the dialog's layout pass; before layout the
                // scroll view has no content height and the offset would be lost.
                public void run() {
                  scrollView.scrollTo(0, Podcast27191.this.trackInfoScrollY);
                }
              });
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      // Dialog 3: chooses the lookup for pendingItem. Live streams use TrackInfoLoader unless
      // their uri matches the last failed one. Other tracks read tags, from the asset file or from
      // the remote uri. With no pending item, the dialog is simply removed.
      final AudioItem audioToGetInfo = this.pendingItem;
      if (audioToGetInfo != null) {
        if (audioToGetInfo.trackType.isLiveStream())
        {
          if (isDifferentFromLastBad(audioToGetInfo.uri))
          {
            this.pendingItem = audioToGetInfo;
            TrackInfoListener listener = new TrackInfoListener()
            {
              public void trackInfoReceived(TrackInfo info)
              {
                // An empty result records this uri as bad, so the next request for it skips the
                // network lookup.
                if (info == TrackInfo.empty()) {
                  Podcast27191.this.lastBadHtml = audioToGetInfo.uri;
                }
                Podcast27191.this.showTrackInfo(audioToGetInfo, info);
              }
            };
            TrackInfoLoader task = new TrackInfoLoader(listener);
            this.pendingTask = task;
            task.execute(new String[] { audioToGetInfo.uri });
          }
          else
          {
            // A uri that failed last time shows the title-only dialog at once.
            showTrackInfo(audioToGetInfo, TrackInfo.empty());
          }
        }
        else
        {
          this.pendingItem = audioToGetInfo;
          TagInfoListener metadataListener = new TagInfoListener()
          {
            public void tagsReceived(AudioItem tags)
            {
              // null tags means none could be read: every field is then treated as empty.
              if (tags == null) tags = new AudioItem();
              String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
              Podcast27191.this.removeDialog(3);
              Podcast27191.this.pendingTask = null;
              Podcast27191.this.pendingItem = null;

              // The tag title wins when present; otherwise the playlist's title for the item is
              // used.
              Podcast27191.this.trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioToGetInfo.title;
              Podcast27191.this.trackInfoAlbum = album;
              Podcast27191.this.trackInfoArtist = artist;
              Podcast27191.this.trackInfoYear = year;
              Podcast27191.this.trackInfoShoutcast = "";
              Podcast27191.this.trackInfoDescription = audioToGetInfo.description;
              Podcast27191.this.trackInfoScrollY = 0;

              Podcast27191.this.showingTrackInfo = true;
              Podcast27191.this.showDialog(2);
            }
          };
          if (audioToGetInfo.isAsset())
          {
            AssetInfoLoader assetTask = new AssetInfoLoader(metadataListener);
            this.pendingTask = assetTask;
            try {
              String path = audioToGetInfo.uri;
              String folder = this.playlist.folder;
              // Asset paths are prefixed with the playlist folder. Example: folder "audio" and uri
              // "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder uses the uri as it stands.
              if ((folder != null) && (!"".equals(folder))) {
                path = folder + "/" + path;
              }
              AssetFileDescriptor afd = getAssets().openFd(path);

              assetTask.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException e) {
              e.printStackTrace();
              this.pendingTask = null;
              this.pendingItem = null;
              if (this.handler != null)
              {
                this.handler.post(new Runnable()
                {
                  public void run() {
                    Podcast27191.this.removeDialog(3);
                  }
                });
              }
            }
          }
          else {
            RemoteInfoLoader remoteTask = new RemoteInfoLoader(metadataListener);
            this.pendingTask = remoteTask;
            remoteTask.execute(new String[] { audioToGetInfo.uri });
          }
        }
      }
      else if (this.handler != null)
      {
        this.handler.post(new Runnable()
        {
          public void run() {
            Podcast27191.this.removeDialog(3);
          }
        });
      }
    }
  }

  public void onDestroy()
  {
    // Cancels any running info lookup so its result is not delivered to a destroyed activity.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;

    super.onDestroy();
  }

  protected void onToolbarSwatchReady(int paletteColor, int foregroundColor) {
    // -1 means no palette colour; the previous toolbar colour is kept.
    if (paletteColor != -1) {
      this.toolbarColor = paletteColor;
    }
  }

  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected void onUserLeaveHint() {
  }

  @Override
  public void onItemContextMenu(ContextMenu menu, int position)
  {
    // Rows are added only for a valid index, and only while the cache service is bound, except
    // share. Each item's group id is the action and its item id the row position. Remote non-live
    // tracks not yet cached get download, cancel, stream, pause, stop and rewind entries. Cached
    // or non-downloadable tracks get play, pause, stop, rewind and delete, driven by the
    // playlist's stored player state.
    if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
      AudioItem track = this.playlist.getItem(position);
      if (track != null)
        menu.setHeaderTitle(track.title);
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      boolean canCache = this.audioCacheService != null;
      if (canCache) {
        boolean supportsDownload = (track != null) && (track.isRemote()) && 
          (!track.trackType.isLiveStream());

        if (supportsDownload) {
          boolean alreadyDownloaded = this.audioCacheService.isCached(track.uri);
          if (!alreadyDownloaded)
          {
            if (downloadAllowed) {
              String url = track.uri;
              CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
              if (this.audioCacheService != null)
                status = this.audioCacheService.getStatus(url);
              // Download entries are offered only when the entry is not QUEUED, DOWNLOADING,
              // DOWNLOADED or PLAYING.
              boolean isNotLocked = (status != CacheItem.CacheStatus.QUEUED) && 
                (status != CacheItem.CacheStatus.DOWNLOADING) && 
                (status != CacheItem.CacheStatus.DOWNLOADED) && 
                (status != CacheItem.CacheStatus.PLAYING);
              if (isNotLocked) {
                // Download-and-play is also withheld while the track is STREAMING; plain download
                // is still offered.
                if (this.audioCacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING)
                  menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
              }
            }
            String url = track.uri;
            boolean isDownloading = (this.audioCacheService != null) && 
              (this.audioCacheService
              .getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);
            if (isDownloading) {
              menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
            if (this.audioCacheService != null)
              status = this.audioCacheService.getStatus(url);
            // Stream is withheld while the entry is STREAMING, DOWNLOADING, DOWNLOADED or PLAYING.
            boolean isNotLocked = (status != CacheItem.CacheStatus.STREAMING) && 
              (status != CacheItem.CacheStatus.DOWNLOADING) && 
              (status != CacheItem.CacheStatus.DOWNLOADED) && 
              (status != CacheItem.CacheStatus.PLAYING);
            if (isNotLocked)
              menu.add(14, position, 0, R.string.audio_context_menu_stream);
            boolean samePlaylist = (this.audioService != null) && 
              (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
            boolean isCurrentTrack = (samePlaylist) && (this.playlist.isCurrentIndex(position));

            // For the current track, the live service state decides: pause while playing; stop,
            // plus rewind when the position is past 0, while playing or paused.
            if ((isCurrentTrack) && (this.audioService.isPlaying())) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if ((isCurrentTrack) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
            {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
              int audioProgress = this.audioService != null ? this.audioService.getPosition() : 0;
              if (audioProgress > 0)
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            else {
              // For any other row, rewind appears only when the cache holds a saved position
              // greater than 0.
              int progress = this.audioCacheService.getProgress(track.uri);
              if (progress > 0)
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else
          {
            boolean samePlaylist = (this.audioService != null) && 
              (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
            boolean isCurrentTrack = (samePlaylist) && (this.playlist.isCurrentIndex(position));
            AudioService.PlaybackState state = this.playlist.playerState;
            // Play is offered for every row except the current one while its state is Playing.
            if ((!isCurrentTrack) || (state != AudioService.PlaybackState.Playing))
            {
              menu.add(15, position, 0, R.string.audio_context_menu_play);
            }

            if (isCurrentTrack) {
              if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
              {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
              }
              // Stop appears for the current track in any state except Stopped, including Paused
              // and Preparing.
              if (state != AudioService.PlaybackState.Stopped) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
              }
              int audioProgress = 0;
              if (this.audioService != null)
                audioProgress = this.audioService.getPosition();
              if (audioProgress > 0)
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            } else {
              int progress = this.audioCacheService.getProgress(track.uri);
              if (progress > 0)
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);

            }

            if ((track != null) && (this.audioCacheService.isCached(track.uri)))
              menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
        else
        {
          boolean samePlaylist = (this.audioService != null) && 
            (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
          boolean isCurrentTrack = (samePlaylist) && (this.playlist.isCurrentIndex(position));
          AudioService.PlaybackState state = this.playlist.playerState;
          if ((!isCurrentTrack) || (state != AudioService.PlaybackState.Playing))
          {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }

          if (isCurrentTrack) {
            if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
            {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            int audioProgress = 0;
            if (this.audioService != null)
              audioProgress = this.audioService.getPosition();
            if (audioProgress > 0)
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          } else {
            int progress = this.audioCacheService.getProgress(track.uri);
            if (progress > 0)
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);

          }

          if ((track != null) && (this.audioCacheService.isCached(track.uri))) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }

      // Share is added whenever enabled, even with no cache service bound.
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onItemClick(int index) {
    // A negative index is ignored.
    if (index < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast27191_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);

    // The playlist is published before the episode screen opens; the intent goes to
    // AdLoader.showInterstitial wrapped in an ActivityStarter instead of being started here.
    Podcast27191_PlaylistManager.setCurrentPlaylist(this.playlist);
    AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the banner into the content ad layout again once the superclass reports the delayed ad
    // load.
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
  }

  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }

    switch (view.getId())
    {
    // Stop, pause and play go to the service whenever it is bound. Play first hands over this
    // playlist and sends its current index, or 0 without a playlist.
    case R.id.stop:
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      break;
    case R.id.next:
      // Next and previous go to the service only when it plays this playlist. Otherwise the local
      // current index moves, with nothing played, and the list redraws.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

        startService(intent);
      } else if (this.playlist != null) {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

      break;
    case R.id.pause:
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

        startService(intent);
      }

      break;
    case R.id.play:
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.TRACK_INDEX", this.playlist != null ? 
          this.playlist.getCurrentIndex() : 0);

        intent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE", 2);
        startService(intent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }

      break;
    case R.id.indicator_shuffle:
      if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

        String shuffle_status = getString(R.string.audio_shuffle_is_on);
    
      }
      else {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        String shuffle_status = getString(R.string.audio_shuffle_is_off);
      
      }
      break;
    case R.id.indicator_repeat:
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
      // time; with no playlist, it starts from OFF.
      Playlist.RepeatMode currentRepeat = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      String repeat_status;
      switch (currentRepeat) {
      case OFF:
        repeat_status = getString(R.string.repeating_current_song);
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  repeat_status);
        break;
      case ONE_TRACK:
        repeat_status = getString(R.string.repeating_all_songs);
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  repeat_status);
        break;
      case ALL_TRACKS:
        repeat_status = getString(R.string.repeat_is_off);
        setRepeatMode(Playlist.RepeatMode.OFF,  repeat_status);
        break;
      default:
        break;
      }
      break;
    case R.id.prev:
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

        startService(intent);
      } else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * With the refresh item present, its action view becomes the progress layout. Otherwise
   * progressWhenReady remembers the request. Example: onCreate calls this before the menu exists,
   * so the flag is set and onCreateOptionsMenu starts the spinner later.
   */
  private void startRefreshAnimation() {
    boolean setPending = true;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      setPending = false;
    }
    this.progressWhenReady = setPending;
  }

  private void stopRefreshAnimation() {
    // Restores the refresh icon if the item exists and drops any remembered request, so a later
    // menu rebuild does not start the spinner.
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
    this.progressWhenReady = false;
  }

  /**
   * Reconciles cache entries for every track of the playlist off the main thread and returns
   * whether anything changed; onPostExecute redraws the list only when not cancelled and something
   * changed. With the audio service bound, it also queues downloads, demotes stale PLAYING or
   * STREAMING entries to STOPPED and records the current track's state.
   */
  final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
  {
    public CacheRefreshTask()
    {
    }

    protected void onCancelled()
    {
    }

    protected Boolean doInBackground(Void[] params)
    {
      boolean hasChanges = false;
      // Taken once, as onStop and onDestroy drop the screen's references while this loop may
      // still run.
      AudioCacheService audioCacheService = Podcast27191.this.audioCacheService;
      AudioService audioService = Podcast27191.this.audioService;
      if ((Podcast27191.this.playlist != null) && (audioCacheService != null))
      {
        boolean isOnNetwork = ConnectivityUtil.isAvailable();
        boolean autoDownload = ConnectivityUtil.isAutoDownloadAllowed();

        if (audioService != null) {
          boolean samePlaylist = Podcast27191.this.playlist.isSamePlaylist(audioService.getPlaylist());
          // With another playlist in the service, currentTrack is AudioItem.empty(); every use of
          // isCurrent below also requires samePlaylist.
          AudioItem currentTrack = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

          int count = Podcast27191.this.playlist.size();
          // The loop checks isCancelled() on each pass, so onStop's cancel ends it between tracks.
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem track = Podcast27191.this.playlist.getItem(i);
            if (track != null) {
              String key = track.uri;
              boolean isCurrent = track.isSameAs(currentTrack);
              boolean isAlreadyCached = audioCacheService.contains(key);
              if (isAlreadyCached) {
                CacheItem item = audioCacheService.getItem(key);
                // A marked entry whose file cannot be reached loses its mark. An unmarked
                // DOWNLOADED entry is marked when its file is reachable and otherwise reset to
                // NONE. Reachable here means ConnectivityUtil.isAvailable() and the cache file
                // exists.
                if (item.marked) {
                  boolean fileAvailable = (isOnNetwork) && (Podcast27191.this.cacheFileExists(key));
                  if (!fileAvailable) {
                    audioCacheService.setMarked(key, false);

                    hasChanges = true;
                  }
                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean fileAvailable = (isOnNetwork) && (Podcast27191.this.cacheFileExists(key));
                  if (fileAvailable)
                    audioCacheService.setMarked(key, true); else {
                    audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                  }
                  hasChanges = true;
                }

                // status comes from the item fetched before the updates above, so it reflects the
                // entry as the loop found it.
                CacheItem.CacheStatus status = item.status;
                // QUEUED remote non-live entries start downloading when auto-download is allowed.
                if ((autoDownload) && (status == CacheItem.CacheStatus.QUEUED)) {
                  if ((track.isRemote()) && (!track.trackType.isLiveStream())) {
                    audioCacheService.download(track.uri, false);
                  }
                }
                else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                  // A PLAYING or STREAMING entry becomes STOPPED unless it is the service's
                  // current track on this playlist.
                  if ((!samePlaylist) || (!isCurrent)) {
                    audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                    hasChanges = true;
                  }

                }

              }

              // The current track's status is rewritten on every pass while playing or paused, so
              // hasChanges is true then and the list always redraws.
              if ((samePlaylist) && (isCurrent)) {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                    audioCacheService.setStatus(key, CacheItem.CacheStatus.STREAMING); else
                    audioCacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                  hasChanges = true;
                }
                else if (audioService.isPaused()) {
                  audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                  hasChanges = true;
                }
              }
            }
          }
        }
        else {
          // Without the audio service, only the marks and DOWNLOADED entries are reconciled;
          // queued downloads and playback states are left as they are.
          int count = Podcast27191.this.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem track = Podcast27191.this.playlist.getItem(i);
            if (track != null) {
              String key = track.uri;
              boolean isAlreadyCached = audioCacheService.contains(key);
              if (isAlreadyCached) {
                CacheItem item = audioCacheService.getItem(key);
                if (item.marked) {
                  boolean fileAvailable = (isOnNetwork) && (Podcast27191.this.cacheFileExists(key));
                  if (!fileAvailable) {
                    audioCacheService.setMarked(key, false);

                    hasChanges = true;
                  }
                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean fileAvailable = (isOnNetwork) && (Podcast27191.this.cacheFileExists(key));
                  if (fileAvailable)
                    audioCacheService.setMarked(key, true); else {
                    audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                  }
                  hasChanges = true;
                }
              }
            }
          }
        }
      }

      return Boolean.valueOf(hasChanges);
    }

    protected void onPostExecute(Boolean hasChanges)
    {
      if ((!isCancelled()) && (hasChanges.booleanValue()) && 
        (Podcast27191.this.recyclerView != null)) {
        RecyclerView.Adapter adapter = Podcast27191.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with repeat
   * OFF and the current shuffle mode, sync it with the service, refresh the list and rebuild the
   * menu. PLAYLIST_NOT_LOADED falls back to expanding from resources. An ERROR with
   * ERROR_EXPANDING status stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      Playlist tempPlaylist;
      boolean samePlaylist;
      if ("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        tempPlaylist = null;
        Playlist.ShuffleMode shuffleMode = null;

        // Computed before this.playlist is replaced, so it compares the service with the old local
        // playlist; a service with no playlist also counts as the same.
        samePlaylist = (Podcast27191.this.audioService != null) && ((Podcast27191.this.audioService
          .getPlaylist() == null) || 
          (Podcast27191.this.audioService
          .getPlaylist().isSamePlaylist(Podcast27191.this.playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        shuffleMode = Podcast27191.this.currentShuffleMode();

        tempPlaylist = Podcast27191_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          Podcast27191.this.playlist = tempPlaylist;
          Podcast27191.this.playlist.repeatMode = repeatMode;
          Podcast27191.this.playlist.shuffleMode = shuffleMode;
          Podcast27191.this.syncPlaylistWithService(Podcast27191.this.playlist);
          Podcast27191.this.refreshList();

          // The loaded playlist is written straight back through savePlaylist. The EXPANDED branch
          // does not call it; the expand request was sent with SAVE_AFTER_EXPANDING true.
          Podcast27191.this.savePlaylist();

          if (samePlaylist) {
            Podcast27191.this.audioService.setPlaylist(Podcast27191.this.playlist);
            Podcast27191.this.audioService.playerType = 2;
          }
          Podcast27191.this.supportInvalidateOptionsMenu();
        }

      }
      else if ("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Podcast27191.this.loadPlaylistFromResources();
      }
      else if ("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        tempPlaylist = null;
        Playlist.ShuffleMode shuffleMode = null;

        samePlaylist = (Podcast27191.this.audioService != null) && ((Podcast27191.this.audioService
          .getPlaylist() == null) || 
          (Podcast27191.this.audioService
          .getPlaylist().isSamePlaylist(Podcast27191.this.playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        shuffleMode = Podcast27191.this.currentShuffleMode();

        tempPlaylist = Podcast27191_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          Podcast27191.this.playlist = tempPlaylist;
          Podcast27191.this.playlist.repeatMode = repeatMode;
          Podcast27191.this.playlist.shuffleMode = shuffleMode;
          Podcast27191.this.syncPlaylistWithService(Podcast27191.this.playlist);
          Podcast27191.this.refreshList();

          if (samePlaylist) {
            Podcast27191.this.audioService.setPlaylist(Podcast27191.this.playlist);
            Podcast27191.this.audioService.playerType = 2;
          }
          Podcast27191.this.supportInvalidateOptionsMenu();
        }
        // The spinner stops even when the manager has no current playlist.
        Podcast27191.this.stopRefreshAnimation();
      }
      else if ("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
          switch (errorStatus) {
          case ERROR_EXPANDING:
            Podcast27191.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ralsator.sourateyasinsudais.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.ralsator.sourateyasinsudais.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      // STATUS_CHANGE redraws the list. DELETED shows a toast when the uri is in this playlist.
      // LOADED for either cache file restarts the refresh task and redraws. ERROR shows a
      // non-empty message as a toast.
      String action = intent.getAction();
      if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && 
          (Podcast27191.this.playlist != null)) {
          Podcast27191.this.playlist.indexOfUri(fromUri);
        }

      }
      else if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = Podcast27191.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && 
          (Podcast27191.this.playlist != null)) {
          Podcast27191.this.playlist.indexOfUri(fromUri);
        }

      }
      else if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && 
          (Podcast27191.this.playlist != null)) {
          int trackIndex = Podcast27191.this.playlist.indexOfUri(fromUri);
          if (trackIndex != -1) {
            Toast.makeText(Podcast27191.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
              .show();
          }
        }

      }
      else if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
        // Only the shared cache file and this screen's own cache file trigger a refresh; other
        // screens' files are ignored.
        if ((filename != null) && 
          (filename.equals("audio_cache.dat") || 
          (filename
          .equals("Podcast27191_cache.dat")))) {
          Podcast27191.this.cacheRefreshTask = new CacheRefreshTask();
          if (Podcast27191.this.cacheRefreshTask != null)
            Podcast27191.this.cacheRefreshTask.execute(new Void[0]);
          RecyclerView.Adapter adapter = Podcast27191.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }

      }
      else if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.CANCELLED".equals(action))
      {
      }
      else if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.ERROR_MESSAGE");
        if ((error != null) && (error.length() > 0))
          Toast.makeText(Podcast27191.this, error, Toast.LENGTH_LONG).show();
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Every action is ignored unless the service plays this playlist, so another screen's
      // playback never moves this screen's seek bar or status.
      if (!Podcast27191.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.ralsator.sourateyasinsudais.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.STATE");
        int playerType = intent.getIntExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = Podcast27191.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ralsator.sourateyasinsudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      } else if ("com.ralsator.sourateyasinsudais.broadcast.POSITION_CHANGED".equals(action)) {
        if (Podcast27191.this.seekBar != null) {
          // A missing SEEK_POSITION extra reads as 0, and the time text then shows the start.
          int position = intent.getIntExtra("com.ralsator.sourateyasinsudais.extra.SEEK_POSITION", 0);
          Podcast27191.this.seekBar.setProgress(position);

          if (Podcast27191.this.currentTimeView == null) {
            Podcast27191.this.currentTimeView = ((TextView)Podcast27191.this.findViewById(R.id.time_current));
          }
          if (Podcast27191.this.currentTimeView != null)
            Podcast27191.this.currentTimeView.setText(TimeFormat.format(position));
        }
      }
      else if ("com.ralsator.sourateyasinsudais.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.ralsator.sourateyasinsudais.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.ERROR_MESSAGE");
        // Error text from the service replaces the title view's text and is saved with the
        // instance state.
        if (error != null)
          Podcast27191.this.setStatusText(error);
      }
    }
  }
}
