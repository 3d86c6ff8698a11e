package com.melmero.reflective;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Media steps on URI strings (a file path, or a file or content URI): image resizing, video and
 * audio resampling before upload, and the metadata the gallery reads (duration, size, location,
 * date taken, orientation, thumbnails). Sizes are the longer side in pixels; a media that is
 * already smaller is not enlarged.
 */
public class MediaUtils {
    private static final String TAG = "MediaUtils";

    private static final Pattern ISO6709 = Pattern.compile("([+-]\\d+(?:\\.\\d+)?)([+-]\\d+(?:\\.\\d+)?)");

    /**
     * Writes src as a JPEG to dest, turned upright by its EXIF orientation and scaled down so that
     * its longer side (or, with cropSquare, the side of its centered square) is at most maxSize.
     */
    public static void resizeImage(String src, String dest, boolean cropSquare, int maxSize) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = openInputStream(src)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot decode image " + src);
        }

        int side = cropSquare ? Math.min(options.outWidth, options.outHeight) : Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (side / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = openInputStream(src)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + src);
        }

        int x = 0;
        int y = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (cropSquare) {
            int size = Math.min(width, height);
            x = (width - size) / 2;
            y = (height - size) / 2;
            width = size;
            height = size;
        }
        float scale = Math.min(1f, maxSize / (float) Math.max(width, height));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(getRotation(src));
        Bitmap result = Bitmap.createBitmap(bitmap, x, y, width, height, matrix, true);

        try (FileOutputStream out = new FileOutputStream(dest)) {
            result.compress(Bitmap.CompressFormat.JPEG, Settings.getInt("Media.imageCompressionQuality"), out);
        } finally {
            if (result != bitmap) {
                result.recycle();
            }
            bitmap.recycle();
        }
    }

    /**
     * Resizes src into a new JPEG file of the app's cache and returns that file's path.
     */
    public static String resizeImage(String src, boolean cropSquare, int maxSize) throws Exception {
        String dest = File.createTempFile("r_", ".jpg", App.getAppContext().getCacheDir()).getAbsolutePath();
        resizeImage(src, dest, cropSquare, maxSize);
        return dest;
    }

    /**
     * Re-encodes the video src into the MPEG-4 file dest with its longer side at most size,
     * reporting progress under id.
     */
    public static void resizeVideo(String id, String src, String dest, int size) throws Exception {
        Point dimensions = getDimensions(src, true);
        VideoResampler resampler = new VideoResampler();
        resampler.setId(id);
        resampler.setInputUri(src);
        resampler.setOutputFileName(dest);
        resampler.setAutoSize(dimensions == null ? size : Math.min(size, Math.max(dimensions.x, dimensions.y)));
        resampler.setBitRate(1024 * Settings.getInt("Media.videoBitRate"));
        resampler.start();
    }

    /**
     * Converts the audio src (an external voice note) into the AAC file dest, reporting progress
     * under id.
     */
    public static void resampleAudio(String id, String src, String dest) throws Exception {
        AudioResampler resampler = new AudioResampler();
        resampler.setId(id);
        resampler.setInputUri(src);
        resampler.setOutputFileName(dest);
        resampler.setBitRate(1024 * Settings.getInt("Media.externalVoiceNoteBitRate"));
        resampler.start();
    }

    /**
     * Writes a frame of the video src into a new JPEG file of the app's cache and returns its
     * path; the caller deletes it.
     */
    public static String getFrameFromVideo(String src) throws Exception {
        Bitmap frame;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(App.getAppContext(), Uri.parse(src));
            frame = retriever.getFrameAtTime();
        } finally {
            retriever.release();
        }
        if (frame == null) {
            throw new IOException("Cannot get a frame of " + src);
        }
        File file = File.createTempFile("f_", ".jpg", App.getAppContext().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            frame.recycle();
        }
        return file.getAbsolutePath();
    }

    /**
     * Duration of the audio or video uri in milliseconds, 0 when unknown.
     */
    public static long getDuration(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(App.getAppContext(), Uri.parse(uri));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Width and height of the image or video uri as it is shown (after its rotation), or null when
     * unknown.
     */
    public static Point getDimensions(String uri, boolean isVideo) {
        try {
            int width;
            int height;
            int rotation;
            if (isVideo) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(App.getAppContext(), Uri.parse(uri));
                    width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    rotation = value == null ? 0 : Integer.parseInt(value);
                } finally {
                    retriever.release();
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try (InputStream in = openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, options);
                }
                width = options.outWidth;
                height = options.outHeight;
                rotation = getRotation(uri);
            }
            if (width <= 0 || height <= 0) {
                return null;
            }
            return (rotation == 90 || rotation == 270) ? new Point(height, width) : new Point(width, height);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return null;
        }
    }

    /**
     * The dimensions scaled down, keeping their ratio, so that the longer side is at most maxSize.
     */
    public static Point resizeDimensions(Point point, int maxSize) {
        int side = Math.max(point.x, point.y);
        if (side <= maxSize) {
            return new Point(point.x, point.y);
        }
        return new Point(Math.round(point.x * (float) maxSize / side), Math.round(point.y * (float) maxSize / side));
    }

    public static Bitmap getImageThumbnail(long id, int orientation) throws IOException {
        ContentResolver resolver = App.getAppContext().getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // the platform's thumbnails are already upright
            return resolver.loadThumbnail(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                    new Size(512, 512), null);
        }
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (bitmap == null || orientation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap getVideoThumbnail(long id) throws IOException {
        ContentResolver resolver = App.getAppContext().getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return resolver.loadThumbnail(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id),
                    new Size(512, 512), null);
        }
        return MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
    }

    /**
     * Where the photo (media type 0) or video/audio (1, 2) uri was taken, or 0,0 when unknown.
     */
    public static LatLng getLatLng(Uri uri, int mediaType) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                // the location is left out of media store content unless the original is asked for
                uri = MediaStore.setRequireOriginal(uri);
            }
            if (mediaType == 0) {
                try (InputStream in = App.getAppContext().getContentResolver().openInputStream(uri)) {
                    return getLatLng(new ExifInterface(in));
                }
            } else if (mediaType == 1 || mediaType == 2) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(App.getAppContext(), uri);
                    return getLatLng(retriever);
                } finally {
                    retriever.release();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return new LatLng(0, 0);
    }

    public static LatLng getLatLng(MediaMetadataRetriever retriever) {
        String location = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
        if (location != null) {
            Matcher matcher = ISO6709.matcher(location);
            if (matcher.find()) {
                return new LatLng(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)));
            }
        }
        return new LatLng(0, 0);
    }

    public static LatLng getLatLng(ExifInterface exif) {
        double[] latLong = exif.getLatLong();
        return latLong == null ? new LatLng(0, 0) : new LatLng(latLong[0], latLong[1]);
    }

    /**
     * When the video or audio was recorded, in seconds, or 0 when unknown.
     */
    public static int getDateTaken(MediaMetadataRetriever retriever) {
        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        if (date == null || date.length() < 15) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return parseDate(format, date.substring(0, 15));
    }

    /**
     * When the photo was taken (its EXIF local date and time), in seconds, or 0 when unknown.
     */
    public static int getDateTaken(ExifInterface exif) {
        String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (date == null) {
            date = exif.getAttribute(ExifInterface.TAG_DATETIME);
        }
        if (date == null) {
            return 0;
        }
        return parseDate(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US), date);
    }

    public static int getOrientationAngle(ExifInterface exif) {
        return exif.getRotationDegrees();
    }

    private static int parseDate(SimpleDateFormat format, String date) {
        try {
            Date result = format.parse(date);
            return result == null ? 0 : (int) (result.getTime() / 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int getRotation(String uri) {
        try (InputStream in = openInputStream(uri)) {
            return new ExifInterface(in).getRotationDegrees();
        } catch (Exception e) {
            return 0;
        }
    }

    private static InputStream openInputStream(String uri) throws IOException {
        Uri parsedUri = Uri.parse(uri);
        String scheme = parsedUri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            return new FileInputStream(parsedUri.getPath());
        }
        InputStream in = App.getAppContext().getContentResolver().openInputStream(parsedUri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }
}
