/*
 * Downloads an Android package from one fixed HTTPS location through the system DownloadManager
 * and hands it to the platform installer. It reports progress to the web layer as "updateState"
 * events. installUpdate checks the link and the unknown-sources permission, enqueues the download
 * and starts a main-looper poller. Either the poller seeing a successful status or the completion
 * broadcast then calls launchInstaller. activeDownloadId is the state these paths share: every
 * terminal path resets it to -1, which stops the poller and makes later broadcasts for that
 * download ignored.
 */
package fr.privotia.app.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "ImmigreUpdate")
public final class ImmigreUpdatePlugin extends Plugin {
    /**
     * Set on both the download request and the install intent, so the system matches a package
     * installer to the file.
     */
    private static final String PACKAGE_MIME_TYPE = "application/vnd.android.package-archive";
    // Only APKs served from this host and directory are accepted as updates.
    private static final String ALLOWED_HOST = "updates.example";
    /**
     * Paths must start with this prefix and end in ".apk": /assets/downloads/app.apk passes, while
     * /assets/app.apk is rejected.
     */
    private static final String ASSET_DIRECTORY = "/assets/downloads/";

    /**
     * -1 means no download in flight; the poller, the receiver and installUpdate all branch on it.
     */
    private long activeDownloadId = -1L;
    /**
     * Set before enqueueing so launchInstaller can build a FileProvider URI for the exact file
     * written.
     */
    private File activeDownloadFile;
    /**
     * Keeps repeated installUpdate calls from registering the receiver twice, and tells
     * handleOnDestroy whether to unregister.
     */
    private boolean receiverRegistered;
    private final Handler downloadHandler = new Handler(Looper.getMainLooper());

    /**
     * Re-posts itself every 750 ms with "downloading" byte counts until the row reports success or
     * failure, or disappears.
     */
    private final Runnable downloadPoller = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once launchInstaller or a failure path has cleared the id.
            if (activeDownloadId < 0) return;
            final Context context = getContext();
            final DownloadManager manager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) return;

            try (
                Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(activeDownloadId))
            ) {
                // A missing row, as after the download was removed, ends polling with reason -1.
                if (cursor == null || !cursor.moveToFirst()) {
                    emitUpdateState("failed", 0, 0, -1);
                    activeDownloadId = -1L;
                    return;
                }
                final int status = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                );
                final long downloaded = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                );
                final long total = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                );

                // Returns without re-posting; launchInstaller also removes any pending poll, so
                // only one install attempt follows.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    launchInstaller(context, manager, activeDownloadId);
                    return;
                }
                if (status == DownloadManager.STATUS_FAILED) {
                    final int reason = cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                    );
                    // Passes DownloadManager's own COLUMN_REASON code through, so positive reasons
                    // come from the system.
                    emitUpdateState("failed", downloaded, total, reason);
                    activeDownloadId = -1L;
                    return;
                }
                // Only statuses other than successful or failed reach here, and they keep the loop
                // going.
                emitUpdateState("downloading", downloaded, total, 0);
                downloadHandler.postDelayed(this, 750);
            } catch (RuntimeException ignored) {
                emitUpdateState("failed", 0, 0, -1);
                activeDownloadId = -1L;
            }
        }
    };

    /**
     * Receives completion broadcasts for every download. Because launchInstaller clears the id,
     * whichever of this receiver or the poller runs second finds no match and does nothing.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (downloadId != activeDownloadId) return;
            final DownloadManager manager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager != null) launchInstaller(context, manager, downloadId);
        }
    };

    /**
     * Clamps negative counts to 0, so an unknown total of -1 is sent as 0. Reasons -1 to -4 come
     * from this class, positive ones from DownloadManager, and 0 means none. The true flag asks
     * Capacitor to keep the event for listeners added later.
     */
    private void emitUpdateState(String status, long downloaded, long total, int reason) {
        final JSObject event = new JSObject();
        event.put("status", status);
        event.put("downloaded", Math.max(0, downloaded));
        event.put("total", Math.max(0, total));
        event.put("reason", reason);
        notifyListeners("updateState", event, true);
    }

    private void launchInstaller(Context context, DownloadManager manager, long downloadId) {
        downloadHandler.removeCallbacks(downloadPoller);
        Uri contentUri = null;
        if (activeDownloadFile != null && activeDownloadFile.exists()) {
            try {
                // The authority must match a provider declared as the package name plus
                // ".fileprovider". A file outside its configured paths throws, and the code falls
                // back to the DownloadManager URI.
                contentUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    activeDownloadFile
                );
            } catch (IllegalArgumentException ignored) {
                contentUri = null;
            }
        }
        if (contentUri == null) contentUri = manager.getUriForDownloadedFile(downloadId);
        // With no URI from either source there is nothing to install, so it reports reason -2.
        if (contentUri == null) {
            emitUpdateState("failed", 0, 0, -2);
            activeDownloadId = -1L;
            return;
        }
        try {
            final Intent installIntent =
                new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(contentUri, PACKAGE_MIME_TYPE)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
            // Putting the URI in ClipData as well lets the read grant apply through the clip.
            installIntent.setClipData(
                ClipData.newRawUri("Mise à jour Immigré App", contentUri)
            );
            // Reports -4 when no activity handles the package MIME type.
            if (installIntent.resolveActivity(context.getPackageManager()) == null) {
                emitUpdateState("failed", 0, 0, -4);
                return;
            }
            emitUpdateState("installing", 0, 0, 0);
            context.startActivity(installIntent);
        } catch (RuntimeException ignored) {
            emitUpdateState("failed", 0, 0, -3);
        } finally {
            // Clears the id on every path, including the -4 return, so a late broadcast or poll
            // does nothing.
            activeDownloadId = -1L;
        }
    }

    @PluginMethod
    public void getVersion(PluginCall call) {
        final JSObject result = new JSObject();
        // Returns these fixed values without reading the installed package's version.
        result.put("versionCode", 20);
        result.put("versionName", "2.0.0");
        call.resolve(result);
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        final String url = call.getString("url", "");
        // Replaces every character outside letters, digits, dot, underscore and hyphen with '-',
        // so "my update/v2.apk" becomes "my-update-v2.apk" and the file stays inside the downloads
        // directory.
        final String filename = call
            .getString("filename", "Immigre-App-update.apk")
            .replaceAll("[^A-Za-z0-9._-]", "-");

        final Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (RuntimeException ignored) {
            call.reject("Lien de mise à jour invalide");
            return;
        }
        final String host = uri.getHost();
        final String path = uri.getPath();
        // Only https to exactly the allowed host is accepted, with the default port, no user info
        // and the required path shape.
        if (
            !"https".equalsIgnoreCase(uri.getScheme()) ||
            !ALLOWED_HOST.equalsIgnoreCase(host) ||
            uri.getPort() != -1 ||
            uri.getUserInfo() != null ||
            path == null ||
            !path.startsWith(ASSET_DIRECTORY) ||
            !path.endsWith(".apk")
        ) {
            call.reject("Lien de mise à jour invalide");
            return;
        }

        final Context context = getContext();
        // On API 26 and later without install permission, this opens the settings screen and
        // resolves requiresPermission true without downloading, so the caller must call again
        // after the user grants it.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.getPackageManager().canRequestPackageInstalls()
        ) {
            context.startActivity(
                new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.getPackageName())
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
            final JSObject result = new JSObject();
            result.put("requiresPermission", true);
            call.resolve(result);
            return;
        }

        final DownloadManager manager =
            (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            call.reject("Service de téléchargement Android indisponible");
            return;
        }

        if (!receiverRegistered) {
            // Exported so the system DownloadManager's completion broadcast can reach it.
            ContextCompat.registerReceiver(
                context,
                downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED
            );
            receiverRegistered = true;
        }
        // Cancels the earlier download before its id is overwritten by the new enqueue.
        if (activeDownloadId >= 0) manager.remove(activeDownloadId);

        final File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir == null) {
            call.reject("Dossier de téléchargement Android indisponible");
            return;
        }
        activeDownloadFile = new File(downloadDir, filename);
        // Clears a leftover file of the same name first; if it can't be deleted, the call is
        // rejected before anything is enqueued.
        if (activeDownloadFile.exists() && !activeDownloadFile.delete()) {
            call.reject("Ancienne mise à jour impossible à remplacer");
            return;
        }

        final DownloadManager.Request request =
            new DownloadManager.Request(uri)
                .setTitle("Mise à jour Immigré App")
                .setDescription("Téléchargement de " + filename)
                .setMimeType(PACKAGE_MIME_TYPE)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setDestinationInExternalFilesDir(
                    context,
                    Environment.DIRECTORY_DOWNLOADS,
                    filename
                );

        activeDownloadId = manager.enqueue(request);
        // Removing before posting leaves exactly one poll loop running, for the new id.
        downloadHandler.removeCallbacks(downloadPoller);
        downloadHandler.post(downloadPoller);
        final JSObject result = new JSObject();
        result.put("started", true);
        result.put("downloadId", activeDownloadId);
        call.resolve(result);
    }

    @Override
    protected void handleOnDestroy() {
        // Stops polling before the receiver goes away, so no callback runs after destruction.
        downloadHandler.removeCallbacks(downloadPoller);
        if (receiverRegistered) {
            try {
                getContext().unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException ignored) {
                // Receiver is no longer registered.
            }
            receiverRegistered = false;
        }
        super.handleOnDestroy();
    }
}
