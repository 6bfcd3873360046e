/*
 * Holds the current track's title, artist, artwork, play flag, position and duration, and mirrors
 * them into a MediaSession and a media-style foreground notification. Start intents from the
 * plugin update those fields. Notification buttons come back as start intents with their own
 * actions, and system media buttons arrive through the session callback. Both paths end in
 * dispatchCommand or dispatchSeek, which adjust local state, broadcast the command inside the
 * package, and refresh the session and notification. Every state change calls updateSessionState
 * before building the notification, so the notification uses the values just pushed to the
 * session, while ACTION_STOP removes the notification and stops the service.
 */
package fr.privotia.app.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import fr.privotia.app.MainActivity;

/**
 * Native playback layer.
 *
 * Android owns the MediaSession, foreground notification and media-button dispatch;
 * media commands are forwarded to the app as package-local broadcasts.
 */
public final class ImmigrePlaybackService extends Service {
    /**
     * Actions accepted by onStartCommand; any action other than STOP, PLAY, PAUSE, TOGGLE, NEXT or
     * PREVIOUS, including UPDATE and a null action, is treated as a state update.
     */
    public static final String ACTION_UPDATE = "fr.privotia.app.audio.UPDATE";
    public static final String ACTION_PLAY = "fr.privotia.app.audio.PLAY";
    public static final String ACTION_PAUSE = "fr.privotia.app.audio.PAUSE";
    public static final String ACTION_TOGGLE = "fr.privotia.app.audio.TOGGLE";
    public static final String ACTION_NEXT = "fr.privotia.app.audio.NEXT";
    public static final String ACTION_PREVIOUS = "fr.privotia.app.audio.PREVIOUS";
    public static final String ACTION_STOP = "fr.privotia.app.audio.STOP";
    /**
     * Action of the outgoing broadcast, limited to this package, that the plugin's receiver
     * listens for.
     */
    public static final String ACTION_MEDIA_COMMAND = "fr.privotia.app.audio.MEDIA_COMMAND";

    /**
     * Extra keys the plugin writes when it builds start intents and reads back from command
     * broadcasts.
     */
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_COMMAND_POSITION = "commandPosition";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTIST = "artist";
    public static final String EXTRA_ARTWORK = "artwork";
    public static final String EXTRA_PLAYING = "playing";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_DURATION = "duration";

    private static final String CHANNEL_ID = "immigre_playback";
    /**
     * The same id is used by startForeground and every notify call, so each rebuild replaces the
     * one notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 487;

    private MediaSession mediaSession;
    /**
     * Defaults shown until the first update, and again whenever the system recreates the sticky
     * service with a null intent.
     */
    private String title = "Immigre Production";
    private String artist = "Immigre App";
    private String artwork = "";
    private boolean playing;
    /**
     * Both in milliseconds and never negative; when duration is positive, position is kept at or
     * below it, while a zero duration means unknown.
     */
    private long position;
    private long duration;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        mediaSession = new MediaSession(this, "ImmigrePlayback");
        // The callbacks only forward commands; playback itself happens in the app, which learns of
        // them through the broadcast.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                dispatchCommand("play");
            }

            @Override
            public void onPause() {
                dispatchCommand("pause");
            }

            @Override
            public void onSkipToNext() {
                dispatchCommand("next");
            }

            @Override
            public void onSkipToPrevious() {
                dispatchCommand("previous");
            }

            @Override
            public void onSeekTo(long posMs) {
                dispatchSeek(posMs);
            }
        });
        // Activated and filled with the default state right away, before onStartCommand posts the
        // notification that references its token.
        mediaSession.setActive(true);
        updateSessionState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered when the system restarts a START_STICKY service, is handled
        // as an update with no extras, so it only re-posts the notification from the current
        // fields.
        String action = intent == null ? ACTION_UPDATE : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // STOP_FOREGROUND_REMOVE needs API 24, so older releases use the boolean overload;
            // returning START_NOT_STICKY keeps the system from recreating the stopped service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Toggle resolves against the local playing flag, so a tap while playing sends "pause".
        if (ACTION_PLAY.equals(action)) dispatchCommand("play");
        else if (ACTION_PAUSE.equals(action)) dispatchCommand("pause");
        else if (ACTION_TOGGLE.equals(action)) dispatchCommand(playing ? "pause" : "play");
        else if (ACTION_NEXT.equals(action)) dispatchCommand("next");
        else if (ACTION_PREVIOUS.equals(action)) dispatchCommand("previous");
        else if (intent != null) {
            // Each field keeps its previous value when its extra is absent, so an update may carry
            // only some fields.
            title = intent.getStringExtra(EXTRA_TITLE) == null ? title : intent.getStringExtra(EXTRA_TITLE);
            artist = intent.getStringExtra(EXTRA_ARTIST) == null ? artist : intent.getStringExtra(EXTRA_ARTIST);
            artwork = intent.getStringExtra(EXTRA_ARTWORK) == null ? artwork : intent.getStringExtra(EXTRA_ARTWORK);
            playing = intent.getBooleanExtra(EXTRA_PLAYING, playing);
            position = Math.max(0L, intent.getLongExtra(EXTRA_POSITION, position));
            duration = Math.max(0L, intent.getLongExtra(EXTRA_DURATION, duration));
            // With duration 60000 and position 90000, position becomes 60000; a zero duration
            // skips the clamp.
            if (duration > 0) position = Math.min(position, duration);
        }

        updateSessionState();
        // Reached on every non-stop start, which satisfies the startForegroundService contract for
        // the plugin's first update and refreshes the notification on later ones.
        startForeground(NOTIFICATION_ID, buildNotification());
        return START_STICKY;
    }

    private void dispatchCommand(String command) {
        // Play and pause change the flag at once, before the app reacts, so the toggle icon
        // updates immediately; next and previous leave it unchanged.
        if ("play".equals(command)) playing = true;
        if ("pause".equals(command)) playing = false;
        Intent event = new Intent(ACTION_MEDIA_COMMAND)
            .setPackage(getPackageName())
            .putExtra(EXTRA_COMMAND, command);
        sendBroadcast(event);
        updateSessionState();
        // Reposted under the same id so the toggle button follows the new playing flag.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification());
    }

    private void dispatchSeek(long posMs) {
        // Clamped like an update: a seek to -100 gives 0, and with duration 60000 a seek to 70000
        // gives 60000; the clamped value is what gets broadcast.
        position = Math.max(0L, posMs);
        if (duration > 0) position = Math.min(position, duration);
        Intent event = new Intent(ACTION_MEDIA_COMMAND)
            .setPackage(getPackageName())
            .putExtra(EXTRA_COMMAND, "seek")
            .putExtra(EXTRA_COMMAND_POSITION, position);
        sendBroadcast(event);
        updateSessionState();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification());
    }

    private void updateSessionState() {
        if (mediaSession == null) return;
        // All six transport actions are advertised in every state; speed 1 while playing and 0
        // while paused, stamped with elapsedRealtime, lets the system extrapolate the shown
        // position between updates.
        PlaybackState state = new PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_SEEK_TO
            )
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, position, playing ? 1f : 0f, SystemClock.elapsedRealtime())
            .build();
        mediaSession.setPlaybackState(state);
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "Immigre App")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        // The art URI is set only for a non-empty artwork string.
        if (!artwork.isEmpty()) metadata.putString(MediaMetadata.METADATA_KEY_ART_URI, artwork);
        mediaSession.setMetadata(metadata.build());
    }

    private Notification buildNotification() {
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
        // stacking a new one.
        PendingIntent openApp = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Request codes 1 to 3 plus distinct actions keep the three service PendingIntents apart,
        // so FLAG_UPDATE_CURRENT does not overwrite one with another.
        Notification.Action prev = new Notification.Action.Builder(android.R.drawable.ic_media_previous, "Precedent", serviceIntent(ACTION_PREVIOUS, 1)).build();
        Notification.Action toggle = new Notification.Action.Builder(
            playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
            playing ? "Pause" : "Lecture",
            serviceIntent(ACTION_TOGGLE, 2)
        ).build();
        Notification.Action next = new Notification.Action.Builder(android.R.drawable.ic_media_next, "Suivant", serviceIntent(ACTION_NEXT, 3)).build();

        // The channel-based constructor exists from API 26, matching the version check in
        // createNotificationChannel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        // Ongoing only while playing, so a paused notification can be swiped away; compact view
        // indexes 0, 1 and 2 refer to previous, toggle and next in the order they are added.
        return builder
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(artist)
            .setContentIntent(openApp)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            .addAction(prev)
            .addAction(toggle)
            .addAction(next)
            .setStyle(new Notification.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2))
            .build();
    }

    /**
     * Each button re-enters this service through onStartCommand with the given action.
     */
    private PendingIntent serviceIntent(String action, int requestCode) {
        Intent intent = new Intent(this, ImmigrePlaybackService.class).setAction(action);
        return PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Low importance with no sound keeps the frequent reposts silent.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Lecture audio", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Commandes audio Immigre App");
        channel.setSound(null, null);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Nulling the session after release makes any later updateSessionState call return early.
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }
}
