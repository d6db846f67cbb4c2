/*
 * Owns one MediaPlayer at a time and drives it through a small state machine. startTrack releases
 * the old player and prepares a new one asynchronously; onPrepared starts it; onCompletion
 * repeats, advances or stops; any error ends in stop plus an ERROR broadcast. Commands arrive as
 * started intents with the actions the getters expose, or as direct calls through the binder. Each
 * state change is mirrored into the playlist's playerState, broadcast as STATE_CHANGED and shown
 * in the foreground notification, which is removed once stopped. The service stops itself on every
 * stop, and on unbind when already stopped.
 */
package com.obratix.sirinebulanramadhan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens send it
 * the actions of the getters below, bind to it for the rest and follow its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.obratix.sirinebulanramadhan.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** Position (ms) where the next prepared track starts; back to 0 once used. */
    public int startPosition;

    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Kept here as well as in the playlist, so the mode holds while no playlist is set;
     * setPlaylist copies the playlist's value in.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null before the first track and after each release; the Playing and Paused checks guard its
     * uses.
     */
    private MediaPlayer player;
    private AudioItem currentItem;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding from a stopped service ends it; a playing or paused one keeps running as a
        // started service. Returning false means onRebind is not called on a later bind.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, -1 asks play for the current track.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored unless playing, so a pause while preparing does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When the playlist refuses the move, playback continues unchanged.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AddTrigger.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not recreate the service; a null intent falls
        // through every branch above anyway.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list that PLAY, NEXT and PREVIOUS use; the playing track goes on. With auto
     * play on, the list's current track starts at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            // With auto play off, or an invalid current index, setting a list starts nothing.
            if (autoPlay && playlist.isValidIndex(playlist.getCurrentIndex())) {
                startTrack(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /**
     * Whether a prepared track is playing or paused.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The track being played, prepared or paused; null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public int getPosition() {
        // -1 while preparing or stopped, when the player has no usable position.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track; POSITION_CHANGED follows when the seek is done.
     */
    public void seekTo(int millis) {
        if (hasTrack()) {
            // Ignored while preparing; to start a new track part-way, set startPosition before it
            // is prepared.
            player.seekTo(millis);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            // Kept in step with the playlist, which setPlaylist reads the mode back from.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist set, the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: startPosition 30000 starts the track at 30 s; resetting it to 0 stops later
        // tracks from inheriting that offset.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        // Started right after the seek is issued; the finished seek is announced through
        // POSITION_CHANGED.
        mp.start();
        setState(PlaybackState.Playing);
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        send(intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the same player from 0 without a new prepare, so no TRACK_CHANGED or
        // STATE_CHANGED is sent.
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if (playlist != null && playlist.advance(Playlist.AddTrigger.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        send(intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    /**
     * PLAY: resumes the paused track at that index, else starts the track; -1 means the list's
     * current track, or the first when it has none.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Example: a current index of -1 gives max(-1, 0) = 0, the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resumes only when paused on that same index with the same track still there; otherwise,
        // for example after the list was replaced, the track is prepared from the start.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item is ignored, and the current playback stays as it is.
        if (item == null) {
            return;
        }
        // Only one player exists at a time; the old one is released before a new one is built.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // currentItem is already set, so the Preparing broadcast carries the new item;
        // TRACK_CHANGED follows it.
        setState(PlaybackState.Preparing);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", index));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Asset urls are relative to the playlist folder: folder audio and url a.mp3 open
                // audio/a.mp3.
                String path = playlist.folder != null ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                // setDataSource(AssetFileDescriptor) exists only from API 24; older versions pass
                // the descriptor's offset and length themselves.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // MediaPlayer does not need the descriptor once setDataSource has returned, so it
                // is closed here.
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Preparation finishes in onPrepared or, when it fails, in onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or a bad URL ends on the same path as a player error.
            fail();
        }
    }

    /**
     * A track that cannot be played: stop, then tell the screens (the message replaces the
     * title that the stop clears).
     */
    private void fail() {
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        send(intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_playback_error)));
    }

    private void stop() {
        releasePlayer();
        // Cleared before setState, so the Stopped broadcast carries no CURRENT_ITEM extra and
        // getTrackTitle falls back to no_track.
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Called on every stop; while screens are still bound, the service stays alive until they
        // unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // Keeps the playlist's playerState in step with the service's own state.
            playlist.playerState = state;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        // The player type extra is always 0 here.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        if (currentItem != null) {
            intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        }
        send(intent);
        if (state == PlaybackState.Stopped) {
            // Leaving the foreground with true also removes the notification; every other state
            // posts it again with the current title.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed and leaves its user settings
            // alone, so this runs on every rebuild.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent open = new Intent();
        // A tap on the notification opens the playlist's screen by class name, or the dashboard
        // when the playlist names none.
        if (playlist != null && playlist.className != null) {
            open.setClassName(this, playlist.className);
        } else {
            open.setClass(this, Dashboard_000.class);
        }
        PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(getString(R.string.app_name))
                .setContentIntent(content)
                .setOngoing(state != PlaybackState.Paused)
                .build();
    }

    private void send(Intent intent) {
        // Every broadcast gets the default category, as the replies of the cache services do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
