/*
 * Deprecated view that reserves layout space but never paints. Its constructors chain into the
 * three-argument one, which turns VISIBLE into INVISIBLE. onMeasure resolves the suggested minimum
 * size against the parent's spec, and draw does nothing.
 */
package legacy.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * An invisible view which only takes up space in the layout and draws nothing.
 */
@Deprecated
public class InvisibleView extends View {

    /**
     * Resolve the measure spec based on suggested dimensions.
     */
    private static int resolveMeasureSpec(int suggestedSize, int measureSpec) {
        final int specSize = MeasureSpec.getSize(measureSpec);
        // AT_MOST caps the suggestion at the spec: suggested 40 with spec 100 gives 40, and with
        // spec 30 gives 30. UNSPECIFIED returns the suggestion, and EXACTLY returns the spec size.
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.AT_MOST:
                return Math.min(suggestedSize, specSize);
            case MeasureSpec.UNSPECIFIED:
                return suggestedSize;
            case MeasureSpec.EXACTLY:
            default:
                return specSize;
        }
    }

    @Deprecated
    public InvisibleView(Context context) {
        this(context, null);
    }

    @Override
    @Deprecated
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveMeasureSpec(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveMeasureSpec(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Skips super.draw, so neither the background nor any content is drawn; the lint check for the
     * missing super call is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    @Deprecated
    public void draw(Canvas canvas) {
        // ignore
    }

    @Deprecated
    public InvisibleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Deprecated
    public InvisibleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only VISIBLE is changed; a view inflated as GONE stays GONE and takes no space.
        if (getVisibility() == View.VISIBLE)
            setVisibility(View.INVISIBLE);
    }
}
