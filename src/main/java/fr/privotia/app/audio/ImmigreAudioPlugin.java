/*
 * Bridges the JavaScript layer to ImmigrePlaybackService in both directions. updateSession and
 * stopSession send start intents that carry the track metadata and playback state to the service.
 * A receiver registered at load turns the service's media-command broadcasts back into
 * "mediaCommand" events for JavaScript listeners. The sessionStarted flag decides whether the next
 * update must go through startForegroundService, and receiverRegistered makes registration
 * idempotent across load and initialize and lets handleOnDestroy undo it once.
 */
package fr.privotia.app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ImmigreAudio")
public final class ImmigreAudioPlugin extends Plugin {
    /**
     * Set only by registerCommandReceiver and cleared by handleOnDestroy, so repeated initialize
     * calls do not register the same receiver twice.
     */
    private boolean receiverRegistered;
    /**
     * True after the first foreground start and until stopSession; it lives only in this plugin
     * instance, so a new instance starts the service in the foreground again.
     */
    private boolean sessionStarted;

    private final BroadcastReceiver mediaCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra(ImmigrePlaybackService.EXTRA_COMMAND);
            // Broadcasts without a command are dropped rather than forwarded as empty events.
            if (command == null || command.isEmpty()) {
                return;
            }
            JSObject payload = new JSObject();
            payload.put("command", command);
            // Only seek broadcasts from the service carry a position, so the key is added only
            // when present; a seek to 42000 ms yields {command: "seek", position: 42000}.
            if (intent.hasExtra(ImmigrePlaybackService.EXTRA_COMMAND_POSITION)) {
                payload.put("position", intent.getLongExtra(ImmigrePlaybackService.EXTRA_COMMAND_POSITION, 0));
            }
            // The last argument asks Capacitor to keep the event until a listener is attached, so
            // commands arriving before the web layer subscribes are not lost.
            notifyListeners("mediaCommand", payload, true);
        }
    };

    @Override
    public void load() {
        registerCommandReceiver();
    }

    private void registerCommandReceiver() {
        if (receiverRegistered) {
            return;
        }
        // Les boutons notification sont toujours emis par notre propre service.
        ContextCompat.registerReceiver(
            getContext(),
            mediaCommandReceiver,
            new IntentFilter(ImmigrePlaybackService.ACTION_MEDIA_COMMAND),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
        receiverRegistered = true;
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        registerCommandReceiver();
        call.resolve();
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        JSObject result = new JSObject();
        // Fixed values reported to JavaScript so it can check which native features this build
        // offers.
        result.put("engineVersion", 5);
        result.put("appVersionCode", 20);
        result.put("appVersionName", "2.0.0");
        result.put("backgroundPlayback", true);
        result.put("systemControls", true);
        result.put("nativeAudioStable", false);
        result.put("systemSessionStable", true);
        call.resolve(result);
    }

    @PluginMethod
    public void updateSession(PluginCall call) {
        try {
            // Missing fields fall back to the same defaults the service starts with, and a
            // negative position or duration is clamped to 0 before sending, so -500 becomes 0.
            Intent intent = new Intent(getContext(), ImmigrePlaybackService.class)
                .setAction(ImmigrePlaybackService.ACTION_UPDATE)
                .putExtra(ImmigrePlaybackService.EXTRA_TITLE, call.getString("title", "Immigre Production"))
                .putExtra(ImmigrePlaybackService.EXTRA_ARTIST, call.getString("artist", "Immigre App"))
                .putExtra(ImmigrePlaybackService.EXTRA_ARTWORK, call.getString("artwork", ""))
                .putExtra(ImmigrePlaybackService.EXTRA_PLAYING, call.getBoolean("playing", false))
                .putExtra(ImmigrePlaybackService.EXTRA_POSITION, Math.max(0, call.getData().optLong("position", 0L)))
                .putExtra(ImmigrePlaybackService.EXTRA_DURATION, Math.max(0, call.getData().optLong("duration", 0L)));
            // Only the first update uses startForegroundService, which obliges the service to call
            // startForeground soon; its onStartCommand does so on every non-stop action, so later
            // updates can use a plain startService.
            if (sessionStarted) {
                getContext().startService(intent);
            } else {
                ContextCompat.startForegroundService(getContext(), intent);
                sessionStarted = true;
            }
            call.resolve();
        } catch (Throwable error) {
            // Any start failure reaches JavaScript as a rejected call instead of propagating out
            // of the plugin method.
            call.reject("Session Android indisponible", new Exception(error));
        }
    }

    @PluginMethod
    public void stopSession(PluginCall call) {
        try {
            getContext().startService(
                new Intent(getContext(), ImmigrePlaybackService.class)
                    .setAction(ImmigrePlaybackService.ACTION_STOP)
            );
            // Cleared so the next updateSession starts the service in the foreground again after
            // it has stopped itself.
            sessionStarted = false;
            call.resolve();
        } catch (Throwable error) {
            call.reject("Impossible d'arreter la session Android", new Exception(error));
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (receiverRegistered) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored so teardown still reaches super.
                getContext().unregisterReceiver(mediaCommandReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiverRegistered = false;
        }
        super.handleOnDestroy();
    }
}
