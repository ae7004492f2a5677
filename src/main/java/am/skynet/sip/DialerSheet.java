/*
 * Lays out its children by hand from one progress value, 0 with the keypad open and 1 with it
 * collapsed. onMeasure grows the results list and onLayout slides the keypad down by that
 * fraction. dispatchTouchEvent takes over a drag that starts as an upward swipe while open and
 * moves progress directly. settle animates progress to 0 or 1 and stores the outcome in
 * activity.dialerCollapsed, which the constructor reads back.
 */
package am.skynet.sip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

// Dialer container: results on top and a keypad panel that can be dragged or
// animated down into a collapsed state, with a floating button to restore it.
final class DialerSheet extends FrameLayout {
    private final MainActivity activity;
    private final ScrollView results;
    private final LinearLayout panel;
    private final LinearLayout restore;
    private ValueAnimator animator;

    private float progress;
    private float downX;
    private float downY;
    private float startProgress;
    private boolean dragging;
    private int panelHeight;

    DialerSheet(MainActivity activity, ScrollView results, LinearLayout panel) {
        super(activity);
        this.activity = activity;
        this.results = results;
        this.panel = panel;
        setClipChildren(true);
        setClipToPadding(true);
        // Only the two end states are restored, and the restore button and the list's bottom
        // padding start from the same flag.
        progress = activity.dialerCollapsed ? 1 : 0;
        addView(results);
        addView(panel);
        restore = activity.column();
        restore.setGravity(Gravity.CENTER);
        restore.setBackground(activity.shape(activity.PURPLE, 28));
        restore.addView(activity.icon("keys", 0xFFFFFFFF, 27));
        restore.setContentDescription("Показать цифровую клавиатуру");
        restore.setElevation(activity.dp(6f));
        restore.setOnClickListener(v -> settle(false));
        addView(restore);
        restore.setVisibility(progress == 1 ? VISIBLE : GONE);
        results.setPadding(0, 0, 0, activity.dialerCollapsed ? activity.dp(76f) : 0);
        // Tapping the digits field while the keypad is even partly collapsed opens it again.
        activity.digits.setOnClickListener(v -> {
            if (this.progress > 0) settle(false);
        });
        // A collapsed keypad is hidden from accessibility services together with its children.
        panel.setImportantForAccessibility(this.progress == 1
                ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        // The top 64 dp, or the whole height if smaller, always stays for results, and panelHeight
        // is the rest. At 1000 px with 64 dp equal to 128 px, panelHeight is 872, and progress 0.5
        // measures results at 128 + 436 = 564 px.
        int visible = Math.min(height, activity.dp(64f));
        panelHeight = Math.max(0, height - visible);
        results.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(visible + Math.round(panelHeight * progress), MeasureSpec.EXACTLY));
        // The panel keeps its full height; collapsing translates it down while the results grow.
        panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(panelHeight, MeasureSpec.EXACTLY));
        int fab = activity.dp(56f);
        restore.measure(MeasureSpec.makeMeasureSpec(fab, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fab, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int visible = Math.min(height, activity.dp(64f));
        results.layout(0, 0, width, results.getMeasuredHeight());
        panel.layout(0, visible, width, visible + panelHeight);
        // The panel is always laid out at full size below the strip, and translation alone moves
        // it, so it slides off the bottom as progress reaches 1.
        panel.setTranslationY(panelHeight * progress);
        int size = restore.getMeasuredWidth();
        int margin = activity.dp(12f);
        // The restore button sits 12 dp in from the bottom-right corner.
        restore.layout(width - size - margin, height - size - margin, width - margin, height - margin);
    }

    /**
     * Clamps progress to 0..1. requestLayout reruns onMeasure and onLayout, which apply the new
     * value.
     */
    private void move(float value) {
        progress = Math.max(0, Math.min(1, value));
        requestLayout();
    }

    private void settle(boolean collapsed) {
        if (animator != null) animator.cancel();
        // The flag is set at once rather than at the end, so onAnimationEnd and later touches read
        // the target state. A cancelled animation still receives onAnimationEnd and applies the
        // latest flag.
        activity.dialerCollapsed = collapsed;
        restore.setVisibility(GONE);
        panel.setImportantForAccessibility(collapsed
                ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // Padding is dropped at once when opening but added only at the end when collapsing. The
        // restore button stays hidden until the animation ends.
        if (!collapsed) results.setPadding(0, 0, 0, 0);
        // Starting from the current progress means a settle after a partial drag covers only the
        // remaining distance, still over 360 ms.
        animator = ValueAnimator.ofFloat(progress, collapsed ? 1 : 0);
        animator.setDuration(360);
        animator.setInterpolator(new PathInterpolator(0.22f, 0.61f, 0.36f, 1f));
        animator.addUpdateListener(a -> move((Float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator done) {
                restore.setVisibility(activity.dialerCollapsed ? VISIBLE : GONE);
                results.setPadding(0, 0, 0, activity.dialerCollapsed ? activity.dp(76f) : 0);
            }
        });
        animator.start();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            startProgress = progress;
            dragging = false;
        }
        // Once dragging, every event goes straight to onTouchEvent, and children see none of them.
        if (dragging) return onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = downY - event.getY();
            float dx = Math.abs(event.getX() - downX);
            // A clear upward drag while the keypad is open takes over the gesture
            // and cancels it for the children.
            if (!activity.dialerCollapsed && dy > activity.dp(12f) && dy > dx * 1.3f) {
                // Example at density 2: dy 30 px with dx 20 px qualifies, since 30 > 24 and 30 >
                // 26. With dx 25 it fails the 1.3 ratio, because 30 < 32.5.
                dragging = true;
                if (animator != null) animator.cancel();
                // The copied event turned into ACTION_CANCEL lets a pressed key drop its press
                // without clicking. The disallow request keeps ancestors from intercepting the
                // rest of the gesture.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                getParent().requestDisallowInterceptTouchEvent(true);
                return onTouchEvent(event);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) return super.onTouchEvent(event);
        float dy = downY - event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Each pixel upward adds 1/panelHeight: with panelHeight 800, 200 px up from an open
            // start gives progress 0.25. Math.max keeps the divisor at least 1 when the panel has
            // no height.
            move(startProgress + dy / Math.max(1, panelHeight));
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // A release more than 32 dp above the down point collapses the keypad; a shorter
            // release or a cancel opens it again.
            settle(event.getActionMasked() == MotionEvent.ACTION_UP
                    && dy > activity.dp(32f));
            dragging = false;
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelling on detach stops progress updates once the view has left the window, though
        // the end listener still runs once.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }
}
