/*
 * Stand-in for the device framework's media controller: Android's MediaController whose controls
 * come from a layout the app names. Placed in a layout, it shows inline below its video rather
 * than in a floating window; a tap on the controls plays or pauses.
 */
package amazon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class MediaController extends android.widget.MediaController {
    private int mMainLayout;
    private MediaPlayerControl mPlayer;

    public MediaController(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMainLayout(final int layoutId) {
        mMainLayout = layoutId;
    }

    /** Rebuilds the controls from the main layout. */
    public void refreshLayout() {
        removeAllViews();
        addView(makeControllerView());
    }

    @Override
    protected View makeControllerView() {
        if (mMainLayout == 0) {
            return super.makeControllerView();
        }
        final View controls = LayoutInflater.from(getContext()).inflate(mMainLayout, this, false);
        controls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mPlayer == null) {
                    return;
                }
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.start();
                }
            }
        });
        return controls;
    }

    @Override
    public void setMediaPlayer(final MediaPlayerControl player) {
        super.setMediaPlayer(player);
        mPlayer = player;
    }

    /** Android's version adds a floating window, which a controller from a layout lacks. */
    @Override
    public void show(final int timeout) {
        setVisibility(View.VISIBLE);
    }
}
