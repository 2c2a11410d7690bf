package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

/**
 * Helper for accessing features in {@link Drawable}.
 */
public final class DrawableCompat {

    /**
     * Returns the drawable held by a {@link DrawableWrapper}, or the given drawable itself.
     *
     * @param drawable The potentially wrapped {@link Drawable}.
     * @return An unwrapped {@link Drawable}.
     * @see DrawableWrapper#getWrappedDrawable()
     */
    @SuppressWarnings("unchecked")
    public static <T extends Drawable> T unwrap(Drawable drawable) {
        // The loop body returns on its first pass, so only one layer of wrapping is removed; a
        // wrapper holding another wrapper yields the inner wrapper.
        while (drawable instanceof DrawableWrapper) {
            return (T) ((DrawableWrapper) drawable).getWrappedDrawable();
        }
        // Anything that is not a DrawableWrapper, including null, comes back unchanged; the cast
        // is unchecked, so a wrong T fails only at the caller's assignment.
        return (T) drawable;
    }

    /**
     * Clears the color filter specified for this drawable.
     *
     * @see Drawable#clearColorFilter()
     */
    public static void clearColorFilter(Drawable drawable) {
        // Each method below passes straight through to the Drawable method of the same name, and
        // each expects a non-null drawable.
        drawable.clearColorFilter();
    }

    /**
     * Returns the resolved layout direction of a Drawable.
     *
     * @return {@link android.view.View#LAYOUT_DIRECTION_LTR} or {@link android.view.View#LAYOUT_DIRECTION_RTL}
     * @see Drawable#getLayoutDirection()
     */
    public static int getLayoutDirection(Drawable drawable) {
        return drawable.getLayoutDirection();
    }

    /**
     * Returns the current mirror mode for this drawable.
     *
     * @see #setAutoMirrored(Drawable, boolean)
     */
    public static boolean isAutoMirrored(Drawable drawable) {
        return drawable.isAutoMirrored();
    }

    /**
     * Set whether this drawable should mirror itself when its layout direction is RTL.
     */
    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }

    /**
     * Specifies the hotspot's location within the drawable.
     *
     * @param x The X coordinate of the center of the hotspot
     * @param y The Y coordinate of the center of the hotspot
     */
    public static void setHotspot(Drawable drawable, float x, float y) {
        drawable.setHotspot(x, y);
    }

    /**
     * Sets the bounds to which the hotspot is constrained, if they should be
     * different from the drawable bounds.
     *
     * @param left   position in pixels of the left bound
     * @param top    position in pixels of the top bound
     * @param right  position in pixels of the right bound
     * @param bottom position in pixels of the bottom bound
     */
    public static void setHotspotBounds(Drawable drawable,
                                        int left, int top, int right, int bottom) {
        drawable.setHotspotBounds(left, top, right, bottom);
    }

    /**
     * Sets the layout direction for this drawable.
     *
     * @param layoutDirection the resolved layout direction for the drawable, either
     *                        {@link android.view.View#LAYOUT_DIRECTION_LTR} or
     *                        {@link android.view.View#LAYOUT_DIRECTION_RTL}
     * @return {@code true} if the layout direction change has caused the
     * appearance of the drawable to change such that it needs to be
     * re-drawn, {@code false} otherwise
     */
    public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
        // The return value comes from the drawable and says whether it needs redrawing after the
        // change.
        return drawable.setLayoutDirection(layoutDirection);
    }

    /**
     * Specifies a tint for {@code drawable}.
     *
     * @param drawable The drawable to tint
     * @param tint     Color to use for tinting this drawable
     */
    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }

    /**
     * Specifies a tint for {@code drawable} as a color state list.
     *
     * @param drawable The drawable to tint
     * @param tint     Color state list to use for tinting this drawable, or null to
     *                 clear the tint
     */
    public static void setTintList(Drawable drawable, ColorStateList tint) {
        // A null list clears the tint, as the parameter note says.
        drawable.setTintList(tint);
    }

    /**
     * Specifies a tint blending mode for {@code drawable}.
     *
     * @param drawable The drawable to mutate
     * @param tintMode The tint blending mode, or {@code null} to clear it.
     */
    public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        drawable.setTintMode(tintMode);
    }

    /**
     * Returns the given drawable unchanged.
     */
    public static Drawable asDrawable(Drawable wrapped) {
        // No wrapping happens here; the same instance is returned.
        return wrapped;
    }

}
