package com.evvirel.pdfreader.media;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * ImageScroller computes scroll positions for timed scrolls and for flings.
 * When a fling starts outside the given bounds, the position is animated back
 * into the bounds over the over-scroll duration.
 */
public class ImageScroller {

    private Interpolator mInterpolator;
    private int mMode;

    private int mStartX;
    private int mStartY;
    private int mFinalX;
    private int mFinalY;

    private int mMinX;
    private int mMaxX;
    private int mMinY;
    private int mMaxY;

    private int mCurrX;
    private int mCurrY;
    private long mStartTime;
    private int mDuration;
    private float mDurationReciprocal;
    private float mDeltaX;
    private float mDeltaY;
    private boolean mFinished;
    private final float mDeceleration;
    private float mVelocity;
    private float mCoeffX = 0.0f;
    private float mCoeffY = 1.0f;

    // Over-scroll state used by fling
    private int mOverScrollDuration;
    private int overscrollX;
    private int overscrollY;

    private static final int SCROLL_MODE = 0;
    private static final int FLING_MODE = 1;

    private static final int DEFAULT_DURATION = 250;

    /**
     * Create a Scroller with the specified interpolator. If the interpolator is
     * null, the default (viscous) interpolator will be used.
     */
    public ImageScroller(Context context, Interpolator interpolator) {
        // Starts finished, so computeScrollOffset returns false until startScroll or fling is
        // called.
        mFinished = true;
        mInterpolator = interpolator;
        // density * 160 gives pixels per inch, and 386.0878 is gravity in inches/s². mDeceleration
        // is therefore in px/s².
        float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        mDeceleration = ppi * 386.0878f
                * ViewConfiguration.getScrollFriction();
    }

    /**
     * Uses the default (viscous) interpolator.
     */
    public ImageScroller(Context context) {
        this(context, null);
    }

    public final boolean isFinished() {
        return mFinished;
    }

    public final void forceFinished(boolean finished) {
        mFinished = finished;
    }

    public final int getDuration() {
        return mDuration;
    }

    public final int getCurrX() {
        return mCurrX;
    }

    public final int getCurrY() {
        return mCurrY;
    }

    public float getCurrVelocity() {
        return mVelocity - mDeceleration * timePassed() / 2000.0f;
    }

    public final int getStartX() {
        return mStartX;
    }

    public final int getStartY() {
        return mStartY;
    }

    public final int getFinalX() {
        return mFinalX;
    }

    public final int getFinalY() {
        return mFinalY;
    }

    /**
     * Update the scroll offsets in order to check if it finished or not.
     * While over-scrolling, the over-scroll duration is used for the affected axis.
     * If we are arrived at the finish position (considering over-scroll), it decides to finish current fling.
     *
     * @return True if the scroller has changed, false if the scroller has finished scrolling.
     */
    public boolean computeScrollOffset() {
        if (mFinished) {
            return false;
        }

        int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - mStartTime);

        // A fling keeps running while either the fling time or the over-scroll time remains.
        if (timePassed < Math.max(mDuration, mOverScrollDuration)) {
            switch (mMode) {
                case SCROLL_MODE:
                    float sc = mInterpolator == null ?
                            viscousFluid(timePassed * mDurationReciprocal) : mInterpolator
                            .getInterpolation(timePassed * mDurationReciprocal);
                    mCurrX = mStartX + Math.round(mDeltaX * sc);
                    mCurrY = mStartY + Math.round(mDeltaY * sc);
                    break;

                case FLING_MODE:
                    float timePassedSeconds = timePassed / 1000.0f;
                    float distance;

                    // Distance along the fling direction is s = v·t − a·t²/2, split between the
                    // axes by mCoeffX and mCoeffY. Example: v=1000, a=2000, t=0.25 s gives 250 −
                    // 62.5 = 187.5 px.
                    distance = mVelocity * timePassedSeconds - (mDeceleration * timePassedSeconds * timePassedSeconds / 2.0f);

                    float sc0 = 0;
                    // Overscrolling
                    if (overscrollX != 0 || overscrollY != 0) {
                        // Here mDurationReciprocal is 1/overScrollDuration, as set by fling when
                        // the start lies outside the bounds.
                        sc0 = mInterpolator == null ?
                                viscousFluid(timePassed * mDurationReciprocal) : mInterpolator
                                .getInterpolation(timePassed * mDurationReciprocal);
                    }

                    // ***** X *****
                    if (overscrollX == 0) {
                        if (timePassed < mDuration) {
                            // The position is clamped to the bounds on every frame, not just at
                            // the end.
                            mCurrX = Math.min(mStartX + Math.round(distance * mCoeffX), mMaxX);
                            mCurrX = Math.max(mCurrX, mMinX);
                        } else
                            mCurrX = mFinalX;
                    }
                    // Use the over-scroll duration for over-scrolling
                    else {
                        if (timePassed < mOverScrollDuration)
                            mCurrX = mStartX + Math.round(overscrollX * sc0);
                        else
                            mCurrX = mFinalX;

                    }

                    // ***** Y *****
                    if (overscrollY == 0) {
                        if (timePassed < mDuration) {
                            mCurrY = Math.min(mStartY + Math.round(distance * mCoeffY), mMaxY);
                            mCurrY = Math.max(mCurrY, mMinY);
                        } else
                            mCurrY = mFinalY;

                    }
                    // Use the over-scroll duration for over-scrolling
                    else {
                        if (timePassed < mOverScrollDuration)
                            mCurrY = mStartY + Math.round(overscrollY * sc0);
                        else
                            mCurrY = mFinalY;
                    }

                    // Check to see if we have reached the final position
                    if (mCurrX == mFinalX && mCurrY == mFinalY)
                        mFinished = true;

                    break;
            }
        } else {
            // This sets the final position but still returns true once, so the caller draws the
            // last frame.
            mCurrX = mFinalX;
            mCurrY = mFinalY;
            mFinished = true;
        }
        return true;
    }

    public void startScroll(int startX, int startY, int dx, int dy) {
        startScroll(startX, startY, dx, dy, DEFAULT_DURATION);
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mMode = SCROLL_MODE;
        mFinished = false;
        mDuration = duration;
        mOverScrollDuration = 0;
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStartX = startX;
        mStartY = startY;
        mFinalX = startX + dx;
        mFinalY = startY + dy;
        mDeltaX = dx;
        mDeltaY = dy;
        // With duration 0 the reciprocal is infinite, but computeScrollOffset then jumps straight
        // to the final position.
        mDurationReciprocal = 1.0f / mDuration;
    }

    /**
     * Start scrolling based on a fling gesture. The distance travelled will
     * depend on the initial velocity of the fling.
     * If the start point lies outside the bounds, the position moves back to the bound
     * within the over-scroll duration.
     *
     * @param startX Starting point of the scroll (X)
     * @param startY Starting point of the scroll (Y)
     * @param velX Initial velocity of the fling (X) measured in pixels per
     *             second.
     * @param velY Initial velocity of the fling (Y) measured in pixels per
     *             second
     * @param minX Minimum X value. The scroller will not scroll past this point
     *             unless over-scroll is allowed.
     * @param maxX Maximum X value. The scroller will not scroll past this point
     *             unless over-scroll is allowed.
     * @param minY Minimum Y value. The scroller will not scroll past this point
     *             unless over-scroll is allowed.
     * @param maxY Maximum Y value. The scroller will not scroll past this point
     *             unless over-scroll is allowed.
     * @param overScrollDuration The over-scroll time limit in milliseconds.
     */
    public void fling(int startX, int startY, int velX, int velY, int minX, int maxX, int minY,
                      int maxY, int overScrollDuration) {
        mMode = FLING_MODE;
        mFinished = false;

        // Speed is the vector length and the coefficients are the direction. Example: velX=300,
        // velY=400 gives velocity 500, coeffX 0.6 and coeffY 0.8.
        float velocity = (float) Math.hypot(velX, velY);
        mOverScrollDuration = overScrollDuration;

        mVelocity = velocity;
        // Time to stop is v/a in ms and the distance is v²/2a. Example: v=500, a=2000 gives 250 ms
        // and 62 px (62.5 truncated).
        mDuration = (int) (1000 * velocity / mDeceleration);
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStartX = startX;
        mStartY = startY;
        // At zero velocity both coefficients are 1, but the distance is 0, so the final position
        // equals the start.
        mCoeffX = velocity == 0 ? 1.0f : velX / velocity;
        mCoeffY = velocity == 0 ? 1.0f : velY / velocity;
        int totalDistance = (int) (velocity * velocity / (2 * mDeceleration));

        mMinX = minX;
        mMaxX = maxX;
        mMinY = minY;
        mMaxY = maxY;

        mFinalX = mStartX + Math.round(totalDistance * mCoeffX);
        // Pin to mMinX <= mFinalX <= mMaxX
        mFinalX = Math.min(mFinalX, mMaxX);
        mFinalX = Math.max(mFinalX, mMinX);

        mFinalY = mStartY + Math.round(totalDistance * mCoeffY);
        // Pin to mMinY <= mFinalY <= mMaxY
        mFinalY = Math.min(mFinalY, mMaxY);
        mFinalY = Math.max(mFinalY, mMinY);

        // Overscroll
        overscrollX = 0;
        overscrollY = 0;
        // The over-scroll is the signed distance back to the nearest bound: startX=-30 with minX=0
        // gives overscrollX=30.
        if (mStartX < minX)
            overscrollX = minX - mStartX;
        if (mStartX > maxX)
            overscrollX = maxX - mStartX;
        if (mStartY < minY)
            overscrollY = minY - mStartY;
        if (mStartY > maxY)
            overscrollY = maxY - mStartY;
        if (overscrollX != 0 || overscrollY != 0) {
            // If overScrollDuration is 0, the out-of-bounds axis jumps to its bound on the first
            // frame.
            mDurationReciprocal = 1.0f / mOverScrollDuration;
            if (overscrollX != 0) {
                // Only the out-of-bounds axis targets its bound. The other axis keeps its pinned
                // fling target.
                mFinalX = mStartX + overscrollX;
            }
            if (overscrollY != 0) {
                mFinalY = mStartY + overscrollY;
            }
        }
    }

    /** Scale factor to determine the distribution of fluid vs. linear motion */
    private static float sViscousFluidScale;

    /** Used to rescale the resulting  motion to have a range of [0, 1] */
    private static float sViscousFluidNormalize;

    static {
        // This controls the viscous fluid effect (how much of it)
        sViscousFluidScale = 8.0f;
        // must be set to 1.0 (used in viscousFluid())
        sViscousFluidNormalize = 1.0f;
        // scale so that viscousFluid(1.0f) returns exactly 1.0f
        sViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }

    /*
     * Stop the Scroller
     */
    public void abortAnimation() {
        mCurrX = mFinalX;
        mCurrY = mFinalY;
        mFinished = true;
    }

    /**
     * Modify the time at which the animation finished
     *
     * @param extraDuration Extra duration in milliseconds added to the time already passed
     */
    public void extendDuration(int extraDuration) {
        // The new end is extraDuration ms from now. mOverScrollDuration is not changed.
        int passed = timePassed();
        mDuration = passed + extraDuration;
        mDurationReciprocal = 1.0f / mDuration;
        mFinished = false;
    }

    /**
     *
     * @return The time passed since calling {@link #startScroll(int, int, int, int)} or
     * {@link #fling(int, int, int, int, int, int, int, int, int)} in milliseconds
     */
    public int timePassed() {
        long time = AnimationUtils.currentAnimationTimeMillis();
        return (int) (time - mStartTime);
    }

    public void setFinalX(int newX) {
        mFinalX = newX;
        // Recomputing the delta makes a running startScroll head for the new target.
        mDeltaX = mFinalX - mStartX;
        mFinished = false;
    }

    public void setFinalY(int newY) {
        mFinalY = newY;
        mDeltaY = mFinalY - mStartY;
        mFinished = false;
    }

    /*
     * Viscous fluid interpolation: an exponential ease-in below 1/scale,
     * then an exponential ease-out, normalized to the range [0, 1].
     */
    static float viscousFluid(float x)
    {
        x *= sViscousFluidScale;
        if (x < 1.0f) {
            // At x=1 this gives 1/e ≈ 0.3679, the same value the other branch starts from, so the
            // curve is continuous.
            x -= (1.0f - (float)Math.exp(-x));
        } else {
            float start = 0.36787945f;  // 1/e == exp(-1)
            x = 1.0f - (float)Math.exp(1.0f - x);
            // 0.63212055 is 1 − 1/e, so the result approaches 1 as x grows, before normalization.
            x = start + x * 0.63212055f;
        }
        x *= sViscousFluidNormalize;
        return x;
    }

}
