package in.calvelio.rummyvilla.fragments;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import in.calvelio.rummyvilla.R;

/**
 * What the app's screens share: the player level and the app's dialogs.
 */
public class BaseFragment extends Fragment {

    /**
     * Shows the level as the stars of a rating bar.
     */
    public void setPlayerLevel(View ratingView, String level) {
        ((RatingBar) ratingView).setRating(Float.parseFloat(level));
    }

    /**
     * Shows the message with an OK button that closes it.
     */
    public void showGenericDialog(Context context, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_generic);
        ((TextView) dialog.findViewById(R.id.dialog_msg_tv)).setText(message);
        Button okButton = (Button) dialog.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A question with yes_btn and no_btn, not shown yet; the caller sets the buttons' listeners.
     */
    public Dialog getLeaveTableDialog(Context context, String message) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_leave_table);
        ((TextView) dialog.findViewById(R.id.dialog_msg_tv)).setText(message);
        return dialog;
    }
}
