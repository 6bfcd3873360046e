/*
 * Answers one fixed WebView package and version, where Android reports the one the device has
 * installed.
 */
package host;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider (the system WebView app), which Robolectric's host
 * lacks. Registered in robolectric.properties for the tests and the start alike.
 */
public final class WebViewProvider {
    private WebViewProvider() {}

    /** The installed WebView package that the bridge checks for its minimum version. */
    @Implements(WebView.class)
    public static class ShadowInstalledWebView extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "130.0.0.0";
            return info;
        }
    }

    /** The provider's service worker controller: no service worker runs here, so its client is never called. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Null here, where Android gives a settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return INSTANCE;
        }
    }
}
