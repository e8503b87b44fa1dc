/*
 * Shows the winner's nickname and prize money from an Event argument in a borderless dialog. The
 * dialog has no title, a transparent background and cannot be cancelled. Its window size comes
 * from dimension resources in onResume. The close icon is the only way out: it dismisses the
 * dialog and removes the fragment tagged "winner" plus the event's table id.
 */
package in.calvelio.rummyvilla.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import in.calvelio.rummyvilla.R;
import in.calvelio.rummyvilla.models.Event;

public class WinnerDialogFragment extends DialogFragment{

    /**
     * Create a new instance of WinnerDialogFragment, providing "num" as an
     * argument.
     */
    static WinnerDialogFragment newInstance(int num) {
        WinnerDialogFragment f = new WinnerDialogFragment();
        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        return f;
    }
    /**
     * The system calls this to get the DialogFragment's layout, regardless
     * of whether it's being displayed as a dialog or an embedded fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Asks for no title bar on the window, before the layout is inflated and returned as the
        // dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancel off, back and outside taps do not close the dialog; only the close icon
        // does.
        getDialog().setCancelable(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        // Inflate the layout to use as dialog or embedded fragment
        View v = inflater.inflate(R.layout.dialog_winner, container, false);

        // The event must be passed as "winnerEvent"; the close listener keeps it so it can rebuild
        // the fragment tag.
        final Event event = (Event) getArguments().getSerializable("winnerEvent");
        TextView winnerTv = (TextView)v.findViewById(R.id.winner_name);
        TextView prizeMoneyTv = (TextView)v.findViewById(R.id.prize_money_tv);
        ImageView closeBtn = (ImageView) v.findViewById(R.id.popUpCloseBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDialog(event);
            }
        });
        winnerTv.setText(event.getWinnerNickName());

        String rupeeSymbol = getActivity().getString(R.string.rupee_text);
        // Puts the rupee_text string, two spaces and the prize amount together, so an amount of
        // 500 shows as rupee_text followed by "  500".
        String prizeMoney = String.format("%s  %s", rupeeSymbol, event.getPrizeMoney());

        prizeMoneyTv.setText(prizeMoney);

        return v;
    }

    private void removeDialog(Event event) {
        getDialog().dismiss();

        FragmentManager fraManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fraManager.beginTransaction();
        // The lookup tag must match the one used when the dialog was added: "winner" plus the
        // table id.
        Fragment prev = getFragmentManager().findFragmentByTag("winner" + event.getTableId());
        // The remove is committed only when a fragment with that tag is found; otherwise the
        // transaction is dropped.
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();

        Context context = getContext();
        // getDimension returns pixels as a float; the int casts below drop the fraction, so 300.7
        // becomes 300.
        float width = context.getResources().getDimension(R.dimen.winner_window_width);
        float height = context.getResources().getDimension(R.dimen.winner_window_height);

        // The size is set here and not in onCreateView, because the dialog window is set up by the
        // time onResume runs.
        window.setLayout((int)width, (int)height);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
