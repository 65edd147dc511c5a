package com.amazon.socialplatform.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Allows scaled flinging.
 */
public class AdjustableSpeedRecyclerView extends RecyclerView {

    /** Scaling factor for minimum fling velocity [0.0, 1.0] */
    public static final float MIN_SCALE_FACTOR = 0.0f;
    /** Scaling factor for maximum fling velocity [0.0, 1.0] */
    public static final float MAX_SCALE_FACTOR = 1.0f;
    /** Do not scale flings. */
    public static final float DEFAULT_SCALE_FACTOR = 1.0f;
    /** Absolute minimum fling velocity */
    public static final int MIN_MAX_ABS_FLING_SPEED = 0;
    /** Arbitrarily "large" value. */
    public static final int DEFAULT_MAX_ABS_FLING_SPEED = 99999;

    /** Scaling factor for fling velocities. */
    private float mFlingScaleFactor = DEFAULT_SCALE_FACTOR;

    /** Limit for maximum absolute fling speed. */
    private int mMaxAbsFlingVelocity = DEFAULT_MAX_ABS_FLING_SPEED;

    /**
     * Subclass fling behavior to allow scaling of fling velocities.
     *
     * May be scaled down to slower, but never faster than flings initiated by user.
     */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Each axis is scaled and clipped on its own before the base class sees it, so the limit
        // applies per axis, not to the combined speed.
        velocityX = scaleAndClipSpeed(velocityX);
        velocityY = scaleAndClipSpeed(velocityY);
        return super.fling(velocityX, velocityY);
    }

    /** Scale a velocity and clip it to the maximum absolute speed set by setMaxAbsFlingSpeed. */
    private int scaleAndClipSpeed(int velocity) {
        // The cast truncates toward zero, and because the factor is at most 1.0 the result is
        // never faster than the user's fling. For example, 1000 * 0.5 gives 500, and a factor of 0
        // turns every fling into 0.
        int scaledVelocity = (int) (velocity * mFlingScaleFactor);
        // Negative velocities are clipped against the negated limit, so the direction is kept. For
        // example, -5000 with a limit of 3000 gives -3000.
        if (scaledVelocity < 0) {
            // compare absolute values
            return Math.max(scaledVelocity, mMaxAbsFlingVelocity * -1);
        }
        return Math.min(scaledVelocity, mMaxAbsFlingVelocity);
    }

    /** {@inheritDoc} */
    public AdjustableSpeedRecyclerView(Context context) {
        this(context, null);
    }

    /** {@inheritDoc} */
    public AdjustableSpeedRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** {@inheritDoc} */
    public AdjustableSpeedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set scaling factor for fling velocities.
     *
     * @param scaleFactor in range [0.0, 1.0]
     * @throws IllegalArgumentException if not in the allowed range, stated above.
     */
    public void setFlingScaleFactor(final float scaleFactor) {
        if (scaleFactor > MAX_SCALE_FACTOR || scaleFactor < MIN_SCALE_FACTOR) {
            throw new IllegalArgumentException("scaleFactor must be in the range ["
                    + MIN_SCALE_FACTOR + ", " + MAX_SCALE_FACTOR + "]");
        }
        // Only affects flings started after this call.
        mFlingScaleFactor = scaleFactor;
    }

    /**
     * Set absolute min/max allowed velocity.  <tt>DEFAULT_MAX_ABS_FLING_SPEED</tt> makes no
     * condition on flings.  A value of 0 negates any possibility for flinging.
     *
     * @param maxAbsFlingSpeed must be 0 or greater.
     */
    public void setMaxAbsFlingSpeed(final int maxAbsFlingSpeed) {
        // A limit of 0 is accepted and clips every fling velocity to 0.
        if (maxAbsFlingSpeed < MIN_MAX_ABS_FLING_SPEED) {
            throw new IllegalArgumentException("maxAbsFlingSpeed must be less than " + MIN_MAX_ABS_FLING_SPEED);
        }

        mMaxAbsFlingVelocity = maxAbsFlingSpeed;
    }
}
