/*
 * Detects the soft keyboard by watching the window's visible height on every global layout of the
 * activity's decor view. setListener creates a holder for the last seen height on each call. The
 * first layout only records a baseline; after that, a drop or rise of more than the threshold is
 * reported with its size and becomes the new baseline.
 */
package com.norravan.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘弹出/收起监听：比较窗口可见高度的变化
 */
public class SoftKeyBoardListener {

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    /**
     * A drop of the visible height by more than this many pixels counts as a keyboard.
     */
    private static final int MIN_KEYBOARD_HEIGHT = 200;

    /**
     * Zero means no baseline yet, so the first layout pass records the height instead of reporting
     * a change.
     */
    private int rootViewVisibleHeight = 0; //上次记录的窗口可见高度

    public static void setListener(Activity activity, final OnSoftKeyBoardChangeListener listener) {
        final SoftKeyBoardListener keyBoardListener = new SoftKeyBoardListener();
        final View rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                if (keyBoardListener.rootViewVisibleHeight == 0) {
                    keyBoardListener.rootViewVisibleHeight = visibleHeight;
                } else if (keyBoardListener.rootViewVisibleHeight - visibleHeight > MIN_KEYBOARD_HEIGHT) {
                    listener.keyBoardShow(keyBoardListener.rootViewVisibleHeight - visibleHeight);
                    keyBoardListener.rootViewVisibleHeight = visibleHeight;
                } else if (visibleHeight - keyBoardListener.rootViewVisibleHeight > MIN_KEYBOARD_HEIGHT) {
                    listener.keyBoardHide(visibleHeight - keyBoardListener.rootViewVisibleHeight);
                    keyBoardListener.rootViewVisibleHeight = visibleHeight;
                }
            }
        });
    }
}
