package com.torneno.qxh.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Colours the text inside each androidfont tag (the renamed span tags of server HTML) with the
 * given colour list. Other unknown tags are left to Html.
 */
public class CustomTagHandler implements Html.TagHandler {

    private static final String TAG_FONT = "androidfont";

    private final ColorStateList mColor;
    private final Deque<Integer> mStarts = new ArrayDeque<>();

    public CustomTagHandler(Context context, ColorStateList color) {
        mColor = color;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (!TAG_FONT.equalsIgnoreCase(tag)) {
            return;
        }
        if (opening) {
            mStarts.push(output.length());
        } else if (!mStarts.isEmpty()) {
            int start = mStarts.pop();
            if (start < output.length()) {
                output.setSpan(new TextAppearanceSpan(null, 0, 0, mColor, null),
                        start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
