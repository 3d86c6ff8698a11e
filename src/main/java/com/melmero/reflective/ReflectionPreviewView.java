/*
 * Shows a preview of a list item in three stacked children: an image, a styled text view for text
 * items, and a centered media-type icon. setType sets scale type, layout params and text sizing
 * for a layout mode. apply then uses the media type and the item to choose what to show, loading
 * images off the main thread either from a gallery item's preview or by downloading a URL. mItem
 * holds the item from the latest apply, and each async callback compares it with its own item to
 * drop results that arrive late. apply reads mType, so setType should come first.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;

public class ReflectionPreviewView extends FrameLayout
{
    public enum PreviewType
    {
        SIMPLE, SIMPLE_WITH_PREVIEW, VERTICAL_LIST, FIXED_HEIGHT, GLANCE
    }

    private CustomImageView mImageView;
    private ReflectionTextView mTextView;
    private ImageView mMediaTypeIcon;
    private AsyncTaskHelper mTaskDownload;
    private PreviewType mType = PreviewType.SIMPLE;
    private BaseListItem mItem;

    public ReflectionPreviewView(Context context)
    {
        super(context);
        // Each constructor creates the task holder before init, so apply can register loads as
        // soon as the view exists.
        mTaskDownload = new AsyncTaskHelper();
        init(context);
    }

    public ReflectionPreviewView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTaskDownload = new AsyncTaskHelper();
        init(context);
    }

    public ReflectionPreviewView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mTaskDownload = new AsyncTaskHelper();
        init(context);
    }

    public ReflectionPreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        mTaskDownload = new AsyncTaskHelper();
        init(context);
    }

    /**
     * Adds children in drawing order: the image fills the frame, the text view covers it when
     * shown, and the icon is centered on top. Text and icon start hidden until apply decides what
     * to show.
     */
    private void init(Context context)
    {
        mImageView = new CustomImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mTextView = new ReflectionTextView(context);
        mTextView.setVisibility(GONE);
        mMediaTypeIcon = new ImageView(context);
        mMediaTypeIcon.setImageResource(R.drawable.ic_play);
        ImageViewCompat.setImageTintList(mMediaTypeIcon, ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.white)));
        mMediaTypeIcon.setBackgroundResource(R.drawable.translucent_circle);
        mMediaTypeIcon.setVisibility(GONE);
        addView(mImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mTextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(mMediaTypeIcon, lp);
    }

    public ReflectionTextView getTextView()
    {
        return mTextView;
    }

    /**
     * Sets preview propriety to fit design if specified parameter.
     *
     * @param type Changes object preview proprieties to fit design (use vertical list to VERTICAL_LIST mode, etc).
     */
    public void setType(PreviewType type)
    {
        mType = type;

        // VERTICAL_LIST lets image and text wrap their height, so content decides the item's
        // height, and apply sets the image's aspect ratio only in this mode. Padding is converted
        // from dp by screen density and truncated, e.g. 50 dp at density 2.625 gives 131 px.
        if (mType == PreviewType.VERTICAL_LIST) {
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            mTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            float density = getResources().getDisplayMetrics().density;
            mTextView.setPadding((int) (16 * density), (int) (50 * density),
                    (int) (16 * density), (int) (100 * density));
            // Only VERTICAL_LIST and GLANCE turn on copy by long press. Other types leave whatever
            // long-click listener was set before.
            mTextView.setCopyByLongClick(true);
        } else if (mType == PreviewType.GLANCE) {
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            float density = getResources().getDisplayMetrics().density;
            mTextView.setPadding((int) (16 * density), (int) (50 * density),
                    (int) (16 * density), (int) (56 * density));
            // GLANCE fills the frame, ends overflowing text with an ellipsis and uses a smaller
            // bottom padding than the list mode (56 dp against 100 dp).
            mTextView.setEllipsize(TextUtils.TruncateAt.END);
            mTextView.setCopyByLongClick(true);
        } else {
            // FIXED_HEIGHT fits the whole image inside the frame, while SIMPLE and
            // SIMPLE_WITH_PREVIEW crop it to fill.
            if (type == PreviewType.FIXED_HEIGHT) {
                mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            if (mType == PreviewType.SIMPLE_WITH_PREVIEW) {
                float density = getResources().getDisplayMetrics().density;
                mTextView.setPadding((int) (4 * density), (int) (4 * density),
                        (int) (4 * density), (int) (4 * density));
                mTextView.setEllipsize(TextUtils.TruncateAt.END);
                // Text auto-sizes uniformly between 13 and 24 dp, given in pixels with a 1 px step
                // and capped at seven lines. At density 3 that is 39 to 72 px.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        mTextView, (int) (13 * density), (int) (24 * density), 1, TypedValue.COMPLEX_UNIT_PX);
                mTextView.setMaxLines(7);
                mTextView.setIncludeFontPadding(false);
            } else {
                // SIMPLE and FIXED_HEIGHT drop any padding left over from an earlier type.
                mTextView.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * mItem is kept, so a load still pending for the same item passes its staleness check and can
     * fill the image afterwards.
     */
    public void clear()
    {
        Utils.clearImage(mImageView);
        mTextView.setVisibility(GONE);
        mMediaTypeIcon.setVisibility(GONE);
    }

    public interface CompletionListener
    {
        void onFinish();
    }

    public void apply(BaseListItem item, String mediaPreviewUrl, int type, int styleId)
    {
        // The shorter overloads pass no description, a scale factor of 1 and no completion
        // listener.
        apply(item, mediaPreviewUrl, type, styleId, null, 1, null);
    }

    public void apply(BaseListItem item, String mediaPreviewUrl, int type, int styleId, String description)
    {
        apply(item, mediaPreviewUrl, type, styleId, description, 1, null);
    }

    public void apply(BaseListItem item, String mediaPreviewUrl, int mediaType, int styleId,
            String description, double scaleFactor, CompletionListener completionListener)
    {
        // Records the item first. Each async callback below compares this field with the item it
        // was started for and ignores its result when they differ, so a view reused for another
        // item does not show the previous item's image.
        mItem = item;
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        Utils.setupMediaTypeIcon(mMediaTypeIcon, mediaType);

        // 2: audio
        if (mediaType == 2) {
            // In VERTICAL_LIST the audio placeholder gets an aspect ratio of 1.
            if (mType == PreviewType.VERTICAL_LIST) {
                mImageView.setAspectRatio(1);
            }
            Utils.setImage(mImageView, R.drawable.audio_reflection);
            mTextView.setVisibility(GONE);
            mMediaTypeIcon.setVisibility(VISIBLE);
        } else if (mediaType == 4) {
            // 4: text
            if (mType == PreviewType.VERTICAL_LIST) {
                mImageView.setAspectRatio(0);
            }
            Utils.clearImage(mImageView);

            int mode = 0;
            if (mType == PreviewType.SIMPLE_WITH_PREVIEW) {
                mode = 3;
            } else if (mType == PreviewType.GLANCE) {
                mode = 2;
            }
            // Only VERTICAL_LIST, SIMPLE_WITH_PREVIEW and GLANCE pass the description, and these
            // also hide the icon. In SIMPLE or FIXED_HEIGHT, a text item shows the styled text
            // view with null text and the icon over it.
            mTextView.apply(mType == PreviewType.VERTICAL_LIST || mType == PreviewType.SIMPLE_WITH_PREVIEW
                    || mType == PreviewType.GLANCE ? description : null, styleId, mode);
            mTextView.setVisibility(VISIBLE);
            mMediaTypeIcon.setVisibility(mType == PreviewType.VERTICAL_LIST
                    || mType == PreviewType.SIMPLE_WITH_PREVIEW || mType == PreviewType.GLANCE ? GONE : VISIBLE);
        } else {
            // Gallery items with an empty reflection_id get a placeholder image, no icon and no
            // load.
            if (item instanceof RayGalleryItem && TextUtils.isEmpty(((RayGalleryItem) item).reflection_id)) {
                if (mType == PreviewType.VERTICAL_LIST) {
                    mImageView.setAspectRatio(1);
                }
                Utils.setImage(mImageView, R.drawable.empty_ray);
                mTextView.setVisibility(GONE);
                mMediaTypeIcon.setVisibility(GONE);
            } else {
                if (mType == PreviewType.VERTICAL_LIST) {
                    // In list mode the caller's scaleFactor sets the image ratio before the real
                    // image arrives.
                    mImageView.setAspectRatio(scaleFactor);
                }
                // Clears the previous image before loading, so the old picture is not left showing
                // while the new one is fetched.
                Utils.clearImage(mImageView);
                mTextView.setVisibility(GONE);
                mMediaTypeIcon.setVisibility(GONE);

                if (item instanceof GalleryItem) {
                    final GalleryItem galleryItem = (GalleryItem) item;
                    // Gallery items build their preview file name on a background thread. The task
                    // goes to mTaskDownload like the downloads do.
                    mTaskDownload.put(Utils.execute(new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params)
                        {
                            return galleryItem.getPreview();
                        }

                        @Override
                        protected void onPostExecute(String fileName)
                        {
                            if (mItem != null && !BaseListItem.compare(mItem, item)) {
                                return;
                            }
                            // A null file name leaves the image empty. Otherwise the icon appears
                            // only when mediaType is 1.
                            if (fileName == null) {
                                Utils.clearImage(mImageView);
                                mMediaTypeIcon.setVisibility(GONE);
                            } else {
                                Utils.setImage(mImageView, fileName);
                                mMediaTypeIcon.setVisibility(mediaType == 1 ? VISIBLE : GONE);
                            }
                        }
                    }));
                } else {
                    // Other items download mediaPreviewUrl, and a failed download leaves the
                    // cleared image in place. Only a successful download notifies the completion
                    // listener, which the gallery path does not call.
                    mTaskDownload.put(
                            DownloadFileTask.download(
                                    mImageView.getContext(),
                                    mediaPreviewUrl,
                                    new DownloadFileTask.OnDownloadListener() {
                                        @Override
                                        public void onFinish(DownloadInfo info)
                                        {
                                            if (mItem != null && !BaseListItem.compare(mItem, item)) {
                                                return;
                                            }
                                            if (info.result == DownloadFileTask.DownloadResult.SUCCESS) {
                                                Utils.setImage(mImageView, info.fileName);
                                                mMediaTypeIcon.setVisibility(mediaType == 1
                                                        ? VISIBLE : GONE);
                                                if (completionListener != null) {
                                                    completionListener.onFinish();
                                                }
                                            }
                                        }
                                    })
                    );
                }
            }
        }
    }
}
