package com.melsavel.sann;

import android.Manifest;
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.util.ArrayList;

public class Audio283310 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
	//region Private constants
    private static final int REQUEST_CODE = 50;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     * TRACK_INFO_DIALOG shows the gathered details, while PREPARING_DIALOG is the "getting track
     * info" spinner whose onPrepareDialog starts the metadata fetch for pendingTrack.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PREPARING_DIALOG = 3;

    /**
     * These codes go to requestPermissions and are also kept in ringtoneType while a permission
     * step is pending. They are not RingtoneManager types: requestWriteStorageAccess and
     * onRequestPermissionsResult map 1, 2 and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;

    /**
     * Group ids for context-menu entries. Every entry is added with its group set to one of these
     * and its item id set to the row position, so onContextItemSelected switches on the group and
     * reads the position back from getItemId.
     */
    private static final int MENU_CATEGORY_RINGTONE = 1;
    private static final int MENU_CATEGORY_NOTIFICATION_SOUND = 2;
    private static final int MENU_CATEGORY_ALARM_SOUND = 3;
    private static final int MENU_CATEGORY_SHARE = 4;
    private static final int MENU_CATEGORY_TRACK_INFO = 6;
    private static final int MENU_CATEGORY_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CATEGORY_DOWNLOAD_ONLY = 12;
    private static final int MENU_CATEGORY_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CATEGORY_PLAY = 14;
    private static final int MENU_CATEGORY_RESUME = 15;
    private static final int MENU_CATEGORY_PAUSE = 16;
    private static final int MENU_CATEGORY_STOP = 17;
    private static final int MENU_CATEGORY_CLEAR_TRACK_POSITION = 18;
    private static final int MENU_CATEGORY_DELETE_TRACK = 19;

    /**
     * Actions broadcast by the audio service. onStart registers AudioServiceReceiver for all five,
     * with CATEGORY_DEFAULT.
     */
    private static final String shoutcastCategory = "com.melsavel.sann.broadcast";
    private static final String shoutcastStateChanged = shoutcastCategory + ".STATE_CHANGED";
    private static final String shoutcastNowPlayingTextChanged = shoutcastCategory + ".NOW_PLAYING_TEXT_CHANGED";
    private static final String shoutcastPositionChanged =  shoutcastCategory + ".POSITION_CHANGED";
    private static final String shoutcastTrackChanged =  shoutcastCategory + ".TRACK_CHANGED";
    private static final String shoutcastError =  shoutcastCategory + ".ERROR";

    /**
     * Result actions of SetRingtoneService, registered for SetRingtoneReceiver in onStart.
     */
    private static final String setRingtoneCategory = "com.melsavel.sann.SetRingtoneService";
    private static final String setRingtoneRingtoneSet = setRingtoneCategory + ".RINGTONE_SET";
    private static final String setRingtoneError = setRingtoneCategory + ".ERROR";

    /**
     * Actions broadcast by Audio283310_PlaylistManager in answer to the LOAD, EXPAND and SAVE
     * intents sent from loadPlaylist, expandPlaylist and savePlaylist.
     */
    private static final String playlistManagerCategory = "com.melsavel.sann.Audio283310.PlaylistManager";
    private static final String playlistManagerPlaylistLoaded = playlistManagerCategory + ".broadcast.PLAYLIST_LOADED";
    private static final String playlistManagerPlaylistNotLoaded = playlistManagerCategory + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String playlistManagerPlaylistExpanded = playlistManagerCategory + ".broadcast.PLAYLIST_EXPANDED";
    private static final String playlistManagerPlaylistSaved = playlistManagerCategory + ".broadcast.PLAYLIST_SAVED";
    private static final String playlistManagerError = playlistManagerCategory + ".broadcast.ERROR";

    private static boolean enabled = true;
    private static final String playerMode = "Audio";
    /**
     * Name of the cache file the bound AudioCacheService is pointed at in cacheConnection. A
     * non-empty value is required there, or loading is skipped.
     */
    private static final String cacheFile = "Audio283310_cache.dat";
    /**
     * File the playlist manager reads in loadPlaylist and writes in savePlaylist and after
     * expanding.
     */
    private static final String playlistFile = "Audio283310_playlist.json";
    /**
     * Both playlist builders set their path to rootDir + playlistId, so a playlist built from
     * resources and one made by expanding get the same path.
     */
    private static final String playlistId = "playlist_769323_591227_283310";
    private static final String defaultPath = "Audio283310/";
    private static final String rootDir = defaultPath;

    /**
     * isAdEnabled compares this with "none"; any other value turns ads on without the device
     * lookup.
     */
    private static final String adClassName = "none";

    /**
     * Ids of four parallel string arrays (types, titles, descriptions, file names). onCreate
     * passes their contents to addTracks, and expandPlaylist passes the ids themselves to the
     * manager.
     */
    private static final int trackTypeResId = R.array.Audio283310_track_types;
    private static final int trackTitleResId = R.array.Audio283310_track_titles;
    private static final int trackDescriptionResId = R.array.Audio283310_track_descriptions;
    private static final int fileNameResId = R.array.Audio283310_track_files;

    /**
     * Starting values for primaryColor and secondaryColor; applyThemeColors replaces both during
     * onCreate.
     */
    private static final int colorPrimary = -536870913;
    private static final int colorSecondary = -536870913;
    //endregion

    int activityClassIndex = -1;

    //region AndromoActivity methods
    private static AndromoActivity.AdsState adState = new AndromoActivity.AdsState();

    /**
     * Returns the same array onCreate searches to find activityClassIndex.
     */
    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns "Audio"; getEventName lowercases the same constant.
     */
    @Override
    protected final String getActivityType() {
        return playerMode;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio283310_activity_title);
    }

    /**
     * adState is static, so the decision is made once per process and later instances reuse it.
     * Ads show when adClassName is not "none" or DeviceInfo.lookup finds a match; with adClassName
     * set to "none" the lookup alone decides.
     */
    @Override
    protected final boolean isAdEnabled() {
        if (!adState.initialized) {
            adState.showAds = ((!"none".equals(adClassName))
                    || (DeviceInfo.lookup(this) != null));
            adState.initialized = true;
        }

        return adState.showAds;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means "keep the current background": only another value is stored and painted on the
     * music_controls view. The foreground goes to applyThemeColors, where -1 again means the color
     * is resolved from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * The body is empty and super is not called, so nothing here runs when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    // endregion

    // region Action bar menu
    private MenuItem refreshItem;
    /**
     * Set by showRefreshAction when the refresh item does not exist yet, so that
     * onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists. It decides whether the refresh item stays in the menu,
     * and it survives recreation through the instance-state bundle.
     */
    private boolean needRefreshAction;

    /**
     * The share item becomes an always-visible action with its own icon, or is removed when
     * shareActionEnabled is false. The refresh item is kept only when needRefreshAction is set,
     * and its reference is stored so that showRefreshAction and hideRefreshAction can swap its
     * action view. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * The modes are read from preferences on every call rather than from the playlist, so the
     * checked sub-menu options follow changes made with the indicator buttons as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                int optionId;
                // The default label falls through to SEQUENTIAL, so any mode other than SHUFFLE
                // checks the "off" option.
                switch (shuffleMode) {
                    case SHUFFLE:
                        optionId = R.id.shuffle_mode_on;
                        break;
                    default:
                    case SEQUENTIAL:
                        optionId = R.id.shuffle_mode_off;
                        break;
                }

                MenuItem optionItem = submenu.findItem(optionId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int optionId;
                switch (repeatMode) {
                    // The default label falls through to OFF, so an unlisted mode checks "repeat
                    // off".
                    default:
                    case OFF:
                        optionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem optionItem = submenu.findItem(optionId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * stateChanged marks the item as handled here; when it stays false the item also goes to
     * super. The two shuffle cases act but leave it false, so super gets those items too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean stateChanged = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                stateChanged = true;
                break;

            case R.id.refresh:
                // Refresh list
                savePosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio283310_activity_title);
                stateChanged = true;
                break;

            // Builds the share text in order of preference: the service's now-playing text (unless
            // it is the no_track text), plus the item's uri when the item is remote; otherwise the
            // description of the playlist's current row; and when both give nothing, "listening
            // to" with the activity title.
            case R.id.share: {
                String contentText = "";

                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String currentTrackText = audioService.getNowPlayingText();
                    if ((currentTrackText != null) && (currentTrackText.length() > 0) && (!currentTrackText.equals(getString(R.string.no_track)))) {
                        contentText = getString(R.string.listening_to, currentTrackText);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.isRemote()) {
                        if (contentText.length() > 0) {
                            contentText += " ";
                        }

                        contentText += playingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    contentText = getTrackDescription(playlist.getCurrentItem());
                }

                if (contentText.length() == 0) {
                    contentText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, contentText);
                startActivity(shareIntent);
                stateChanged = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    stateChanged = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    stateChanged = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    stateChanged = true;
                }
                break;

            // Asks the bound service to stop through its own stop action; nothing is sent when the
            // service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                stateChanged = true;
                break;

            default:
                break;
        }

        return stateChanged || super.onOptionsItemSelected(item);
    }
    // endregion

    // region Context menu
    @Override // PlaylistAdapter.OnTrackContextMenuListener
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Entries are added only for a valid position. A null item at a valid position still gets
        // the ringtone, notification, alarm and share entries under a generic header.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);

                    contextMenu.add(MENU_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

                    // The playback entries act on the track the service has loaded from this
                    // playlist, the cache entries on what the cache holds of the row's track.
                    if (audioService != null) {
                        // current is true only when the service holds this same playlist, this row
                        // is its current index and the service has a track loaded. Otherwise the
                        // row offers Play; when it is current, Resume or Pause is chosen from the
                        // paused state and Stop is added.
                        boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position) && audioService.hasCurrentTrack();
                        if (!current) {
                            contextMenu.add(MENU_CATEGORY_PLAY, position, 0, R.string.audio_context_menu_play);
                        } else if (audioService.isPaused()) {
                            contextMenu.add(MENU_CATEGORY_RESUME, position, 0, R.string.audio_context_menu_resume);
                        } else {
                            contextMenu.add(MENU_CATEGORY_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (current) {
                            contextMenu.add(MENU_CATEGORY_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        // Clearing the position is offered for the current row, or for any row
                        // whose cache entry records progress above zero, since that stored
                        // progress is what a later play resumes from.
                        if (current || ((cacheService != null) && (cacheService.getCacheItem(item.uri).progress > 0))) {
                            contextMenu.add(MENU_CATEGORY_CLEAR_TRACK_POSITION, position, 0, R.string.audio_context_menu_clear_track_position);
                        }
                    }
                    // Without a bound cache service the status counts as NONE. The delete branch
                    // then fails too, because isCachedFileAvailable needs the service, so only the
                    // download entries can appear.
                    CacheItem.Status cacheStatus = (cacheService != null) ? cacheService.getStatus(item.uri) : CacheItem.Status.NONE;
                    if (cacheStatus == CacheItem.Status.DOWNLOADING) {
                        contextMenu.add(MENU_CATEGORY_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (isCachedFileAvailable(item.uri) && cacheService.isDownloaded(item.uri)) {
                        contextMenu.add(MENU_CATEGORY_DELETE_TRACK, position, 0, R.string.audio_context_menu_delete_track);
                    } else if (item.isDownloadable() && !item.trackType.isLiveStream() && (cacheStatus != CacheItem.Status.QUEUED)) {
                        contextMenu.add(MENU_CATEGORY_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(MENU_CATEGORY_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download_only);
                    }
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony as well as the flag; notification and alarm
                // entries only need their flags.
                if (ringtoneMenuEnabled && isPhone()) {
                    contextMenu.add(MENU_CATEGORY_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(MENU_CATEGORY_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(MENU_CATEGORY_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(MENU_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * An item id of -1 carries no position, so it goes straight to super. For the three sound
     * entries, the write-settings permission is checked first and the storage permission second,
     * and setAsRingtone runs once both are held.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int requestCode;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_CATEGORY_RINGTONE:
                    requestCode = REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE;

                    if (ringtoneMenuEnabled) {
                        // On API levels below 23 canWriteSettings is true, so the flow goes
                        // straight to the storage step.
                        if (canWriteSettings()) {
                            requestWriteStorageAccess(requestCode, index);
                        } else {
                            requestWriteSettingsAccess(requestCode, index);
                        }
                    }
                    break;

                case MENU_CATEGORY_NOTIFICATION_SOUND:
                    requestCode = REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND;

                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageAccess(requestCode, index);
                        } else {
                            requestWriteSettingsAccess(requestCode, index);
                        }
                    }
                    break;

                case MENU_CATEGORY_ALARM_SOUND:
                    requestCode = REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND;

                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageAccess(requestCode, index);
                        } else {
                            requestWriteSettingsAccess(requestCode, index);
                        }
                    }
                    break;

                case MENU_CATEGORY_SHARE:
                    if (shareMenuEnabled) {
                        String trackDescription;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                trackDescription = getTrackDescription(selectedItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // A cancel intent goes to FileDownloader only while the track's status is
                // DOWNLOADING and the uri is non-empty; a merely queued track is left as it is.
                case MENU_CATEGORY_CANCEL_DOWNLOAD: // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null) {
                            String uri = cancelItem.uri;
                            if ((cacheService.cache != null) && (uri != null) && (uri.length() > 0)) {
                                CacheItem.Status status = cacheService.getStatus(uri);
                                if ((status != CacheItem.Status.QUEUED) && (status == CacheItem.Status.DOWNLOADING)) {
                                    Intent intent = new Intent("com.melsavel.sann.FileDownloader.action.CANCEL", null,
                                            cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.melsavel.sann.extra.FROM_URI", uri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // When the row is the service's current track, playback is set back to zero
                // without autoplay and its cached progress is zeroed; for any other row only the
                // cached progress is zeroed. The adapter is redrawn only when something changed,
                // so the row drops its resume position.
                case MENU_CATEGORY_CLEAR_TRACK_POSITION: // Clear track position
                    if ((audioService != null) && (playlist != null)) {
                        boolean positionChanged;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            positionChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            positionChanged = true;
                        } else {
                            positionChanged = false;
                        }
                        if (positionChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Resume shares Play's path: playTrack gives the service this playlist and a play
                // action for the row's index.
                case MENU_CATEGORY_PLAY: // Play
                case MENU_CATEGORY_RESUME:
                    playTrack(index);

                    getEventName();
                    getString(R.string.Audio283310_activity_title);
                    break;

                // Pause is sent only when the row is the current track of the service's playlist,
                // so a stale menu on another row does nothing.
                case MENU_CATEGORY_PAUSE: // Pause
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_CATEGORY_STOP: // Stop
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // A bound cache service is called directly; otherwise AudioCacheService is started
                // with a DOWNLOAD intent carrying the uri and AUTOPLAY false. Live streams and
                // items that cannot be downloaded are skipped again here, as the menu might be out
                // of date.
                case MENU_CATEGORY_DOWNLOAD_ONLY: // Download only
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.trackType.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadItem(downloadItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.melsavel.sann.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melsavel.sann.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.melsavel.sann.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as download-only but with AUTOPLAY true. AudioCacheServiceReceiver plays
                // the track when a DOWNLOADED or ALREADY_IN_CACHE broadcast comes back carrying
                // that flag.
                case MENU_CATEGORY_DOWNLOAD_AND_PLAY: // Download and play
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.trackType.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadItem(downloadItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.melsavel.sann.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melsavel.sann.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.melsavel.sann.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio283310_activity_title);
                        }
                    }
                    break;

                // Removes the cached copy through the bound service, or through a DELETE intent
                // when unbound; the playlist row itself stays.
                case MENU_CATEGORY_DELETE_TRACK: // Delete track
                    if (playlist != null) {
                        AudioItem downloadedItem = playlist.getItem(index);
                        if (downloadedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(downloadedItem.uri);
                            } else {
                                Intent intent = new Intent("com.melsavel.sann.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melsavel.sann.extra.FROM_URI", downloadedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // The item is parked in pendingTrack before the spinner is shown, because
                // onPrepareDialog for PREPARING_DIALOG reads pendingTrack to choose and start the
                // metadata fetch.
                case MENU_CATEGORY_TRACK_INFO: // Track Info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();
                            pendingTrack = selectedItem;
                            showDialog(PREPARING_DIALOG);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }
    //endregion

    //region UI Interaction
    private void savePosition() {
        // Stores the first fully visible row (0 when none is fully visible), the player state name
        // and the current index in this activity's private preferences; refreshList scrolls back
        // to "listIndex". commit writes synchronously, so the values are on disk before the
        // activity pauses.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //endregion

    //region Ringtone management
    private int ringtoneType = -1;
    /**
     * Together with ringtoneType, records which sound type and row are waiting for a permission
     * step. Both are -1 when nothing is pending and are reset on every refusal, cancel or finish.
     */
    private int audioItemPosition = -1;
    /**
     * Flags that decide which context-menu entries and actions appear; all start as true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and for TYPE_RINGTONE a telephony device; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist's asset folder and the RingtoneManager
     * type. getRingtoneTypeName throws for any type other than the three RingtoneManager types
     * that callers pass.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        // Can't set a live stream as ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((isPhone()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melsavel.sann.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.melsavel.sann.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melsavel.sann.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        // Ringtones cannot be set on devices without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // We could not get the selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // We can't set if there is no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Cannot write to external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request before showing the dialog, because the answer arrives later in
     * onActivityResult. OK opens the system write-settings screen for this package under
     * REQUEST_CODE; Cancel, back or touching outside clears the pending state.
     */
    private void requestWriteSettingsAccess(final int requestCode, int position) {
        ringtoneType = requestCode;
        audioItemPosition = position;

        String messageText = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melsavel.sann"));
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        ringtoneType = -1;
                        audioItemPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                ringtoneType = -1;
                audioItemPosition = -1;
            }
        };

        showConfirmDialog(messageText, onClickListener, onCancelListener);
    }

    /**
     * When the storage permission is missing, it is requested either directly or after a rationale
     * dialog, and the result arrives in onRequestPermissionsResult under the same code. When it is
     * already held, the code is mapped to a RingtoneManager type and applied at once, then the
     * pending state is cleared. Example: code 2 with row 4 calls setAsRingtone(4,
     * TYPE_NOTIFICATION).
     */
    private void requestWriteStorageAccess(final int requestCode, int position) {
        ringtoneType = requestCode;
        audioItemPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String messageText = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored ringtoneType, which holds the same request code
                                // saved at the top of this method.
                                ActivityCompat.requestPermissions(Audio283310.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        ringtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                ringtoneType = -1;
                                audioItemPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        ringtoneType = -1;
                        audioItemPosition = -1;
                    }
                };

                showConfirmDialog(messageText, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            ringtoneType = -1;
            audioItemPosition = -1;
        }
    }

    /**
     * An empty grantResults, as when the request is interrupted, or a refusal does nothing. The
     * stored row is used because the callback does not carry it. The pending state is cleared for
     * every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permission[], final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(audioItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(audioItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(audioItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
                break;
        }

        ringtoneType = -1;
        audioItemPosition = -1;
    }

    /**
     * After the write-settings screen, the permission is checked again rather than relying on
     * resultCode. If it was granted and a request is still pending, the flow goes on to the
     * storage step with the stored type and row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((ringtoneType != -1) && (audioItemPosition != -1)) {
                    requestWriteStorageAccess(ringtoneType, audioItemPosition);
                }
            } else {
                // Permission was denied
                ringtoneType = -1;
                audioItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region Services
    private AudioService audioService;
    /**
     * Both service references come from the binder's serviceReference in the connection callbacks.
     * cacheService is cleared in onStop, and audioService in onDestroy.
     */
    private AudioCacheService cacheService;
    /**
     * The cache given to the audio service and to the playlist adapter; null while the cache
     * service is unbound or disconnected.
     */
    private CacheBinding cacheBinding;

    /**
     * serviceBinding is true from the bindService call until onStop, and serviceBound from
     * connection until disconnection. onStart checks both so that a bind still in progress is not
     * repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Created on the thread that builds the activity, the main thread; background callbacks post
     * UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * On connection, the service gets the cache, the seek bar and blinking are synced, and then
     * the playlists are reconciled. If the service already holds a non-empty playlist that
     * isSameAs this one, its instance replaces the local field so both share one current index. If
     * it holds none or an empty one, the local playlist is handed over.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            audioService.cache = cacheBinding;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // playlist may still be null while the manager is loading it; the PLAYLIST_LOADED or
            // EXPANDED broadcast then hands it to the service.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                }

                // A play requested before the service was connected starts here on track 0.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache is shared with the audio service and the rows, a listener is
     * attached so status changes redraw the list, the cache file is selected and a scan is
     * started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheBinding = cacheService;
            cacheService.setListener(cacheListener);
            if (audioService != null) {
                audioService.cache = cacheBinding;
            }
            showCache.run();

            // Points the bound cache service at this activity's cache file. When a different file
            // is open, that file is closed and the new name is parked in pendingLoadFile.
            // When the same file is open, any parked name is cleared. With no file open, this one
            // is opened directly.
            if (cacheFile.length() > 0) {
                if ((cacheService.loadedFileName != null) && (cacheService.loadedFileName.length() != 0)) {
                    if (!cacheFile.equals(cacheService.loadedFileName)) {
                        cacheService.pendingLoadFile = cacheFile;
                        cacheService.saveCache(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingLoadFile = "";
                    }
                } else {
                    cacheService.loadCache(cacheFile);
                }
            }

            startCacheScan();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Hands the playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // In both receiver callers the field has just been set to newPlaylist, so samePlaylist
        // compares the service's playlist with the incoming one. When they differ and the
        // service's playlist isSameAs the new one, the new one's current index is moved to the
        // service's current track; a service playlist that is not isSameAs the new one is left in
        // place and nothing is handed over. With no service playlist, the new one is handed over
        // as is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();

                boolean samePlaylist;
                // Identical references count as equal; otherwise every listed field must match,
                // items and shuffleOrder included.
                if (playlist == servicePlaylist) {
                    samePlaylist = true;
                } else if (playlist instanceof Playlist) {
                    samePlaylist = EqualityHelper.areEqual(servicePlaylist.updateMode, playlist.updateMode)
                            && EqualityHelper.areEqual(servicePlaylist.name, playlist.name)
                            && EqualityHelper.areEqual(servicePlaylist.description, playlist.description)
                            && EqualityHelper.areEqual(servicePlaylist.folder, playlist.folder)
                            && EqualityHelper.areEqual(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            && EqualityHelper.areEqual(servicePlaylist.advanceMode, playlist.advanceMode)
                            && EqualityHelper.areEqual(servicePlaylist.repeatMode, playlist.repeatMode)
                            && EqualityHelper.areEqual(servicePlaylist.activityClassName, playlist.activityClassName)
                            && EqualityHelper.areEqual(servicePlaylist.items, playlist.items)
                            && EqualityHelper.areEqual(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
                } else {
                    samePlaylist = false;
                }

                if (!samePlaylist) {
                    // Returns early, so a service playing some other playlist keeps it and keeps
                    // playing.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only when it still points at the item the
                    // service reports as current; otherwise the new list is searched for that
                    // item.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    // The first match by equals wins. If none is found, the uri is
                                    // compared ignoring case; for example, a current uri
                                    // "Song.MP3" matches a row "song.mp3" at index 5, which then
                                    // becomes the current index.
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String uri = currentItem.uri;
                                if ((newPlaylist.items != null) && (uri != null)) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Index -1 (no current item or no match) leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so rows and controls show the right state
                // for the new instance.
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset to zero every time, so the hand-over does not leave a resume
            // offset pending.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    // endregion

    //region SetRingtoneService receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (setRingtoneRingtoneSet.equals(action)) {
            } else if (setRingtoneError.equals(action)) {
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;
    //endregion

    //region PlaylistManager receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio283310.playlistManagerPlaylistLoaded.equals(action)) {
                // play is decided against the old playlist, before the field is replaced: it is
                // true when a service is bound and holds either no playlist or one isSameAs the
                // current field.
                boolean play = true;

                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    play = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist receivedPlaylist = Audio283310_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    // The stored modes replace the ones the manager produced, so a loaded file
                    // never overrides the user's latest choice.
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Saves the adopted playlist through the manager.
                    savePlaylist();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if (Audio283310.playlistManagerPlaylistNotLoaded.equals(action)) {
                expandPlaylist();
            } else if (Audio283310.playlistManagerPlaylistExpanded.equals(action)) {
                // Same decision as for LOADED, again made before the field is replaced.
                boolean play = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    play = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist receivedPlaylist = Audio283310_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist was delivered.
                hideRefreshAction();
            } else if (Audio283310.playlistManagerPlaylistSaved.equals(action)) {

            } else if (Audio283310.playlistManagerError.equals(action)) {
                String playlistStatusText = intent.getStringExtra("com.melsavel.sann.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    // Any other app can send this broadcast, so text that is not a PlaylistStatus
                    // name is ignored. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus;
                    try {
                        playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True only when both exist and the service's playlist isSameAs this activity's; most controls
     * and broadcasts act on playback only in that case.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }
    //endregion

    //region Audio Service receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if (shoutcastStateChanged.equals(action)) {
                    String audioServiceStateText = intent.getStringExtra("com.melsavel.sann.extra.STATE");
                    intent.getIntExtra("com.melsavel.sann.extra.PLAYER_TYPE", 0);
                    // STATE must carry a PlaybackState name; a broadcast with unknown text, which
                    // any other app can send, is ignored.
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(audioServiceStateText);
                    } catch (IllegalArgumentException e) {
                        return;
                    }

                    switch (state) {
                        // Playing resets the seek bar range and timer through updateSeekBar and
                        // stops any blinking left over from a pause.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;

                        // Preparing shows the now-playing text and resets the progress to 0:00
                        // before the new track's duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            startBlinking();
                            break;

                        // Stopped clears the title unless it already shows the no_track text.
                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (shoutcastPositionChanged.equals(action)) {
                    // SEEK_POSITION defaults to 0 when absent; the same number drives the bar and
                    // the formatted time.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.melsavel.sann.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if (shoutcastNowPlayingTextChanged.equals(action)) {
                    // Empty or missing text becomes the no_track text. While stopped with another
                    // title showing, the title is blanked instead, so a stopped player does not
                    // keep announcing a track.
                    String nowPlayingText = intent.getStringExtra("com.melsavel.sann.extra.NOW_PLAYING_TEXT");

                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (shoutcastTrackChanged.equals(action)) {
                } else if (shoutcastError.equals(action)) {
                    // An error message replaces the title; an error with no message leaves the
                    // title as it was.
                    String errorMessage = intent.getStringExtra("com.melsavel.sann.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    //endregion

    //region AudioCacheService receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melsavel.sann.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded map replaced the cache, so the rows and the disk are checked again.
                showCache.run();
                startCacheScan();
            } else if (intent.getBooleanExtra("com.melsavel.sann.extra.AUTOPLAY", false) && (playlist != null)) {
                // DOWNLOADED or ALREADY_IN_CACHE after "Download and play": the track is played.
                String fromUri = intent.getStringExtra("com.melsavel.sann.extra.FROM_URI");
                // The first row whose uri equals FROM_URI exactly, case included, is played; no
                // match plays nothing.
                for (int i = 0; i < playlist.size(); i++) {
                    if (playlist.getItemUri(i).equals(fromUri)) {
                        playTrack(i);
                        break;
                    }
                }
            }
        }
    }
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    //endregion

    //region Displaying Track Info
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog: saved in onSaveInstanceState and applied by
     * onPrepareDialog after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text of the dialog's sections. onPrepareDialog hides the heading, divider and text of any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read by updateTrackInfoView, which merges them into the section fields.
     */
    String trackInfoItemTitle;
    String trackInfoComment;
    String trackInfoItemDescription;

    /**
     * Inflated in onCreateDialog, then filled by onPrepareDialog and read for its scroll position
     * when state is saved.
     */
    private View trackInfoView;
    /**
     * The item whose details are being fetched. It is saved under GETTING_TRACK_INFO_KEY, so a
     * recreated activity knows a fetch was interrupted; it is cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch; cancelled by the spinner's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write from another thread is seen on the main thread. isNewHtml compares
     * stream urls with it, and it survives recreation under LAST_BAD7_HTML_KEY.
     */
    volatile String lastHtml;

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read in onCreate.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    //endregion

    //region Options menu items

    private Playlist.RepeatMode loadRepeatMode() {
        // Reads "REPEAT_MODE" from the shared "com.melsavel.sann.AudioActivity" preferences,
        // defaulting to OFF. The chain through the playlist and then the service applies only when
        // no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.melsavel.sann.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
            // valueOf needs an exact constant name; setRepeatMode stores name(), so a value it
            // wrote reads back unchanged.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", defaultRepeatMode.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Same pattern as loadRepeatMode, but for the "PLAYLIST_MODE" key with SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.melsavel.sann.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            Playlist.ShuffleMode defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", defaultShuffleMode.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Updates the local playlist and the service's playlist, which may be another instance. For
     * SHUFFLE, the service copies the local order when it has no items or the sizes match, so both
     * follow one order. Example: 10 local entries against 10 service items are copied, while
     * against 12 the service shuffles on its own. The mode is then shown, stored and optionally
     * announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleCopied = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if ((servicePlaylist.items == null || servicePlaylist.items.size() == 0) ||
                                (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            // A new list is made, so later reshuffles of the local playlist do not
                            // change the service's order.
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shuffleCopied = true;
                        }
                    }
                }

                if (!shuffleCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.melsavel.sann.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((feedbackText != null) && (feedbackText.length() > 0)) {
            showToast(feedbackText);
        }
    }

    /**
     * The service, the playlist, the indicator and the stored preference all get the same mode, so
     * loadRepeatMode agrees with what is playing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.melsavel.sann.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((feedbackText != null) && (feedbackText.length() > 0)) {
            showToast(feedbackText);
        }
    }
    //endregion

    //region Miscellaneous methods
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleModeIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Gives "audio_event", the lowercase player mode plus "_event".
     */
    private static String getEventName() {
        return playerMode.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
        }

        return ringtoneTypeName;
    }

    /**
     * Only API 23 and later have a runtime write-settings grant to check; earlier devices report
     * true.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A device without a TelephonyManager counts as a phone; otherwise a phone type other than
     * PHONE_TYPE_NONE is required.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queueing
     * toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; back or
     * touching outside calls the cancel listener instead.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Without a menu item yet, only the flag is set, and onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared in every case so a later menu build does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * May be called off the main thread, so the dialog work is posted to the handler. The pending
     * fetch is cleared at once, the spinner is removed, and the dialog fields are rebuilt: the
     * title and stream figures come from playlistInfo unless it is null or the very instance
     * PlaylistInfo.empty() returns, while artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final PlaylistInfo playlistInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PREPARING_DIALOG); // Remove "please wait" dialog

                    if ((playlistInfo != null) && (playlistInfo != PlaylistInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (playlistInfo.getStreamTitle().length() > 0)
                        {
                            // Example: item title "Radio" with stream title "Live set" gives
                            // "Radio", two line separators, then "Live set".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + playlistInfo.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder stringBuilder = new StringBuilder();
                        // A non-zero status is shown as online, zero as offline; listener counts
                        // and bitrate follow on separate lines.
                        stringBuilder.append(playlistInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, playlistInfo.currentListeners, playlistInfo.uniqueListeners));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, playlistInfo.peakListeners));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, playlistInfo.maxListeners));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_bitrate, playlistInfo.bitrate));
                        trackInfoShoutcast = stringBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, adds the uri for remote
     * items, and wraps the result in the listening_to string. For example, title "Song", artist
     * "Band" and year "1999" on a local file give "Song (Band, 1999)". Without a title only the
     * uri is used; with neither, the result is empty so that callers fall back to their own text.
     */
    private String getTrackDescription(AudioItem selectedItem) {
        String trackDescription = "";

        if (selectedItem != null) {
            String trackTitle = selectedItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                trackDescription = trackTitle;

                String trackArtist = selectedItem.artist;
                String trackAlbum = selectedItem.album;
                String trackYear = selectedItem.year;

                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription += " (";
                    if (hasArtist) {
                        trackDescription += trackArtist;
                        if (hasAlbum) {
                            trackDescription += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackDescription += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackDescription += trackAlbum;
                        if (hasYear) {
                            trackDescription += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackDescription += trackYear;
                    }
                    trackDescription += ")";
                }

                if (selectedItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += selectedItem.uri;
                }
            } else {
                String url = selectedItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackDescription = selectedItem.uri;
                }
            }
        }

        return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : "";
    }
    //endregion

    //region Audio caching
    // Each change in the bound cache redraws the rows on the main thread.
    private final CacheListener cacheListener = new CacheListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            handler.post(showCache);
        }
    };

    // Hands the rows the bound cache and redraws them.
    private final Runnable showCache = new Runnable() {
        @Override
        public final void run() {
            PlaylistAdapter adapter = (recyclerView != null) ? (PlaylistAdapter) recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.cache = cacheBinding;
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Cancels any earlier scan so that only one task touches the cache at a time. An AsyncTask
     * runs only once, so each scan needs a new task, which gets the activity to read from.
     */
    private void startCacheScan() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio283310.this;
        cacheTask.execute();
    }

    /**
     * A file counts as available only when the cache service is bound and the file at its path for
     * the track exists.
     */
    private boolean isCachedFileAvailable(String track) {
        return (cacheService != null) && (track != null) && (track.length() > 0)
                && (new File(cacheService.getFilePath(track)).exists());
    }

    /**
     * Background pass that brings the cache records in line with the disk and with playback. It
     * drops downloads whose file is gone, starts queued downloads when the network is up and sets
     * the PLAYING, STREAMING, PAUSED or STOPPED status of rows. It returns whether the rows need a
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio283310 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateNeeded = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Check if external storage is readable
                boolean isExternalStorageReadable = false;

                // Read-only storage still counts, since the scan only needs to see that files
                // exist.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    isExternalStorageReadable = true;
                }

                boolean networkAvailable = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // With a different playlist in the service, no row is treated as current,
                        // because every use of currentItemCheck also requires samePlaylist.
                        currentItem = AudioItem.empty();
                    }

                    int playlistCount = activity.playlist.size();
                    int i = 0;

                    while ((i < playlistCount) && (!isCancelled())) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String track = audioItem.uri;
                            // Uris are normalized and compared ignoring case, so small spelling
                            // differences in the same address still match the current track.
                            boolean currentItemCheck = (currentItem != null) && (audioItem.uri != null) && (currentItem.uri != null) &&
                                    (AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));

                            if (activity.cacheService.containsItem(track)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(track);

                                // Forget downloads whose file can no longer be found
                                if (cacheItem.downloaded && !(isExternalStorageReadable && activity.isCachedFileAvailable(track))) {
                                    activity.cacheService.setCompleted(track, false);
                                    updateNeeded = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued items are started only while the network is available;
                                // otherwise they stay queued for a later scan.
                                if (networkAvailable && (status == CacheItem.Status.QUEUED)) {
                                    // Download queued items
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                        && ((!samePlaylist) || (!currentItemCheck))) {
                                    activity.cacheService.setStatus(track, CacheItem.Status.STOPPED);
                                    updateNeeded = true;
                                }
                            }

                            // Mark current playing file as playing
                            if (samePlaylist && currentItemCheck) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(track, CacheItem.Status.STREAMING);
                                        updateNeeded = true;
                                    } else {
                                        activity.cacheService.setStatus(track, CacheItem.Status.PLAYING);
                                        updateNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(track, CacheItem.Status.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a bound audio service only missing files are handled; play statuses
                    // are left unchanged.
                    int playlistCount = activity.playlist.size();
                    int i = 0;

                    while ((i < playlistCount) && (!isCancelled())) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String track = audioItem.uri;
                            // Forget downloads whose file can no longer be found
                            if (activity.cacheService.containsItem(track) && activity.cacheService.getCacheItem(track).downloaded
                                    && !(isExternalStorageReadable && activity.isCachedFileAvailable(track))) {
                                activity.cacheService.setCompleted(track, false);
                                updateNeeded = true;
                            }
                        }
                        i++;
                    }
                }
            }

            return updateNeeded;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean) result;

            if ((!isCancelled()) && (updateNeeded) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private CacheSyncTask cacheTask;
    //endregion

    //region Menu code
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * The single Toast reused by showToast.
     */
    private Toast toast = null;

    private int backgroundColor;
    /**
     * primaryColor tints the active controls and secondaryColor the inactive indicators; both are
     * reset by applyThemeColors.
     */
    private int primaryColor = colorPrimary;
    private int secondaryColor = colorSecondary;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PodcastMode podcastMode = PodcastMode.STREAM;

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playback is on and the
     * service holds this playlist, so another screen's playback shows Play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    //endregion

    //region Blinker timer
    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Visibility the blink task applies next; it flips on each run.
     */
    private boolean blinkOn = false;

    /**
     * The running flag keeps a second call from posting the task again, and the first toggle comes
     * one interval later.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Also forces the time visible so blinking never stops with it hidden. Nothing happens while
     * currentTimeView is still null.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    // endregion

    //region SeekBar methods
    private SeekBar seekBar;
    /**
     * Found lazily by the setters below; the views exist only after the controls stub is inflated
     * in onCreate.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Reset to null in playTrack and onStop; updateSeekBar sets the title from the service only
     * while it is null, so the title is refreshed after those calls.
     */
    private TextView trackTitleView;
    private String statusText;
    /**
     * statusText keeps the last title for the instance-state bundle and for the receiver's
     * no_track checks.
     */
    private void setTrackTitle(String track) {
        statusText = track;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(track);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The seek bar is looked up again because onStop clears it. It is enabled only when the
     * service holds this playlist; its maximum is the track duration, and a position or duration
     * of -1 shows 0:00. While playing, progressUpdater is started at one-second steps, and the
     * change listener is replaced on every call.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalPosition = audioService.getDuration();
                    if (totalPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(totalPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code is ignored here. The
                        // time text follows the drag even when the service holds another playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing; the chain ends on the first
     * run that finds playback stopped or paused.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    // endregion

    //region Playlist
    private Playlist playlist;
    /**
     * From Playlist.isExpandable or the saved state. It decides whether onStop saves the playlist
     * through the manager and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * maxAge goes to the manager in milliseconds; onCreate passes 0 when track info was showing or
     * pending, and otherwise 86400000, one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.melsavel.sann.Audio283310.PlaylistManager.action.LOAD", null, this, Audio283310_PlaylistManager.class);
        intent.putExtra("com.melsavel.sann.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.melsavel.sann.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The manager's current playlist is set to an empty one carrying the path, modes and class
     * name, then EXPAND is sent with the four resource array ids and a request to save afterwards.
     * The spinner starts; EXPANDED, or an ERROR with ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.melsavel.sann.Audio283310.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283310_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = rootDir + playlistId;
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio283310_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.melsavel.sann.PlaylistManager.extra.FILES_RES_ID", fileNameResId);
        intent.putExtra("com.melsavel.sann.PlaylistManager.extra.TITLES_RES_ID", trackTitleResId);
        intent.putExtra("com.melsavel.sann.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptionResId);
        intent.putExtra("com.melsavel.sann.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypeResId);
        intent.putExtra("com.melsavel.sann.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.melsavel.sann.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager saves whatever playlist it holds as current, so this one is set first.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.melsavel.sann.Audio283310.PlaylistManager.action.SAVE", null, this, Audio283310_PlaylistManager.class);
        saveIntent.putExtra("com.melsavel.sann.PlaylistManager.extra.FILENAME", playlistFile);
        Audio283310_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    /**
     * When true, the next refreshList or service connection plays track 0; onCreate sets it false.
     */
    private boolean pendingRefresh;
    /**
     * The adapter is created once with this activity as click and context-menu listener; later
     * calls only swap its playlist. The list scrolls back to the saved row, then the cache is
     * shown and scanned.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The rows show the bound cache, and the arrived playlist is checked against it.
            showCache.run();
            startCacheScan();

            if ((pendingRefresh) && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending play starts only when the service is stopped, or paused on another
                // playlist, so playback already running is not interrupted.
                boolean play = (audioService.isStopped()) || ((audioService.isPaused()) && (samePlaylist == false));
                if (play) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;

    @Override // PlaylistAdapter.OnTrackClickListener
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getString(R.string.Audio283310_activity_title);
        }
    }
    //endregion

    //region Track playback
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIndicator = findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The item is read from the adapter's playlist, so a position beyond it plays nothing. A bound
     * service gets the playlist and a play intent with the index. If the service is not bound yet,
     * it is bound with that same intent; otherwise the seek bar is refreshed.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem currentItem = null;
        // recyclerView is set in onCreate and is required here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null) && (adapter.playlist != null)) {
            currentItem = adapter.playlist.getItem(position);
        }

        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoplay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melsavel.sann.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    //endregion

    //region Lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is inflated first, because the button lookups and color changes that
        // follow need its views.
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio283310_activity_title);
        }

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class's position in activity_000_classes by comparing the full class name
        // with the package name plus "." plus each entry. For example, entry "Audio283310" in
        // package com.melsavel.sann gives "com.melsavel.sann.Audio283310". The index stays -1 when no
        // entry matches.
        if (activityClassIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String packageAndClassName = getClass().getName();

            String classTemplate = getPackageName() + ".";
            int activityClassCount = activityClasses.length;

            activityClassIndex = -1;
            int i = 0;

            while ((i < activityClassCount) && (activityClassIndex == -1)) {
                String className = classTemplate + activityClasses[i];
                if (packageAndClassName.equals(className)) {
                    activityClassIndex = i;
                }

                i++;
            }
        }

        // Set when a fetch was still pending at recreation; like showingTrackInfo, it asks for a
        // load with max age 0.
        boolean notStartedTrackInfoTask = false;

        if (savedInstanceState != null) {
            // Restores the track info fields, the status text and the refresh flags saved in
            // onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrack != null) {
                notStartedTrackInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Save/Restore action progress indicators (Refresh action button)
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        pendingRefresh = false;

        // When the manager is idle, an expandable playlist is loaded through it, and any other
        // playlist is built at once from the resource arrays and shown. When it is busy, its
        // broadcast will deliver the playlist; on a first start the flags are worked out here, and
        // the spinner is shown if it is expanding.
        if ((Audio283310_PlaylistManager.isLoadingOrExpanding(this)) == false) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean fastLoad = ((showingTrackInfo) || (notStartedTrackInfoTask));
                // Max age 0 when track info was showing or pending at recreation, otherwise one
                // day.
                loadPlaylist(((fastLoad) ? 0L : 86400000L));
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = rootDir + playlistId;
                playlistBuilder.state = Playlist.PlaylistBuilder.State.FROM_RESOURCES;

                Resources resources = getResources();
                playlistBuilder.addTracks(resources.getStringArray(fileNameResId), resources.getStringArray(trackTitleResId), resources.getStringArray(trackDescriptionResId), resources.getStringArray(trackTypeResId));

                playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio283310_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys then control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.setUp(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each control sends the bound service its own action; with no service, play, pause and stop
     * do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no current row, getCurrentIndex gives -1, and that is the index the
                    // service receives.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melsavel.sann.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.melsavel.sann.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio283310_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track. Otherwise
                // only the playlist's current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than the
                // playlist's.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch so its callbacks do not reach a destroyed activity; the
        // service reference is dropped too.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // its own work is not overlapped.
        if (playlistExpandable) {
            if (!Audio283310_PlaylistManager.isSavingOrExpanding(this)) {
                // Save playlist
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The binding and receivers made in onStart are undone here, a binding still connecting
        // or disconnected too. Their fields go back to null or false so the next onStart sets them
        // up again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            // The listener is detached before unbinding, so cache status changes no longer post
            // redraws to a stopped activity.
            cacheService.setListener(null);
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
            cacheBinding = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so that the next onStart and updateSeekBar look them up again and refresh the
        // title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state on every pause; refreshList scrolls back to it.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded: a finished EXPANDED status expands again, and a
        // SAVED status loads the saved file with a one-day max age.
        if (playlistExpandable) {
            AdsHelper.onActivityRestart();

            PlaylistStatus playlistStatus = Audio283310_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Read as retainingInstance; onPause sets it back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only during a fetch; onCreate treats its presence as a fetch
        // to restart.
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }

        outState.putString(LAST_BAD7_HTML_KEY, lastHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is
        // showing.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Save state for action button displays
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        // Save the current status text
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        // The audio service is bound with its START action unless a bind is already done or in
        // progress; the cache service is bound while cacheBound is false. Each receiver is created
        // and registered only when its field is null, matching the teardown in onStop.
        // updateSeekBar runs last so the controls show the current state.
        super.onStart();

        podcastMode = PodcastPreferences.getMode(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.melsavel.sann.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melsavel.sann.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.melsavel.sann.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(shoutcastStateChanged);
            intentFilter.addAction(shoutcastNowPlayingTextChanged);
            intentFilter.addAction(shoutcastPositionChanged);
            intentFilter.addAction(shoutcastTrackChanged);
            intentFilter.addAction(shoutcastError);
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melsavel.sann.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.melsavel.sann.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.melsavel.sann.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(setRingtoneRingtoneSet);
            intentFilter.addAction(setRingtoneError);
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(playlistManagerPlaylistLoaded);
            intentFilter.addAction(playlistManagerPlaylistNotLoaded);
            intentFilter.addAction(playlistManagerPlaylistSaved);
            intentFilter.addAction(playlistManagerPlaylistExpanded);
            intentFilter.addAction(playlistManagerError);
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and OK or
     * cancel mark it as no longer showing. The spinner's cancel stops a running fetch and removes
     * the spinner; with no fetch running it only closes.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                result = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case PREPARING_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;

                String message = getString(R.string.getting_track_info);

                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(PREPARING_DIALOG);
                        }
                    }
                });
            }
            break;

            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * The info dialog's title falls back to the track_has_no_title text, and each other section is
     * hidden when empty. For the spinner, the fetch is chosen from pendingTrack: an asset file, a
     * remote file, or a live stream.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View titleDivider = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (titleDivider != null) {
                        titleDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (titleDivider != null) {
                        titleDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                titleDivider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (titleDivider != null) {
                        titleDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (titleDivider != null) {
                        titleDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                titleDivider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (titleDivider != null) {
                        titleDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (titleDivider != null) {
                        titleDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (titleDivider != null) {
                        titleDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (titleDivider != null) {
                        titleDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                titleDivider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (titleDivider != null) {
                        titleDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out; before
                        // layout the view could not scroll that far.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (titleDivider != null) {
                        titleDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PREPARING_DIALOG) {
            AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                if (!trackItem.trackType.isLiveStream()) {
                    pendingTrack = trackItem;

                    AudioActivityTrackCallback callback = new AudioActivityTrackCallback(this, trackItem);
                    // Assets are opened from the playlist folder joined with the uri, for example
                    // folder "music" and uri "a.mp3" give "music/a.mp3". If the open fails, the
                    // fetch is cleared and AudioActivityPreparedTask is posted instead.
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String trackPath = trackItem.uri;
                            String folder = playlist.folder;
                            if ((folder != null) && (!"".equals(folder))) {
                                trackPath = folder + "/" + trackPath;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(trackPath);

                            assetTask.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new AudioActivityPreparedTask(this, trackItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(trackItem.uri);
                    }
                } else if (isNewHtml(trackItem.uri)) {
                    pendingTrack = trackItem;

                    AudioActivityListener listener = new AudioActivityListener(this, trackItem);
                    PlaylistCallbacks callbacks = new PlaylistCallbacks(listener);
                    trackInfoTask = callbacks;

                    callbacks.execute(trackItem.uri);
                } else {
                    showTrackInfo(trackItem, PlaylistInfo.empty());
                }
            } else if (handler != null) {
                handler.post(new AudioActivityErrorTask(this));
            }
        }
    }

    /**
     * Joins what a metadata fetch set into the fields the track info dialog shows: a file without
     * a title tag shows the item's title, and the comment takes the place of the stream figures.
     * The dialog's onPrepareDialog then shows them.
     */
    void updateTrackInfoView() {
        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
            trackInfoTitle = trackInfoItemTitle;
        }
        trackInfoYear = "";
        trackInfoShoutcast = trackInfoComment;
        trackInfoDescription = trackInfoItemDescription;
        trackInfoScrollY = 0;
    }

    /**
     * The fetch has ended: nothing is pending any more.
     */
    void stopTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Lets the screen follow the device's rotation again.
     */
    void configureOrientationChangeable() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Any non-null url counts as new while lastHtml is null; a null url never does.
     */
    private boolean isNewHtml(String streamUrl) {
        return ((streamUrl != null) && (streamUrl.equals(lastHtml) == false));
    }
    // endregion

    private void applyThemeColors(int color) {
        // -1 takes the primary color from the toolbar theme's primary text color. The secondary
        // color is derived from the primary through the same theme, or equals it when no theme
        // resolves. Play, pause, previous, next and the texts get the primary color, and the two
        // indicators get the secondary one.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }
}
