package app.resources;

import de.jalneria.rinexlogger.R;

/**
 * buttonBackground is the same selector that gnss.DrawableIds.clearButtonBackground uses.
 */
public final class DrawableIds {

    /**
     * Drawable resource identifiers; buttonBackground backs the log screen's buttons and appIcon
     * heads the dialogs.
     */
    public static final int buttonBackground = R.drawable.button_background_selector;
    public static final int appIcon = R.drawable.app_icon;
}
