/*
 * Replays a file of plugin-call messages against the launched app and prints each script the
 * bridge evaluates, for running by hand rather than asserting anything.
 */
package fr.privotia.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app in its host, not one of the tests: Robolectric launches MainActivity from the manifest,
 * then this plays the web layer's part. It posts each plugin-call message of the file named by
 * -Dmessages (JSON, one per line) and prints every message that the bridge sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        WebLayer web = new WebLayer();
        for (String message : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            // Blank lines are skipped, so they may separate messages.
            if (message.isBlank()) continue;
            for (String script : web.post(message)) System.out.println(script);
        }
    }
}
