/*
 * Answers questions about a URI string (existence, MIME type, media category, extension, size,
 * display name, modification time, bucket folder) and copies bytes between URIs. Each public
 * method parses the string with Uri.parse and branches on its scheme: no scheme or "file" goes
 * straight to java.io.File on the path, while other schemes go through the ContentResolver of
 * App.getAppContext(). Content lookups try one or more provider queries in order and swallow
 * exceptions, so callers get "", 0 or false instead of an error; only copy lets failures escape.
 * Virtual documents, which have no raw byte stream of their own, are detected through the document
 * flags column and opened through the first stream MIME type the provider offers.
 */
package com.melmero.reflective;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtils {
    /**
     * Log tag used only when getAssetFileDescriptor fails to open a content URI.
     */
    private static final String TAG = "UriUtils";

/*
 * uriExists
 * <p>
 * Return whether the input uri exists.
 *
 * @return
 * {@code true}: output uri is exist<br>
 * {@code false}: output uri is not exist
 */
    public static boolean uriExists(String uri) {
        var parsedUri = Uri.parse(uri);

        var scheme = parsedUri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            return new File(parsedUri.getPath()).exists();
        }
        return contentUriExists(uri);
    }

    /**
     * getMediaType
     * <p>
     * Return the int type of uri.
     *
     * @return
     * {@code 0}: IMAGE type<br>
     * {@code 1}: VIDEO type<br>
     * {@code 2}: AUDIO type<br>
     * {@code 3}: OTHER OR ERROR type
     */
    public static int getMediaType(String uri) {
        // Null or empty input maps to 3 without parsing or any resolver call.
        if (TextUtils.isEmpty(uri)) {
            return 3;
        }

        var mimeType = getMimeType(uri);
        // A null type, from an unknown extension or a provider that reports none, also maps to 3.
        if(TextUtils.isEmpty(mimeType)) {
            return 3;
        }

        // Only the top-level prefix decides the category, so "video/mp4" yields 1 and
        // "application/pdf" falls through to 3.
        if(mimeType.startsWith("image/")) {
            return  0;
        }
        else if(mimeType.startsWith("video/")) {
            return 1;
        }
        else if(mimeType.startsWith("audio/")) {
            return 2;
        }

        return 3;
    }

    /**
     * getMimeType
     * <p>
     * Return the mime type of uri.
     *
     * @return the mime type of uri
     */
    public static String getMimeType(String uri) {
        // Parse uri
        var parsedUri = Uri.parse(uri);

        // Get url mime type
        var scheme = parsedUri.getScheme();
        if (scheme == null ||
                scheme.equals("file") ||
                scheme.equals("https") ||
                scheme.equals("http")
        ) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(parseExtension(uri).toLowerCase());
        }

        // Get content mime type
        return getContentMimeType(uri);
    }

    /**
     * getExtension
     * <p>
     * Return the file extension of uri.
     *
     * @return the file extension of uri
     */
    public static String getExtension(String uri) {
        // Parse uri
        var parsedUri = Uri.parse(uri);

        var scheme = parsedUri.getScheme();
        if (scheme == null ||
                scheme.equals("file") ||
                scheme.equals("https") ||
                scheme.equals("http")
        ) {
            // The text after the last dot of the whole string, lowercased, or "" when there is no
            // dot.
            return parseExtension(uri) == null ? "" : parseExtension(uri).toLowerCase();
        }

        // Get name
        var name = getName(uri);
        // For content URIs the extension comes from the provider's display name; when that is
        // empty, the provider's MIME type is mapped back to an extension, so "image/png" gives
        // "png", and an unmapped or null type gives "".
        if(TextUtils.isEmpty(name)) {
            var extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentMimeType(uri));
            return extension == null ? "" : extension.toLowerCase();
        } else {
            return parseExtension(name) == null ? "" : parseExtension(name).toLowerCase();
        }
    }

    /**
     * getSize
     * <p>
     * Return the size of uri.
     *
     * @return the size of uri
     */
    public static long getSize(final String uri) {
        // Parse uri
        var parsedUri = Uri.parse(uri);

        // Get file size
        var scheme = parsedUri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            // File.length returns 0 for a missing file, so a missing file and an empty file give
            // the same result.
            return new File(parsedUri.getPath()).length();
        }

        // Get size by AssetFileDescriptor
        try {
            // First strategy: the descriptor's declared length. A length of -1 means unknown and
            // lets the next strategy run; the finally closes the descriptor whether the method
            // returns here or falls through.
            var contentResolver = App.getAppContext().getContentResolver();
            var descriptor = contentResolver.openAssetFileDescriptor(parsedUri, "r");
            if (descriptor != null) {
                long size = -1;
                try {
                    size = descriptor.getLength();
                    if (size != -1) return size;
                } finally {
                    try {
                        descriptor.close();
                    } catch (Exception ignore) { }
                }
            }
        } catch (Exception ignore) { }

        // Get size by ContentResolver
        try {
            var contentResolver = App.getAppContext().getContentResolver();
            long size = -1;
            // Second strategy: OpenableColumns.SIZE from the first row. A value of 0 is treated as
            // unknown and skipped, as are a missing column, an empty cursor and a null cursor.
            var cursor = contentResolver.query(parsedUri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() >= 1) {
                        cursor.moveToFirst();

                        var columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (columnIndex > -1) {
                            size = cursor.getLong(columnIndex);
                            if (size != 0) return size;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignore) { }

        // Try to get the size in a garish way
        try {
            // Last strategy reads the whole stream in 1 KB chunks and counts the bytes, which
            // costs a full read of the content; a 2500-byte stream is counted as 1024 + 1024 +
            // 452. A null stream returns 0 from here.
            long size = 0;
            var contentResolver = App.getAppContext().getContentResolver();
            var inputStream = contentResolver.openInputStream(parsedUri);
            if (inputStream != null) {
                try {
                    var buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        size += len;
                    }
                } finally {
                    try {
                        inputStream.close();
                    } catch (Exception ignore) { }
                }
            }
            return size;
        } catch (Exception ignore) { }

        // Reached only when opening or reading the stream threw.
        return 0;
    }

    /**
     * getName
     * <p>
     * Return the display name of uri.
     *
     * @return the display name of uri
     */
    public static String getName(String uri) {
        // Parse uri
        var parsedUri = Uri.parse(uri);

        var scheme = parsedUri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            // The final path segment, so "/a/b/c.jpg" yields "c.jpg".
            return new File(parsedUri.getPath()).getName();
        }

        // Get name by ContentResolver
        try {
            var contentResolver = App.getAppContext().getContentResolver();
            // Takes DISPLAY_NAME from the first row; a null cursor, an empty cursor, a missing
            // column or any exception yields "".
            var cursor = contentResolver.query(parsedUri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() >= 1) {
                        cursor.moveToFirst();

                        var columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (columnIndex > -1) {
                            return cursor.getString(columnIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignore) { }

        return "";
    }

    /**
     * getLastModified
     * <p>
     * Return the last modified date of uri.
     *
     * @return the last modified date of uri
     */
    public static long getLastModified(String uri) {
        // Parse uri
        var parsedUri = Uri.parse(uri);

        var scheme = parsedUri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            // File.lastModified is already in milliseconds and is 0 when the file does not exist.
            return new File(parsedUri.getPath()).lastModified();
        }

        // Get lastModified by AssetFileDescriptor
        try {
            var contentResolver = App.getAppContext().getContentResolver();
            var descriptor = contentResolver.openAssetFileDescriptor(parsedUri, "r");
            if (descriptor != null) {
                long lastModified = 0;
                try {
                    // fstat on the provider's descriptor gives st_mtime in seconds. If it throws,
                    // the finally still closes the descriptor, and the outer catch turns the
                    // failure into 0.
                    lastModified = Os.fstat(descriptor.getFileDescriptor()).st_mtime;
                } finally {
                    try {
                        descriptor.close();
                    } catch (Exception ignore) { }
                }
                // Seconds are scaled to milliseconds to match File.lastModified, so st_mtime
                // 1,700,000,000 becomes 1,700,000,000,000.
                return lastModified * 1000;
            }
        } catch (Exception ignore) { }

        return 0;
    }

    /**
     * getBucketName
     * <p>
     * Return the bucket name of uri.
     *
     * @return the bucket name of uri
     */
    public static String getBucketName(String uri) {
        // Parse uri
        var parsedUri = Uri.parse(uri);

        var scheme = parsedUri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            var path = parsedUri.getPath();
            if (path != null) {
                // For files the bucket is the parent directory's name: "/sdcard/DCIM/Camera/a.jpg"
                // gives the directory "/sdcard/DCIM/Camera" and then "Camera". "/a.jpg" leaves ""
                // with no further separator, so it yields "".
                var index = path.lastIndexOf(File.separatorChar);
                if (index != -1) {
                    var directory = path.substring(0, index);
                    index = directory.lastIndexOf(File.separatorChar);
                    if (index != -1) {
                        return directory.substring(index + 1);
                    }
                }
            }
            return "";
        }

        // Get name by ContentResolver
        try {
            var contentResolver = App.getAppContext().getContentResolver();
            // Asks for MediaStore's bucket display name column; providers that do not expose it
            // give index -1 and so "", and any query failure also yields "".
            var cursor = contentResolver.query(parsedUri, new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() >= 1) {
                        cursor.moveToFirst();

                        var columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        if (columnIndex > -1) {
                            return cursor.getString(columnIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignore) { }

        return "";
    }

    /**
     * mediaExists
     * <p>
     * Return whether the media exists into specified path.
     *
     * @return whether exactly one matching media exists
     */
    public static boolean mediaExists(String directory, String file) {
        try {
            var contentResolver = App.getAppContext().getContentResolver();
            // Queries the external MediaStore files collection with an exact string match on
            // relative path and display name, so the directory must match the form the store
            // holds. Any query failure, such as a column the platform lacks, ends in false.
            var cursor = contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    new String[] { MediaStore.Files.FileColumns._ID },
                    "relative_path = ? AND _display_name = ?",
                    new String[] { directory, file },
                    null
            );
            if (cursor != null) {
                try {
                    // Only exactly one match counts: zero rows and duplicate rows both give false.
                    return cursor.getCount() == 1;
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignore) { }
        return false;
    }

    /**
     * copy
     * <p>
     * Copy the source uri to the destination uri
     */
    public static void copy(Uri source, Uri destination) throws Exception {
        // Unlike the getters, failures to open or copy propagate to the caller; only failures
        // while closing are swallowed.
        var contentResolver = App.getAppContext().getContentResolver();
        var srcScheme = source.getScheme();
        var dstScheme = destination.getScheme();

        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            // The source is opened as a plain file, as a virtual document through its first
            // streamable type, or as an ordinary content stream, tested in that order.
            if (srcScheme == null ||
                    srcScheme.equals("file")
            ) {
                inputStream = new FileInputStream(new File(source.getPath()));
            } else if(UriUtils.isVirtualDocument(source)) {
                inputStream = UriUtils.getInputStreamForVirtualFile(source);
            } else {
                inputStream = contentResolver.openInputStream(source);
            }

            if (dstScheme == null ||
                    dstScheme.equals("file")
            ) {
                outputStream = new FileOutputStream(new File(destination.getPath()));
            } else {
                // Content destinations are opened with mode "rwt" through the resolver.
                outputStream = contentResolver.openOutputStream(destination, "rwt");
            }

            // A null stream from the resolver ends the call without copying or any signal to the
            // caller; the finally still closes whichever stream did open.
            if(inputStream == null || outputStream == null) return;

            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            // Flushed before closing; the output is closed before the input.
            outputStream.flush();
        } finally {
            if(outputStream != null) {
                try { outputStream.close(); } catch (Exception ignore) {}
            }

            if(inputStream != null) {
                try { inputStream.close(); } catch (Exception ignore) {}
            }
        }
    }

    /**
     * contentUriExists
     * <p>
     * Return whether the content uri exists.
     *
     * @return
     * {@code true}: output uri is exist<br>
     * {@code false}: output uri is not exist
     */
    private static boolean contentUriExists(final String uri) {
        // The URI counts as existing exactly when a descriptor can be opened; the descriptor is
        // closed at once because only whether it opens matters.
        var result = false;

        AssetFileDescriptor assetFileDescriptor = null;
        try {
            assetFileDescriptor = getAssetFileDescriptor(uri);
            result = assetFileDescriptor != null;
        } finally {
            if (assetFileDescriptor != null) {
                try {
                    assetFileDescriptor.close();
                } catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Returns an open descriptor or null. Every failure is logged and mapped to null, so
     * contentUriExists sees it as absence. Ordinary documents open directly in "r" mode, while
     * virtual ones go through their first advertised stream type.
     */
    private static AssetFileDescriptor getAssetFileDescriptor(final String uri) {
        var contentResolver = App.getAppContext().getContentResolver();
        var parsedUri = Uri.parse(uri);

        try {
            if(!isVirtualDocument(parsedUri)) {
                return contentResolver.openAssetFileDescriptor(parsedUri, "r");
            }

            var mimeTypes = contentResolver.getStreamTypes(parsedUri, "*/*");
            // When the provider offers no stream types, control falls through to return null.
            if (mimeTypes != null && mimeTypes.length > 0) {
                // Go with the first available mime type
                AssetFileDescriptor assetFileDescriptor = contentResolver.openTypedAssetFileDescriptor(parsedUri, mimeTypes[0], null);
                if (assetFileDescriptor != null && assetFileDescriptor.getStartOffset() != 0) {
                    // A descriptor with a non-zero start offset is rejected
                    try {
                        assetFileDescriptor.close();
                    } catch (IOException ignored) {
                    }
                    // The SecurityException is caught below and logged, so such a virtual document
                    // is reported as nonexistent.
                    throw new SecurityException("Cannot open files with non-zero offset type.");
                }
                return assetFileDescriptor;
            }
        } catch (Exception ignore) {
            Log.w(TAG, String.format("Cannot open content uri: %s", uri), ignore);
        }

        return null;
    }

    private static boolean isVirtualDocument(Uri parsedUri) {
        // URIs that are not documents, such as MediaStore or file URIs, are never virtual. A
        // failed query also counts as not virtual, so callers fall back to the plain-stream path.
        if(parsedUri == null) return false;

        if (!DocumentsContract.isDocumentUri(App.getAppContext(), parsedUri)) {
            return false;
        }

        var contentResolver = App.getAppContext().getContentResolver();

        // try-with-resources closes the cursor on every path, including the early return for an
        // empty result.
        try (Cursor cursor = contentResolver.query(parsedUri, new String[] { DocumentsContract.Document.COLUMN_FLAGS }, null, null, null)) {
            if (cursor != null) {
                if (cursor.getCount() < 1) {
                    return false;
                }

                cursor.moveToFirst();

                return hasVirtualFlag(cursor);
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    private static boolean hasVirtualFlag(Cursor cursor) {
        // FLAG_VIRTUAL_DOCUMENT was added in API 24, so earlier devices never report a virtual
        // document.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        var columnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS);
        if (columnIndex > -1) {
            var flags = cursor.getLong(columnIndex);
            // A bit test: the virtual bit decides the result whatever other flags are set.
            return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        }

        return false;
    }

    /**
     * parseExtension
     * <p>
     * Return the extension of the uri.
     *
     * @return the extension of the uri
     */
    private static String parseExtension(String uri) {
        if (uri == null) {
            return "";
        }

        // Takes everything after the last dot of the whole string, so "a.tar.gz" gives "gz"; a
        // string without a dot, or null, gives "".
        var index = uri.lastIndexOf(".");
        if (index != -1) {
            return uri.substring(index + 1);
        }
        return "";
    }

    /**
     * getContentMimeType
     * <p>
     * Return the content mime type of uri.
     *
     * @return the mime type of uri
     */
    private static String getContentMimeType(String uri) {
        var contentResolver = App.getAppContext().getContentResolver();
        var parsedUri = Uri.parse(uri);

        // For a virtual document, reports the first type the provider can stream, the same type
        // getAssetFileDescriptor and getInputStreamForVirtualFile open, so the reported type
        // matches the bytes read. Null when no type is offered.
        if(UriUtils.isVirtualDocument(parsedUri)) {
            var mimeTypes = contentResolver.getStreamTypes(parsedUri, "*/*");
            return mimeTypes != null && mimeTypes.length > 0 ? mimeTypes[0] : null;
        }

        // getType can return null for a URI the provider does not recognise; getMediaType and
        // getExtension handle a null result.
        return contentResolver.getType(parsedUri);
    }

    private static InputStream getInputStreamForVirtualFile(Uri uri) throws IOException {
        var content = App.getAppContext().getContentResolver();
        // Uses the same first-advertised-type choice as getAssetFileDescriptor; with no types
        // offered it throws FileNotFoundException, which copy passes on to its caller, and copy
        // also closes the returned stream.
        var mimeTypes = content.getStreamTypes(uri, "*/*");
        if (mimeTypes != null && mimeTypes.length >= 1) {
            return content.openTypedAssetFileDescriptor(uri, mimeTypes[0], null).createInputStream();
        } else {
            throw new FileNotFoundException(String.format("Cannot create input stream for virtual file with uri: %s", uri.toString()));
        }
    }
}
