package global.utility;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * A VideoView that reports any touch (a null event too) and any playback error to its
 * AnyEventListener, so the owner can end the video.
 */
public class CustomVideoView extends VideoView {
    public interface AnyEventListener {
        void onEvent();
    }

    private AnyEventListener mAnyEventListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fireAnyEvent();
                return true;
            }
        });
    }

    public void setAnyEventListener(AnyEventListener listener) {
        mAnyEventListener = listener;
    }

    /**
     * One gesture fires once, on its first event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev == null || ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            fireAnyEvent();
        }
        return true;
    }

    private void fireAnyEvent() {
        if (mAnyEventListener != null) {
            mAnyEventListener.onEvent();
        }
    }
}
