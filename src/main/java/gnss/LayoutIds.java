package gnss;

import de.jalneria.rinexlogger.R;

/**
 * Each constant mirrors the layout id of the same name in R.
 */
public final class LayoutIds {

    /**
     * Layout resource identifiers for the measurements screen, its rows and the sky view.
     */
    public static final int measurementsFragment = R.layout.fragment_measurements;
    public static final int measurementRow = R.layout.measurement_row;
    public static final int SKYVIEW = R.layout.fragment_sky_view;
}
