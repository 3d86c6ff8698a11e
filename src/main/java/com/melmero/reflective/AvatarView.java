package com.melmero.reflective;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class AvatarView extends AppCompatImageView {
    public AvatarView(Context context) {
        super(context);

        init();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Fill colour of the status dot, set by setOnlineStatus; mBackgroundPaint draws the white disc
     * behind it.
     */
    private Paint mPaint = new Paint();
    private Paint mBackgroundPaint = new Paint();
    /**
     * Zero hides the dot; any other value makes onDraw paint it.
     */
    private int mOnlineStatus;
    /**
     * Smaller side of the view, still 0 before the first layout, so onDraw skips the dot until the
     * view has a size.
     */
    private int mViewSize;
    /**
     * Field initializers run before each constructor body reaches init, so both paints already
     * exist here.
     */
    private void init() {
        mPaint.setAntiAlias(true);
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setColor(Color.WHITE);
    }

    /**
     * The id and avatar last rendered as initials. Every other source clears them, so switching
     * back to the same initials renders again instead of being skipped.
     */
    private String mLastId;
    private String mLastUrl;
    private void setLastInfo(String id, String url) {
        mLastId = id;
        mLastUrl = url;
    }

    // 1 = online, 2 = away, 0 = no status indicator
    public void setOnlineStatus(int status) {
        // Any value other than 1 or 2 leaves the dot colour as it was. A non-zero value still
        // turns the dot on, because mOnlineStatus is stored below regardless.
        switch (status) {
        case 1:
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.online));
            break;
        case 2:
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.away));
            break;
        }
        mOnlineStatus = status;
        this.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mViewSize = Math.min(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mOnlineStatus != 0 && mViewSize != 0) {
            // For a 100 px view the centre is at 100 / 1.1716 ≈ 85.35, on the avatar circle at 45°
            // towards the lower right. The white radius is 100 / 6.83 ≈ 14.64, so the disc just
            // reaches the right and bottom edges.
            final float RADIUS = mViewSize / 1.1716f;
            final float STROKE_RADIUS = mViewSize / 6.83f;
            final float INNER_RADIUS = STROKE_RADIUS * .8f;
            // The white disc is drawn first and the coloured disc at 80% of its radius on top,
            // leaving a white ring around the dot.
            canvas.drawCircle(RADIUS, RADIUS, STROKE_RADIUS, mBackgroundPaint);
            canvas.drawCircle(RADIUS, RADIUS, INNER_RADIUS, mPaint);
        }
    }

    /**
     * Holds the download started by the URL branch of the instance load; every call resets it
     * first.
     */
    private AsyncTaskHelper taskDownload = new AsyncTaskHelper();
    public void load(Context context, int id, String avatar) {
        load(context, Integer.toString(id), avatar);
    }
    /**
     * The branches are tested in order, so a one- or two-character avatar is always drawn as
     * initials, even if it could also be read as a path. For example, "jd" becomes "JD".
     */
    public void load(Context context, String id, String avatar) {
        taskDownload.put(null);
        if (TextUtils.isEmpty(avatar)) {
            setRoundImage(R.drawable.avatar);
        } else {
            final int len = avatar.length();
            if (len == 1 || len == 2) {
                setRoundImage(id, avatar);
            } else if (avatar.startsWith("content://")) {
                setRoundImage(Uri.parse(avatar));
            } else if (Utils.isUrl(avatar)) {
                // Clears the initials memory so that a later initials request for the same id is
                // not skipped while this download replaces the image.
                setLastInfo(null, null);
                Utils.clearImage(this);
                taskDownload.put(DownloadFileTask.download(context, Utils.makePreviewFileName(avatar), new DownloadFileTask.OnDownloadListener() {
                    @Override
                    public void onFinish(DownloadInfo downloadInfo) {
                        // Only SUCCESS and ERROR are handled; any other result leaves the view as
                        // it is after clearImage.
                        switch (downloadInfo.result) {
                        case SUCCESS:
                            AvatarView.this.setRoundImage(downloadInfo.fileName);
                            break;
                        case ERROR:
                            AvatarView.this.setRoundImage(R.drawable.avatar);
                            break;
                        }
                    }
                }));
            } else {
                setRoundImage(avatar);
            }
        }
    }

    /**
     * Same branching as the instance load, but with no view and no task tracking. A null context
     * is passed to the download, and the result goes to the listener at the requested size.
     */
    public static void load(final int id, final String avatar, final int width, final int height, final OnBitmapReadyListener listener) {
        if (TextUtils.isEmpty(avatar)) {
            setRoundImage(R.drawable.avatar, width, height, listener);
        } else {
            final int len = avatar.length();
            if (len == 1 || len == 2) {
                setRoundImage(id, avatar, width, height, listener);
            } else if (avatar.startsWith("content://")) {
                setRoundImage(Uri.parse(avatar), width, height, listener);
            } else if (Utils.isUrl(avatar)) {
                DownloadFileTask.download(null, Utils.makePreviewFileName(avatar), new DownloadFileTask.OnDownloadListener() {
                    @Override
                    public void onFinish(DownloadInfo downloadInfo) {
                        switch (downloadInfo.result) {
                        case SUCCESS:
                            AvatarView.setRoundImage(downloadInfo.fileName, width, height, listener);
                            break;
                        case ERROR:
                            AvatarView.setRoundImage(R.drawable.avatar, width, height, listener);
                            break;
                        }
                    }
                });
            } else {
                setRoundImage(avatar, width, height, listener);
            }
        }
    }

    /**
     * Blocks the calling thread on both the download and Glide's get(). Glide rejects get() on the
     * main thread, and that ends in the catch that returns null. Any download result other than
     * SUCCESS gives the default drawable.
     */
    public static Bitmap load(int id, String avatar, int width, int height) {
        if (TextUtils.isEmpty(avatar)) {
            return setRoundImage(R.drawable.avatar, width, height);
        }
        final int len = avatar.length();
        if (len == 1 || len == 2) {
            return setRoundImage(id, avatar, width, height);
        }
        if (avatar.startsWith("content://")) {
            return setRoundImage(Uri.parse(avatar), width, height);
        }
        if (Utils.isUrl(avatar)) {
            DownloadInfo downloadInfo = DownloadFileTask.download(Utils.makePreviewFileName(avatar));
            if (downloadInfo.result == DownloadFileTask.DownloadResult.SUCCESS) {
                return setRoundImage(downloadInfo.fileName, width, height);
            } else {
                return setRoundImage(R.drawable.avatar, width, height);
            }
        }
        return setRoundImage(avatar, width, height);
    }

    /**
     * Glide.with throws for a destroyed activity context; such failures are ignored, and the view
     * keeps its previous image.
     */
    public void setRoundImage(int resId) {
        setLastInfo(null, null);
        try {
            GlideApp.with(getContext())
                .load(Integer.valueOf(resId))
                .transform(new FitCenter(), new CircleCrop())
                .transition(new DrawableTransitionOptions().crossFade())
                .into(this);
        } catch (Exception ignored) {
        }
    }

    private void setRoundImage(String filename) {
        if (filename == null) {
            return;
        }

        setLastInfo(null, null);
        try {
            GlideApp.with(getContext())
                .load(new File(filename))
                .transform(new FitCenter(), new CircleCrop())
                .transition(new DrawableTransitionOptions().crossFade())
                .into(this);
        } catch (Exception e) {
        }
    }

    private void setRoundImage(Uri uri) {
        if (uri == null) {
            return;
        }

        setLastInfo(null, null);
        try {
            GlideApp.with(getContext())
                .load(uri)
                .transform(new FitCenter(), new CircleCrop())
                .transition(new DrawableTransitionOptions().crossFade())
                .into(this);
        } catch (Exception ignored) {
        }
    }

    private void setRoundImage(String id, String avatar) {
        // Skips the work when the same id and initials are already shown, for example when a list
        // rebinds the same row.
        if (TextUtils.equals(mLastId, id) && TextUtils.equals(mLastUrl, avatar)) {
            return;
        }

        setLastInfo(id, avatar);
        try {
            int width = getWidth();
            int height = getHeight();
            // Before layout the view reports 0 × 0, so the layout params are tried next.
            // MATCH_PARENT and WRAP_CONTENT are negative there, so in those cases the size falls
            // back to 80 × 80.
            if (width <= 0 || height <= 0) {
                ViewGroup.LayoutParams params = getLayoutParams();
                width = params.width;
                height = params.height;
                if (width <= 0 || height <= 0) {
                    width = 80;
                    height = 80;
                }
            }
            Bitmap bitmap = generateAvatar(id, avatar, width, height);
            if (bitmap == null) {
                // If no initials bitmap could be made, a blank transparent bitmap of the same size
                // is used, so Glide still has an image to load.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The bitmap is turned into PNG bytes so that it goes through the same Glide
            // transforms and crossfade as the other sources. PNG is lossless, so the quality value
            // has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // Only the PNG bytes are used after this point, so the source bitmap is released right
            // away.
            bitmap.recycle();

            GlideApp.with(getContext())
                .load(stream.toByteArray())
                .transform(new FitCenter(), new CircleCrop())
                .transition(new DrawableTransitionOptions().crossFade())
                .into(this);
        } catch (Exception e) {
            // Forgets the pair on failure, so the next call with the same id and avatar tries
            // again instead of returning early.
            setLastInfo(null, null);
        }
    }

    /**
     * Receives the circle-cropped bitmap from the static asynchronous loaders; it is not called
     * when a load throws or fails.
     */
    public interface OnBitmapReadyListener {
        void onReady(Bitmap bitmap);
    }

    /**
     * Uses the application context, so no view is needed. override and the CustomTarget size both
     * fix the output at width × height.
     */
    public static void setRoundImage(int resId, final int width, final int height, final OnBitmapReadyListener listener) {
        try {
            GlideApp.with(App.getAppContext())
                .asBitmap()
                .load(Integer.valueOf(resId))
                .override(width, height)
                .transform(new FitCenter(), new CircleCrop())
                .into(new CustomTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        // A null listener is allowed; the finished bitmap is then just dropped.
                        if (listener != null) {
                            listener.onReady(bitmap);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
        } catch (Exception e) {
        }
    }

    public static void setRoundImage(String filename, final int width, final int height, final OnBitmapReadyListener listener) {
        if (filename == null) {
            return;
        }
        try {
            GlideApp.with(App.getAppContext())
                .asBitmap()
                .load(new File(filename))
                .override(width, height)
                .transform(new FitCenter(), new CircleCrop())
                .into(new CustomTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        if (listener != null) {
                            listener.onReady(bitmap);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
        } catch (Exception e) {
        }
    }

    /**
     * Renders initials the same way as the instance version, but at the caller's size and with the
     * numeric id as the colour key.
     */
    public static void setRoundImage(final int id, final String avatar, final int width, final int height, final OnBitmapReadyListener listener) {
        try {
            Bitmap bitmap = generateAvatar(Integer.toString(id), avatar, width, height);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bitmap.recycle();

            GlideApp.with(App.getAppContext())
                .asBitmap()
                .load(stream.toByteArray())
                .override(width, height)
                .transform(new FitCenter(), new CircleCrop())
                .into(new CustomTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        if (listener != null) {
                            listener.onReady(bitmap);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
        } catch (Exception e) {
        }
    }

    public static void setRoundImage(final Uri uri, final int width, final int height, final OnBitmapReadyListener listener) {
        if (uri == null) {
            return;
        }

        try {
            GlideApp.with(App.getAppContext())
                .asBitmap()
                .load(uri)
                .override(width, height)
                .transform(new FitCenter(), new CircleCrop())
                .into(new CustomTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        if (listener != null) {
                            listener.onReady(bitmap);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
        } catch (Exception ignored) {
        }
    }

    /**
     * Blocking variant: submit(width, height).get() waits for the bitmap and returns null on any
     * failure, including a call made on the main thread.
     */
    public static Bitmap setRoundImage(int resId, int width, int height) {
        try {
            return GlideApp.with(App.getAppContext())
                .asBitmap()
                .load(Integer.valueOf(resId))
                .transform(new FitCenter(), new CircleCrop())
                .submit(width, height)
                .get();
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap setRoundImage(String filename, int width, int height) {
        if (filename == null) {
            return null;
        }
        try {
            return GlideApp.with(App.getAppContext())
                .asBitmap()
                .load(new File(filename))
                .transform(new FitCenter(), new CircleCrop())
                .submit(width, height)
                .get();
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap setRoundImage(int id, String avatar, int width, int height) {
        try {
            Bitmap bitmap = generateAvatar(Integer.toString(id), avatar, width, height);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bitmap.recycle();

            return GlideApp.with(App.getAppContext())
                .asBitmap()
                .load(stream.toByteArray())
                .transform(new FitCenter(), new CircleCrop())
                .submit(width, height)
                .get();
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap setRoundImage(Uri uri, int width, int height) {
        if (uri == null) {
            return null;
        }

        try {
            return GlideApp.with(App.getAppContext())
                .asBitmap()
                .load(uri)
                .transform(new FitCenter(), new CircleCrop())
                .submit(width, height)
                .get();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int[] sColors = null;
    /**
     * Built once, on first use, from the application context. Synchronization means concurrent
     * first callers share one array of 19 colours.
     */
    private static synchronized int[] getColors() {
        if (sColors == null) {
            Context context = App.getAppContext();
            sColors = new int[]{
                ContextCompat.getColor(context, R.color.blue_gray_300),
                ContextCompat.getColor(context, R.color.brown_300),
                ContextCompat.getColor(context, R.color.light_blue_300),
                ContextCompat.getColor(context, R.color.orange_400),
                ContextCompat.getColor(context, R.color.pink_300),
                ContextCompat.getColor(context, R.color.cyan_300),
                ContextCompat.getColor(context, R.color.deep_orange_300),
                ContextCompat.getColor(context, R.color.purple_300),
                ContextCompat.getColor(context, R.color.teal_300),
                ContextCompat.getColor(context, R.color.deep_purple_200),
                ContextCompat.getColor(context, R.color.deep_purple_300),
                ContextCompat.getColor(context, R.color.indigo_200),
                ContextCompat.getColor(context, R.color.indigo_300),
                ContextCompat.getColor(context, R.color.light_green_300),
                ContextCompat.getColor(context, R.color.light_green_400),
                ContextCompat.getColor(context, R.color.amber),
                ContextCompat.getColor(context, R.color.muted_red),
                ContextCompat.getColor(context, R.color.sky_blue),
                ContextCompat.getColor(context, R.color.tree_green)
            };
        }
        return sColors;
    }

    private static Bitmap generateAvatar(String id, String avatar, int width, int height) {
        // Returns null for empty initials or a non-positive size; callers then fall back to a
        // blank bitmap.
        if (TextUtils.isEmpty(avatar) || width <= 0 || height <= 0) {
            return null;
        }

        try {
            // Upper-casing uses the default locale, so "jd" is drawn as "JD".
            final String AVATAR = avatar.toUpperCase();
            Rect rect = new Rect();
            Paint paint = new Paint();
            paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            // Text shrinks by 0.7 for each character. At a height of 80, one letter is 80 × 0.7 =
            // 56 and two letters are 80 × 0.49 = 39.2.
            paint.setTextSize((float) height * (float) Math.pow(0.7, AVATAR.length()));
            paint.getTextBounds(AVATAR, 0, AVATAR.length(), rect);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            int[] colors = getColors();
            // The same id always gets the same colour. abs keeps a negative hash remainder in the
            // range 0 to 18. For example, "7".hashCode() is 55, and 55 % 19 = 17 selects sky_blue.
            // A null id uses the first colour.
            int i = id != null ? Math.abs(id.hashCode() % colors.length) : 0;
            canvas.drawColor(colors[i]);
            // Centre-aligned at width / 2. The baseline sits half the text height below the
            // middle: with height 80 and bounds 28 high, it is at 40 + 14 = 54. Both halves use
            // integer division.
            canvas.drawText(AVATAR, 0, AVATAR.length(), width / 2, (height / 2) + rect.height() / 2, paint);
            return bitmap;
        } catch (Exception e) {
            // Any drawing failure is logged and returns null instead of propagating.
            Log.e(TAG, e.toString(), e);
            return null;
        }
    }

    private static final String TAG = "AvatarView";
}
