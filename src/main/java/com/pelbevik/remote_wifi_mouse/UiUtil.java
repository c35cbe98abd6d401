/*
 * Collapses and expands views by changing their layout height on every animation frame. The
 * duration in milliseconds equals the height in dp, so the height moves about 1 dp per
 * millisecond. Separately, applyTheme sets a red or orange theme together with a matching
 * status-bar colour, chosen by themeType.
 */
package com.pelbevik.remote_wifi_mouse;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;

public class UiUtil {

    public static void hideAnimated(final View view, final boolean hide) {
        // The current measured height is used, so the view must already have been laid out. For
        // example, 300 px at density 2 gives a 150 ms animation, and a height of 0 gives a
        // zero-length animation.
        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame, hide set to false leaves the view INVISIBLE, which keeps its
                // layout slot; hide set to true makes it GONE.
                if (interpolatedTime == 1) {
                    if (!hide) {
                        view.setVisibility(View.INVISIBLE);
                    }
                    else {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    // The height shrinks linearly; with initialHeight 200 and interpolatedTime
                    // 0.25 the height is 200 − 50 = 150.
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Returning true tells the animation framework that the view's bounds change
                // during the animation.
                return true;
            }
        };

        // 1dp/ms
        animation.setDuration((int)(initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    public static void showAnimated(final View view) {
        // Measures the view at exactly the parent's width with unbounded height to get its natural
        // height, so the parent must already have a width.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // The height starts at 1 px before the view becomes visible, so the view is not drawn at
        // full height before the first frame.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT instead of a fixed pixel height, so the
                // view can still resize to its content later.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Uses the same 1 dp per millisecond rule as hideAnimated, based on the target height.
        animation.setDuration((int)(targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    /**
     * A value of 1 selects the red theme; any other value, including the default 0, selects
     * orange.
     */
    private static int themeType;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyTheme(Activity activity) {
        if (themeType == 1) {
            // setTheme only affects views inflated afterwards, so it must run before the activity
            // sets its content view.
            activity.setTheme(R.style.redTheme);
             // setStatusBarColor exists only from Lollipop on, so older versions stop after
             // setting the theme.
             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
               return;
            }

            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.redThemeDark));
        } else {
            activity.setTheme(R.style.orangeTheme);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity,R.color.orangeThemeDark));
        }
    }
}
