/*
 * Shows an audio playlist in a RecyclerView with transport, shuffle and repeat controls, and
 * drives playback by sending action Intents to a bound AudioService whose broadcasts update the
 * seek bar, times and title. The playlist is either built straight from resource arrays or, when
 * expandable, loaded, expanded and saved by the Audio315761_PlaylistManager service, whose results
 * arrive through PlaylistManagerReceiver and a static cached playlist. A per-track context menu
 * covers track info, sound assignment, sharing and cache actions. Shuffle and repeat modes live in
 * shared preferences, while pendingItem and pendingRequestCode/pendingIndex carry multi-step work
 * across dialogs, permission prompts and recreation.
 */
package com.obratix.sirinebulanramadhan;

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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

/**
 * Listens for clicks on the control buttons and for row clicks and row context menus; setupList
 * passes this activity to TrackListAdapter three times to fill those listener roles.
 */
public class Audio315761
    extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener

{
    public Audio315761()
    {
    }

    /**
     * Builds the two managed dialogs this class shows: id 2 is the track-info dialog wrapped
     * around a new audio_track_info view, and id 3 is an indeterminate progress dialog shown while
     * metadata is fetched. No content is set here; onPrepareDialog fills dialog 2 and starts the
     * fetch for dialog 3 each time showDialog is called. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progress;
        switch (id) {
        case 2:
            // Kept in a field because onPrepareDialog fills its children and onSaveInstanceState
            // reads its scroll offset; a new view is inflated whenever dialog 2 is rebuilt.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Clearing the flag on OK and on cancel keeps onSaveInstanceState from
                        // recording an open info dialog, which would make onCreate load the
                        // playlist with a maximum age of 0 and let onPrepareDialog refill the
                        // view.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case 3:
            progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the running metadata task, forgets the item and
            // removes dialog 3 so the next request gets a fresh one. When no task is stored, as
            // after the asset fallback or after showTrackInfo cleared it, nothing happens here.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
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
     * Called before each showing of a managed dialog, so the info view is refreshed from the
     * trackInfo fields and a new metadata lookup starts every time dialog 3 appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case 2:
            // The info view is filled only while showingTrackInfo is set. A null or empty title
            // shows the track_has_no_title string instead of a blank line.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The artist, album, year, shoutcast and description sections follow one pattern:
                // a non-empty value makes the heading, divider line and text visible, while a null
                // or empty value hides all three with GONE so the dialog has no empty gap. Views
                // missing from the layout are skipped one by one.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // trackInfoShoutcast holds the multi-line listener summary that showTrackInfo
                // builds from stream metadata; the asset fallback and a lookup without metadata
                // set it to empty, which hides this section.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // The scroll to the saved offset is posted so it runs after the dialog's
                        // pending layout pass; scrolling now, before the content has a measured
                        // height, may not reach the saved offset. The offset comes from
                        // onSaveInstanceState and is reset to 0 for a newly fetched track.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post( new Runnable() {
                                
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            // Chooses the metadata source for the pending item. Live streams are looked up by URL
            // with MetadataLookupTask unless the URL equals lastBadHtml; assets are read through
            // an AssetFileDescriptor by AssetMetadataTask; other items go to LocalMetadataTask by
            // URL. Each started task is stored in trackInfoTask so cancelling dialog 3 or
            // onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        // pendingItem stays set while the lookup runs, so a recreation in the
                        // meantime saves it and onCreate treats it as an interrupted lookup.
                        pendingItem = item;
                        MetadataLookupTask lookupTask = new MetadataLookupTask(new Audio315761ItemLoadCallback(this, item));
                        trackInfoTask = lookupTask;
                        lookupTask.execute(item.url);
                    } else {
                        // A URL equal to lastBadHtml skips the network lookup;
                        // TrackMetadata.empty() makes showTrackInfo show only the item's title and
                        // description. A null URL also lands here because isNewHtml returns false
                        // for null.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else  {
                    pendingItem = item;
                    InfoCallback finishListener = new Audio315761InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(finishListener);
                        trackInfoTask = assetTask;
                        
                        try {
                            String assetFileName = item.url;
                            // Assets are resolved inside the playlist's folder when it has one:
                            // folder "audio" and url "a.mp3" open "audio/a.mp3", while a null or
                            // empty folder opens the url as given.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it does not exist; the catch below then
                            // shows the info the item itself carries.
                            assetTask.execute(getAssets().openFd(assetFileName));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            
                            // The lookup state is cleared before posting, so the progress dialog's
                            // cancel listener finds no task and onSaveInstanceState records no
                            // interrupted lookup.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The dialog swap is posted to the handler so it runs after
                                // onPrepareDialog returns rather than inside it; it removes dialog
                                // 3 and opens dialog 2 with the item's own title and description
                                // and the other four sections empty.
                                handler.post(new Runnable() {
                        
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                            
                                });
                            }
                        }
                    } else {
                        LocalMetadataTask localTask = new LocalMetadataTask(finishListener);
                        trackInfoTask = localTask;
                        localTask.execute(item.url);
                    }
                }
            } else {
                // Without a pending item there is no track info to get, so the progress dialog is
                // removed on the next handler turn and a toast says so.
                if (handler != null) {
                    handler.post(new Audio315761InfoFailedRunnable(this));
                }
            }
            break;

        }
    }
    /**
     * Text shown in the track-info dialog. Written by showTrackInfo and the asset fallback, read
     * by onPrepareDialog, and saved and restored under the TrackInfo keys so an open dialog keeps
     * its content across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a lookup is in flight. Set before
     * showDialog(3), saved under GettingTrackInfo, and cleared when showTrackInfo runs, when the
     * lookup is cancelled or fails, and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled with interruption from the progress dialog's cancel
     * listener and from onDestroy, then set to null.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with a live stream's URL by isNewHtml; an equal URL skips the lookup. Saved and
     * restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show content; a restored true makes onCreate load the playlist
     * with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Pending sound assignment kept across the WRITE_SETTINGS screen and the storage permission
     * prompt: the code is 1 for ringtone, 2 for notification and 3 for alarm, and the index is the
     * playlist row. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    
    /**
     * Builds a row's context menu. Each entry uses the row index as its item id and the action as
     * its group id, which onContextItemSelected reads back. Nothing is added for an invalid index
     * or without a playlist; the track-info entry needs a non-null item, and the ringtone entry
     * also needs a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
            
                if (shareEnabled) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Request code 50 comes from the system settings screen opened by requestSettingsPermission.
     * The result code is not used; the grant is checked with canWriteSettings. When granted, the
     * saved sound type and row continue to the storage permission step; when not, the pending pair
     * is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                //
                // The WRITE_SETTINGS permission was granted. Continue with
                // whatever user action triggered the original request.
                //
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop need a bound audioService and do
     * nothing before onServiceConnected. Play hands this playlist to the service, resets its start
     * position and sends the play action with the playlist's current index, or 0 without a
     * playlist, and player type 0.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obratix.sirinebulanramadhan.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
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
                // When the service is playing this playlist, prev and next are forwarded to it.
                // Otherwise only the local playlist's current index moves and the list is redrawn
                // to reflect it, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                    playlist.advance(Playlist.AddTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Both read the current mode from preferences and show
                // a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Dispatches context-menu choices by group id, with the item id as the playlist row. Groups 1
     * to 3 start the sound-assignment chain: the system WRITE_SETTINGS screen if needed, then the
     * storage permission, then setAsSound. Groups listed here return true even when their feature
     * flag is off; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            switch (item.getGroupId()) {
            case 1: //ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                handled = true;
                break;
                
            case 2: //notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                handled = true;
                break;
                
            case 3: //alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                handled = true;
                break;
                
            case 4: //share
                // Shares the row as plain text built by formatTitle with an ACTION_SEND intent; a
                // missing playlist or item shows an error toast instead and nothing is started.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String title = formatTitle(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                            }
                    
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Audio315761.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio315761.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
                
            case 6: //track info
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                handled = true;
                break;
                
            case 11: //prepare to play
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                        audioItem.url,
                                        false, true);
                                } else {
                                    Intent serviceIntent = new Intent(
                                        "com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    serviceIntent.putExtra(
                                        "com.obratix.sirinebulanramadhan.extra.FROM_URI",
                                        audioItem.url);
                                    serviceIntent.putExtra(
                                        "com.obratix.sirinebulanramadhan.extra.AUTOPLAY",
                                        true);
                                    startService(serviceIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                handled = true;
                break;

            case 12: //prepare but don't play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url,
                                    false, false);
                            } else {
                                Intent serviceIntent = new Intent(
                                    "com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.obratix.sirinebulanramadhan.extra.FROM_URI",
                                    audioItem.url);
                                serviceIntent.putExtra(
                                    "com.obratix.sirinebulanramadhan.extra.AUTOPLAY",
                                    false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                handled = true;
                break;

            case 13:
                // Cancelling a download goes only through a bound cache service; without one this
                // choice does nothing but is still reported as handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancel(audioItem.url);
                    }
                }
                handled = true;
                break;
                
            case 14: //play
                // Play and play-cached share playTrack, which makes the row current and sends the
                // play action for it.
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
                
            case 15: //play cached
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case 16: //pause
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track; the start position and autoplay are cleared before the action
                // is sent.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
                
            case 17: //stop
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
                
            // Resetting the resume point zeroes the cache record's size for the row's URL, and for
            // the service's current track also seeks the player to 0. Without a bound cache
            // service only the current track is affected. The list is redrawn only when something
            // changed, and a null audioService skips the whole case.
            case 18: //reset resume point
                {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setSize(playlist.getUrl(index), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUrl(index), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                handled = true;
                break;

            case 19: //delete from cache
                // Deletes the row's cached copy through the bound cache service, or through a
                // DELETE intent to AudioCacheService when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                        } else {
                            Intent serviceIntent = new Intent(
                                "com.obratix.sirinebulanramadhan.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            serviceIntent.putExtra(
                                "com.obratix.sirinebulanramadhan.extra.FROM_URI",
                                audioItem.url
                                );
                            startService(serviceIntent);
                        }
                    }
                }
                handled = true;
                break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order: controls inflated, buttons wired, list prepared, saved
     * state restored, then the playlist loaded or built. The stub is inflated before the button
     * lookups so views from the music_controls layout can be found by id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio315761_activity_title);

        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared by the inflated layout's root view.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already cached in their fields; updatePlayPause later
        // switches between them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        ImageButton buttonShuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffleMode != null) {
            buttonShuffleMode.setOnClickListener(this);
        }
        ImageButton buttonRepeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonRepeatMode != null) {
            buttonRepeatMode.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means none was given, so the app name resource id is used.
        if (appNameResId == -1) {
            appNameResId = ResourceHelper.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog flags, the TrackInfo texts, the status line, which is shown again at
        // once, and the refresh flags. A restored pendingItem sets gettingTrackInfo, which changes
        // the playlist's maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            //
            // A saved pending item means we were interrupted while getting
            // track info.
            //
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // pendingLoad is cleared here; setupList and onServiceConnected start track 0 only while
        // it is true.
        pendingLoad = false;
        // Three startup paths. If the manager is already loading or expanding, its broadcast will
        // deliver the playlist, so only flags and the spinner are set. An idle expandable playlist
        // is requested from the saved file with a maximum age of 1000*60*60*24 = 86,400,000 ms, or
        // 0 while track info is open or was being fetched. A plain playlist is built at once from
        // the four resource arrays.
        boolean loadingPlaylist = Audio315761_PlaylistManager.isLoadingOrExpanding(this);
        if (loadingPlaylist == false) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio315761_track_types,
                R.array.Audio315761_track_files);
            if (playlistExpandable == true) {
                //
                // An expandable playlist is loaded through the playlist
                // manager.
                //
                needRefreshAction = true;
                if (showingTrackInfo == false && gettingTrackInfo == false) {
                    loadPlaylistAsync(1000 * 60 * 60 * 24);
                } else {
                    loadPlaylistAsync(0);
                }
            } else {
                //
                // The playlist is not expandable, so build it directly from
                // the resources.
                //
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key and resource arrays match those expandPlaylist uses, and the saved
                // shuffle and repeat modes are applied before build.
                expander.key = "Audio315761/playlist_796297_245788_315761";
                Playlist.PlaylistExpander loaded = expander.withResources(
                        this,
                        R.array.Audio315761_track_files,
                        R.array.Audio315761_track_titles,
                        R.array.Audio315761_track_descriptions,
                        R.array.Audio315761_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();

                setupList();
            }
        } else {
            // With saved state these flags were restored above; on a fresh start they are
            // recomputed from the resource arrays. The spinner starts only when an expansion, not
            // a plain load, is running.
            if (savedInstanceState == null) {
                playlistExpandable =
                needRefreshAction = Playlist.isExpandable(this,
                    R.array.Audio315761_track_types,
                    R.array.Audio315761_track_files);
            }
            if (Audio315761_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in rotation, which otherwise keeps its initial
        // -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        
        // -1 asks applyTheme to take the icon color from the toolbar theme; onToolbarSwatchReady
        // calls it again with the swatch's text color.
        applyTheme(-1);
    }

    /**
     * Share is promoted to an always-visible action or removed, depending on shareVisible. The
     * refresh item is kept only when the playlist can be refreshed; if an expansion started before
     * this menu existed, progressOnReady is set and the spinner is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }
    
    /**
     * Stops work that would outlive the screen: the metadata task, the blinking time display and
     * the service reference. Unbinding and receiver removal happen in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        periodicRunner.stop();

        audioService = null;
    }
    
    /**
     * Handles the toolbar menu. Repeat choices apply only with a playlist. The shuffle cases leave
     * handled false, so the superclass also receives them. goto_current_track shows the
     * no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
            
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            // Saves the list position before asking the manager to expand the playlist again; the
            // spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            savePosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.share:
            // Share text prefers the service's track: listening_to with its now-playing title,
            // unless that is the no_track placeholder, then a space and the item URL when it is
            // sharable. Without a service track, the playlist's current item goes through
            // formatTitle; an empty result falls back to listening_to with the app name.
            String title = "";
            if (audioService != null && audioService.hasTrack()) {
                String shoutcastTitle = audioService.getTrackTitle(); 
                if (shoutcastTitle != null && shoutcastTitle.length() > 0 && !shoutcastTitle.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, shoutcastTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasSharableUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.url;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = formatTitle(playlist.getCurrentItem());
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
            }
    
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
            startActivity(intent);
            
            handled = true;
            break;
            
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry matching the saved shuffle and repeat modes; when the matching
     * entry is missing, the off entry is checked instead.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                Playlist.ShuffleMode
                    shuffleMode = getShuffleMode();
                switch (shuffleMode)
                {
                case SEQUENTIAL:
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                    break;
                    
                case SHUFFLE:
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                    break;
                }
                if (subItem == null) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                Playlist.RepeatMode
                    repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    subItem = subMenu.findItem(R.id.repeat_mode_off);
                    break;
                    
                case ONE_TRACK:
                    subItem = subMenu.findItem(R.id.repeat_mode_single);
                    break;
                    
                case ALL_TRACKS:
                    subItem = subMenu.findItem(R.id.repeat_mode_all);
                    break;
                }
                if (subItem == null) {
                    subItem = subMenu.findItem(R.id.repeat_mode_off);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that checkStoragePermission used as request
     * codes; the row comes from pendingIndex because the callback carries no index. A denial or
     * empty result assigns nothing, and the pending pair is cleared in every case, including
     * unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, the player state and the current track so setupList can
     * restore the scroll position later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * On returning to an expandable playlist, the manager's last status decides the refresh:
     * EXPANDED expands again, SAVED loads the saved file with a one-day maximum age, and other
     * statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio315761_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistAsync(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Saves under the same keys onCreate reads. The info dialog's scroll offset is captured from
     * the live view only while it is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService and registers the three broadcast receivers. serviceBinding blocks a
     * second bind while the first is still connecting, and each receiver is registered only if its
     * field is null; onStop unregisters and nulls them so starts and stops stay paired. The seek
     * bar is refreshed last and stays disabled if no service is bound yet.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.obratix.sirinebulanramadhan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obratix.sirinebulanramadhan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist through the manager unless it is already saving or expanding,
     * cancels the cache sync, unbinds, unregisters the receivers and drops cached views. Clearing
     * serviceBinding lets the next onStart bind again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio315761_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToCache();
            }
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        //
        // Drop the view references so they are looked up again on return.
        //
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A bgColor of -1 means no swatch color, so the control bar keeps its background; the text
     * color goes to applyTheme, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyTheme(textColor);
    }
    
    /**
     * Sets iconColor for play, pause, prev, next and the time and title texts, and accentColor for
     * the shuffle and repeat indicators. With fgColor -1 the color comes from the toolbar theme;
     * if that theme attribute does not resolve, iconColor keeps its previous value. accentColor is
     * the theme's inactive variant of iconColor, which the indicators use when their mode is off.
     */
    private void applyTheme(int fgColor)
    {
        if (fgColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getThemeColor(
                    ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            iconColor = fgColor;
        }
        
        accentColor = iconColor;
        
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(
                ThemeUtils.obtainTheme(this, toolbarTheme),iconColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(iconColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(iconColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(iconColor);
        }
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Supplies audio_main as this screen's layout to the superclass hook.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means none has been set yet. onCreate replaces it with the app name resource id.
     */
    int appNameResId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The list shown on screen. onServiceConnected may swap in the service's instance when it
     * matches, and PlaylistManagerReceiver swaps in the manager's cached one.
     */
    private Playlist playlist;
    private AudioCacheHandle cacheHandle;
    /**
     * Refresh menu item, null until onCreateOptionsMenu keeps it; startRefreshAnimation falls back
     * to progressOnReady while it is null.
     */
    private MenuItem refreshItem;
    private boolean progressOnReady;
    /**
     * Last text shown as the track title; saved across recreation and compared with the no_track
     * string when playback stops.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; the controls check it
     * before acting.
     */
    private AudioService audioService;
    /**
     * Bound through cacheConnection; while it is null, several cache actions send intents to
     * AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    private PlayerType playerType  = PlayerType.STREAM;
    /**
     * Feature flags that decide which context-menu and toolbar entries appear and whether their
     * choices act.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * Created lazily and reused by showToast.
     */
    private Toast toast = null;
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. Enum valueOf
     * throws IllegalArgumentException for a stored name that is not a RepeatMode constant. The
     * playlist, then the service, then OFF serve as fallbacks when no mode came from preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences prefs =
            getSharedPreferences("com.obratix.sirinebulanramadhan.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores it
     * with commit, which writes synchronously, so later getRepeatMode calls see it. A null or
     * empty toast text, as passed from the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.obratix.sirinebulanramadhan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    /**
     * Same lookup as getRepeatMode but for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        
        SharedPreferences prefs = getSharedPreferences("com.obratix.sirinebulanramadhan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Switching on shuffles the local playlist, then the service's playlist unless hasSameOrder
     * reports it already matches the local order, so a list shuffled along with the local one is
     * not shuffled again. The service playlist takes the mode either way, and the mode is
     * persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        Playlist audioServicePlaylist = null;
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist != null) {
            playlist.shuffle();
        }

        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)))
                audioServicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.obratix.sirinebulanramadhan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    /**
     * Records the sound type and row first, because the permission result callback only receives
     * the request code. Without storage permission it shows a rationale dialog or requests
     * directly, using the sound type as request code, and onRequestPermissionsResult then calls
     * setAsSound. With permission already granted it calls setAsSound at once and clears the
     * pending pair.
     */
    private void checkStoragePermission(int which, int index)
    {
        pendingRequestCode = which;
        pendingIndex = index;
        
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This which is the clicked button and shadows the method's parameter,
                            // so the request code is read from pendingRequestCode instead.
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio315761.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                                
                            case DialogInterface.BUTTON_NEGATIVE:
                                // just forget about it.
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                                
                            default:
                                // just forget about it.
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // just forget about it.
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                        }
                        
                    }
                );
                
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    which);
                // callback method is onRequestPermissionsResult
            }
        } else {
            // Permission already granted.
            switch (which) {
            case 1: //ringtone
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: //notification
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: //alarm
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }
    
    /**
     * One click listener serves both buttons and tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers the dialog being cancelled without a button.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * Play and pause are shown alternately. A playing state counts only when the service is
     * playing this playlist, so playback of another playlist leaves the play button visible here.
     */
    private void updatePlayPause(boolean playing)
    {
        playing = playing && isPlayingPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Before API 23 there is no runtime WRITE_SETTINGS grant, so writing settings is treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean retval = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        } else {
            retval = true;
        }
        return retval;
    }
    
    /**
     * A device reporting PHONE_TYPE_NONE cannot take a ringtone; the context menu and setAsSound
     * use this to withhold the ringtone type there.
     */
    private boolean hasTelephony()
    {
        boolean retval = true;
        
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                retval = false;
        }
        // if we can't get it, assume it's there.
        return retval;
    }
    
    /**
     * Records the pending sound type and row, then explains the need. OK opens the system
     * WRITE_SETTINGS screen for this package with request code 50, answered in onActivityResult;
     * the cancel button or dismissal clears the pending pair.
     */
    private void requestSettingsPermission(int which, final int index)
    {
        pendingRequestCode = which;
        pendingIndex = index;
        
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the system screen for the WRITE_SETTINGS permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.obratix.sirinebulanramadhan"));
                            startActivityForResult(intent, 50);
                            break; 
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                            // just forget about it.
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                            break;
                            
                        default:
                            // just forget about it.
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                            break;
                    }
                }

            },
            new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // just forget about it.
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
                
            }
        );
    }

    /**
     * One Toast is reused, so a new message replaces the earlier text instead of queuing another
     * toast.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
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
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    private static boolean enabled = true;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    /**
     * Returns the screen title string; the play handlers call it next to eventName.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String titleForAnalytics = getString(R.string.Audio315761_activity_title);
        return titleForAnalytics;
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Asks the shared parentChecker whether the parent screen can be reached, passing "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Maps a RingtoneManager type to the label used in error toasts. Callers here pass the three
     * types from the switch; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String typeLabel;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;
            
        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }
    
    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist or
     * item, and for live streams, naming the sound type where it can. The ringtone type also needs
     * telephony; notification and alarm do not. Accepted items go to SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        String sdCardState = Environment.getExternalStorageState();
        boolean canWriteExternalStorage =
            Environment.MEDIA_MOUNTED.equals(sdCardState);

        if (canWriteExternalStorage) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeLabel = getTypeLabel(ringtoneType);
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeLabel),
                            Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        svcIntent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svcIntent);
                    } else {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getTypeLabel(ringtoneType);
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, typeLabel),
                Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL or one equal to it returns
     * false.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }
    
    /**
     * Ends a lookup: clears the task and pending item at once, then posts the dialog work to the
     * handler so removeDialog and showDialog run on the thread that created the activity. With
     * metadata, the shoutcast section lists online status, current and unique listeners, peak,
     * maximum and bitrate on separate lines; without it only the item title is used. Artist, album
     * and year are cleared in both cases.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator")
                        ;
                    if (result != null && result != TrackMetadata.empty()) {
                        // An item titled "Radio" with song "Tune" shows "Radio", an empty line,
                        // then "Tune"; an empty song title leaves just "Radio".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                            (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + newLine
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + newLine
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate, result.bitrate);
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
                    showDialog(2);
                    
                    isNewHtml(item.url);
                }
        
            });
        }
    }

    /**
     * Off shows the shuffle drawable tinted with the dimmer accentColor; on keeps the current
     * drawable and tints it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (button != null) {
            
            Drawable normal;
            switch (shuffleMode) {
            case SEQUENTIAL:
                normal = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                button.setImageDrawable(normal);
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case SHUFFLE:
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
                
            default:
                normal = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                button.setImageDrawable(normal);
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Off and all-tracks use the repeat drawable and one-track the repeat-one drawable; off is
     * tinted accentColor and the other two iconColor. In ALL_TRACKS the later setColorFilter call
     * is the one in effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (imageView != null) {
            
            Drawable normal;
            switch (repeatMode) {
                case OFF:
                    normal = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(normal);
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ONE_TRACK:
                    normal = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(normal);
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    normal = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(normal);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    normal = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(normal);
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Builds the share text. With a title, non-empty artist, album and year are appended in
     * parentheses: title "Song" with artist "A" and album "B" gives "Song (A, B)", and with only
     * album "B", "Song (B)". A sharable URL follows after a space. Without a title the URL is
     * used, or an empty string. The result is wrapped in the listening_to format.
     */
    private String formatTitle(AudioItem audioItem)
    {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasSharableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
            } else {
                title = audioItem.url;
                if (title == null || title.length() == 0) {
                    title = "";
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences; setupList scrolls back to it. Player state and current track are added when a
     * playlist exists.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            // store the list position in preferences
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row.
     * With pendingLoad set and the service bound, track 0 starts when the service is stopped or
     * paused on a different playlist; pendingLoad is cleared once that check runs, even when
     * nothing starts.
     */
    private void setupList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio315761));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
    
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            
            if (pendingLoad && playlist != null && audioService != null) {
                boolean playListMatches =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playListMatches)) {
                        
                    playTrack(0);
                }
                
                pendingLoad = false;
            }
        }
    }
    
    /**
     * True when the bound service's playlist matches the one shown here; prev, next, seeking, the
     * play button and the broadcast handling depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds a playlist from an expander with this screen's key, modes and class name, hands it to
     * the manager through setCachedPlaylist, then starts EXPAND with the four resource array ids,
     * the JSON file name and a request to save afterwards. The spinner starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio315761_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio315761/playlist_796297_245788_315761";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio315761_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio315761_track_files);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio315761_track_titles);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio315761_track_descriptions);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio315761_track_types);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME",
            "Audio315761_playlist.json");
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age;
     * PlaylistManagerReceiver then gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylistAsync(long maxPlaylistAgeMillis)
    {
        Intent intent = new Intent(
            "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.action.LOAD",
            null, this, Audio315761_PlaylistManager.class);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME",
            "Audio315761_playlist.json");
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxPlaylistAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE action starts, since the
     * intent carries only the file name.
     */
    private void savePlaylistToCache()
    {
        Intent intent = new Intent(
            "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.action.SAVE",
            null, this, Audio315761_PlaylistManager.class);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME",
            "Audio315761_playlist.json");
        Audio315761_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes the row current, then plays only if the adapter has an item at that row and the
     * service is bound. Clearing titleView makes updateSeekBar write the service's track title
     * again. If the service is not bound, the play intent is also used to bind, and the seek bar
     * updates on connection instead.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obratix.sirinebulanramadhan.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index >= 0) {
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Shows a spinner in the refresh item. If the menu does not exist yet, progressOnReady is set
     * so onCreateOptionsMenu starts it later; the flag is also saved across recreation.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressOnReady = false;
        } else {
            progressOnReady = true;
        }
    }
    
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressOnReady = false;
    }
    
    /**
     * Looks the seek bar up again each time, since onStop drops it. It is disabled unless the
     * service plays this playlist. With a track, max is the duration, a position of -1 shows 0 and
     * "0:00", and while playing progressRunner is scheduled after 1000 ms. The listener seeks only
     * on user drags while this playlist plays. The play or pause button is updated last.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String progress = TimeFormatter.format(position);
                        setCurrentTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String total = TimeFormatter.format(duration);
                        setTotalTime(total);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            String elapsed = TimeFormatter.format(progress);
                            setCurrentTime(elapsed);
                        }
                    }
                });
                
                updatePlayPause(audioService.isPlaying());            
            }
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    /**
     * When true, setupList or onServiceConnected starts track 0 and clears it.
     */
    private boolean pendingLoad;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; serviceBinding
     * marks a bind in progress so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean timeVisible = false;
    /**
     * Created with the activity on its main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    //
    // Blinks the current time while playback is paused.
    //
    private PeriodicRunner periodicRunner = new PeriodicRunner(new Runnable() {
        @Override
        public final void run()
        {
            // Each tick flips currentTimeView between visible and invisible; stopping the runner
            // can leave it invisible, so the Preparing, Playing and Stopped handlers set it
            // visible again.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once a second and reschedules itself only while the
     * service is playing; it stops once playback halts, the service is gone or onStop has cleared
     * seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connection, audioService comes from the binder's serviceRef. A paused service starts the
     * time blink. A service with no playlist or an empty one receives this one without autoplay; a
     * service holding a matching playlist instead replaces the local field and the adapter's list
     * with its own instance, so screen and service share one object. The indicators are then drawn
     * from the saved modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        //
        // Called when the connection with the service is established
        //
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (periodicRunner != null)
                    periodicRunner.start();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist plStream = audioService.getPlaylist();
                    if (plStream == null
                        || plStream.size() == 0) {
                            
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(plStream)) {
                        playlist = plStream;
                        
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(plStream);
                    }
                }
                if (pendingLoad) {
                    playTrack(0);
                    pendingLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    
    
    private boolean cacheBound;
    /**
     * When bound, points the cache service at this screen's cache file Audio315761_cache.dat;
     * disconnection clears cacheBound and cacheHandle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        //
        // Called when the connection with the service is established
        //
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio315761_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    private CacheSyncTask cacheSyncTask;
    private int rotation = -1;

    /**
     * True when a cache service is bound, the URI is non-empty and a file exists at the path the
     * service maps it to.
     */
    private boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Walks the playlist on a background thread to bring cache records in line with the files and
     * the player, returning whether anything changed so onPostExecute can redraw the list. The
     * audio field must be set before execute. The loops check isCancelled between rows, which
     * onStop triggers.
     */
    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean>
    {
        Audio315761 audio;
        
        @Override
        protected void onCancelled()
        {
            
        }
        
        @Override
        protected Boolean doInBackground(Void... params)
        {
            int i;
            String uri;
            boolean mustInvalidate = false;
            
            if (audio.playlist != null && audio.audioCacheService != null) {
                boolean keepDownloadedContent = CachePrefs.isEnabled();
                boolean pendingOnQueued = CachePrefs.isAutoDownloadEnabled();
                
                if (audio.audioService != null) {
                    boolean inPlaylist = audio.playlist.matches(
                        audio.audioService.getPlaylist());
                    AudioItem streamingItem;
                    if (inPlaylist)
                        streamingItem = audio.audioService.getCurrentItem();
                    else
                        streamingItem = AudioItem.empty();
                        
                    int count = audio.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            uri = item.url;
                            // When this playlist is not the service's, items are compared with
                            // AudioItem.empty() instead of the service's current item.
                            boolean isStreaming = item.isSameAs(streamingItem);
                            
                            if (audio.audioCacheService.contains(uri)) {
                                CacheItem record = audio.audioCacheService.getItem(uri);
                                // A record marked downloaded is reset unless downloaded content is
                                // kept and the file still exists: downloaded with keeping on and
                                // the file present stays; the same record with the file missing,
                                // or with keeping off, is reset.
                                boolean isDownloadedTrack =
                                    record.downloaded
                                    && !(keepDownloadedContent && audio.cachedFileExists(uri));
                                if (isDownloadedTrack) {
                                    audio.audioCacheService.setDownloaded(uri, false);
                                    mustInvalidate = true;
                                }
                                
                                CacheItem.CacheState state = record.state;
                                // Queued records start downloading, without autoplay, when
                                // auto-download is on. A record left in PLAYING or STREAMING that
                                // is not the service's current track is set to STOPPED.
                                if (pendingOnQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!inPlaylist || !isStreaming)) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    mustInvalidate = true;
                                }
                            }
                            
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other states leave the
                            // record as it is.
                            if (inPlaylist && isStreaming) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(
                                            uri,
                                            CacheItem.CacheState.STREAMING);
                                        mustInvalidate = true;
                                    } else {
                                        audio.audioCacheService.setStatus(
                                            uri,
                                            CacheItem.CacheState.PLAYING);
                                        mustInvalidate = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(
                                        uri,
                                        CacheItem.CacheState.PAUSED);
                                    mustInvalidate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not bound to the audio service: only clear download flags.
                    int count = audio.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            uri = item.url;
                                
                            if (audio.audioCacheService.contains(uri)) {
                                CacheItem record = audio.audioCacheService.getItem(uri);
                                boolean isDownloadedTrack =
                                    record.downloaded
                                    && !(keepDownloadedContent && audio.cachedFileExists(uri));
                                if (isDownloadedTrack) {
                                    audio.audioCacheService.setDownloaded(uri, false);
                                    mustInvalidate = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return Boolean.valueOf(mustInvalidate);
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // Redraws only when the background pass changed a record and the task was not
            // cancelled.
            if (!isCancelled()) {
                if (result.booleanValue() && audio.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                        audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    
    }
    
    /**
     * Reacts to AudioService broadcasts and ignores them all when the service is not playing this
     * playlist. Position updates move the seek bar and elapsed time; state changes switch buttons,
     * blink and title, then redraw the list so rows reflect the new state; now-playing text and
     * errors go to the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.obratix.sirinebulanramadhan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekPosition =
                        intent.getIntExtra("com.obratix.sirinebulanramadhan.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(seekPosition);
                    String progress = TimeFormatter.format(seekPosition);
                    setCurrentTime(progress);
                }
                
            } else if ("com.obratix.sirinebulanramadhan.broadcast.STATE_CHANGED".equals(action)) {
                
                String stateName = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.STATE");
                intent.getIntExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
                // The STATE extra holds the name of a PlaybackState constant, which valueOf turns
                // back into the enum.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                // Preparing shows the pause button and resets the bar and elapsed time to 0 before
                // playback begins.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getTrackTitle());
                    updatePlayPause(true);

                    if (periodicRunner != null && currentTimeView != null) {
                        periodicRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Playing:
                    updateSeekBar();
                    updatePlayPause(true);

                    if (periodicRunner != null && currentTimeView != null) {
                        periodicRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updatePlayPause(false);

                    if (periodicRunner != null)
                        periodicRunner.start();
                    break;
                
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");

                    updatePlayPause(false);

                    if (periodicRunner != null && currentTimeView != null) {
                        periodicRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // On stop the title is cleared unless it already shows the no_track
                    // placeholder.
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                            
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                
            } else if ("com.obratix.sirinebulanramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While the service is stopped, a
                // non-empty text gives way to an empty title unless the title already shows the
                // placeholder: with statusText "Song" the title becomes empty, with the
                // placeholder the new text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
                
            } else if ("com.obratix.sirinebulanramadhan.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obratix.sirinebulanramadhan.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    //
    // Hands the given playlist to the audio service, keeping the current
    // track in step with what the service is playing.
    //
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. If the service's playlist is the
        // screen's current one, it is replaced as is. If not, it must match the new playlist or
        // the service keeps its own; then the track the service is playing is found in the new
        // playlist, by item and then by URL, and made current if valid. The playback state is
        // copied before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's recorded index is kept when it still points at the track being
                    // played; otherwise the track is searched for.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED take the playlist from the manager's
     * static slot, reapply the modes saved in preferences, sync the service, rebuild the list and
     * redraw the indicators; NOT_LOADED starts an expansion; ERROR stops the spinner for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching the old list, in which case the service is handed the new list
                // below.
                boolean playlistIsPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                        
                Playlist.RepeatMode retainedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode retainedShuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio315761_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = retainedRepeatMode;
                    playlist.shuffleMode = retainedShuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list, with the preference modes applied, back through the
                    // manager's SAVE action.
                    savePlaylistToCache();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Restarts the blinking time when the service is paused on this playlist.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (periodicRunner != null)
                                    periodicRunner.start();
                            }
                        }
                    }
                }
                
            } else if ("com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                
            } else if ("com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                        
                Playlist.RepeatMode retainedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode retainedShuffleMode = getShuffleMode();
                Playlist
                    cachedPlaylist = Audio315761_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = retainedRepeatMode;
                    playlist.shuffleMode = retainedShuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    // No save follows here; expandPlaylist's request already carries
                    // SAVE_AFTER_EXPANDING.
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                
            } else if ("com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING has an effect here,
                    // stopping the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                            
                        default:
                            break;
                    }
                }
            }
        }
        
    }
    
}
