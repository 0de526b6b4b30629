/*
 * Geometry helpers for the serialized tree, built on Android view calls. They find a window's root
 * view and a view parent's position within its window, and give a view's on-screen visible part as
 * a JSON array. Each helper is stateless and works only from the view or window passed in.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.PopupWindow;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where the views of a window are, and where a view is on the screen.
 */
final class WindowGeometry {
    private WindowGeometry() {
    }

    /** The root view of a Dialog's or a PopupWindow's content, or null. */
    static View getContentView(Object window) {
        // A Dialog without a window gives null.
        if (window instanceof Dialog) {
            Window w = ((Dialog) window).getWindow();
            return w == null ? null : w.getDecorView();
        }
        if (window instanceof PopupWindow) {
            // Climbs from the popup's content to its root; a popup with no content gives null.
            View content = ((PopupWindow) window).getContentView();
            return content == null ? null : content.getRootView();
        }
        return null;
    }

    static View findRootView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Where the view's parent is in its window; a view's left and top are relative to it. */
    static Point getOffset(View view) {
        ViewParent parent = view.getParent();
        // A parent that isn't a View gives an offset of (0, 0).
        if (!(parent instanceof View)) {
            return new Point();
        }
        int[] location = new int[2];
        ((View) parent).getLocationInWindow(location);
        return new Point(location[0], location[1]);
    }

    /** The part of the view that is visible on the screen, as [left, top, right, bottom], or null. */
    static Object getBounds(View view) {
        Rect rect = new Rect();
        // A view with no visible part gives JSONObject.NULL rather than Java null, so it can be
        // put into JSON as is.
        if (!view.getGlobalVisibleRect(rect)) {
            return JSONObject.NULL;
        }
        // Example: a visible rect of left 0, top 100, right 1080, bottom 1900 gives [0, 100, 1080,
        // 1900] in screen coordinates.
        return new JSONArray().put(rect.left).put(rect.top).put(rect.right).put(rect.bottom);
    }
}
