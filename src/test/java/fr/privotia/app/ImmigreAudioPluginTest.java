/*
 * Drives the audio plugin through WebLayer as the page would, while the test plays the Android
 * system around it. Each call goes to the bridge, and runStartedServices then hands every service
 * start the app asked for to one ImmigrePlaybackService. The two shadows record what reaches the
 * system: how many foreground starts happened, and what the service published to its MediaSession.
 * Commands coming back from buttons, service intents, broadcasts and session callbacks are read as
 * mediaCommand events under a listener's callback id.
 */
package fr.privotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;

import fr.privotia.app.audio.ImmigrePlaybackService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ImmigreAudioPluginTest.ForegroundStarts.class, ImmigreAudioPluginTest.SystemSession.class})
public class ImmigreAudioPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebLayer web;
    private ServiceController<ImmigrePlaybackService> service;
    private int startId;

    /** Counts the starts in the foreground, and fails them when a test asks it to. */
    @Implements(className = "android.app.ContextImpl")
    public static class ForegroundStarts extends ShadowContextImpl {
        /**
         * Number of calls that reached startForegroundService in the current test.
         */
        static int count;
        static RuntimeException failure;

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            // Throwing before super means the start is never recorded, so runStartedServices finds
            // no service to run.
            if (failure != null) throw failure;
            count++;
            return super.startForegroundService(intent);
        }
    }

    /** The system side of the MediaSession: keeps what the service publishes and its callback. */
    @Implements(MediaSession.class)
    public static class SystemSession extends ShadowMediaSession {
        static MediaSession.Callback callback;
        static MediaMetadata metadata;
        static PlaybackState state;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            SystemSession.callback = callback;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            SystemSession.metadata = metadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            SystemSession.state = state;
        }
    }

    @Before
    public void start() {
        // The shadow fields are static, so they are cleared here; a new WebLayer launches a fresh
        // MainActivity and bridge for each test.
        ForegroundStarts.count = 0;
        ForegroundStarts.failure = null;
        web = new WebLayer();
    }

    /**
     * Plays the system: runs each service start that the app asked for, as the same service. The
     * service's own onStartCommand is called, as the controller's would idle the main looper
     * before the web layer sees what the bridge sends.
     */
    private void runStartedServices() {
        // getNextStartedService consumes each intent, so the loop ends once every start queued so
        // far has run, in the order they were asked for.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The service is created only on its first start; later starts reuse the same
            // instance, as the system keeps one running service.
            if (service == null) service = Robolectric.buildService(ImmigrePlaybackService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++startId);
            // After stopSelf the service is destroyed and forgotten, so the next start builds a
            // new one; the stopSession test relies on service being null here.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        // Pumps so that messages the service sends through the plugin reach the web layer.
        web.pump();
    }

    private JSONObject update(String options) {
        // The answer is read before the service runs, so it reflects only the plugin call; the
        // notification and session state exist only after runStartedServices.
        JSONObject answer = web.call("ImmigreAudio", "updateSession", options);
        runStartedServices();
        return answer;
    }

    private Notification notification() {
        // Null once the notification is cancelled, which the stopSession test checks.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(487);
    }

    private List<String> commands(String callbackId) throws Exception {
        List<String> commands = new ArrayList<>();
        for (JSONObject event : web.answers(callbackId)) {
            JSONObject data = event.getJSONObject("data");
            // A seek event with position 60000 becomes "seek 60000"; commands without a position
            // stay a bare word.
            commands.add(data.getString("command") + (data.has("position") ? " " + data.getLong("position") : ""));
        }
        return commands;
    }

    private void broadcast(String command) {
        // setPackage keeps the broadcast inside the app; a null command sends the intent without
        // EXTRA_COMMAND, to check that such broadcasts are dropped.
        Intent intent = new Intent(ImmigrePlaybackService.ACTION_MEDIA_COMMAND).setPackage(app.getPackageName());
        app.sendBroadcast(command == null ? intent : intent.putExtra(ImmigrePlaybackService.EXTRA_COMMAND, command));
        web.pump();
    }

    @Test
    public void getCapabilitiesDescribesTheEngine() throws Exception {
        JSONObject answer = web.call("ImmigreAudio", "getCapabilities", "{}");

        // The whole string is compared, so this also pins the order in which the plugin adds the
        // keys and fails on any added field.
        assertEquals(
            "{\"engineVersion\":5,\"appVersionCode\":20,\"appVersionName\":\"2.0.0\",\"backgroundPlayback\":true,"
                + "\"systemControls\":true,\"nativeAudioStable\":false,\"systemSessionStable\":true}",
            answer.getJSONObject("data").toString()
        );
    }

    @Test
    public void initializeRegistersTheCommandReceiverOnce() throws Exception {
        // A second initialize must not register a second receiver, or the one broadcast below
        // would arrive as two play events.
        assertTrue(web.call("ImmigreAudio", "initialize", "{}").getBoolean("success"));
        assertTrue(web.call("ImmigreAudio", "initialize", "{}").getBoolean("success"));
        String listener = web.listen("ImmigreAudio", "mediaCommand");

        broadcast("play");

        assertEquals(List.of("play"), commands(listener));
    }

    @Test
    public void updateSessionPostsTheNotificationAndTheSession() throws Exception {
        // Position 90000 is past duration 60000, so the session state is expected at 60000; the
        // middle button reads Pause because playing is true.
        JSONObject answer = update("{\"title\":\"Song A\",\"artist\":\"Band\",\"artwork\":\"https://updates.example/a.png\","
            + "\"playing\":true,\"position\":90000,\"duration\":60000}");

        assertTrue(answer.getBoolean("success"));
        assertEquals(1, ForegroundStarts.count);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Song A", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("immigre_playback", notification.getChannelId());
        assertEquals("Precedent", notification.actions[0].title);
        assertEquals("Pause", notification.actions[1].title);
        assertEquals("Suivant", notification.actions[2].title);
        assertEquals("Song A", SystemSession.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("https://updates.example/a.png", SystemSession.metadata.getString(MediaMetadata.METADATA_KEY_ART_URI));
        assertEquals(60000, SystemSession.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PLAYING, SystemSession.state.getState());
        assertEquals(60000, SystemSession.state.getPosition());
    }

    @Test
    public void positionIsClampedOnlyToAKnownDurationAndOmittedFieldsKeepTheDefaults() throws Exception {
        // A negative position is raised to 0, and a fractional duration is accepted.
        update("{\"position\":-5,\"duration\":60000.5}");
        assertEquals(0, SystemSession.state.getPosition());

        // A duration of 0 counts as unknown, so 90000 is kept rather than clamped; with playing,
        // title and artist left out, the state is paused and the defaults come back.
        update("{\"position\":90000,\"duration\":0}");

        assertEquals(90000, SystemSession.state.getPosition());
        assertEquals(PlaybackState.STATE_PAUSED, SystemSession.state.getState());
        assertEquals("Immigre Production", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Immigre App", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Lecture", notification().actions[1].title);
    }

    @Test
    public void laterUpdatesRefreshPlainlyAndStopSessionRestartsTheForeground() throws Exception {
        update("{\"title\":\"Song A\"}");
        // A later update only refreshes the notification; the count staying at 1 shows there was
        // no second foreground start.
        update("{\"title\":\"Song B\"}");
        assertEquals(1, ForegroundStarts.count);
        assertEquals("Song B", notification().extras.getString(Notification.EXTRA_TITLE));

        assertTrue(web.call("ImmigreAudio", "stopSession", "{}").getBoolean("success"));
        // The service stops itself on stopSession, so runStartedServices destroys it and its
        // notification is gone; the next update must start the foreground again.
        runStartedServices();
        assertNull(service);
        assertNull(notification());

        update("{\"title\":\"Song C\"}");
        assertEquals(2, ForegroundStarts.count);
        assertEquals("Song C", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aServiceThatCannotStartRejectsTheUpdate() throws Exception {
        // The shadow throws from startForegroundService, so the plugin call itself must reject; no
        // service runs, which is why web.call is used here instead of update.
        ForegroundStarts.failure = new IllegalStateException("not allowed");

        JSONObject answer = web.call("ImmigreAudio", "updateSession", "{}");

        assertFalse(answer.getBoolean("success"));
        assertEquals("Session Android indisponible", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void notificationButtonsAndSessionControlsReachTheWebLayer() throws Exception {
        update("{\"playing\":true,\"duration\":60000}");
        String listener = web.listen("ImmigreAudio", "mediaCommand");

        // Buttons 0, 1 and 2 give previous, pause and next; after the pause the service redraws
        // the middle button as Lecture.
        for (int button = 0; button < 3; button++) {
            notification().actions[button].actionIntent.send();
            runStartedServices();
        }
        assertEquals("Lecture", notification().actions[1].title);
        // The play button, then ACTION_PAUSE and ACTION_PLAY intents, are queued and run in that
        // order by the single runStartedServices call below.
        notification().actions[1].actionIntent.send();
        app.startService(new Intent(app, ImmigrePlaybackService.class).setAction(ImmigrePlaybackService.ACTION_PAUSE));
        app.startService(new Intent(app, ImmigrePlaybackService.class).setAction(ImmigrePlaybackService.ACTION_PLAY));
        runStartedServices();
        SystemSession.callback.onPause();
        SystemSession.callback.onPlay();
        SystemSession.callback.onSkipToNext();
        SystemSession.callback.onSkipToPrevious();
        // Seeking to 90000 is clamped to the 60000 duration, both in the event and in the
        // published state.
        SystemSession.callback.onSeekTo(90000);
        web.pump();

        assertEquals(
            List.of("previous", "pause", "next", "play", "pause", "play", "pause", "play", "next", "previous", "seek 60000"),
            commands(listener)
        );
        assertEquals(60000, SystemSession.state.getPosition());
    }

    @Test
    public void commandsWaitForTheListenerAndBroadcastsWithoutACommandAreDropped() throws Exception {
        // Both broadcasts arrive before any listener exists: the one without a command is dropped,
        // and next is held until the listener below is added.
        broadcast(null);
        broadcast("next");

        String listener = web.listen("ImmigreAudio", "mediaCommand");

        assertEquals(List.of("next"), commands(listener));
    }
}
