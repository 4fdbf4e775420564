/*
 * Keeps presentation windows and views from taking input focus, and helps locate and refocus a
 * FlutterView. restoreViewFocusIfUnfocused requests focus only when nothing is focused and the
 * target is focusable but not yet focused.
 */
package com.renvelia.sipo

import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import io.flutter.embedding.android.FlutterView

object ScannerFocusGuard {

    @JvmStatic
    fun configureNonFocusablePresentationWindow(window: Window?) {
        window?.addFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
    }

    @JvmStatic
    fun configureNonFocusablePresentationView(view: View?) {
        if (view == null) {
            return
        }

        view.isFocusable = false
        view.isFocusableInTouchMode = false
    }

    @JvmStatic
    fun restoreViewFocusIfUnfocused(
        currentFocus: View?,
        target: View?
    ): Boolean {
        // Never steals focus from a view that already holds it.
        if (currentFocus != null) {
            return false
        }
        if (target == null || !target.isFocusable || target.hasFocus()) {
            return false
        }

        // Returns whatever requestFocus reports, so false can also mean the request was refused.
        return target.requestFocus()
    }

    @JvmStatic
    fun findFlutterView(root: View?): FlutterView? {
        if (root == null) {
            return null
        }
        if (root is FlutterView) {
            return root
        }
        if (root !is ViewGroup) {
            return null
        }

        for (index in 0 until root.childCount) {
            val nestedFlutterView = findFlutterView(root.getChildAt(index))
            if (nestedFlutterView != null) {
                return nestedFlutterView
            }
        }

        return null
    }
}
