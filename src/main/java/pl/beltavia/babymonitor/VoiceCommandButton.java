/*
 * Binds one command to a button and label found by id in the parents screen: a tap plays or stops
 * that recording through parentsMode and then calls setLullabyActive(false, true). A null command
 * leaves the label blank and the slot hidden, so there can be more slots than recordings.
 */
package pl.beltavia.babymonitor;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/** A slot of the lullaby menu that plays one of the unit's own recordings on a tap. */
public class VoiceCommandButton {
    private final VoiceCommand command;
    private final View button;
    private final TextView textView;

    public VoiceCommandButton(ParentsActivity activity, VoiceCommand command, int buttonId, int textId) {
        this.command = command;
        button = activity.findViewById(buttonId);
        textView = activity.findViewById(textId);
        textView.setText(command != null ? command.name : "");
        button.setOnClickListener(view -> {
            if (this.command != null) {
                activity.parentsMode.playVoiceCommand(this.command);
                activity.setLullabyActive(false, true);
            }
        });
        // The slot starts in the menu's current state, without animation.
        setVisible(activity.lullabyActive, false);
    }

    /** A slot with no command stays hidden. */
    public void setVisible(boolean visible, boolean animate) {
        boolean shown = visible && command != null;
        for (View view : new View[]{button, textView}) {
            if (animate) {
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), shown ? R.anim.fade_in : R.anim.fade_out));
            }
            // INVISIBLE keeps the slot's place in the layout, unlike GONE.
            view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
