// Replacement for the EasyFloat library (not served): one float window, inflated into an overlay
// (TYPE_APPLICATION_OVERLAY) that shows only while none of the app's activities is started.
package com.lzf.easyfloat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.permission.PermissionUtils;
import com.lzf.easyfloat.utils.LifecycleCallbacks;

public final class EasyFloat {
    /**
     * Only one window is tracked, and show() on any builder first dismisses the previous one,
     * unlike EasyFloat, which keeps several windows apart by tag.
     */
    private static Builder shown;

    private EasyFloat() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** Removes the window shown last and reports dismiss(). */
    public static void dismiss() {
        Builder builder = shown;
        if (builder == null) return;
        shown = null;
        builder.application.unregisterActivityLifecycleCallbacks(builder);
        builder.windowManager.removeView(builder.view);
        builder.callbacks.dismiss();
    }

    public static final class Builder extends LifecycleCallbacks implements View.OnTouchListener {
        private final Context context;
        private int layoutId;
        private boolean dragEnable;
        private int gravity;
        private OnFloatCallbacks callbacks;
        private Application application;
        private WindowManager windowManager;
        private WindowManager.LayoutParams params;
        private View view;
        private int startedActivities;
        private float lastX, lastY;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setLayout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        /** BACKGROUND is the only pattern. */
        public Builder setShowPattern(ShowPattern showPattern) {
            // The pattern argument is ignored in this stub, whereas EasyFloat's own builder
            // applies the pattern it is given.
            return this;
        }

        public Builder setDragEnable(boolean dragEnable) {
            this.dragEnable = dragEnable;
            return this;
        }

        public Builder setLayoutChangedGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public void show() {
            if (!PermissionUtils.checkPermission(context)) {
                callbacks.createdResult(false, "no permission to draw over other apps", null);
                return;
            }
            dismiss();
            application = (Application) context.getApplicationContext();
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            view = LayoutInflater.from(context).inflate(layoutId, null);
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = gravity;
            if (dragEnable) view.setOnTouchListener(this);
            startedActivities = inForeground() ? 1 : 0;
            view.setVisibility(startedActivities == 0 ? View.VISIBLE : View.GONE);
            windowManager.addView(view, params);
            shown = this;
            application.registerActivityLifecycleCallbacks(this);
            callbacks.createdResult(true, null, view);
            if (startedActivities == 0) callbacks.show(view);
        }

        /** An activity of the app is on top; a foreground service alone ranks lower. */
        private static boolean inForeground() {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                view.setVisibility(View.GONE);
                callbacks.hide(view);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedActivities > 0 && --startedActivities == 0) {
                view.setVisibility(View.VISIBLE);
                callbacks.show(view);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            callbacks.touchEvent(v, event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Offsets count from the edge the gravity names.
                    float dx = event.getRawX() - lastX;
                    params.x += (int) ((Gravity.getAbsoluteGravity(gravity, v.getLayoutDirection()) & Gravity.RIGHT) == Gravity.RIGHT ? -dx : dx);
                    params.y += (int) (event.getRawY() - lastY);
                    windowManager.updateViewLayout(v, params);
                    callbacks.drag(v, event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    callbacks.dragEnd(v);
                    break;
            }
            lastX = event.getRawX();
            lastY = event.getRawY();
            return true;
        }
    }
}
