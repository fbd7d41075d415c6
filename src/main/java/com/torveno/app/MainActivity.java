package com.torveno.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Logger;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // BridgeActivity sets up the bridge and its WebView here, so getBridge must come after this
    // call.
    super.onCreate(savedInstanceState);

    final WebView web = getBridge().getWebView();

    // Downloads started in the WebView are handed to DownloadManager.
    // DownloadManager can only fetch http and https urls, so anything else
    // (a blob: url, for instance) is logged and dropped.
    web.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
      if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
        Logger.warn("the WebView asked to download a URL DownloadManager cannot fetch");
        return;
      }

      // Any failure while building or enqueueing the request, such as an unusable destination
      // directory, is logged so it never escapes the listener.
      try {
        // One guessed name serves as both notification title and file name in Downloads.
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // Pass on the WebView's cookies and user agent so the request carries the page's session.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookies)) {
          request.addRequestHeader("Cookie", cookies);
        }
        if (!TextUtils.isEmpty(userAgent)) {
          request.addRequestHeader("User-Agent", userAgent);
        }

        request.setMimeType(mimetype);
        request.setTitle(filename);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Without one, the download is dropped with only a warning.
        if (manager == null) {
          Logger.warn("no DownloadManager on this device");
          return;
        }
        manager.enqueue(request);
      } catch (Exception e) {
        Logger.error("could not hand the download to DownloadManager", e);
      }
    });

    // Back walks the WebView's history; when there is none left the app
    // goes to the background instead of finishing.
    installBackHandler(web);
  }

  //
  // Wires the back button up to webView.canGoBack.
  //
  private void installBackHandler(final WebView webView) {
    // Registered enabled and never disabled, so this callback takes every back press and the
    // default finish never runs.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {

      @Override
      public void handleOnBackPressed() {
        if (webView.canGoBack()) {
          webView.goBack();
          return;
        }
        moveTaskToBack(true);
      }
    });
  }
}
