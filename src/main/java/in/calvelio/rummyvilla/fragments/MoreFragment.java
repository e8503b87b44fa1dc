/*
 * Shows the signed-in player's name, fun chips, cash balance and player level, taken from the
 * application's stored login data. A back arrow asks the HomeActivity host to show home. A logout
 * row opens a confirm dialog, but only when the player has joined no tables; otherwise it shows an
 * error message.
 */
package in.calvelio.rummyvilla.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.calvelio.rummyvilla.R;
import in.calvelio.rummyvilla.TajApplication;
import in.calvelio.rummyvilla.activities.HomeActivity;
import in.calvelio.rummyvilla.api.response.LoginResponse;

public class MoreFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout mLogoutLayout;


    private TextView mUsername;
    private TextView mFunchips;
    private TextView mCashChips;
    private View mLoyalityRating;
    private TextView mKvcCompleted;
    private TextView mPlayerStatus;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_more, container, false);
        setIdsToViews(v);
        setListners(v);
        // Runs after setIdsToViews, because it writes into the text views bound there.
        setAccountInfo();

        ImageView backButton = (ImageView) v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity)getActivity()).showFragment(R.id.home);
            }
        });
        return v;
    }

    private void setAccountInfo() {
        LoginResponse userData = ((TajApplication)getActivity().getApplication()).getUserData();
        // With no login data, the views keep the text from the layout.
        if(userData != null) {
            String funChips = userData.getFunChips();
            String cashChips = userData.getRealChips();
            // A null or empty cash amount is shown as zero: "1500" becomes "Rs.1500/-", and empty
            // becomes "Rs.0/-". The fun chips value is shown as it is.
            if(cashChips == null || cashChips.length() == 0) {
                cashChips = "0";
            }
            cashChips = String.format("Rs.%s/-", cashChips);

            mUsername.setText(userData.getNickName());
            mFunchips.setText(funChips);
            mCashChips.setText(cashChips);
            setPlayerLevel(mLoyalityRating, userData.getPlayerLevel());
        }
    }

    /**
     * set parent ids to views
     *
     * @param v
     */
    private void setIdsToViews(View v) {
        mLogoutLayout = (LinearLayout) v.findViewById(R.id.more_logout_layout);

        mUsername = (TextView) v.findViewById(R.id.more_user_name);
        mFunchips = (TextView) v.findViewById(R.id.more_fun_chips_tv);
        mCashChips = (TextView) v.findViewById(R.id.cash_bal_tv);

        mLoyalityRating = v.findViewById(R.id.more_rb);
        mKvcCompleted = (TextView) v.findViewById(R.id.more_kvc_tv);
        mPlayerStatus = (TextView) v.findViewById(R.id.player_status_tv);
    }

    /**
     * set listeners
     *
     * @param v
     */
    private void setListners(View v) {
        mLogoutLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_logout_layout: {
                FragmentActivity context = getActivity();
                TajApplication app = (TajApplication) context.getApplication();
                int noOfTablesJoined = 0;
                if(app != null){
                    // Counts the table ids in the application's joined list; if app is null, the
                    // count stays 0 and logout is allowed.
                    noOfTablesJoined = app.getJoinedTableIds().size() ;
                }

                // Logout is offered only with no joined tables; any joined table shows
                // logout_error_msg instead.
                if(noOfTablesJoined == 0) {
                    showLogoutDialog();
                } else {
                    showGenericDialog(context, context.getString(R.string.logout_error_msg));
                }
            }
            break;
            default:
                break;
        }
    }

    private void showLogoutDialog() {
        // The dialog layout must contain yes_btn and no_btn, because both are looked up and given
        // listeners below.
        final Dialog logoutDialog = getLeaveTableDialog(getContext(), "Do you want to Logout ?");

        Button yesButton = (Button) logoutDialog.findViewById(R.id.yes_btn);
        yesButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before logging out, so it does not stay over the
                // activity while logout runs.
                logoutDialog.dismiss();
                doLogout();
            }
        });

        Button noBtn = (Button) logoutDialog.findViewById(R.id.no_btn);
        noBtn.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
            }
        });
        logoutDialog.show();
    }

    private void doLogout() {
        ((HomeActivity)getActivity()).logout();
    }

    /**
     * Writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

}
