/*
 * Fetches a web page on a background task and extracts its Open Graph meta values into a map whose
 * keys drop the og: prefix. The task follows redirects by hand and reads the page as text until a
 * head containing og: tags has been seen, then parses it with HtmlCleaner. A missing title or
 * description is filled from plain meta tags or the head title. url and image are resolved against
 * the final page address. The listener runs on the main thread only for a non-null result, and
 * only when the context reference passes the task list check.
 */
package com.melmero.reflective;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.text.HtmlCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class OpenGraph {
    private static final String NAMESPACE_PREFIX = "og:";

    public interface OnGetListener {
        void onFinish(HashMap<String, String> graph);
    }

    /**
     * Starts the task through Utils.executeNetwork and returns what that call returns.
     */
    public static AsyncTask get(Context context, String url, OnGetListener listener) {
        return Utils.executeNetwork(new OpenGraphTask(context, url, listener));
    }

    private static class OpenGraphTask extends AsyncTask<Void, Void, HashMap<String, String>> {
        private final String TAG = this.getClass().getSimpleName();

        private WeakReference<Context> mContextReference;

        private String mUrl;
        private OnGetListener mListener;

        /**
         * A null context gives a null reference, which is passed on when the task is registered in
         * the shared task list.
         */
        public OpenGraphTask(Context context, String url, OnGetListener listener) {
            mContextReference = (context == null) ? null : new WeakReference<>(context);
            mUrl = url;
            mListener = listener;
            Utils.getTaskList().add(this, mContextReference);
        }

        /**
         * Uses the charset named in Content-Type when Charset.forName accepts it; otherwise it
         * falls back to the platform default.
         */
        private Charset getConnectionCharset(URLConnection connection) {
            String contentType = connection.getContentType();
            if (contentType != null && contentType.length() > 0) {
                String charset = extractCharsetName(contentType.toLowerCase());
                if (charset != null && charset.length() > 0) {
                    try {
                        return Charset.forName(charset);
                    } catch (Exception e) {
                        // Fall back to the default charset
                    }
                }
            }
            return Charset.defaultCharset();
        }

        /**
         * Only the part before the first colon is searched: for "text/html; charset=utf-8" the
         * second segment trims to charset=utf-8 and yields "utf-8".
         */
        private String extractCharsetName(String input) {
            String[] elements = input.split(":");
            if (elements.length > 0) {
                for (String e : elements[0].split(";")) {
                    if ((e = e.trim()).startsWith("charset=")) {
                        return e.substring("charset=".length()).trim();
                    }
                }
            }
            return null;
        }

        /**
         * Absolute URLs pass through unchanged, and relative ones are resolved against base; a
         * parse error is logged and gives null.
         */
        private String normalizeUrl(String base, String url) {
            String result = null;
            try {
                URI uri = new URI(url);
                if (uri.isAbsolute()) {
                    result = url;
                } else {
                    result = new URL(new URL(base), url).toString();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            return result;
        }

        /**
         * True when any meta tag has a content attribute and an og: value, ignoring case, in its
         * property attribute, or in its name attribute when no property attribute exists.
         */
        private boolean hasOpenGraphTags(String html) {
            HtmlCleaner htmlCleaner = new HtmlCleaner();
            TagNode root = htmlCleaner.clean(html);
            for (TagNode node : root.getElementsByName("meta", true)) {
                String content = null;
                String property = null;
                if (node.hasAttribute("property")) {
                    property = "property";
                } else if (node.hasAttribute("name")) {
                    property = "name";
                }
                if (property != null) {
                    content = node.getAttributeByName(property).toLowerCase();
                    if (content.startsWith(NAMESPACE_PREFIX) && node.hasAttribute("content")) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected HashMap<String, String> doInBackground(Void... params) {
            HttpURLConnection connection;
            BufferedReader reader;
            String line, contentProperty, property = null, content = null;
            int pos;
            String no_script = "<body></body></html>";
            HashMap<String, String> result;

            try {
                String url = mUrl;
                // Counts visits per URL: the same URL may be requested three times, and a fourth
                // visit stops the loop. The html is still empty at that point, because only a
                // non-redirect response is read.
                HashMap<String, Integer> redirects = new HashMap<>();
                StringBuilder html = new StringBuilder();

                while (true) {
                    Integer redirectCount = redirects.get(url);
                    redirectCount = (redirectCount == null) ? 1 : redirectCount + 1;
                    if (redirectCount > 3) {
                        // Prevent redirection from URL to itself
                        Log.e(TAG, "Redirect loop detected for " + mUrl);
                        break;
                    }
                    redirects.put(url, redirectCount);

                    connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setRequestProperty("User-Agent", "facebookexternalhit/1.1 (+http://www.facebook.com/externalhit_uatext.php)");
                        // Redirects are handled here so each hop passes through the visit counter
                        // and the Location resolution below.
                        connection.setInstanceFollowRedirects(false);
                        int responseCode = connection.getResponseCode();
                        // Anything outside the 3xx range is treated as the final response. For
                        // codes of 400 and above, getInputStream throws, which reaches the outer
                        // catch and ends with a null result.
                        if (responseCode < HttpURLConnection.HTTP_MULT_CHOICE || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), getConnectionCharset(connection)));
                            try {
                                // Extract header content with additional data for checking OG tags:
                                while ((line = reader.readLine()) != null) {
                                    // Lines are joined without separators. Once a line contains
                                    // </head>, the text so far plus the head up to that tag is
                                    // closed with an empty body and checked for og: tags. If tags
                                    // are found, reading stops; otherwise the full line is kept
                                    // and reading continues, possibly to the end of the document.
                                    pos = line.indexOf("</head>");
                                    if (pos > -1) {
                                        if (hasOpenGraphTags(html.toString() + line.substring(0, pos + "</head>".length()) + no_script)) {
                                            html.append(line.substring(0, pos + "</head>".length()));
                                            html.append(no_script);
                                            break;
                                        }
                                    }
                                    html.append(line);
                                }
                            } finally {
                                reader.close();
                            }
                            break;
                        }
                        // A 3xx response without a Location header ends the loop with empty html,
                        // so the result holds only the url entry.
                        String newUrl = connection.getHeaderField("Location");
                        if (TextUtils.isEmpty(newUrl)) {
                            Log.e(TAG, "Empty location field while redirecting for " + mUrl);
                            break;
                        }
                        // A relative Location is resolved against the current hop's URL, not the
                        // originally requested one.
                        url = normalizeUrl(url, newUrl);
                    } finally {
                        connection.disconnect();
                    }
                }

                result = new HashMap<>();

                HtmlCleaner htmlCleaner = new HtmlCleaner();
                TagNode root = htmlCleaner.clean(html.toString());
                TagNode head;
                // Keys come from the lowercased property or name minus og:, so og:Image becomes
                // image. A later tag with the same key overwrites an earlier one, while plain
                // title and description keep the first value found.
                TagNode[] metas = root.getElementsByName("meta", true);
                String headerTitle = null, headerDescription = null;
                for (TagNode node : metas) {
                    content = null;
                    property = null;
                    if (node.hasAttribute("property")) {
                        property = "property";
                    } else if (node.hasAttribute("name")) {
                        property = "name";
                    }
                    if (property != null && node.hasAttribute("content")) {
                        contentProperty = node.getAttributeByName(property).toLowerCase();
                        if (contentProperty.startsWith(NAMESPACE_PREFIX)) {
                            result.put(contentProperty.substring(NAMESPACE_PREFIX.length()), node.getAttributeByName("content"));
                        } else if (headerTitle == null && contentProperty.equals("title")) {
                            headerTitle = node.getAttributeByName("content");
                        } else if (headerDescription == null && contentProperty.equals("description")) {
                            headerDescription = node.getAttributeByName("content");
                        }
                    }
                }
                // An og:title is used as is. Otherwise a plain meta title, then the head's title
                // element, is used after decoding HTML entities through HtmlCompat.
                if (TextUtils.isEmpty(result.get("title"))) {
                    if (TextUtils.isEmpty(headerTitle)) {
                        head = root.findElementByName("head", true);
                        if (head != null) {
                            TagNode title = head.findElementByName("title", true);
                            if (title != null) {
                                headerTitle = title.getText().toString();
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(headerTitle)) {
                        result.put("title", HtmlCompat.fromHtml(headerTitle, HtmlCompat.FROM_HTML_MODE_LEGACY).toString());
                    }
                }
                if (TextUtils.isEmpty(result.get("description"))) {
                    if (!TextUtils.isEmpty(headerDescription)) {
                        result.put("description", HtmlCompat.fromHtml(headerDescription, HtmlCompat.FROM_HTML_MODE_LEGACY).toString());
                    }
                }
                // Without og:url, the originally requested address is reported rather than the
                // address after redirects; a given og:url or og:image is resolved against the
                // final address.
                content = result.get("url");
                if (TextUtils.isEmpty(content)) {
                    result.put("url", mUrl);
                } else {
                    result.put("url", normalizeUrl(url, content));
                }
                content = result.get("image");
                if (!TextUtils.isEmpty(content)) {
                    content = normalizeUrl(url, content);
                    result.put("image", content);
                }
            } catch (Exception e) {
                // Any failure while fetching or parsing discards partial data and yields null.
                Log.e(TAG, e.toString(), e);
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> graph) {
            // No callback happens when the listener is null, the context check fails or the result
            // is null.
            if (mListener != null) {
                if (AsyncTaskList.checkContextReference(mContextReference)) {
                    if (graph != null) {
                        mListener.onFinish(graph);
                    }
                }
            }
        }
    }
}
