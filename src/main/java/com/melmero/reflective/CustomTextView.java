package com.melmero.reflective;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows text that holds tag objects "@[type:id:name]" (TextTag) as their names, a user as
 * "@name". The tags of the types given to setTypes, and #hashtags when TextTag.TYPE_HASHTAG is one
 * of them, become clickable and are reported to the OnTagClickListener; web addresses become
 * links. A tap on a tag or link is handled by it alone, other taps reach the view's own listeners.
 */
public class CustomTextView extends AppCompatTextView {
    public interface OnTagClickListener {
        void onClick(View view, TextTag tag);
    }

    private static final Pattern OBJECT_PATTERN = Pattern.compile(TextTag.REGEX_OBJECT);
    private static final Pattern HASHTAG_PATTERN = Pattern.compile(TextTag.REGEX_HASHTAG);

    private HashSet<Integer> mTypes = new HashSet<>();
    private OnTagClickListener mListener;
    private CharSequence mSourceText;
    private ClickableSpan mPressedSpan;

    private class TagSpan extends ClickableSpan {
        private final TextTag mTag;

        TagSpan(TextTag tag) {
            mTag = tag;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onClick(CustomTextView.this, mTag);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
        }
    }

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTypes(int... types) {
        mTypes = new HashSet<>();
        for (int type : types) {
            mTypes.add(type);
        }
        if (mSourceText != null) {
            setText(mSourceText);
        }
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mListener = listener;
    }

    /**
     * The text with each tag object replaced by the name it shows.
     */
    public static String removeObjects(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return replaceObjects(text, null).toString();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        mSourceText = text;
        if (TextUtils.isEmpty(text)) {
            super.setText(text, type);
            return;
        }
        SpannableStringBuilder sb = replaceObjects(text, this);
        Linkify.addLinks(sb, Linkify.WEB_URLS);
        if (mTypes != null && mTypes.contains(TextTag.TYPE_HASHTAG)) {
            Matcher matcher = HASHTAG_PATTERN.matcher(sb.toString());
            while (matcher.find()) {
                if (sb.getSpans(matcher.start(), matcher.end(), ClickableSpan.class).length == 0) {
                    sb.setSpan(new TagSpan(TextTag.newHashtag(matcher.group().substring(1))),
                            matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        super.setText(sb, type == BufferType.NORMAL ? BufferType.SPANNABLE : type);
    }

    private static SpannableStringBuilder replaceObjects(CharSequence text, CustomTextView view) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Matcher matcher = OBJECT_PATTERN.matcher(text);
        int pos = 0;
        while (matcher.find()) {
            TextTag tag = TextTag.fromString(matcher.group());
            if (tag == null) {
                continue;
            }
            sb.append(text.subSequence(pos, matcher.start()));
            int start = sb.length();
            sb.append(tag.type == TextTag.TYPE_USER ? "@" + tag.name : tag.name);
            if (view != null && view.mTypes != null && view.mTypes.contains(tag.type)) {
                sb.setSpan(view.new TagSpan(tag), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            pos = matcher.end();
        }
        sb.append(text.subSequence(pos, text.length()));
        return sb;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mPressedSpan = findSpan(event);
        }
        ClickableSpan span = mPressedSpan;
        if (span == null) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mPressedSpan = null;
            if (action == MotionEvent.ACTION_UP && findSpan(event) == span) {
                span.onClick(this);
            }
        }
        return true;
    }

    private ClickableSpan findSpan(MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null || !(getText() instanceof Spanned)) {
            return null;
        }
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
        return spans.length == 0 ? null : spans[0];
    }
}
