package gnss;

import de.jalneria.rinexlogger.R;

/**
 * Same selector as app.resources.DrawableIds.buttonBackground.
 */
public final class DrawableIds {

    /**
     * Drawable resource identifiers; clearButtonBackground is the measurements clear button's
     * background.
     */
    public static final int clearButtonBackground = R.drawable.button_background_selector;
}
