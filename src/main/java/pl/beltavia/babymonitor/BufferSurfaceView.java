/*
 * A plain SurfaceView subclass that only passes context and attributes through, so layout XML can
 * inflate it.
 */
package pl.beltavia.babymonitor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** The surface that the engine draws the baby unit's video into. */
public class BufferSurfaceView extends SurfaceView {
    public BufferSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
