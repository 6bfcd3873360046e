/*
 * Starts the Capacitor bridge activity with the app's audio and update plugins registered first,
 * so the bridge it builds loads both from the start.
 */
package fr.privotia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import fr.privotia.app.audio.ImmigreAudioPlugin;
import fr.privotia.app.update.ImmigreUpdatePlugin;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is created in super.onCreate.
        registerPlugin(ImmigreAudioPlugin.class);
        registerPlugin(ImmigreUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
