/*
 * Enlarges the touchable area of small clickable views to at least 48dp square by installing one
 * shared TouchDelegate on each view's parent, without changing how the views are drawn. install
 * registers a view once, then binds it on the next posted message and again after every layout
 * change. bind attaches or reuses an Areas delegate on the parent, unless the parent already holds
 * some other delegate. On each ACTION_DOWN, Areas picks the registered child whose expanded
 * rectangle holds the touch, preferring a direct hit and otherwise the nearest centre, and
 * forwards the gesture to that child until UP or CANCEL.
 */
package com.miretia.nativev3.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Gives icon/text controls a Material-sized target without changing their visual bounds. */
public final class TouchTargets {
    /**
     * Minimum side in dp, converted to pixels per child at touch time using that child's display
     * density.
     */
    private static final int TARGET_SIZE_DP = 48;
    /**
     * Weak keys let registered views be garbage-collected; the value only marks membership.
     */
    private static final Map<View, Boolean> INSTALLED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private TouchTargets() {}

    public static void install(View target) {
        // put returns the previous value, so a repeated install on the same view returns here
        // without stacking listeners.
        if (INSTALLED.put(target, Boolean.TRUE) != null) return;
        target.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Rebinding after each layout catches a view that gains a parent or becomes clickable
        // later; bind is repeatable because add skips children already present.
        target.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                -> bind(view));
        target.post(() -> bind(target));
    }

    private static void bind(View target) {
        // Views without a View parent, or not clickable, are skipped; a later layout change
        // retries them.
        if (!(target.getParent() instanceof View) || !target.isClickable()) return;
        View parent = (View) target.getParent();
        TouchDelegate existing = parent.getTouchDelegate();
        // A delegate set by other code is left in place, and this child then gets no expansion.
        if (existing != null && !(existing instanceof Areas)) return;

        // Reusing the existing Areas lets several children of one parent share it, since a parent
        // holds only one delegate.
        Areas areas = existing instanceof Areas ? (Areas) existing : new Areas(parent);
        parent.setTouchDelegate(areas);
        areas.add(target);
    }

    private static final class Areas extends TouchDelegate {
        final List<WeakReference<View>> children = new ArrayList<>();
        /**
         * Delegate for the child picked on the last ACTION_DOWN; it receives the rest of that
         * gesture.
         */
        TouchDelegate active;
        Areas(View parent) {
            // The empty rectangle passed to super is never used for hit testing, because
            // onTouchEvent below never calls super.
            super(new Rect(), parent);
        }

        /**
         * Drops references whose views were collected while scanning, and returns early if the
         * child is already registered.
         */
        void add(View child) {
            Iterator<WeakReference<View>> iterator = children.iterator();
            while (iterator.hasNext()) {
                View existing = iterator.next().get();
                if (existing == null) iterator.remove();
                else if (existing == child) return;
            }
            children.add(new WeakReference<>(child));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                active = null;
                View closest = null;
                Rect closestBounds = null;
                float closestDistance = Float.MAX_VALUE;
                for (WeakReference<View> reference : children) {
                    View child = reference.get();
                    if (child == null || !child.isShown() || !child.isEnabled() || !child.isClickable()) continue;
                    Rect bounds = new Rect();
                    child.getHitRect(bounds);
                    // Example: at density 2 the minimum is 96px, so a 40x30 child gets paddings 28
                    // and 33 and a 96x96 expanded rectangle; children already at least 96px wide
                    // or high get zero padding on that axis.
                    int minimum = Math.round(TARGET_SIZE_DP * child.getResources().getDisplayMetrics().density);
                    int widthPadding = Math.max(0, (minimum - bounds.width()) / 2);
                    int heightPadding = Math.max(0, (minimum - bounds.height()) / 2);
                    Rect expanded = new Rect(bounds);
                    expanded.inset(-widthPadding, -heightPadding);
                    if (!expanded.contains((int) event.getX(), (int) event.getY())) continue;

                    // A touch inside the real bounds scores -1, below any squared distance, so a
                    // direct hit beats a child reached only through its padding; otherwise the
                    // squared distance to the centre ranks overlapping candidates.
                    float distance = bounds.contains((int) event.getX(), (int) event.getY())
                            ? -1f
                            : (event.getX() - bounds.exactCenterX()) * (event.getX() - bounds.exactCenterX())
                            + (event.getY() - bounds.exactCenterY()) * (event.getY() - bounds.exactCenterY());
                    if (distance < closestDistance) {
                        closest = child;
                        closestBounds = expanded;
                        closestDistance = distance;
                        // Nothing can beat a direct hit, so the scan stops and the first such
                        // child wins.
                        if (distance == -1f) break;
                    }
                }
                if (closest != null) active = new TouchDelegate(closestBounds, closest);
            }

            // With no matching child this returns false, so the parent handles the touch normally.
            boolean handled = active != null && active.onTouchEvent(event);
            // Clearing at the end of a gesture makes the next ACTION_DOWN choose afresh.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                active = null;
            }
            return handled;
        }
    }
}
