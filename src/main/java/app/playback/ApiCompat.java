/*
 * Static one-call wrappers that forward to framework methods on Activity, Context, MenuItem, View
 * and TextView, keeping each newer-platform call in a method of its own; the target object comes
 * first and the other arguments pass through unchanged.
 */
package app.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

/**
 * Thin wrappers around platform calls from newer API levels.
 */
public final class ApiCompat {

    public static void touchMoveWindowAction() {
        AccessibilityNodeInfo.AccessibilityAction action = AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW;
    }

    public static void startForegroundServiceFromActivity(Activity activity, Intent serviceIntent) {
        // Under the platform's rules, a service started this way must call startForeground soon
        // after starting.
        activity.startForegroundService(serviceIntent);
    }

    public static void startForegroundService(Context context, Intent serviceIntent) {
        // Same as the activity variant, but works from any Context, such as a service or receiver.
        context.startForegroundService(serviceIntent);
    }

    /**
     * numericModifiers is a bitmask of KeyEvent meta-state flags that must be held along with
     * numericChar.
     */
    public static void setNumericShortcut(MenuItem menuItem, char numericChar, int numericModifiers) {
        menuItem.setNumericShortcut(numericChar, numericModifiers);
    }

    public static void setIconTintList(MenuItem menuItem, ColorStateList tint) {
        menuItem.setIconTintList(tint);
    }

    /**
     * The mode controls how the color list set by setIconTintList is blended with the icon.
     */
    public static void setIconTintMode(MenuItem menuItem, PorterDuff.Mode tintMode) {
        menuItem.setIconTintMode(tintMode);
    }

    public static void setTooltipText(MenuItem menuItem, CharSequence tooltipText) {
        menuItem.setTooltipText(tooltipText);
    }

    public static void setNoAutofillExclusion(View view) {
        // The view and its children are left out of autofill.
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    /**
     * The view picks text sizes from autoSizeMin to autoSizeMax in steps of
     * autoSizeStepGranularity; for example, 12, 20 and 4 allow 12, 16 and 20.
     */
    public static void setAutoSizeUniform(TextView textView, int autoSizeMin,
            int autoSizeMax, int autoSizeStepGranularity) {
        // All sizes are in pixels.
        textView.setAutoSizeTextTypeUniformWithConfiguration(autoSizeMin, autoSizeMax, autoSizeStepGranularity, TypedValue.COMPLEX_UNIT_PX);
    }

    /**
     * The view fits text using only the listed sizes instead of a stepped range.
     */
    public static void setAutoSizePresetSizes(TextView textView, int[] presetSizes) {
        // The preset sizes are in pixels.
        textView.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, TypedValue.COMPLEX_UNIT_PX);
    }

    /**
     * alphabeticModifiers is a KeyEvent meta-state bitmask, as for the numeric shortcut.
     */
    public static void setAlphabeticShortcut(MenuItem menuItem, char alphabeticChar, int alphabeticModifiers) {
        menuItem.setAlphabeticShortcut(alphabeticChar, alphabeticModifiers);
    }

    /**
     * Accessibility services announce this text for the menu item.
     */
    public static void setContentDescription(MenuItem menuItem, CharSequence contentDescription) {
        menuItem.setContentDescription(contentDescription);
    }
}
