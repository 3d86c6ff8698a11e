package com.melmero.reflective.videocache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local caching HTTP proxy for media streams. A player asks http://127.0.0.1:port/url-encoded-origin-url
 * (getProxyUrl), the proxy fills a cache file from the origin and answers GET requests (with or without
 * Range) from that file while it fills, telling the registered CacheListeners how far it got.
 * Once a url is fully cached getProxyUrl hands out the path of its cache file instead (callers tell the
 * two apart with Utils.isUrl, play it as a file uri and copy it as a file).
 */
public class HttpProxyCacheServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    // a request this far (of the whole length) past the cached part is streamed from the origin directly
    private static final double DIRECT_STREAM_DISTANCE = 0.2;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    private final File mCacheDir;
    private final Executor mCallbackExecutor;
    private final int mPort;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ProxyCache");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Map<String, Source> mSources = new HashMap<>();
    private final Map<String, List<CacheListener>> mListeners = new HashMap<>();

    /**
     * @param cacheDir         where the cache files go
     * @param callbackExecutor runs the CacheListener calls (the app's main thread)
     */
    public HttpProxyCacheServer(File cacheDir, Executor callbackExecutor) {
        mCacheDir = cacheDir;
        mCallbackExecutor = callbackExecutor;
        final ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Proxy cache server could not start", e);
        }
        mPort = serverSocket.getLocalPort();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = serverSocket.accept();
                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    public String getProxyUrl(String url) {
        File file = getCacheFile(url);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        try {
            return "http://127.0.0.1:" + mPort + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void registerCacheListener(CacheListener listener, String url) {
        synchronized (mListeners) {
            List<CacheListener> list = mListeners.get(url);
            if (list == null) {
                list = new ArrayList<>();
                mListeners.put(url, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void unregisterCacheListener(CacheListener listener) {
        synchronized (mListeners) {
            for (List<CacheListener> list : mListeners.values()) {
                list.remove(listener);
            }
        }
    }

    private File getCacheFile(String url) {
        String name = url;
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0) name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ext = (dot >= 0) ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        return new File(mCacheDir, md5(url) + (ext.matches("[a-z0-9]{1,5}") ? "." + ext : ""));
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void notifyListeners(final String url, final File cacheFile, final int percents) {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<CacheListener> list;
                synchronized (mListeners) {
                    List<CacheListener> registered = mListeners.get(url);
                    if (registered == null) return;
                    list = new ArrayList<>(registered);
                }
                for (CacheListener listener : list) {
                    listener.onCacheAvailable(cacheFile, url, percents);
                }
            }
        });
    }

    /** What is known of one origin url and its cache file; guarded by its own monitor. */
    private static class Source {
        final String url;
        final File file;
        final File partial;
        long length = -1; // whole length, -1 while unknown
        long available;   // bytes of the cache file that are filled
        String mime;
        boolean headersKnown;
        boolean complete;
        boolean fetching;
        boolean failed;
        int errorCode;
        int clients;
        int percents = -1;

        Source(String url, File file) {
            this.url = url;
            this.file = file;
            this.partial = new File(file.getPath() + ".download");
            if (file.exists()) {
                length = available = file.length();
                mime = URLConnection.guessContentTypeFromName(file.getName());
                headersKnown = complete = true;
            }
        }
    }

    private Source getSource(String url) {
        synchronized (mSources) {
            Source source = mSources.get(url);
            if (source == null || (source.complete && !source.file.exists())) {
                source = new Source(url, getCacheFile(url));
                mSources.put(url, source);
            }
            return source;
        }
    }

    // called holding the source's monitor
    private void startFetch(final Source source) {
        if (!source.complete && !source.fetching) {
            source.fetching = true;
            source.failed = false;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    fetch(source);
                }
            });
        }
    }

    /** Fills the cache file from the origin, resuming where an earlier fetch stopped. */
    private void fetch(Source source) {
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            mCacheDir.mkdirs();
            long offset = source.partial.length();
            connection = (HttpURLConnection) new URL(source.url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                synchronized (source) {
                    source.errorCode = code;
                    source.failed = true;
                }
                return;
            }
            long length = parseLong(connection.getHeaderField("Content-Length"));
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                String contentRange = connection.getHeaderField("Content-Range");
                long total = (contentRange == null) ? -1 : parseLong(contentRange.substring(contentRange.indexOf('/') + 1));
                length = (total >= 0) ? total : (length >= 0 ? offset + length : -1);
            } else {
                offset = 0;
            }
            try (RandomAccessFile output = new RandomAccessFile(source.partial, "rw");
                 InputStream input = connection.getInputStream()) {
                output.setLength(offset);
                output.seek(offset);
                synchronized (source) {
                    source.length = length;
                    source.available = offset;
                    source.mime = connection.getContentType();
                    source.headersKnown = true;
                    source.notifyAll();
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    synchronized (source) {
                        source.available += read;
                        source.notifyAll();
                        if (source.clients == 0) {
                            // nobody is listening: the rest is fetched when the url is asked again
                            break;
                        }
                    }
                    updatePercents(source);
                }
                // the last bytes may come in just as the last client leaves: the file is whole all the same
                complete = (read == -1 || source.available == length);
            }
            if (complete) {
                synchronized (source) {
                    if (!source.partial.renameTo(source.file)) {
                        throw new IOException("Cannot rename " + source.partial);
                    }
                    source.length = source.available;
                    source.complete = true;
                }
                updatePercents(source);
            }
        } catch (IOException e) {
            synchronized (source) {
                if (!source.headersKnown) {
                    source.errorCode = HttpURLConnection.HTTP_BAD_GATEWAY;
                }
                source.failed = true;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (source) {
                source.fetching = false;
                source.notifyAll();
            }
        }
    }

    private void updatePercents(Source source) {
        int percents;
        File cacheFile;
        synchronized (source) {
            cacheFile = source.complete ? source.file : source.partial;
            if (source.complete) {
                percents = 100;
            } else if (source.length > 0) {
                percents = (int) (source.available * 100 / source.length);
            } else {
                return;
            }
            if (percents == source.percents) {
                return;
            }
            source.percents = percents;
        }
        notifyListeners(source.url, cacheFile, percents);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static String readLine(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = input.read()) != -1 && c != '\n') {
            if (c != '\r') line.append((char) c);
        }
        return (c == -1 && line.length() == 0) ? null : line.toString();
    }

    private static void writeHead(OutputStream output, int code, String mime, long contentLength,
                                  String contentRange) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(code == 200 ? " OK" : code == 206 ? " Partial Content" : " Error")
                .append("\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
        if (mime != null) head.append("Content-Type: ").append(mime).append("\r\n");
        if (contentLength >= 0) head.append("Content-Length: ").append(contentLength).append("\r\n");
        if (contentRange != null) head.append("Content-Range: ").append(contentRange).append("\r\n");
        head.append("\r\n");
        output.write(head.toString().getBytes("ISO-8859-1"));
    }

    /** One connection: one GET of /url-encoded-origin-url, answered and closed. */
    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream input = s.getInputStream();
            String request = readLine(input);
            String range = null;
            String line;
            while ((line = readLine(input)) != null && !line.isEmpty()) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                    range = line.substring(6).trim();
                }
            }
            OutputStream output = new BufferedOutputStream(s.getOutputStream());
            String[] parts = (request == null) ? new String[0] : request.split(" ");
            if (parts.length < 2 || parts[1].length() < 2) {
                writeHead(output, 400, null, 0, null);
                output.flush();
                return;
            }
            long from = 0;
            long to = -1;
            Matcher matcher = (range == null) ? null : RANGE.matcher(range);
            boolean isRange = matcher != null && matcher.matches();
            if (isRange) {
                from = Long.parseLong(matcher.group(1));
                to = matcher.group(2).isEmpty() ? -1 : Long.parseLong(matcher.group(2));
            }
            serve(getSource(URLDecoder.decode(parts[1].substring(1), "UTF-8")), isRange, from, to, output);
            output.flush();
        } catch (IOException | InterruptedException ignored) {
            // the player went away or the origin failed: the connection closes
        }
    }

    private void serve(Source source, boolean isRange, long from, long to, OutputStream output)
            throws IOException, InterruptedException {
        synchronized (source) {
            source.clients++;
        }
        try {
            long length;
            boolean direct;
            String mime;
            RandomAccessFile input;
            synchronized (source) {
                // a fetch that stopped or failed before is tried again for every new request
                startFetch(source);
                while (!source.headersKnown && (source.fetching || !source.failed)) {
                    source.wait();
                }
                if (!source.headersKnown) {
                    writeHead(output, source.errorCode, null, 0, null);
                    return;
                }
                length = source.length;
                mime = source.mime;
                if (isRange && length >= 0 && from >= length) {
                    writeHead(output, 416, null, 0, "bytes */" + length);
                    return;
                }
                direct = !source.complete && length > 0 && from > source.available + length * DIRECT_STREAM_DISTANCE;
                input = direct ? null : new RandomAccessFile(source.complete ? source.file : source.partial, "r");
            }
            if (direct) {
                streamFromOrigin(source.url, from, to, output);
                return;
            }
            try {
                long end = Long.MAX_VALUE - 1;
                if (length < 0) {
                    // the origin gave no length: the whole stream, to its end
                    from = 0;
                    writeHead(output, 200, mime, -1, null);
                } else {
                    end = (to < 0 || to >= length) ? length - 1 : to;
                    if (isRange) {
                        writeHead(output, 206, mime, end - from + 1, "bytes " + from + "-" + end + "/" + length);
                    } else {
                        writeHead(output, 200, mime, length, null);
                    }
                }
                byte[] buffer = new byte[8192];
                long position = from;
                while (position <= end) {
                    long available;
                    synchronized (source) {
                        while (source.available <= position && !source.complete) {
                            if (!source.fetching) {
                                if (source.failed) throw new IOException("Origin failed: " + source.url);
                                startFetch(source);
                            }
                            source.wait();
                        }
                        available = source.available;
                    }
                    if (position >= available) break;
                    int count = (int) Math.min(buffer.length, Math.min(available, end + 1) - position);
                    input.seek(position);
                    input.readFully(buffer, 0, count);
                    output.write(buffer, 0, count);
                    position += count;
                }
            } finally {
                input.close();
            }
        } finally {
            synchronized (source) {
                source.clients--;
            }
        }
    }

    /** A request far past the cached part goes to the origin uncached, so the player need not wait. */
    private static void streamFromOrigin(String url, long from, long to, OutputStream output) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Range", "bytes=" + from + "-" + (to >= 0 ? Long.toString(to) : ""));
            int code = connection.getResponseCode();
            writeHead(output, code, connection.getContentType(),
                    parseLong(connection.getHeaderField("Content-Length")), connection.getHeaderField("Content-Range"));
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
