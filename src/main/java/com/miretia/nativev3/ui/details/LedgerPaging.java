/*
 * Automatically presses a list's paging button so more ledger rows load without a tap. After each
 * layout, a global-layout listener counts the tagged record rows and finds the last visible paging
 * button. Each change in row count uses up one of two automatic loads, and a click is posted at
 * most once per row count. Once that budget is spent, two things restore it: a touch-started
 * downward scroll to within 72dp of the end, or a tap on the button. close() detaches the
 * listeners and stops further clicks.
 */
package com.miretia.nativev3.ui.details;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.miretia.nativev3.R;
import com.miretia.nativev3.ui.Ui;

import java.util.function.BooleanSupplier;

final class LedgerPaging {
    private final ScrollView scroll;
    private final ViewGroup content;
    private final BooleanSupplier ready;
    private final ViewTreeObserver.OnGlobalLayoutListener layout = this::inspect;
    /**
     * remaining is the automatic-load budget and drops by one on each row-count change, so from 2
     * the first page's arrival triggers one click and the next change spends it. issuedCount is
     * the row count a click was last issued for, with -1 meaning none. armed is set when a touch
     * begins.
     */
    private int count; private int remaining = 2; private int issuedCount = -1; private Button button; private boolean posted; private boolean closed; private boolean armed;

    /**
     * The child gets match_parent width and wrap_content height, and fillViewport stretches short
     * content to the viewport height.
     */
    static ScrollView scroll(Ui ui, LinearLayout layout) {
        LedgerScroll scroll = new LedgerScroll(layout.getContext());
        scroll.setBackgroundColor(0xff111111); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(layout, new FrameLayout.LayoutParams(-1, -2));
        return scroll;
    }

    LedgerPaging(ScrollView scroll, ViewGroup content, BooleanSupplier ready) {
        this.scroll = scroll; this.content = content; this.ready = ready;
        content.getViewTreeObserver().addOnGlobalLayoutListener(layout);
        // Only a LedgerScroll can set armed, so with any other ScrollView the scroll trigger below
        // never fires and only layout-driven loads happen.
        if (scroll instanceof LedgerScroll) ((LedgerScroll) scroll).gestureStart = () -> armed = true;
        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (!armed || y <= oldY || remaining != 0 || button == null || !visible(button) || !ready.getAsBoolean()) return;
            // Load the next page once a user scroll comes within 72dp of the end.
            int nearFooter = scroll.getChildAt(0).getHeight()
                    - scroll.getHeight() - y;
            // Example: content 3000px tall, viewport 1000px and y 1900px leave 100px; at density 2
            // the limit is 144px, so a load starts with a fresh budget of 2.
            if (nearFooter <= 72 * scroll.getResources().getDisplayMetrics().density) {
                armed = false; remaining = 2; issuedCount = -1; dispatch();
            }
        });
    }
    /**
     * A tagged row counts once and its children are not searched, so views nested inside a row are
     * never counted.
     */
    private int rows(View view) {
        if (Boolean.TRUE.equals(view.getTag(R.id.ledger_record_row))) return 1;
        if (!(view instanceof ViewGroup)) return 0;
        ViewGroup group = (ViewGroup) view; int n = 0;
        for (int i = 0; i < group.getChildCount(); i++) n += rows(group.getChildAt(i));
        return n;
    }
    /**
     * Children are scanned from last to first, so the matching button latest in child order wins.
     */
    private Button find(View view) {
        if (view instanceof Button && LedgerListUi.pagingButton((Button) view)
                && visible(view)) return (Button) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                Button found = find(group.getChildAt(i)); if (found != null) return found;
            }
        }
        return null;
    }
    private boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE && view.isShown() && view.isEnabled();
    }
    void reset() { count = 0; remaining = 2; issuedCount = -1; button = null; armed = false; }
    private void inspect() {
        if (closed) return;
        int rows = rows(content);
        // When rows were seen and the list is now empty, the starting state is restored for the
        // next fill.
        if (rows == 0) { if (count > 0) reset(); return; }
        button = find(content);
        if (rows != count) { count = rows; remaining = Math.max(0, remaining - 1); }
        // A tap on the paging button re-arms the automatic follow-up loads.
        if (button != null) button.setOnTouchListener((touched, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && remaining == 0) {
                remaining = 2; issuedCount = -1; armed = false;
            }
            return false;
        });
        if (remaining > 0 && button != null && ready.getAsBoolean()) dispatch();
    }
    private void dispatch() {
        // posted allows one pending click at a time, and issuedCount blocks a second click for a
        // row count that was already clicked.
        if (posted || closed || button == null || issuedCount == count) return;
        posted = true;
        Button tapped = button; int token = count;
        content.post(() -> {
            posted = false;
            // The page may have changed before the posted click runs, so check it again.
            if (closed || count != token || button != tapped || !visible(tapped) || !ready.getAsBoolean()) return;
            issuedCount = count; tapped.performClick();
        });
    }
    void close() {
        closed = true;
        // Once closed is set, inspect and any already-posted click return early even when the
        // observer is no longer alive.
        if (content.getViewTreeObserver().isAlive()) content.getViewTreeObserver().removeOnGlobalLayoutListener(layout);
        scroll.setOnScrollChangeListener(null);
        if (scroll instanceof LedgerScroll) ((LedgerScroll) scroll).gestureStart = null;
    }

    private static final class LedgerScroll extends ScrollView {
        Runnable gestureStart;
        LedgerScroll(Context context) { super(context); }
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && gestureStart != null) gestureStart.run();
            return super.dispatchTouchEvent(event);
        }
    }
}
