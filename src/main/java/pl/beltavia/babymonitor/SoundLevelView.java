/*
 * A plain View subclass with only the constructor that layout inflation uses; it adds no drawing.
 */
package pl.beltavia.babymonitor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The meter beside the mute button: shown while the baby's sound plays. */
public class SoundLevelView extends View {
    public SoundLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
