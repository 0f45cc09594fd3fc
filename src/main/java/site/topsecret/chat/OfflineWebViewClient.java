/*
 * Serves the app's bundled web files from assets in place of the network for GET requests to the
 * app host, when the device has no validated network or after one reload caused by a network
 * error. shouldInterceptRequest makes that choice and calls loadAssetResponse, which maps the URL
 * path to a file under "public/", picks a content type with guessMimeType and rewrites index.html
 * through injectOfflineFlag. onReceivedError triggers the single reload and sets the static
 * errorReloaded flag. Because that flag is static, it is shared by every instance, so after it is
 * set every later app-host GET tries assets first. isServerReachable is a separate, blocking probe
 * that no other method here calls.
 */
package site.topsecret.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

class OfflineWebViewClient extends BridgeWebViewClient {

    // đã phục vụ khung chính từ assets
    static volatile boolean servedFromAssets;

    // đã tải lại một lần sau lỗi mạng
    static volatile boolean errorReloaded = false;

    /**
     * Keeps the application context rather than the context passed in, so the client does not hold
     * on to a shorter-lived context.
     */
    private final Context appContext;

    OfflineWebViewClient(Bridge bridge, Context context) {
        super(bridge);
        this.appContext = context.getApplicationContext();
    }

    //là lỗi mạng?
    private static boolean isNetworkErrorCode(int errorCode) {
        // Any other code is not treated as a network failure.
        if (errorCode != ERROR_HOST_LOOKUP) {
            // ERROR_HOST_LOOKUP is handled by the branch below. Of the remaining codes, only
            // connect, I/O, timeout and unknown errors count as network failures, so a bad-URL or
            // SSL handshake error returns false and causes no reload.
            return errorCode == ERROR_CONNECT || errorCode == ERROR_IO || errorCode == ERROR_TIMEOUT
                    || errorCode == ERROR_UNKNOWN;
        }
        // Reached only for a failed host lookup, which is always treated as a network failure.
        return true;
    }

    //tải phản hồi từ assets
    private WebResourceResponse loadAssetResponse(String path, boolean isMainFrame) {
        // A null path is treated like the root, so it ends up as index.html.
        if (path == null)
            path = "";
        // Only a whole "/app" segment is stripped: "/app/chat.js" becomes "/chat.js" and "/app"
        // becomes "", while "/application.js" is left alone.
        if (path.equals("/app") || path.startsWith("/app/"))
            //bỏ app
            path = path.substring(4);
        // Only one leading slash is removed, so the path becomes relative to the public folder.
        if (path.startsWith("/"))
            //bỏ phần "/"
            path = path.substring(1);
        // The site root, which is an empty path here, serves index.html.
        if (path.isEmpty())
            path = "index.html";
        // Returning null makes shouldInterceptRequest fall back to the normal loader instead of
        // serving a file.
        if (path.contains(".."))
            // chặn truy cập ra ngoài thư mục public
            return null;
        // The type comes only from the file extension and is computed before the asset is opened.
        String mimeType = guessMimeType(path);
        try {
            //đọc
            InputStream stream = this.appContext.getAssets().open("public/" + path);
            // The flag is set only after open succeeds, so a missing asset never marks the page as
            // served from assets.
            if (isMainFrame)
                servedFromAssets = true;
            // Only the root "index.html" is buffered and rewritten. A nested path such as
            // "sub/index.html" does not equal it, so it is streamed unchanged.
            if (path.equals("index.html"))
                return new WebResourceResponse(mimeType, "utf-8", injectOfflineFlag(stream));
            // Text-like types are declared as utf-8. Images, fonts and audio get a null charset,
            // so the WebView reads them as raw bytes.
            boolean isText = mimeType.startsWith("text/") || mimeType.contains("javascript") || mimeType.contains("json") || mimeType.contains("xml");
            String charset = "utf-8";
            if (!isText) charset = null;
            return new WebResourceResponse(mimeType, charset, stream);
        } catch (Exception unused) {
            // Any failure, including a file that does not exist in assets, yields null, and the
            // request goes to the network path.
            return null;
        }
    }

    //kiểm tra đuôi
    private static String guessMimeType(String path) {
        // The extension is the text after the last dot, lowercased with the ROOT locale so case
        // rules of the device language don't change it. For example, "lib/App.MJS" becomes "mjs",
        // which maps to JavaScript. A path with no dot gives "", which falls to the default.
        String extension = path.contains(".") ? path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        switch (extension) {
            case "woff2":
                return "font/woff2";
            case "woff":
                return "font/woff";
            case "html":
                return "text/html";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "js":
            case "mjs":
                return "application/javascript";
            case "json":
                return "application/json";
            case "mp3":
                return "audio/mpeg";
            case "png":
                return "image/png";
            case "ttf":
                return "font/ttf";
            case "webmanifest":
                return "application/manifest+json";
            case "webp":
                return "image/webp";
            case "wav":
                return "audio/wav";
            case "gif":
                return "image/gif";
            case "css":
                return "text/css";
            case "svg":
                return "image/svg+xml";
            default:
                // Unknown extensions are served as generic binary data.
                return "application/octet-stream";
        }
    }

    // kiểm tra máy chủ có phản hồi không
    static boolean isServerReachable() {
        // The connection is declared outside the try block so the finally block can disconnect it
        // on every exit path.
        HttpURLConnection httpURLConnection = null;
        try {
            // This call does blocking network I/O, so Android rejects it on the main thread.
            httpURLConnection = (HttpURLConnection) new URL("https://app-host.example/version.json").openConnection();
            // The connect and read limits are separate 6000 ms caps, so one call can take longer
            // than 6 s in total.
            httpURLConnection.setConnectTimeout(6000);
            //phải xong trong 6s
            httpURLConnection.setReadTimeout(6000);
            //cũng vậy
            httpURLConnection.setUseCaches(false);
            //không dùng cache

            return httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
            //mã phải là 200
        } catch (Exception unused) {
            // Timeouts, DNS failures and any other exception all read as unreachable, the same
            // result as a non-200 status.
            return false;
        } finally {
            // Frees the connection whether the check passed, failed or threw.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    // chèn cờ offline vào <head> của index.html
    private static InputStream injectOfflineFlag(InputStream inputStream) throws IOException {
        // The whole file is read into memory because the text has to be rewritten before the
        // WebView sees it.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1)
                //không còn
                break;
            byteArrayOutputStream.write(buffer, 0, read);
        }
        // The asset stream is closed here because the caller only receives the new in-memory
        // stream.
        inputStream.close();//đóng luồng
        // Only the first literal "<head>" is replaced. A tag with attributes, such as <head
        // lang="vi">, does not match, and the page is served without the flag.
        return new ByteArrayInputStream(byteArrayOutputStream
                .toString("UTF-8")
                .replaceFirst("<head>", "<head>\n<script>window.mtShellOffline=true;</script>").getBytes("UTF-8"));
    }

    // có mạng đã xác thực không
    boolean isNetworkAvailable() {
        // Only a validated network counts, so a network without verified internet access reads as
        // offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the connectivity service is missing, the device is assumed online, so assets are not
        // forced.
        if (connectivityManager == null)
            // không xác định được thì coi như có mạng
            return true;
        // With no active network, the device counts as offline and assets are tried first.
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null)
            return false;
        // A connected network counts only when it is validated. For example, a network that has
        // not passed the internet check still returns false here.
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    //lỗi
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // The parent handler runs first, so the bridge still sees every error, including the ones
        // this method ignores.
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        // Within this class the flag is never cleared, so at most one reload happens per process.
        if (errorReloaded)
            return;
        // Only main-frame failures on the app host are handled. Errors from subresources or other
        // hosts never trigger a reload.
        if (webResourceRequest == null
                || !webResourceRequest.isForMainFrame()
                //nếu mà không khung chính
                || webResourceError == null
                || !"app-host.example".equals(webResourceRequest.getUrl().getHost()))
            return;
        if (isNetworkErrorCode(webResourceError.getErrorCode())) {
            // The flag is set before loadUrl, so the reload's own requests already go through the
            // asset branch of shouldInterceptRequest.
            errorReloaded = true;
            webView.loadUrl(webResourceRequest.getUrl().toString());
        }
    }

    //yêu cầu chặn
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // Non-GET requests are never served from assets, since a static file cannot answer them.
        if (webResourceRequest == null || !"GET".equalsIgnoreCase(webResourceRequest.getMethod()))
            return super.shouldInterceptRequest(webView, webResourceRequest);
        // Requests for other hosts pass through untouched.
        if (!"app-host.example".equals(webResourceRequest.getUrl().getHost()))
            return super.shouldInterceptRequest(webView, webResourceRequest);
        // Assets are tried either after the one-time error reload or while there is no validated
        // network.
        if (errorReloaded || !isNetworkAvailable()) {
            WebResourceResponse assetResponse = loadAssetResponse(webResourceRequest.getUrl().getPath(), webResourceRequest.isForMainFrame());
            // A null result, such as a missing file or a path containing "..", falls through to
            // the default loader below.
            if (assetResponse != null)
                //có tồn tại
                return assetResponse;
        }
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }
}
