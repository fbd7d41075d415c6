/*
 * Robolectric tests for MainActivity, each run on a fresh activity built in launch() after a
 * WebView package is registered with the shadow. The tests reach the WebView through the
 * activity's bridge and check three paths: the first page load and the local server's reply, the
 * download listener handing HTTP(S) downloads to DownloadManager, and the back button walking
 * history before the task moves to back.
 */
package com.torveno.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private MainActivity activity;
  private WebView web;

  @Before
  public void launch() {
    // The package is registered before buildActivity so it is already in place when the activity's
    // setup runs.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = activity.getBridge().getWebView();
  }

  @Test
  public void loadsTheWebAppFromItsLocalServer() throws Exception {
    assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
    // Dynamic proxy acting as a WebResourceRequest: getUrl returns the root URL and every other
    // call gets an empty map, so only getUrl and map-returning methods such as getRequestHeaders
    // can be called on it.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://localhost/") : Map.of());
    WebResourceResponse page = activity.getBridge().getLocalServer().shouldInterceptRequest(request);
    // The whole response body is read and decoded with the platform default charset before the
    // heading is searched for.
    assertTrue(new String(page.getData().readAllBytes()).contains("<h1>Torveno</h1>"));
  }

  @Test
  public void handsHttpDownloadsToDownloadManager() {
    String url = "https://example.com/files/report?id=7";
    CookieManager.getInstance().setCookie(url, "session=abc");
    DownloadListener listener = shadowOf(web).getDownloadListener();
    // The blob URL and the upper-case scheme come first; neither may enqueue, so the single
    // request checked below is the third call's.
    listener.onDownloadStart("blob:https://localhost/1", "agent", null, "application/pdf", 1);
    // DownloadManager refuses this upper-case scheme: logged, not thrown.
    listener.onDownloadStart("HTTPS://example.com/a.pdf", "agent", null, "application/pdf", 1);
    listener.onDownloadStart(url, "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 1);

    ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
    assertEquals(1, manager.getRequestCount());
    ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
    assertEquals(Uri.parse(url), request.getUri());
    // Order matters: the Cookie header comes from CookieManager for this URL, and User-Agent comes
    // from the listener argument.
    assertEquals(List.of(Pair.create("Cookie", "session=abc"), Pair.create("User-Agent", "agent")),
        request.getRequestHeaders());
    assertEquals("application/pdf", request.getMimeType());
    // The title comes from the Content-Disposition filename "report.pdf", not from the URL's last
    // segment "report".
    assertEquals("report.pdf", request.getTitle());
    assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
  }

  @Test
  public void backWalksTheWebViewHistoryThenMovesTheTaskToBack() {
    // Two entries give the WebView exactly one step back.
    shadowOf(web).pushEntryToHistory("https://localhost");
    shadowOf(web).pushEntryToHistory("https://localhost/page");
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(shadowOf(activity).isTaskMovedToBack());

    // The count staying at 1 shows no second goBack; the task moves to back and the activity is
    // not finished.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }
}
