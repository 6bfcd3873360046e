/*
 * Drives the update plugin through WebLayer while Robolectric plays the package manager, the
 * download manager and the clock. Each test asks installUpdate for an APK link, then moves the
 * shadow download through its states and either polls by advancing the clock or sends the
 * completion broadcast. The plugin reports each step as an updateState event under the listener
 * added in start, and states flattens these to "status downloaded/total reason" strings. The
 * installer opening is read as the next started activity.
 */
package fr.privotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;

@RunWith(RobolectricTestRunner.class)
public class ImmigreUpdatePluginTest {
    private static final String APK = "https://updates.example/assets/downloads/immigre-2.1.0.apk";

    private final Application app = RuntimeEnvironment.getApplication();
    private WebLayer web;
    private String listener;

    @Before
    public void start() {
        // FileProvider keeps its roots for the process, and each test has its own files folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        web = new WebLayer();
        // The listener is added before any call, so states also sees the first downloading event
        // sent when a download starts.
        listener = web.listen("ImmigreUpdate", "updateState");
    }

    /** Plays the user granting installs, then asks for the update; returns the download's id. */
    private long install(String filename) throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject answer = web.call("ImmigreUpdate", "installUpdate", "{\"url\":\"" + APK + "\",\"filename\":\"" + filename + "\"}");
        assertTrue(answer.getJSONObject("data").getBoolean("started"));
        return answer.getJSONObject("data").getLong("downloadId");
    }

    private ShadowDownloadManager.ShadowRequest download(long id) {
        return shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id));
    }

    /** Plays the download finishing: its file is written where the request said. */
    private void finish(long id) throws Exception {
        // The file is written before the status changes, so it already exists when the plugin sees
        // the download succeed.
        Files.write(Paths.get(download(id).getDestination().getPath()), new byte[] {1, 2, 3});
        download(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /** Plays the package installer being present. */
    private void addInstaller() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        // The filter matches the install intent, ACTION_VIEW of the APK type on a content URI;
        // CATEGORY_DEFAULT is needed for startActivity to resolve to it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    private void poll() {
        // Moves the clock on by 750 ms so the plugin's delayed progress check comes due, then runs
        // it through the pump.
        ShadowSystemClock.advanceBy(Duration.ofMillis(750));
        web.pump();
    }

    private List<String> states() throws Exception {
        List<String> states = new ArrayList<>();
        for (JSONObject event : web.answers(listener)) {
            JSONObject data = event.getJSONObject("data");
            // For example status downloading, 400 downloaded, total 1000 and reason 0 become
            // "downloading 400/1000 0".
            states.add(data.getString("status") + " " + data.getLong("downloaded") + "/" + data.getLong("total") + " " + data.getInt("reason"));
        }
        return states;
    }

    private void assertInstallerOpened(String filename) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://fr.privotia.app.fileprovider/downloads/" + filename, intent.getDataString());
        // The read grant lets the installer open the file behind the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void getVersionAnswersTheAppVersion() throws Exception {
        JSONObject answer = web.call("ImmigreUpdate", "getVersion", "{}");

        assertEquals("{\"versionCode\":20,\"versionName\":\"2.0.0\"}", answer.getJSONObject("data").toString());
    }

    @Test
    public void aLinkOutsideTheUpdateFolderIsRejected() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        JSONObject answer = web.call("ImmigreUpdate", "installUpdate",
            "{\"url\":\"https://updates.example:8443/assets/downloads/immigre.apk\"}");

        assertFalse(answer.getBoolean("success"));
        assertEquals("Lien de mise à jour invalide", answer.getJSONObject("error").getString("message"));
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void withoutInstallPermissionTheSettingsScreenOpens() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);

        JSONObject answer = web.call("ImmigreUpdate", "installUpdate", "{\"url\":\"" + APK + "\"}");

        // Without the permission the answer carries only requiresPermission, and this package's
        // settings screen opens instead of a download.
        assertEquals("{\"requiresPermission\":true}", answer.getJSONObject("data").toString());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:fr.privotia.app", settings.getDataString());
    }

    @Test
    public void aDownloadReportsItsBytesThenOpensTheInstaller() throws Exception {
        long id = install("Immigré App 2.1.apk");
        // The é and the space each become a dash, so "Immigré App 2.1.apk" is stored as
        // "Immigr--App-2.1.apk" in the Download folder.
        assertTrue(download(id).getDestination().getPath().endsWith("/Download/Immigr--App-2.1.apk"));
        download(id).setStatus(DownloadManager.STATUS_RUNNING);
        download(id).setBytesSoFar(400);
        download(id).setTotalSize(1000);
        poll();
        addInstaller();
        finish(id);

        poll();

        // The installing event carries zeros, not the final byte counts.
        assertEquals(List.of("downloading 0/0 0", "downloading 400/1000 0", "installing 0/0 0"), states());
        assertInstallerOpened("Immigr--App-2.1.apk");
    }

    @Test
    public void aFailedDownloadIsReportedWithItsReason() throws Exception {
        long id = install("immigre.apk");
        download(id).setStatus(DownloadManager.STATUS_FAILED);
        download(id).setBytesSoFar(10);

        poll();

        // The failed event keeps the bytes so far; total stays 0 because no size was set.
        assertEquals(List.of("downloading 0/0 0", "failed 10/0 0"), states());
    }

    @Test
    public void aDownloadRemovedFromTheNotificationIsReportedAsFailed() throws Exception {
        long id = install("immigre.apk");
        app.getSystemService(DownloadManager.class).remove(id);

        poll();

        // A download the manager no longer knows is reported as failed with reason -1.
        assertEquals(List.of("downloading 0/0 0", "failed 0/0 -1"), states());
    }

    @Test
    public void onlyTheCompletionBroadcastOfThisDownloadOpensTheInstaller() throws Exception {
        long id = install("immigre.apk");
        addInstaller();
        finish(id);

        // A completion broadcast for another id is ignored; no poll runs in this test, so only the
        // matching broadcast opens the installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        web.pump();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        web.pump();

        assertEquals(List.of("downloading 0/0 0", "installing 0/0 0"), states());
        assertInstallerOpened("immigre.apk");
    }

    @Test
    public void withoutAnInstallerTheUpdateFails() throws Exception {
        finish(install("immigre.apk"));

        poll();

        // With nothing to resolve the install intent, the update fails with reason -4 and no
        // activity starts.
        assertEquals(List.of("downloading 0/0 0", "failed 0/0 -4"), states());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void destroyingTheActivityStopsThePolling() throws Exception {
        long id = install("immigre.apk");
        addInstaller();
        // Destroying the activity before the download finishes must cancel the pending checks, so
        // the poll below opens nothing.
        web.controller.pause().stop().destroy();
        finish(id);

        poll();

        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
