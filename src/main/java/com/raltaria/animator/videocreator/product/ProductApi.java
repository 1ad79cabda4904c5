/*
 * Talks to the product server over HttpURLConnection: it fetches the localized product list with
 * ETag caching, registers store purchases and downloads purchased content into a folder. The
 * network calls report their outcome through a caller-supplied ApiStatus, with 0 for success or a
 * negative code, and do not throw. Callers must therefore check statusCode rather than trust the
 * return value. The two purchase calls share sendRequest for JSON POSTs, while the product fetch
 * and the download build their own connections. The base URL is read from preferences on each
 * call, so a changed setting applies to the next request.
 */
package com.raltaria.animator.videocreator.product;

import android.text.TextUtils;

import com.raltaria.animator.videocreator.prefs.AppState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductApi {
    private static final String TAG = "com.raltaria.animator.videocreator.d.a";

    /** The product server's base URL: the "product_server_url" setting, by default the maker's server. */
    static String serverUrl() {
        return AppState.getPrefs().getString("product_server_url", "http://api.cartoonapp.example");
    }

    /**
     * Appends pathname unescaped to the current base, so "a.mp4" gives base +
     * "/assets/sample/a.mp4".
     */
    public static String sampleUrl(final String pathname) {
        return serverUrl() + "/assets/sample/" + pathname;
    }

    public static String getAuthToken(final ProductApi.ApiStatus status) {
        return "token";
    }

    /**
     * On 200 it returns an object with "data", the parsed response array, and "etag", the
     * response's Etag header for the next call. Any other outcome returns an empty object.
     */
    public static JSONObject fetchProducts(final Locale locale, final String token, final String etag, final ProductApi.ApiStatus status) {
        final JSONObject result = new JSONObject();
        // locale.toString() gives forms such as en_US, which are appended without encoding.
        final String url = serverUrl() + "/product" + "?locale=" + locale.toString();
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection)new URL(url).openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("X-Origin", "android");
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);
            // Sending the stored ETag lets the server answer 304 when the list is unchanged; that
            // maps to -233 with no data.
            if (etag != null) {
                httpURLConnection.setRequestProperty("If-None-Match", etag);
            }
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            final int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == 200) {
                final InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
                final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                final StringBuilder sb = new StringBuilder();
                // Lines are joined without separators, and the whole body must parse as a JSON
                // array, or the JSONException path sets -235.
                while (true) {
                    final String line;
                    if ((line = bufferedReader.readLine()) == null) {
                        break;
                    }
                    sb.append(line);
                }
                bufferedReader.close();
                inputStreamReader.close();
                result.put("data", new JSONArray(sb.toString()));
                result.put("etag", httpURLConnection.getHeaderField("Etag"));
                status.statusCode = 0;
            }
            else if (responseCode == 304) {
                status.statusCode = -233;
            }
            else if (responseCode == 401) {
                status.statusCode = -237;
            }
            else {
                final StringBuilder message = new StringBuilder("getAllProducts() -> HTTP error status ");
                message.append(responseCode);
                status.statusCode = -234;
            }
        }
        catch (JSONException ex) {
            final StringBuilder message = new StringBuilder("getAllProducts() -> ");
            message.append(ex.getMessage());
            status.statusCode = -235;
        }
        catch (IOException ex2) {
            final StringBuilder message = new StringBuilder("getAllProducts() -> ");
            message.append(ex2.getMessage());
            status.statusCode = -232;
        }
        finally {
            // The null check covers a failure in openConnection before the variable is assigned.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Posts {productId, purchase: {data, signature}} and returns the server's purchaseId. A 200
     * reply without a non-empty purchaseId gives null with -207. If sendRequest fails, null is
     * returned and its status code is kept.
     */
    public static String requestPurchase(final String token, final String productId, final String purchaseData, final String signature, final ProductApi.ApiStatus status) {
        String optString = null;
        final JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject purchase = new JSONObject();
            purchase.put("data", purchaseData);
            purchase.put("signature", signature);
            jsonObject.put("productId", productId);
            jsonObject.put("purchase", purchase);
            final JSONObject response = sendRequest(serverUrl() + "/purchase", "POST", jsonObject, token, status);
            if (response != null) {
                optString = response.optString("purchaseId", null);
                if (TextUtils.isEmpty(optString)) {
                    optString = null;
                    status.statusCode = -207;
                }
            }
            return optString;
        }
        catch (JSONException ex) {
            status.statusCode = -235;
            return null;
        }
    }

    /**
     * Same flow as requestPurchase, but productId, userId and receiptId are posted flat, with no
     * nested purchase object, to their own endpoint.
     */
    public static String requestAmazonPurchase(final String token, final String productId, final String userId, final String receiptId, final ProductApi.ApiStatus status) {
        String optString = null;
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", productId);
            jsonObject.put("userId", userId);
            jsonObject.put("receiptId", receiptId);
            final JSONObject response = sendRequest(serverUrl() + "/purchase/amazon", "POST", jsonObject, token, status);
            if (response != null) {
                optString = response.optString("purchaseId", null);
                if (TextUtils.isEmpty(optString)) {
                    optString = null;
                    status.statusCode = -207;
                }
            }
            return optString;
        }
        catch (JSONException ex) {
            status.statusCode = -235;
            return null;
        }
    }

    /**
     * Downloads the purchase file into parent and returns it. The name comes from the
     * Content-Disposition filename, or from purchase<id>.zip when that header is absent. Any
     * exception sets -232, and the returned file is non-null if the failure happened after the
     * target was chosen.
     */
    public static File downloadPurchase(final String token, final String purchaseId, final File parent, final ProductApi.ApiStatus status) {
        final String url = serverUrl() + "/purchase/" + purchaseId;
        File file = null;
        try {
            final HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(url).openConnection();
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);
            httpURLConnection.setRequestProperty("X-Origin", "android");
            if (httpURLConnection.getResponseCode() == 200) {
                String fileName = "";
                final String headerField = httpURLConnection.getHeaderField("Content-Disposition");
                final String contentType = httpURLConnection.getContentType();
                final int contentLength = httpURLConnection.getContentLength();
                if (headerField != null) {
                    final int index;
                    // For attachment; filename="a.zip" the result is a.zip. When filename= is not
                    // found past position 0, the name stays empty.
                    if ((index = headerField.indexOf("filename=")) > 0) {
                        // skip past the opening quote and drop the closing one
                        fileName = headerField.substring(index + 10, headerField.length() - 1);
                    }
                }
                else {
                    // For example, purchaseId 42 gives purchase42.zip.
                    fileName = "purchase" + purchaseId + ".zip";
                }
                new StringBuilder("Content-Type = ").append(contentType);
                new StringBuilder("Content-Disposition = ").append(headerField);
                new StringBuilder("Content-Length = ").append(contentLength);
                new StringBuilder("fileName = ").append(fileName);
                final File target = new File(parent, fileName);
                // Names such as ../x that resolve outside parent are rejected before any bytes are
                // written, which ends in -232.
                if (!isInsideFolder(parent, target)) {
                    throw new IOException("invalid file name: " + fileName);
                }
                final InputStream inputStream = httpURLConnection.getInputStream();
                file = target;
                final FileOutputStream fileOutputStream = new FileOutputStream(file);
                // Copies the stream in 4096-byte chunks until read returns -1.
                final byte[] array = new byte[4096];
                int read;
                while ((read = inputStream.read(array)) != -1) {
                    fileOutputStream.write(array, 0, read);
                }
                fileOutputStream.close();
                inputStream.close();
                status.statusCode = 0;
            }
            else {
                status.statusCode = -234;
            }
            httpURLConnection.disconnect();
        }
        catch (Exception ex) {
            status.statusCode = -232;
        }
        return file;
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. A separator is
     * appended to the base so that /data/app is not taken to contain /data/apple, and a path equal
     * to the base is rejected. A null parent falls back to the current working directory.
     */
    private static boolean isInsideFolder(final File parent, final File file) throws IOException {
        final String base = (parent != null ? parent : new File("")).getCanonicalPath();
        final String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Sends one request with an optional bearer token and JSON body, and returns the parsed object
     * only on 200. On any other code the error body is read and discarded and -234 is set. A 200
     * body that is not a JSON object gives -235, and I/O failures give -205.
     */
    private static JSONObject sendRequest(final String url, final String method, final JSONObject body, final String token, final ProductApi.ApiStatus status) {
        JSONObject result = null;
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection)new URL(url).openConnection();
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setRequestProperty("X-Origin", "android");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            if (token != null) {
                httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                final String json = body.toString();
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The length is the byte count of the JSON text in the platform default charset,
                // the same charset the OutputStreamWriter uses to write it.
                httpURLConnection.setRequestProperty("Content-Length", "" + Integer.toString(json.getBytes().length));
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());
                outputStreamWriter.write(json);
                outputStreamWriter.flush();
                outputStreamWriter.close();
            }
            // getResponseCode sends the request if it has not gone out yet, so the body must
            // already be written.
            final int responseCode = httpURLConnection.getResponseCode();
            InputStreamReader inputStreamReader;
            if (responseCode == 200) {
                inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
            }
            else {
                // getErrorStream can be null when the server sent no body, which leaves the buffer
                // empty.
                final InputStream errorStream = httpURLConnection.getErrorStream();
                if (errorStream != null) {
                    inputStreamReader = new InputStreamReader(errorStream);
                }
                else {
                    inputStreamReader = null;
                }
            }
            final StringBuilder sb = new StringBuilder();
            if (inputStreamReader != null) {
                final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                while (true) {
                    final String line;
                    if ((line = bufferedReader.readLine()) == null) {
                        break;
                    }
                    sb.append(line);
                }
                inputStreamReader.close();
            }
            if (200 == responseCode) {
                result = new JSONObject(sb.toString());
                status.statusCode = 0;
            }
            else {
                status.statusCode = -234;
            }
        }
        catch (JSONException ex) {
            status.statusCode = -235;
            result = null;
        }
        catch (IOException ex2) {
            status.statusCode = -205;
            result = null;
        }
        finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Mutable holder that the network calls write their result code into. Callers read it after
     * the call returns, and reusing one instance overwrites the previous code.
     */
    public static final class ApiStatus
    {
        public int statusCode;
    }
}
