/*
 * An auto-complete text field that highlights hashtags and keeps user mentions as whole tags.
 * Mentions are stored in the text as "@[...]" markup. setText replaces each markup it recognises
 * with a visible "@name" and records that span in mObjects, replaceText adds a tag when a
 * suggestion is picked, and getFullText rebuilds the markup for saving. A text watcher keeps
 * mObjects in step with user edits by dropping touched tags and shifting later ones, and it
 * repaints the highlight spans after each change.
 */
package com.melmero.reflective;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.QwertyKeyListener;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({ "AppCompatCustomView", "DefaultLocale" })
public class CustomEditText extends AppCompatMultiAutoCompleteTextView
{
    // Values stored as members of mTypes rather than bit masks, so passing both to setTypes
    // enables both.
    public static final int HASHTAG = 0x00000000;
    public static final int USER = 0x00000001;

    private UserTokenizer mTokenizer;
    private HashSet<Integer> mTypes;
    private UserAutocompleteAdapter mUserAutocompleteAdapter;

    // A visible mention: start and length cover its "@name" text in the field, not its markup.
    private class TagObject
    {
        public TextTag tag;
        public int start;
        public int length;

        public TagObject(TextTag tag, int start, int length)
        {
            this.tag = tag;
            this.start = start;
            this.length = length;
        }
    }

    // A token starts at '@' and ends at a space, comma or colon; a cursor inside an existing tag,
    // or right after its end, resolves to the whole tag.
    private class UserTokenizer implements MultiAutoCompleteTextView.Tokenizer
    {
        @Override
        public int findTokenStart(CharSequence text, int cursor)
        {
            for (TagObject tag: mObjects)
            {
                if (cursor >= tag.start && cursor <= tag.start + tag.length)
                {
                    return tag.start;
                }
            }

            // Walks back to just after the previous separator, then forward to the first '@'; with
            // no '@' the result equals cursor, which gives an empty token. For "hi @al" with the
            // cursor at 6 it stops at 3, giving "@al".
            int i = cursor;

            while (i > 0 && !isTokenEnd(text.charAt(i - 1)))
            {
                i--;
            }

            while (i < cursor && !isTokenStart(text.charAt(i)))
            {
                i++;
            }

            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor)
        {
            for (TagObject tag: mObjects)
            {
                if (cursor >= tag.start && cursor <= tag.start + tag.length)
                {
                    return tag.start + tag.length;
                }
            }

            int i = cursor;
            int len = text.length();

            while (i < len)
            {
                if (isTokenEnd(text.charAt(i)))
                {
                    return i;
                }
                else
                {
                    i++;
                }
            }

            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text)
        {
            // Appends one space unless the text already ends with a separator, copying spans so
            // the inserted text keeps them.
            int i = text.length();

            if (i == 0)
            {
                return " ";
            }
            else if (isTokenEnd(text.charAt(i - 1)))
            {
                return text;
            }
            else if (text instanceof Spanned)
            {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom(
                        (Spanned)text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            }
            else
            {
                return text + " ";
            }
        }

        private boolean isTokenEnd(char c)
        {
            return c == ' ' || c == ',' || c == ':';
        }

        private boolean isTokenStart(char c)
        {
            return c == '@';
        }
    }

    private ArrayList<TagObject> mObjects;
    // True while this class replaces text itself, so the watcher skips tag bookkeeping that
    // setText and replaceText already do.
    private boolean mBlockWatcher;
    private int mTagHighlightColor;
    private int mUserHighlightColor;

    public CustomEditText(Context context)
    {
        super(context);

        init(context);
    }

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context)
    {
        mObjects = new ArrayList<>();
        mTypes = new HashSet<>();

        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                highlight(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
                // Tag bookkeeping happens before the change, while start and count still refer to
                // the old text.
                if (mTypes.contains(USER))
                {
                    if (mBlockWatcher)
                    {
                        return;
                    }

                    for (int i = 0; i < mObjects.size(); i++)
                    {
                        TagObject tag = mObjects.get(i);

                        // A tag is dropped when the replaced range overlaps it or text is inserted
                        // strictly inside it. With a tag at 5 of length 6, deleting index 7
                        // removes it, while inserting at 5 keeps it and shifts it right.
                        if (Math.max(start, tag.start) < Math.min(start + count,
                                tag.start + tag.length) || (count == 0 && after != 0 &&
                                start >= tag.start + 1 && start < tag.start + tag.length))
                        {
                            mObjects.remove(i);

                            i--;
                        }
                    }

                    // Shifts every tag starting at or after the change point by the net length
                    // change, after minus count.
                    moveObjects(start, after - count);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
            }
        });

        mTagHighlightColor = ContextCompat.getColor(context, R.color.tag_highlight);
        mUserHighlightColor = ContextCompat.getColor(context, R.color.user_highlight);
    }

    private void moveObjects(int start, int length)
    {
        for (TagObject tag: mObjects)
        {
            if (start <= tag.start)
            {
                tag.start += length;
            }
        }
    }

    private void highlight(Editable e)
    {
        if (mTypes == null || TextUtils.isEmpty(e))
        {
            return;
        }

        // Every background span is cleared and rebuilt on each change, so this also removes any
        // BackgroundColorSpan added elsewhere.
        BackgroundColorSpan[] bgs = e.getSpans(0, e.length(), BackgroundColorSpan.class);

        for (int i = 0; i < bgs.length; i++)
        {
            e.removeSpan(bgs[i]);
        }

        if (mTypes.contains(HASHTAG))
        {
            // Matches '#' not preceded by a word character and followed by word characters that
            // include at least one letter, so "#a1" is highlighted but "#123" and "x#a" are not.
            Pattern termsPattern = Pattern.compile("\\B#\\w*[a-zA-Z]+\\w*");
            Matcher matcher = termsPattern.matcher(e.toString());

            while (matcher.find())
            {
                String span = matcher.group();

                if (span.startsWith("#") && span.length() > 1)
                {
                    int spanPosition = matcher.start();

                    e.setSpan(new BackgroundColorSpan(mTagHighlightColor),
                            spanPosition, spanPosition + span.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        if (mTypes.contains(USER))
        {
            for (TagObject tag: mObjects)
            {
                e.setSpan(new BackgroundColorSpan(mUserHighlightColor), tag.start,
                        tag.start + tag.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type)
    {
        // mTypes stays null until init runs after the superclass constructor, so text set during
        // construction is not parsed.
        if (mTypes != null && mTypes.contains(USER))
        {
            mObjects.clear();

            if (!TextUtils.isEmpty(text))
            {
                StringBuilder sb = new StringBuilder();
                // Non-greedy, so each match ends at the first ']'. A match that TextTag.fromString
                // rejects stays in the text, because pos is not moved past it and it is copied
                // along with the text that follows.
                Pattern pattern = Pattern.compile("@\\[.*?\\]");
                Matcher matcher = pattern.matcher(text);
                int pos = 0;

                while (matcher.find())
                {
                    String str = matcher.group();
                    TextTag tag = TextTag.fromString(str);

                    if (tag != null)
                    {
                        int start = matcher.start();

                        sb.append(text.subSequence(pos, start));

                        int len = sb.length();
                        String insertTag = "@" + tag.name;

                        sb.append(insertTag);
                        pos = start + str.length();
                        mObjects.add(new TagObject(tag, len, insertTag.length()));
                    }
                }

                if (pos < text.length())
                {
                    sb.append(text.subSequence(pos, text.length()));
                }

                text = sb;
            }
        }

        // Blocks the watcher's bookkeeping, which would otherwise drop the tags just built because
        // the whole text is being replaced; highlighting in afterTextChanged still runs.
        mBlockWatcher = true;
        super.setText(text, type);
        mBlockWatcher = false;
    }

    @Override
    protected void replaceText(CharSequence text)
    {
        // Replaces the token before the cursor with the chosen suggestion; without USER and a
        // tokenizer, picking a suggestion changes nothing.
        if (mTokenizer != null && mTypes != null && mTypes.contains(USER))
        {
            clearComposingText();

            int end = getSelectionEnd();
            int start = mTokenizer.findTokenStart(getText(), end);
            Editable editable = getText();

            // Marks the replaced region with its original text, as MultiAutoCompleteTextView's own
            // replaceText does.
            QwertyKeyListener.markAsReplaced(editable, start, end,
                    TextUtils.substring(editable, start, end));

            // A suggestion that does not parse as a TextTag is inserted as plain text, with no tag
            // recorded.
            TextTag tag = TextTag.fromString(text.toString());

            if (tag != null)
            {
                String insertTag = "@" + tag.name;

                text = insertTag;
                mObjects.add(new TagObject(tag, start, insertTag.length()));
            }

            text = mTokenizer.terminateToken(text);

            // Replacing "@al" from 4 to 7 with "@alice " shifts later tags by 7 - 3 = 4; the new
            // tag starts at 4, before end, so it is not moved.
            moveObjects(end, text.length() - (end - start));

            mBlockWatcher = true;
            editable.replace(start, end, text);
            mBlockWatcher = false;
        }
    }

    public CharSequence getFullText()
    {
        CharSequence text = super.getText();

        if (mTypes != null && mTypes.contains(USER))
        {
            HashSet<Integer> tagPos = new HashSet<>();

            // Sorting by start lets a single forward pass copy the text between tags.
            Collections.sort(mObjects, new Comparator<TagObject>()
            {
                @Override
                public int compare(TagObject o1, TagObject o2)
                {
                    return o1.start - o2.start;
                }
            });

            StringBuilder sb = new StringBuilder();
            int pos = 0;

            for (TagObject tag: mObjects)
            {
                sb.append(text.subSequence(pos, tag.start));

                int len = sb.length();

                tagPos.add(len);
                // Each visible "@name" is replaced by the tag's string form, and the position
                // where that form begins is recorded.
                sb.append(tag.tag.toString());
                pos = tag.start + tag.length;
            }

            if (pos < text.length())
            {
                sb.append(text.subSequence(pos, text.length()));
            }

            Pattern pattern = Pattern.compile("@\\[.*?\\]");
            Matcher matcher = pattern.matcher(sb.toString());
            ArrayList<Integer> noTagPos = new ArrayList<>();

            // A "@[...]" match that does not begin at a recorded tag position was typed, not
            // inserted as a tag.
            while (matcher.find())
            {
                int start = matcher.start();

                if (!tagPos.contains(start))
                {
                    noTagPos.add(start);
                }
            }

            pos = 0;

            // A space goes after each such '@' so setText will not read the typed text back as a
            // tag; pos counts earlier insertions, which shift later positions. With no tags, "@[a]
            // @[b]" gets spaces at 1 and then 7, giving "@ [a] @ [b]".
            for (int startPos: noTagPos)
            {
                startPos += 1;

                sb.insert(startPos + pos, ' ');
                pos++;
            }

            text = sb;
        }

        return text;
    }

    // The mention adapter and tokenizer are created only when USER is newly added and are dropped
    // when it is removed, so repeated calls keep the same adapter; tags already in mObjects are
    // left untouched.
    public void setTypes(int... types)
    {
        HashSet<Integer> typeSet = new HashSet<>();

        for (int type: types)
        {
            typeSet.add(type);
        }

        if (!mTypes.contains(USER) && typeSet.contains(USER))
        {
            mUserAutocompleteAdapter = new UserAutocompleteAdapter(getContext());
            mTokenizer = new UserTokenizer();

            setAdapter(mUserAutocompleteAdapter);
            setTokenizer(mTokenizer);
        }
        else if (mTypes.contains(USER) && !typeSet.contains(USER))
        {
            mUserAutocompleteAdapter = null;
            mTokenizer = null;

            setAdapter(null);
            setTokenizer(null);
        }

        mTypes = typeSet;
    }

    public void setUserAutocompleteType(int type, String postId)
    {
        // Does nothing until setTypes has enabled USER, since the adapter exists only then.
        if (mUserAutocompleteAdapter != null)
        {
            mUserAutocompleteAdapter.setType(type, postId);
        }
    }
}
