/*
 * Launches MainActivity once and checks that both plugins answer on its bridge and that the media
 * command receiver lives exactly as long as the activity.
 */
package fr.privotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.privotia.app.audio.ImmigrePlaybackService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithBothPlugins() throws Exception {
        WebLayer web = new WebLayer();

        JSONObject capabilities = web.call("ImmigreAudio", "getCapabilities", "{}");
        JSONObject version = web.call("ImmigreUpdate", "getVersion", "{}");

        assertTrue(capabilities.getBoolean("success"));
        assertEquals(5, capabilities.getJSONObject("data").getInt("engineVersion"));
        assertTrue(version.getBoolean("success"));
        assertEquals(20, version.getJSONObject("data").getInt("versionCode"));
        Intent command = new Intent(ImmigrePlaybackService.ACTION_MEDIA_COMMAND);
        // No initialize call was made, so the receiver is already registered when the plugin
        // loads.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(command));

        // Tearing the activity down removes the receiver along with the bridge.
        web.controller.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(command));
    }
}
