/*
 * Builds a StateListDrawable from up to three drawable resource ids, where -1 means no drawable
 * for that state.
 */
package com.obrerio.book.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * 动态修改资源图片
 */
public class SelectorSeter {

    public static StateListDrawable createSelector(Context context, int normal,
                                              int pressed, int focus) {

        StateListDrawable selector = new StateListDrawable();
        Drawable normalDrawable = null, pressDrawable = null, focusDrawable = null;
        // -1 skips the resource lookup, so the matching states get a null drawable.
        if (normal != -1)
            normalDrawable = context.getResources().getDrawable(normal);
        if (pressed != -1)
            pressDrawable = context.getResources().getDrawable(pressed);
        if (focus != -1)
            focusDrawable = context.getResources().getDrawable(focus);

        // The first entry whose states all match is used. Specific pairs therefore come first, and
        // the empty set comes last as the fallback. For example, a view that is pressed and
        // enabled but not focused gets the second entry.
        selector.addState(new int[]{android.R.attr.state_enabled,
                android.R.attr.state_focused}, focusDrawable);

        selector.addState(new int[]{android.R.attr.state_pressed,
                android.R.attr.state_enabled}, pressDrawable);

        selector.addState(new int[]{android.R.attr.state_focused}, focusDrawable);

        selector.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);

        selector.addState(new int[]{}, normalDrawable);

        return selector;
    }

}
