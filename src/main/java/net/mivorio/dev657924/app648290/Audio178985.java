/*
 * Runs the playback screen for one fixed audio playlist: it lists the tracks, drives a bound
 * AudioService through intents, and follows its broadcasts to keep the seek bar, title and play or
 * pause buttons current. onCreate either builds the playlist straight from resource arrays or asks
 * Audio178985_PlaylistManager to load or expand it. The result comes back through
 * PlaylistManagerReceiver, which installs the new list, reconciles it with the service's playlist
 * and saves it. onStart binds the service and registers the receivers, and onStop undoes both, so
 * every listener lives only between those two calls. Shuffle and repeat modes persist in shared
 * preferences. Track details are fetched behind progress dialog 3 and shown in dialog 2.
 */
package net.mivorio.dev657924.app648290;

import android.app.Dialog;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and, through setupTrackList, as both the
 * row-click and the row-menu listener of the PlaylistAdapter. Row positions from the adapter are
 * used directly as playlist indexes, so the adapter and this.playlist must describe the same list.
 */
public class Audio178985 extends MivorioActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * Static, so every instance of this activity shares one helper. Here it is only used by
    * isParentReachable.
    */
   private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
   /**
    * -1 means not yet set. onCreate replaces it with AppLabel.getLabelResId, and the share fallback
    * passes it to AppLabel.getLabel.
    */
   int appLabelResId = -1;
   /**
    * Background colour reported by onToolbarSwatchReady. It is stored only when that colour is not
    * -1 and is painted onto the music_controls bar.
    */
   private int toolbarColor;
   private static boolean enabled = true;
   /**
    * These four flags gate each set-as and share action twice: once when onCreateItemMenu decides
    * whether to add the entry, and again in onContextItemSelected before acting on it. Clearing
    * one therefore both hides and disables the action.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * Read by onCreateOptionsMenu. When true, the share item is pinned to the toolbar with an icon;
    * when false, the item is removed from the inflated menu.
    */
   private boolean shareMenuEnabled = true;
   /**
    * This pair holds a set-as request that is waiting for a permission. The request code is 1, 2
    * or 3 for ringtone, notification or alarm, and the item id is the playlist row. Both are -1
    * when nothing is pending, and every grant, deny or cancel path resets them to -1.
    */
   private int permissionRequestCode = -1;
   private int permissionItemId = -1;
   /**
    * The playlist shown in the list. onServiceConnected may replace it with the service's own
    * instance when isSamePlaylist holds, so from then on a change made through one reference is
    * also seen through the other.
    */
   private Playlist playlist;
   private Audio178985.PlaylistManagerReceiver playlistReceiver;
   /**
    * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved as
    * StatusText, and compared with the no_track string when the player stops.
    */
   private String statusText;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
    * playlists.
    */
   private boolean needRefreshAction;
   /**
    * Records a spinner request made before the refresh menu item existed, so that
    * onCreateOptionsMenu can apply it once the item is found.
    */
   private boolean startProgressWhenReady;
   private MenuItem refreshItem;
   private AudioCacheStore cacheRef;
   /**
    * True when the resource arrays describe a playlist that must be expanded by
    * Audio178985_PlaylistManager instead of being built in place. onStop and onRestart consult it.
    */
   private boolean playlistExpandable;
   private boolean retainingInstance;
   /**
    * When true, the next setupTrackList or service connection starts track 0 and then clears the
    * flag. onCreate resets it to false.
    */
   private boolean pendingRefresh;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Obtained in onServiceConnected from the binder's serviceRef and cleared in onDestroy. Almost
    * every caller checks it for null, because the binding completes asynchronously after onStart.
    */
   private AudioService audioService;
   private Audio178985.AudioServiceReceiver audioServiceReceiver;
   private Audio178985.SetRingtoneReceiver ringtoneReceiver;
   private AudioCacheService cacheService;
   private Audio178985.CacheStateTask cacheTask;
   private boolean cacheBound;
   private int displayRotation = -1;
   /**
    * These view fields are looked up lazily and cached. onStop and playTrack null titleView so
    * that updateSeekBar fetches the now-playing text again.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;
   /**
    * A single Toast is reused, so a new message replaces the text of the one on screen rather than
    * queueing behind it.
    */
   private Toast toast = null;
   /**
    * serviceBinding is set as soon as bindService is requested, so onStart and playTrack do not
    * bind a second time before onServiceConnected sets serviceBound. onStop clears both flags
    * after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Visibility phase of the blinking elapsed-time label. The blinker flips it on every tick.
    */
   private boolean blinkOn = false;
   private BlinkTimer blinker;
   /**
    * True while track info dialog 2 is open. It is saved and restored so the dialog keeps its
    * content across recreation, and the dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * The item whose details are being fetched. It is saved as a Parcelable, so a recreated
    * activity can restart the fetch through onPrepareDialog case 3.
    */
   AudioItem gettingTrackInfo;
   /**
    * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and reapplied by a
    * post in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are the content of dialog 2. showTrackInfo fills them, onPrepareDialog
    * reads them, and onSaveInstanceState persists them. An empty or null value hides its section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The running metadata fetch. It is cancelled when progress dialog 3 is cancelled and in
    * onDestroy.
    */
   InfoLoaderTask infoTask;
   /**
    * Holds the uri of the last live stream whose info fetch returned no TrackInfo.
    * differsFromLastBad refuses that uri, so a failing stream is not fetched again. It is written from the
    * task completion callback, which showTrackInfo treats as possibly off the UI thread, so
    * volatile makes the write visible to later UI-thread reads.
    */
   volatile String lastBadHtml;
   /**
    * Tint for controls in their active state; applyThemeColors recomputes it from the theme or the
    * toolbar swatch.
    */
   private int activeColor = -536870913;
   /**
    * Tint for the shuffle and repeat indicators when they are off. applyThemeColors derives it
    * from activeColor.
    */
   private int inactiveColor = -536870913;
   /**
    * Created in the constructor, so it posts to the thread that constructed the activity. It is
    * used to move dialog changes out of task callbacks.
    */
   private final Handler handler;
   private Runnable progressUpdater;
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;

   /**
    * Builds the share text for an item. Only the non-empty parts of artist, album and year go
    * inside the parentheses, joined by ", ". For example, title "Song", no artist, album "Best"
    * and year "1999" give "Song (Best, 1999)", and title alone gives "Song". Remote items then get
    * their uri appended after a space.
    */
   private String getNowPlayingText(AudioItem item) {
      String nowPlayingText = "";
      if (item != null) {
         String caption = item.title;
         if (caption != null && caption.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            nowPlayingText = caption;
            String prefix = ", ";
            if (hasArtist || hasAlbum || hasYear) {
               nowPlayingText = caption + " (";
               if (hasArtist) {
                  nowPlayingText = nowPlayingText + artist;
                  if (hasAlbum) {
                     nowPlayingText = nowPlayingText + (prefix + album);
                  }

                  if (hasYear) {
                     nowPlayingText = nowPlayingText + (prefix + year);
                  }
               } else {
                  if (hasAlbum) {
                     nowPlayingText = nowPlayingText + album;
                     if (hasYear) {
                        nowPlayingText = nowPlayingText + (prefix + year);
                     }
                  } else if (hasYear) {
                     nowPlayingText = nowPlayingText + year;
                  }
               }

               nowPlayingText = nowPlayingText + ")";
            }

            // The uri is appended only on this branch, where the title is present.
            if (item.isRemote()) {
               if (nowPlayingText.length() > 0) {
                  nowPlayingText = nowPlayingText + " ";
               }

               nowPlayingText = nowPlayingText + item.uri;
            }
         } else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               nowPlayingText = item.uri;
            }
         }
      }

      // The result is always wrapped in the listening_to format. A null item fills the format with
      // an empty string.
      return this.getString(R.string.listening_to, new Object[]{nowPlayingText});
   }

   /**
    * Second stage of a set-as request: the storage permission. The request code also serves as the
    * Android permission request code, so onRequestPermissionsResult can tell the sound type from
    * it alone, while the row stays in permissionItemId. Without the permission, the request is
    * left pending and finishes in the callback. With it, the sound is set at once and the pending
    * pair is cleared.
    */
   private void setRingtoneWithPermission(int requestCode, int itemId) {
      this.permissionRequestCode = requestCode;
      this.permissionItemId = itemId;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The rationale dialog uses the same listener for OK and Cancel, so it branches on
            // which. The positive branch reads the stored field, not the parameter, because the
            // click arrives later.
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), (dialog, which) -> {
               switch(which) {
               case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.permissionRequestCode);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  this.permissionRequestCode = -1;
                  this.permissionItemId = -1;
               }

            }, (dialog) -> {
               this.permissionRequestCode = -1;
               this.permissionItemId = -1;
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }

         // Returns without clearing the pending fields, because onRequestPermissionsResult still
         // needs permissionItemId.
         return;
      }

      switch(requestCode) {
      case 1:
         this.setRingtoneForItem(itemId, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         this.setRingtoneForItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         this.setRingtoneForItem(itemId, RingtoneManager.TYPE_ALARM);
      }

      this.permissionRequestCode = -1;
      this.permissionItemId = -1;
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age in
    * milliseconds for it to apply. The answer arrives later as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist.
    */
   private void loadPlaylistIfStale(long maxAgeMilliseconds) {
      Intent loadIntent = new Intent("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.action.LOAD", null, this, Audio178985_PlaylistManager.class);
      loadIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", "Audio178985_playlist.json");
      loadIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      this.startService(loadIntent);
   }

   /**
    * The same listener is attached to both buttons, so callers must branch on the button id. Back
    * or outside-touch dismissal goes to onCancelListener instead.
    */
   private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener onClickListener, android.content.DialogInterface.OnCancelListener onCancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message);
      builder.setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   /**
    * The final step of a track info fetch, called from the task listeners or directly for a known
    * bad stream. The fetch references are cleared at once, and all dialog work is posted to the
    * handler. The posted code swaps progress dialog 3 for info dialog 2 after filling the fields
    * that onPrepareDialog reads.
    */
   void showTrackInfo(final AudioItem item, TrackInfo iteminfo) {
      this.infoTask = null;
      this.gettingTrackInfo = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            public void run() {
               Audio178985.this.removeDialog(3);
               // The statistics block is built only for a live stream with a real result. A null
               // result, or the shared empty instance used for known bad uris, shows only the item
               // title.
               if (iteminfo != null && iteminfo != TrackInfo.empty() && item.trackType.isLiveStream()) {
                  String separator = System.getProperty("line.separator");
                  if (iteminfo.getSongTitle().length() > 0) {
                     // For example, station "Radio X" with song "Tune" yields "Radio X", two line
                     // separators, then "Tune". The song line is omitted when the server reports
                     // no song title.
                     Audio178985.this.trackInfoTitle = item.title + separator + separator + iteminfo.getSongTitle();
                  } else {
                     Audio178985.this.trackInfoTitle = item.title;
                  }

                  // The statistics text stacks five lines: online or offline status, current and
                  // unique listeners, peak, maximum and bitrate. Each line comes from a formatted
                  // string resource.
                  Audio178985.this.trackInfoShoutcast = (iteminfo.serverStatus != 0 ? Audio178985.this.getString(R.string.metadata_status_online) : Audio178985.this.getString(R.string.metadata_status_offline)) + separator + Audio178985.this.getString(R.string.metadata_current_listeners, new Object[]{iteminfo.currentListeners, iteminfo.uniqueListeners}) + separator + Audio178985.this.getString(R.string.metadata_peak_listeners, new Object[]{iteminfo.peakListeners}) + separator + Audio178985.this.getString(R.string.metadata_max_listeners, new Object[]{iteminfo.maxListeners}) + separator + Audio178985.this.getString(R.string.metadata_bitrate, new Object[]{iteminfo.bitrate});
               } else {
                  Audio178985.this.trackInfoTitle = item.title;
                  Audio178985.this.trackInfoShoutcast = "";
               }

               // Artist, album and year come from a file's tags. A stream result has none, so
               // onPrepareDialog hides those three sections for it.
               Audio178985.this.trackInfoArtist = iteminfo != null && iteminfo.artist != null ? iteminfo.artist : "";
               Audio178985.this.trackInfoAlbum = iteminfo != null && iteminfo.album != null ? iteminfo.album : "";
               Audio178985.this.trackInfoYear = iteminfo != null && iteminfo.year != null ? iteminfo.year : "";
               Audio178985.this.trackInfoDescription = item.description;
               // A fresh dialog always opens scrolled to the top. Only a restored dialog uses a
               // saved offset.
               Audio178985.this.trackInfoScrollY = 0;
               Audio178985.this.showingTrackInfo = true;
               // showDialog reuses the dialog created by onCreateDialog(2), and onPrepareDialog
               // copies the fields set above into its views.
               Audio178985.this.showDialog(2);
               Audio178985.this.differsFromLastBad(item.uri);
            }
         });
      }

   }

   /**
    * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode reset
    * the icon and tint it inactive. The button may be absent before the controls stub is inflated,
    * hence the null check.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch(mode) {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Sets the mode on the activity playlist and on the service playlist, then redraws the rows,
    * updates the indicator, persists the mode and optionally shows a toast. The service playlist
    * is reshuffled on its own only when the activity has no playlist or matches reports a
    * difference. Otherwise, the shuffle on the activity playlist is the only one.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.matches(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      // recyclerView itself is not checked for null, so this must not run before onCreate has
      // assigned it.
      if (this.recyclerView.getAdapter() != null) this.recyclerView.getAdapter().notifyDataSetChanged();
      this.updateShuffleIndicator(shuffleMode);
      // Same preferences file and key that loadShuffleMode reads. The enum name is stored so that
      // valueOf can parse it back.
      SharedPreferences preferences = this.getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         android.content.SharedPreferences.Editor prefsEditor = preferences.edit();
         if (prefsEditor != null) {
            prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so a loadShuffleMode call right after this sees the new
            // mode.
            prefsEditor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * OFF and ALL_TRACKS both use the plain repeat icon and differ only in tint. ONE_TRACK switches
    * to the repeat-one icon. A missing view is skipped.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeatImage != null) {
         switch(mode) {
         case OFF:
            repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * The mode goes to the service first, so playback that is running follows it, then to the local
    * playlist, the indicator and the preferences. setRepeatMode works without a bound service or
    * loaded playlist and still persists the choice.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         android.content.SharedPreferences.Editor prefsEditor = preferences.edit();
         if (prefsEditor != null) {
            prefsEditor.putString("REPEAT_MODE", mode.name());
            prefsEditor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * Exactly one of play and pause is visible. The flag counts only when the service is playing
    * this activity's playlist, so playback of a different list leaves the play button showing.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean playing = isPlaying && this.isPlayingCurrentPlaylist();
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (playing) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (playing) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * A null uri returns false, so it is treated like the remembered bad stream and gets the empty
    * result without a fetch.
    */
   private boolean differsFromLastBad(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * True only with a bound cache service and a non-empty uri whose cache file currently exists on
    * disk.
    */
   private boolean isCacheFile(String uri) {
      return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
   }

   /**
    * Null or empty messages are ignored.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * First stage of a set-as request on devices that gate WRITE_SETTINGS. The pending request is
    * stored, and OK opens the system settings screen with request code 50. onActivityResult then
    * resumes from the stored fields.
    */
   private void requestWriteSettingsPermission(int requestCode, int itemId) {
      this.permissionRequestCode = requestCode;
      this.permissionItemId = itemId;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), (dialog, which) -> {
         Intent permissionIntent;
         switch(which) {
         case DialogInterface.BUTTON_POSITIVE:
            // The data uri names this app's package, so the settings screen opens directly on its
            // toggle.
            permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            permissionIntent.setData(Uri.parse("package:net.mivorio.dev657924.app648290"));
            this.startActivityForResult(permissionIntent, 50);
            return;
         case DialogInterface.BUTTON_NEGATIVE:
         default:
            this.permissionRequestCode = -1;
            this.permissionItemId = -1;
         }
      }, (dialog) -> {
         this.permissionRequestCode = -1;
         this.permissionItemId = -1;
      });
   }

   // Aligns the service playlist's current track and state with a newly loaded playlist.
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      // Nothing happens without a bound service. If the service has no playlist, the new one is
      // handed over as is.
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // The index search runs only when the service playlist no longer matches the old
            // activity playlist. If it belongs to a different playlist altogether, the method
            // returns early and the service keeps playing that list.
            if (!servicePlaylist.matches(this.playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service's index is trusted only while it still points at the service's
               // current item. Otherwise, the item is looked up in the new list by identity, then
               // by uri. For example, a track at row 4 that moved to row 2 after expansion is
               // found at 2.
               int currentTrackIndex = servicePlaylist.getCurrentIndex();
               if (currentTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                  AudioItem item = this.audioService.getCurrentItem();
                  if (item != null) {
                     currentTrackIndex = newPlaylist.indexOf(item);
                     if (currentTrackIndex == -1) {
                        currentTrackIndex = newPlaylist.indexOfUri(item.uri);
                     }
                  } else {
                     currentTrackIndex = -1;
                  }
               }

               // An index not found (-1) leaves the new playlist's own current index unchanged.
               if (newPlaylist.isValidIndex(currentTrackIndex)) {
                  newPlaylist.setCurrentIndex(currentTrackIndex);
               }
            }

            // Copying the player state lets the rows show the correct playing or paused marker
            // right away.
            newPlaylist.playerState = this.audioService.getState();
         }

         // The service adopts the new list, and startPosition is reset to 0.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   private void setTotalTimeText(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * An accentColor of -1 means no swatch colour, so the active colour is taken from the text
    * colour of the toolbar theme. If the theme has none, the previous activeColor stays. The
    * inactive colour falls back to the active one unless the toolbar theme supplies a dimmed
    * variant.
    */
   private void applyThemeColors(int accentColor) {
      if (accentColor == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      } else {
         this.activeColor = accentColor;
      }

      // Defaults to the active colour, so the indicators stay visible even without a toolbar
      // theme.
      this.inactiveColor = this.activeColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
      }

      ImageView playImage = (ImageView)this.findViewById(R.id.play);
      if (playImage != null) {
         playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
      if (pauseImage != null) {
         pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView title = (TextView)this.findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(this.activeColor);
      }

      TextView currentTime = (TextView)this.findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(this.activeColor);
      }

      ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
      if (prevImage != null) {
         prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextImage = (ImageView)this.findViewById(R.id.next);
      if (nextImage != null) {
         nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Both indicators start inactive here. updateShuffleIndicator and updateRepeatIndicator
      // later re-tint them for their modes.
      ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null) {
         shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeatImage != null) {
         repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView)this.findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(this.activeColor);
      }

   }

   /**
    * Checks run in order: storage mounted, playlist present, row valid, not a live stream, and a
    * phone present for a ringtone. The first failure shows a long toast. When all pass,
    * SetRingtoneService receives the item, the playlist folder and the sound type.
    */
   private void setRingtoneForItem(int position, int ringtoneType) {
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            }

            if (item != null) {
               if (item.trackType.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
               } else if (!this.isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                  ringtoneIntent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_ITEM", item);
                  ringtoneIntent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  ringtoneIntent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(ringtoneIntent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
      }

   }

   private void setCurrentTimeText(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION (-1) from a detached row, are ignored.
    */
   @Override
   public final void onItemClick(int position) {
      if (position >= 0) {
         this.playTrack(position);
      }
   }

   /**
    * Moves the cursor, hands the whole playlist to the service and starts it with a play intent
    * carrying the row index. startService keeps playback alive beyond the binding. titleView is
    * nulled so the next updateSeekBar fetches the new title. If not bound yet, the same intent is
    * bound, and onServiceConnected later refreshes the seek bar.
    */
   private void playTrack(int position) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      // The item comes from the adapter. Without an adapter nothing plays, even though the
      // playlist cursor has already moved.
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = adapter.getItem(position);
      }

      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoAdvance(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX", position);
         this.startService(intent);
         this.titleView = null;
         if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   /**
    * statusText is updated even when the view cannot be found, so onSaveInstanceState can still
    * restore the title.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.titleView != null) {
         this.titleView.setText(text);
      }

   }

   /**
    * Accepts only the three RingtoneManager type constants, and any other value throws. All
    * callers in this activity pass one of those three.
    */
   private String getRingtoneTypeName(int type) {
      String typeName;
      switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
         typeName = this.getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         typeName = this.getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         typeName = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }

      return typeName;
   }

   /**
    * Starts a full rebuild of the playlist from the resource arrays. The manager receives an empty
    * playlist carrying the stored shuffle and repeat modes, together with the ids of the files,
    * titles, descriptions and type arrays. It is asked to save the result as the same JSON file.
    * The refresh spinner runs until PLAYLIST_EXPANDED arrives, or until an ERROR broadcast with
    * status ERROR_EXPANDING.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio178985_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.id = "Audio178985/playlist_648290_657924_178985";
      builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
      builder.shuffleMode = this.loadShuffleMode();
      builder.repeatMode = this.loadRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Playlist newPlaylist = builder.build();
      // The empty playlist is passed through the manager's static setter, not the intent, and is
      // set before the service is started.
      Audio178985_PlaylistManager.setCurrentPlaylist(newPlaylist);
      intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178985_track_files);
      intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178985_track_titles);
      intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178985_track_descriptions);
      intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178985_track_types);
      intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", "Audio178985_playlist.json");
      intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshProgress();
   }

   /**
    * Creates the adapter only once and afterwards just swaps its playlist. It then scrolls to the
    * row saved by savePlaylistState, which defaults to 0. A pending refresh starts track 0 only
    * when a service and playlist exist, and it is then consumed.
    */
   private void setupTrackList() {
      if (this.recyclerView != null) {
         if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio178985));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
         if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(index);
            }
         }

         if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
            boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Parsed as stopped, or paused on a different list. A service paused on this same list
            // is left paused, and a playing service is never interrupted.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
               this.playTrack(0);
            }

            this.pendingRefresh = false;
         }
      }

   }

   /**
    * The stored name is parsed with valueOf, which throws IllegalArgumentException for a name that
    * is not a RepeatMode constant. Because getString has a non-null default, the fallback chain
    * below runs only when no preferences object is returned.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      SharedPreferences preferences = this.getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
      Playlist.RepeatMode repeatMode = null;
      if (preferences != null) {
         repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Same lookup as loadRepeatMode, for the PLAYLIST_MODE key, with SEQUENTIAL as the default. An
    * unknown stored name throws from valueOf.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      SharedPreferences preferences = this.getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
      Playlist.ShuffleMode shuffleMode = null;
      if (preferences != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (shuffleMode == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, with NO_POSITION saved as 0, in this activity's private
    * preferences. setupTrackList scrolls back to that row. The player state name and current index
    * are written alongside it when a playlist exists.
    */
   private void savePlaylistState() {
      if (this.layoutManager != null) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
         if (pref != null) {
            android.content.SharedPreferences.Editor prefsEditor = pref.edit();
            if (prefsEditor != null) {
               prefsEditor.putInt("listIndex", listIndex);
               if (this.playlist != null) {
                  prefsEditor.putString("playerState", this.playlist.playerState.name());
                  prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               prefsEditor.commit();
            }
         }
      }

   }

   /**
    * False whenever the service is unbound or no playlist is loaded. Nearly every transport
    * decision in this activity goes through this check.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Below API 23 (M) the result is always true, so the system settings screen is requested only
    * on M and later.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
   }

   /**
    * A missing TelephonyManager counts as telephony being available. Only PHONE_TYPE_NONE reports
    * a device without a phone.
    */
   private boolean isTelephonyAvailable() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Replaces the refresh icon with an indeterminate progress view. Before the options menu
    * exists, it only sets startProgressWhenReady, and onCreateOptionsMenu applies the spinner
    * later.
    */
   private void showRefreshProgress() {
      if (this.refreshItem != null) {
         MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   /**
    * Forces the label visible after stopping, because the blinker could have stopped while the
    * label was in its hidden phase.
    */
   private void stopBlinking() {
      if (this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Clearing the flag also cancels a spinner that had been requested but not yet shown.
    */
   private void hideRefreshProgress() {
      if (this.refreshItem != null) {
         MenuItemCompat.setActionView(this.refreshItem, null);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Looks up the seek bar again on every call. The bar is enabled only while the service plays
    * this playlist. A position or duration of -1 shows "0:00". While playing, progressUpdater is
    * posted to run after 1000 ms, and it reposts itself.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               int duration = this.audioService.getDuration();
               this.seekBar.setMax(duration);
               // A null titleView, reset by playTrack or onStop, is the signal to fetch the title
               // from the service again.
               if (this.titleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTimeText(TimeFormat.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTimeText(TimeFormat.format(duration));
               } else {
                  this.setTotalTimeText("0:00");
               }

               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // User drags seek only while this playlist is playing. The elapsed label follows the
            // thumb in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && Audio178985.this.audioService != null) {
                     if (Audio178985.this.isPlayingCurrentPlaylist()) {
                        Audio178985.this.audioService.seekTo(progress);
                     }

                     Audio178985.this.setCurrentTimeText(TimeFormat.format(progress));
                  }

               }

               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * The playlist is handed over through the manager's static setter before the SAVE intent is
    * sent, just as expandPlaylist does.
    */
   private void savePlaylist() {
      Intent intent = new Intent("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.action.SAVE", null, this, Audio178985_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", "Audio178985_playlist.json");
      Audio178985_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void startBlinking() {
      if (this.blinker != null) {
         this.blinker.start();
      }
   }

   /**
    * The group id encodes the action and the item id encodes the row, and onContextItemSelected
    * decodes both. Track info is offered only when the row has an item, and ringtone only when a
    * phone is present.
    */
   @Override
   public final void onCreateItemMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneEnabled && this.isTelephonyAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Delegates to the shared helper, passing the "material" identifier.
    */
   protected boolean isParentReachable() {
      return activityHelper.isParentReachable(this, "material");
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * After the settings screen closes, the pending set-as continues through
    * setRingtoneWithPermission, which may still ask for the storage permission. If the user did
    * not grant WRITE_SETTINGS, the request is dropped. super is called for every request code.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      switch(requestCode) {
      // Returning from the system screen that grants the write-settings permission.
      case 50:
         if (this.canWriteSettings()) {
            if (this.permissionRequestCode != -1 && this.permissionItemId != -1) {
               this.setRingtoneWithPermission(this.permissionRequestCode, this.permissionItemId);
            }
         } else {
            this.permissionRequestCode = -1;
            this.permissionItemId = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands the playlist to the service and starts at its current index, or 0 with no
    * playlist. Prev and Next go to the service only while it plays this playlist. Otherwise, they
    * just move the local cursor and redraw the rows, without starting playback.
    */
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
               this.startService(intent);
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the persisted mode, not the playlist field, so it works before any
            // playlist is loaded.
            if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Each click advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Every step
            // persists the new mode and shows its toast.
            Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            }
         }
      }

   }

   /**
    * Items added by onCreateItemMenu carry the row as their item id. An id of -1 is treated as a
    * foreign item and passed to super. Unknown groups also go to super, and that result is
    * returned directly.
    */
   public boolean onContextItemSelected(MenuItem menuItem) {
      boolean handled = true;
      int position = menuItem.getItemId();
      if (position == -1) {
         handled = super.onContextItemSelected(menuItem);
      } else {
         // Group ids: 1-3 set as sound, 4 share, 6 track info, 11-19 cache and playback actions.
         switch(menuItem.getGroupId()) {
         // Sound-setting groups 1 to 3 first make sure WRITE_SETTINGS is granted, then check
         // storage inside setRingtoneWithPermission. The group number doubles as the request code,
         // and each step can stop to wait for the user.
         case 1:
            if (this.ringtoneEnabled) {
               if (this.canWriteSettings()) {
                  this.setRingtoneWithPermission(1, position);
               } else {
                  this.requestWriteSettingsPermission(1, position);
               }
            }
            break;
         case 2:
            if (this.notificationEnabled) {
               if (this.canWriteSettings()) {
                  this.setRingtoneWithPermission(2, position);
               } else {
                  this.requestWriteSettingsPermission(2, position);
               }
            }
            break;
         case 3:
            if (this.alarmEnabled) {
               if (this.canWriteSettings()) {
                  this.setRingtoneWithPermission(3, position);
               } else {
                  this.requestWriteSettingsPermission(3, position);
               }
            }
            break;
         // Shares the listening text for the chosen row, falling back to the app label when the
         // text is empty. Missing items and a missing playlist each produce an error toast
         // instead.
         case 4:
            if (this.shareEnabled) {
               Intent intent = null;
               String text;
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(position);
                  if (item != null) {
                     text = this.getNowPlayingText(item);
                     if (text.length() == 0) {
                        text = this.getString(R.string.listening_to, new Object[]{AppLabel.getLabel(this, this.appLabelResId)});
                     }

                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         // Only records the item and opens progress dialog 3. The fetch itself starts in
         // onPrepareDialog case 3.
         case 6:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  item.trackType.isLiveStream();
                  this.gettingTrackInfo = item;
                  this.showDialog(3);
               }
            }
            break;
         // Groups 11 and 12 differ only in the autoplay flag, which is true for 11 and false for
         // 12. A bound cache service is called directly, and otherwise a DOWNLOAD intent starts
         // it. Live streams and non-downloadable items are skipped.
         case 11:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null && item.isDownloadable()) {
                  if (!item.trackType.isLiveStream()) {
                     if (this.cacheService != null) {
                        this.cacheService.download(item.uri, false, true);
                     } else {
                        Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", item.uri);
                        intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", true);
                        this.startService(intent);
                     }
                  }
               }
            }
            break;
         case 12:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null && item.isDownloadable()) {
                  if (!item.trackType.isLiveStream()) {
                     if (this.cacheService != null) {
                        this.cacheService.download(item.uri, false, false);
                     } else {
                        Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", item.uri);
                        intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", false);
                        this.startService(intent);
                     }
                  }
               }
            }
            break;
         // Cancelling a download needs a bound cache service; otherwise the selection is silently
         // ignored.
         case 13:
            if (this.playlist != null && this.cacheService != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  this.cacheService.cancelDownload(item.uri);
               }
            }
            break;
         // Groups 14 and 15 both simply play the selected row.
         case 14:
            this.playTrack(position);
            break;
         case 15:
            this.playTrack(position);
            break;
         // Pause and stop, in groups 16 and 17, act only on the row that is the current track of
         // the list the service is playing. Any other row does nothing.
         case 16:
            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoAdvance(false);
               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         case 17:
            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoAdvance(false);
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         // Rewinds a row to its start. For the track currently playing, both the player and the
         // cache record are reset. For any other row, only the cache record is reset, and only
         // with a bound cache service. The rows are redrawn when something changed.
         case 18:
            if (this.audioService != null && this.playlist != null) {
               boolean updateList = false;
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoAdvance(false);
                  this.audioService.seekTo(0);
                  if (this.cacheService != null) {
                     this.cacheService.setPosition(this.playlist.getUri(position), 0);
                  }
                  updateList = true;
               } else if (this.cacheService != null) {
                  this.cacheService.setPosition(this.playlist.getUri(position), 0);
                  updateList = true;
               }

               if (updateList) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the cached copy, either directly through the bound cache service or with a
         // DELETE intent.
         case 19:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  if (this.cacheService != null) {
                     this.cacheService.deleteCachedFile(item.uri);
                  } else {
                     Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", item.uri);
                     this.startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
         }
      }

      return handled;
   }

   /**
    * Wires the controls and list, restores the saved dialog and title state, then picks a playlist
    * source. While the manager is busy, it waits for its broadcast. An expandable list is
    * requested from the saved file. Any other list is built in place from resource arrays and
    * shown at once.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio178985_activity_title);
      boolean hasSavedInfo = false;
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if (stub != null) {
         // The controls layout replaces the stub so the views looked up below exist.
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID, the inflated root keeps the id from its own layout.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)this.findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // recyclerView is not checked for null, so the content layout must contain R.id.recycler.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Only fills in appLabelResId while it is still unset (-1).
      if (this.appLabelResId == -1) {
         this.appLabelResId = AppLabel.getLabelResId(this);
      }

      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
         // A restored fetch or open info dialog changes the load request below to a maximum age of
         // 0 instead of one day.
         hasSavedInfo = this.gettingTrackInfo != null || this.showingTrackInfo;
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      this.pendingRefresh = false;
      if (Audio178985_PlaylistManager.isLoadingOrExpanding(this)) {
         if (savedInstanceState == null) {
            // The two flags are computed only on a fresh start. After recreation, the restored
            // values stand.
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178985_track_types, R.array.Audio178985_track_files);
         }

         // The spinner is shown only for expansion, not for a plain load.
         if (Audio178985_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      } else {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178985_track_types, R.array.Audio178985_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            this.loadPlaylistIfStale(!this.showingTrackInfo && !hasSavedInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Audio178985/playlist_648290_657924_178985";
            builder = builder.withResources(this, R.array.Audio178985_track_files, R.array.Audio178985_track_titles, R.array.Audio178985_track_descriptions, R.array.Audio178985_track_types);
            builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
            builder.shuffleMode = this.loadShuffleMode();
            builder.repeatMode = this.loadRepeatMode();
            builder.ownerClassName = this.getClass().getName();
            this.playlist = builder.build();
            this.setupTrackList();
         }
      }

      // Routes the hardware volume keys to the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      final LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdLoader.load(this, adLayout);
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }

      // The initial pass passes -1 and uses theme colours. onToolbarSwatchReady may repaint later
      // with the swatch's text colour.
      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 keeps its inflated view in trackInfoView, where onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll position. Dialog 3 is the fetch progress dialog.
    * Cancelling it cancels the task and removes the dialog, so the next request builds a fresh
    * one.
    */
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true);
         builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
               Audio178985.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
               Audio178985.this.showingTrackInfo = false;
            }
         });
         dialog = builder.create();
         break;
      case 3:
         ProgressDialog progress = new ProgressDialog(this);
         dialog = progress;
         progress.setMessage(this.getString(R.string.getting_track_info));
         progress.setIndeterminate(true);
         progress.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
               // Cancellation tears down the fetch only when a task is actually running.
               if (Audio178985.this.infoTask != null) {
                  Audio178985.this.infoTask.cancel(true);
                  Audio178985.this.infoTask = null;
                  Audio178985.this.gettingTrackInfo = null;
                  Audio178985.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Keeps the refresh item only when needRefreshAction is set, and remembers it in refreshItem so
    * the spinner can be attached. A spinner requested earlier is applied here.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareMenuEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.showRefreshProgress();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Calls the three-argument overload of the base activity, passing the inflater and false.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   protected void onDestroy() {
      super.onDestroy();
      if (this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.gettingTrackInfo = null;
      this.audioService = null;
   }

   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled = true;
      switch(menuItem.getItemId()) {
      // With a track loaded in the service, the text is the service's caption, unless it is the
      // no_track string, plus the uri of a remote item. Without one, it comes from the playlist's
      // current item. An empty result falls back to the app label.
      case R.id.share: {
         String text = "";
         if (this.audioService != null && this.audioService.hasTrack()) {
            String caption = this.audioService.getNowPlayingText();
            if (caption != null && caption.length() > 0 && !caption.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, new Object[]{caption});
            }

            AudioItem item = this.audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
               if (text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.getNowPlayingText(this.playlist.getCurrentItem());
         }

         if (text.length() == 0) {
            text = this.getString(R.string.listening_to, new Object[]{AppLabel.getLabel(this, this.appLabelResId)});
         }

         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", text);
         this.startActivity(intent);
         break;
      }
      case R.id.stop:
         if (this.audioService != null) {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
         }
         break;
      // Saves the list position and player state before a re-expansion replaces the playlist.
      case R.id.refresh:
         this.savePlaylistState();
         this.expandPlaylist();
         break;
      // The shuffle entries always report unhandled, and the repeat entries do so when no playlist
      // is loaded. In those cases super.onOptionsItemSelected also runs.
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         } else {
            handled = false;
         }
         break;
      // This entry only shows the no_current_track toast; it never scrolls the list.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;
      default:
         handled = false;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   /**
    * Saves on every pause, so the list position survives even if the process is killed later.
    */
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.retainingInstance = false;
   }

   /**
    * Case 2 copies the trackInfo fields into dialog 2. The title falls back to track_has_no_title,
    * and each of the five other sections hides its heading, rule line and text when its value is
    * empty. Case 3 starts the fetch whose result reaches showTrackInfo.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch(id) {
      case 2:
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView infoText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (infoText != null) {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  infoText.setText(this.trackInfoTitle);
               } else {
                  infoText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            infoText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (infoText != null) {
                  infoText.setText(this.trackInfoArtist);
                  infoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            infoText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (infoText != null) {
                  infoText.setText(this.trackInfoAlbum);
                  infoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            infoText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (infoText != null) {
                  infoText.setText(this.trackInfoYear);
                  infoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            infoText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (infoText != null) {
                  infoText.setText(this.trackInfoShoutcast);
                  infoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            infoText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (infoText != null) {
                  infoText.setText(this.trackInfoDescription);
                  infoText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so that it runs after layout. An earlier scrollTo
                     // would be clamped while the content still has no height.
                     scrollView.post(new Runnable() {
                        public void run() {
                           scrollView.scrollTo(0, Audio178985.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }
         }
         break;
      case 3:
         AudioItem item = this.gettingTrackInfo;
         if (item != null) {
            // A live stream is fetched with MetadataLoader, unless its uri is the remembered bad
            // one. In that case, the empty result is shown straight away without a network call.
            if (item.trackType.isLiveStream()) {
               if (this.differsFromLastBad(item.uri)) {
                  this.gettingTrackInfo = item;
                  TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                     public void onTrackInfo(TrackInfo result) {
                        TrackInfo iteminfo;
                        // instanceof is false for null, so a null result takes the else branch.
                        if (result != null && result instanceof TrackInfo) {
                           iteminfo = (TrackInfo)result;
                        } else {
                           iteminfo = null;
                           // Any non-TrackInfo outcome marks this stream uri as bad.
                           Audio178985.this.lastBadHtml = item.uri;
                        }

                        Audio178985.this.showTrackInfo(item, iteminfo);
                     }
                  };
                  this.infoTask = new MetadataLoader(listener);
                  this.infoTask.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, TrackInfo.empty());
               }
            } else {
               this.gettingTrackInfo = item;
               TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                  public void onTrackInfo(TrackInfo result) {
                     TrackInfo iteminfo;
                     if (result != null && result instanceof TrackInfo) {
                        iteminfo = (TrackInfo)result;
                     } else {
                        iteminfo = null;
                     }

                     Audio178985.this.showTrackInfo(item, iteminfo);
                  }
               };
               // Assets are opened with the playlist folder as a path prefix; other non-stream
               // items are read remotely by uri.
               if (item.isAsset()) {
                  this.infoTask = new AssetMetadataTask(listener);

                  try {
                     String filename = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     String path;
                     // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A null or
                     // empty folder leaves the uri as the whole path.
                     if (folder != null && !"".equals(folder)) {
                        path = folder + "/" + filename;
                     } else {
                        path = filename;
                     }

                     ((AssetMetadataTask)this.infoTask).execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     // openFd throws for a missing asset, and also for one stored compressed.
                     // Either case clears the fetch and shows a file_not_found dialog, posted to
                     // the handler.
                     e.printStackTrace();
                     this.infoTask = null;
                     this.gettingTrackInfo = null;
                     if (this.handler != null) {
                        this.handler.post(new Runnable() {
                           public void run() {
                              Audio178985.this.showingTrackInfo = false;
                              Audio178985.this.removeDialog(3);
                              android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(Audio178985.this)).setCancelable(true);
                              builder.setTitle(Audio178985.this.getString(R.string.file_not_found, new Object[]{item.uri})).setPositiveButton(android.R.string.ok, (android.content.DialogInterface.OnClickListener)null);
                              Dialog errorDialog = builder.create();
                              errorDialog.show();
                           }
                        });
                     }
                  }
               } else {
                  this.infoTask = new RemoteMetadataTask(listener);
                  this.infoTask.execute(new String[]{item.uri});
               }
            }
         } else if (this.handler != null) {
            this.handler.post(new Runnable() {
               public void run() {
                  Audio178985.this.showingTrackInfo = false;
                  Audio178985.this.removeDialog(3);
                  android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(Audio178985.this)).setCancelable(true);
                  builder.setTitle(android.R.string.dialog_alert_title).setMessage(android.R.string.unknownName).setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener)null);
                  Dialog errorDialog = builder.create();
                  errorDialog.show();
               }
            });
         }
      }

   }

   /**
    * Checks the submenu entries that match the persisted shuffle and repeat modes, so the menu
    * reflects changes made with the indicator buttons.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      SubMenu submenu;
      MenuItem subItem;
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         submenu = item.getSubMenu();
         if (submenu != null) {
            Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               subItem = submenu.findItem(R.id.shuffle_mode_off);
            } else {
               subItem = submenu.findItem(R.id.shuffle_mode_on);
            }

            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         submenu = item.getSubMenu();
         if (submenu != null) {
            Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            int resultId;
            switch(repeatMode) {
            case OFF:
               resultId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               resultId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               resultId = R.id.repeat_mode_all;
               break;
            default:
               resultId = R.id.repeat_mode_off;
            }

            subItem = submenu.findItem(resultId);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the set-as types passed by setRingtoneWithPermission. A denial does
    * nothing further. The pending request is cleared in every case, including codes handed to
    * super.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneForItem(this.permissionItemId, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneForItem(this.permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneForItem(this.permissionItemId, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.permissionRequestCode = -1;
      this.permissionItemId = -1;
   }

   /**
    * Only expandable playlists refresh here. The manager's status picks the action: EXPANDED
    * expands again, and SAVED reloads with a maximum age of one day.
    */
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdLoader.refresh();
         PlaylistStatus playlistStatus = Audio178985_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
         }
      }

   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   protected void onResume() {
      super.onResume();
   }

   /**
    * Marks that the instance is being kept across a configuration change; onPause resets the flag.
    */
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The keys written here must match those read in onCreate. The scroll offset is captured only
    * while dialog 2 is showing and its scroll view exists; otherwise the stored field is written
    * unchanged.
    */
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.gettingTrackInfo != null) {
         outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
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
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds AudioService unless a bind is already done or in flight. Each receiver is registered
    * only if its field is null, and onStop nulls the fields again. updateSeekBar keeps the bar
    * disabled until the service connects.
    */
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         // The START action and player type 0 are sent through bindService alone, which creates
         // the service without starting playback.
         Intent intent = new Intent("net.mivorio.dev657924.app648290.audio.action.START", null, this, AudioService.class);
         intent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED");
         filter.addAction("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED");
         filter.addAction("net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED");
         filter.addAction("net.mivorio.dev657924.app648290.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Audio178985.AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("net.mivorio.dev657924.app648290.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new Audio178985.SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new Audio178985.PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
    * cancels the cache task, unbinds and unregisters everything that onStart set up. Unregistering
    * here matters because the receivers are inner classes holding this activity.
    */
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio178985_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      if (this.serviceBound || this.serviceBinding) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if (this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Dropping the cached views makes the next updateSeekBar look them up and fetch the title
      // again.
      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshProgress();
   }

   /**
    * A background of -1 means no swatch colour, so the bar keeps its colour, but the text colour
    * is still applied.
    */
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if (backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout musicLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if (musicLayout != null) {
            musicLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(textColor);
   }

   protected void onUserLeaveHint() {
   }

   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Builds the handler, the progress runnable, both service connections and the blinker once per
    * instance. Every lifecycle method can rely on them being non-null.
    */
   public Audio178985() {
      this.handler = new Handler();
      // Refreshes the seek bar and elapsed time once per second. Each run reposts itself only
      // while the service reports playing, so the loop ends on its own after pause or stop.
      this.progressUpdater = new Runnable() {
         public void run() {
            if (Audio178985.this.audioService != null) {
               if (Audio178985.this.seekBar != null) {
                  int position = Audio178985.this.audioService.getPosition();
                  if (position != -1) {
                     Audio178985.this.seekBar.setProgress(position);
                     Audio178985.this.setCurrentTimeText(TimeFormat.format(position));
                  } else {
                     Audio178985.this.seekBar.setProgress(position);
                     Audio178985.this.setCurrentTimeText("0:00");
                  }

                  if (Audio178985.this.audioService.isPlaying()) {
                     Audio178985.this.seekBar.postDelayed(Audio178985.this.progressUpdater, 1000L);
                  }
               }
            }

         }
      };
      this.playerConnection = new ServiceConnection() {
         // Adopts the service's playlist instance when it holds the same non-empty playlist, so
         // both share one cursor and state. Otherwise, the service is given this activity's
         // playlist. A paused player starts the blink, a pending refresh plays track 0, and both
         // indicators are synced with the stored modes.
         public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio178985.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio178985.this.serviceBound = true;
            Audio178985.this.updateSeekBar();
            if (Audio178985.this.audioService.getState() == AudioService.PlayerState.Paused) {
               Audio178985.this.startBlinking();
            }

            if (Audio178985.this.playlist != null && Audio178985.this.audioService != null) {
               Playlist servicePlaylist = Audio178985.this.audioService.getPlaylist();
               // A service playlist with no items is treated like none and replaced.
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                  if (Audio178985.this.playlist.isSamePlaylist(servicePlaylist)) {
                     Audio178985.this.playlist = servicePlaylist;
                     Audio178985.this.audioService.startPosition = 0;
                     Audio178985.this.audioService.setAutoAdvance(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio178985.this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio178985.this.audioService.setPlaylist(Audio178985.this.playlist);
                  Audio178985.this.audioService.startPosition = 0;
                  Audio178985.this.audioService.setAutoAdvance(false);
               }

               if (Audio178985.this.pendingRefresh) {
                  Audio178985.this.playTrack(0);
                  Audio178985.this.pendingRefresh = false;
               }
            }

            Audio178985.this.updateShuffleIndicator(Audio178985.this.loadShuffleMode());
            Audio178985.this.updateRepeatIndicator(Audio178985.this.loadRepeatMode());
         }

         // Only clears the bound flag. audioService keeps its old reference until onDestroy.
         public final void onServiceDisconnected(ComponentName className) {
            Audio178985.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         // On connection, the service loads its records from the named cache file.
         public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio178985.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio178985.this.cacheBound = true;
            Audio178985.this.cacheService.loadCache("Audio178985_cache.dat");
         }

         public final void onServiceDisconnected(ComponentName className) {
            Audio178985.this.cacheBound = false;
            Audio178985.this.cacheRef = null;
         }
      };
      // Blinks the elapsed time while playback is paused.
      this.blinker = new BlinkTimer(new Runnable() {
         public final void run() {
            if (Audio178985.this.currentTimeView != null) {
               // Each tick alternates the label between visible and invisible; BlinkTimer sets the
               // timing.
               if (Audio178985.this.blinkOn) {
                  Audio178985.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio178985.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Audio178985.this.blinkOn = !Audio178985.this.blinkOn;
            }

         }
      });
   }

   /**
    * Every broadcast is ignored unless the service is playing this playlist. State changes update
    * the buttons, the blink and the elapsed time, then redraw all rows. Position, text and error
    * broadcasts update single views, and TRACK_CHANGED takes no action.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Audio178985.this.isPlayingCurrentPlaylist()) {
            if ("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED".equals(action)) {
               String stateString = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.STATE");
               intent.getIntExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
               // valueOf requires the STATE extra to be the exact name of a PlayerState constant.
               AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
               switch(state) {
               case Preparing:
                  if (Audio178985.this.audioService != null) {
                     Audio178985.this.setTrackTitle(Audio178985.this.audioService.getNowPlayingText());
                  }

                  Audio178985.this.updatePlayPauseButtons(true);
                  Audio178985.this.stopBlinking();
                  if (Audio178985.this.seekBar != null) {
                     Audio178985.this.seekBar.setProgress(0);
                  }

                  Audio178985.this.setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  // A Stopped broadcast may arrive after onStop cleared the field, so the seek bar
                  // is looked up again.
                  if (Audio178985.this.seekBar == null) {
                     Audio178985.this.seekBar = (SeekBar)Audio178985.this.findViewById(R.id.seekbar);
                  }

                  if (Audio178985.this.seekBar != null) {
                     Audio178985.this.seekBar.setProgress(0);
                  }

                  Audio178985.this.setCurrentTimeText("0:00");
                  Audio178985.this.updatePlayPauseButtons(false);
                  Audio178985.this.stopBlinking();
                  // The title is blanked on stop unless it already shows no_track.
                  if (Audio178985.this.statusText != null && !Audio178985.this.statusText.equals(Audio178985.this.getString(R.string.no_track))) {
                     Audio178985.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio178985.this.updateSeekBar();
                  Audio178985.this.updatePlayPauseButtons(true);
                  Audio178985.this.stopBlinking();
                  break;
               case Paused:
                  Audio178985.this.updatePlayPauseButtons(false);
                  Audio178985.this.startBlinking();
                  break;
               default:
                  break;
               }

               RecyclerView.Adapter adapter = Audio178985.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED".equals(action)) {
               if (Audio178985.this.seekBar != null) {
                  int position = intent.getIntExtra("net.mivorio.dev657924.app648290.extra.SEEK_POSITION", 0);
                  Audio178985.this.seekBar.setProgress(position);
                  Audio178985.this.setCurrentTimeText(TimeFormat.format(position));
               }
            } else if ("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // Empty text shows no_track. While stopped, any other new text is blanked unless
               // the title already reads no_track, so a stopped player does not show a stale track
               // name.
               String text = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.NOW_PLAYING_TEXT");
               if (text == null || text.length() == 0) {
                  text = Audio178985.this.getString(R.string.no_track);
               } else if (Audio178985.this.audioService != null && Audio178985.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio178985.this.statusText != null && !Audio178985.this.statusText.equals(Audio178985.this.getString(R.string.no_track))) {
                  text = "";
               }

               Audio178985.this.setTrackTitle(text);
            } else if (!"net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED".equals(action)) {
               if ("net.mivorio.dev657924.app648290.broadcast.ERROR".equals(action)) {
                  String message = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.ERROR_MESSAGE");
                  if (message != null) {
                     Audio178985.this.setTrackTitle(message);
                  }
               }
            }
         }

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "net.mivorio.dev657924.app648290.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * LOADED and EXPANDED both install the manager's playlist, apply the stored modes, reconcile it
    * with the service and rebuild the list. LOADED also saves the list and refreshes the seek bar
    * and blink, while EXPANDED hides the spinner. NOT_LOADED falls back to expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         boolean autoplay = false;
         String action = intent.getAction();
         if ("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // autoplay is decided before this.playlist is replaced, so it compares the service
            // with the previous list. For example, a service with no playlist gives true.
            autoplay = Audio178985.this.audioService != null && (Audio178985.this.audioService.getPlaylist() == null || Audio178985.this.audioService.getPlaylist().isSamePlaylist(Audio178985.this.playlist));
            Playlist.RepeatMode repeatMode = Audio178985.this.loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio178985.this.loadShuffleMode();
            Playlist newPlaylist = Audio178985_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               Audio178985.this.playlist = newPlaylist;
               Audio178985.this.playlist.repeatMode = repeatMode;
               Audio178985.this.playlist.shuffleMode = shuffleMode;
               Audio178985.this.syncWithServicePlaylist(Audio178985.this.playlist);
               Audio178985.this.setupTrackList();
               Audio178985.this.updateShuffleIndicator(Audio178985.this.loadShuffleMode());
               Audio178985.this.updateRepeatIndicator(Audio178985.this.loadRepeatMode());
               Audio178985.this.savePlaylist();
               // Autoplay only hands the playlist over and resets startPosition; it sends no play
               // intent.
               if (autoplay) {
                  Audio178985.this.audioService.setPlaylist(Audio178985.this.playlist);
                  Audio178985.this.audioService.startPosition = 0;
               }

               Audio178985.this.updateSeekBar();
               if (Audio178985.this.audioService != null && Audio178985.this.isPlayingCurrentPlaylist() && Audio178985.this.audioService.getState() == AudioService.PlayerState.Paused) {
                  Audio178985.this.startBlinking();
               }
            }
         } else if ("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio178985.this.expandPlaylist();
         } else if ("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            autoplay = Audio178985.this.audioService != null && (Audio178985.this.audioService.getPlaylist() == null || Audio178985.this.audioService.getPlaylist().isSamePlaylist(Audio178985.this.playlist));
            Playlist.RepeatMode repeatMode = Audio178985.this.loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio178985.this.loadShuffleMode();
            Playlist newPlaylist = Audio178985_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               Audio178985.this.playlist = newPlaylist;
               Audio178985.this.playlist.repeatMode = repeatMode;
               Audio178985.this.playlist.shuffleMode = shuffleMode;
               Audio178985.this.syncWithServicePlaylist(Audio178985.this.playlist);
               Audio178985.this.setupTrackList();
               Audio178985.this.updateShuffleIndicator(Audio178985.this.loadShuffleMode());
               Audio178985.this.updateRepeatIndicator(Audio178985.this.loadRepeatMode());
               if (autoplay) {
                  Audio178985.this.audioService.setPlaylist(Audio178985.this.playlist);
                  Audio178985.this.audioService.startPosition = 0;
               }
            }

            Audio178985.this.hideRefreshProgress();
         } else if (!"net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A STATUS that is not a PlaylistStatus name counts as UNKNOWN.
            String playlistStatusText = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS");
            // Among error statuses, only ERROR_EXPANDING stops the spinner.
            if (playlistStatusText != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.fromName(playlistStatusText);
               switch(playlistStatus) {
               case ERROR_EXPANDING:
                  Audio178985.this.hideRefreshProgress();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   /**
    * Brings the cache service's records in line with the playlist and the player in the
    * background. The activity field must be set before execute. The task returns a Boolean saying
    * whether any record changed, and onPostExecute redraws the rows only when one did.
    */
   final class CacheStateTask extends AsyncTask {
      Audio178985 activity;

      protected final Object doInBackground(Object[] params) {
         // Declared as Object so the autoboxed Boolean can be returned from the raw AsyncTask.
         Object changed = false;
         if (this.activity.playlist != null && this.activity.cacheService != null) {
            boolean cacheEnabled = AudioPrefs.isCacheEnabled();
            boolean queueDownloads = AudioPrefs.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
               boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem currentItem;
               if (isCurrentPlaylist) {
                  currentItem = this.activity.audioService.getCurrentItem();
               } else {
                  // When another playlist is playing, rows are compared against an empty item in
                  // place of the service's current track.
                  currentItem = AudioItem.empty();
               }

               int size = this.activity.playlist.size();

               // The loop checks isCancelled on every row, so cancelling in onStop ends it early.
               for(int i = 0; i < size && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameTrack(currentItem);
                     if (this.activity.cacheService.contains(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        // A record marked saved loses that mark when caching is disabled or its
                        // file is no longer on disk.
                        if (cacheItem.saved && (!cacheEnabled || !this.activity.isCacheFile(uri))) {
                           this.activity.cacheService.setCached(uri, false);
                           changed = true;
                        }

                        CacheItem.ItemStatus savedStatus = cacheItem.status;
                        // With auto-download on, queued items are requested again, but only
                        // downloadable, non-stream ones. Otherwise, a PLAYING or STREAMING mark on
                        // any row other than the live current track is reset to STOPPED.
                        if (queueDownloads && savedStatus == CacheItem.ItemStatus.QUEUED) {
                           if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                              this.activity.cacheService.download(item.uri, false, false);
                           }
                        } else if ((savedStatus == CacheItem.ItemStatus.PLAYING || savedStatus == CacheItem.ItemStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                           this.activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                           changed = true;
                        }
                     }

                     // The current row of the playing list takes its status from the service:
                     // STREAMING or PLAYING while playing, PAUSED when paused. Stopped leaves the
                     // record unchanged.
                     if (isCurrentPlaylist && isCurrentItem) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                              changed = true;
                           } else {
                              this.activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                              changed = true;
                           }
                        } else if (this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service, only the saved flag is checked.
               int size = this.activity.playlist.size();

               for(int i = 0; i < size && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).saved && (!cacheEnabled || !this.activity.isCacheFile(uri))) {
                        this.activity.cacheService.setCached(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
            AudioCacheService service = this.activity.cacheService;
         }

         return changed;
      }

      protected final void onCancelled() {
      }

      /**
       * Nothing is redrawn after cancellation or when no record changed.
       */
      protected final void onPostExecute(Object result) {
         Boolean changedResult = (Boolean)result;
         if (!this.isCancelled() && changedResult && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
