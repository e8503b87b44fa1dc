/*
 * Shows a meld or declare screen for one table, with the player's card groups laid out left to
 * right, the game joker and a countdown. onCreateView reads everything from the arguments bundle,
 * binds the views, starts the timer and draws the cards. The yes button sends the groups to the
 * GameEngine: a new meld request, or a reply to an earlier message when the show is already valid.
 * The fragment is popped off the back stack on a non-null response, on close, on cancel or on
 * back.
 */
package in.calvelio.rummyvilla.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import in.calvelio.rummyvilla.R;
import in.calvelio.rummyvilla.api.OnResponseListener;
import in.calvelio.rummyvilla.api.response.ShowEventResponse;
import in.calvelio.rummyvilla.engine.GameEngine;
import in.calvelio.rummyvilla.exceptions.GameEngineNotRunning;
import in.calvelio.rummyvilla.models.MeldBox;
import in.calvelio.rummyvilla.models.MeldReply;
import in.calvelio.rummyvilla.models.MeldRequest;
import in.calvelio.rummyvilla.models.PlayingCard;
import in.calvelio.rummyvilla.timer.TajCountDownTimer;
import in.calvelio.rummyvilla.utils.TLog;
import in.calvelio.rummyvilla.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class handling the meld cards which are forming the melded groups.
 */

public class MeldFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = MeldFragment.class.getSimpleName();
    /**
     * Card groups from the "meldGroup" argument; setGroupView draws them in list order, and the
     * send methods post them in reverse order.
     */
    private ArrayList<ArrayList<PlayingCard>> meldGroup;
    private FragmentActivity mContext;
    private PlayingCard mJockerCard;
    private PlayingCard mDiscardedCard;
    private TextView mTimerTv;
    private TajCountDownTimer meldTimer;
    private Button mYesBtn;
    private Button mCancelBtn;
    /**
     * Chooses what the yes button sends: false sends a new meld command, true sends a reply tied
     * to mMessageUuid.
     */
    private boolean mIsValidShow = false;
    private ImageView mGameJokerIv;
    private ImageView mCloseBtn;
    private String tableId;
    private String mMessageUuid;

    /**
     * method to initialize views of cards and its group
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.meld_card_view, container, false);
        mContext = getActivity();
        // Every key read here must be in the arguments, except msgUuid, which defaults to an empty
        // string, and validShow, which defaults to false.
        meldGroup = (ArrayList<ArrayList<PlayingCard>>) getArguments().getSerializable("meldGroup");
        mJockerCard = (PlayingCard) getArguments().getSerializable("jockerCard");
        mMessageUuid = getArguments().getString("msgUuid", "");
        mIsValidShow = getArguments().getBoolean("validShow");

        // Must run before setJokerCard, startMeldTimer and setGroupView, because each of them uses
        // a view field bound here.
        setIdsToViews(v);
        setJokerCard(mJockerCard);

        mDiscardedCard = (PlayingCard) getArguments().getSerializable("discardCard");
        tableId = getArguments().getString("tableId");
        String timerValue = getArguments().getString("timerValue");
        String message = mContext.getString(R.string.send_your_cards_msg);
        // Integer.parseInt throws NumberFormatException if timerValue is missing or not a whole
        // number, so callers must pass digits only.
        startMeldTimer(Integer.parseInt(timerValue), message, mTimerTv);
        setGroupView();

        handleBackButton(v);
        return v;
    }

    private void setJokerCard(PlayingCard jockerCard) {
        if(jockerCard != null) {

            // Builds the drawable name from "jocker_" plus suit plus face; getIdentifier returns 0
            // when no drawable has that name.
            String cardValue = String.format("%s%s%s", "jocker_", jockerCard.getSuit(), jockerCard.getFace() );

            int imgId = getResources().getIdentifier(cardValue, "drawable",
                    getActivity().getPackageName());

            // The joker view is shown only when a joker card was passed; otherwise it keeps the
            // visibility set in the layout.
            mGameJokerIv.setVisibility(View.VISIBLE);
            mGameJokerIv.setImageResource(imgId);
        }
    }

    private void handleBackButton(View view) {

        // The root view must be focusable and focused, or it would not receive the back key events
        // handled below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popFragment();
                    // Returning true consumes the back key so the activity does not also handle
                    // it; any other key returns false and passes on.
                    return true;
                }
                return false;
            }
        });
    }

    private void startMeldTimer(int seconds, String timerMsg, TextView timerTv) {
        // Cancels any running timer first, so only one timer ever writes to timerTv.
        cancelTimer();
        meldTimer = new TajCountDownTimer(seconds, timerTv, timerMsg);
        meldTimer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown when the fragment is destroyed, so the timer no longer updates a
        // view that is gone.
        cancelTimer();
    }

    private void cancelTimer() {
        if(meldTimer != null) {
            meldTimer.cancel();
            // Nulling the field makes repeated calls harmless, since both onDestroy and
            // startMeldTimer call this method.
            meldTimer = null;
        }
    }

    /**
     * set parent ids to views
     *
     * @param v
     */
    private void setIdsToViews(View v) {
        mTimerTv = (TextView) v.findViewById(R.id.game_timer);
        mYesBtn =  (Button) v.findViewById(R.id.meld_yes_btn);
        mCancelBtn = (Button) v.findViewById(R.id.meld_cancel_btn);
        mYesBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mGameJokerIv = (ImageView) v.findViewById(R.id.game_jocker_iv);
        mCloseBtn = (ImageView) v.findViewById(R.id.close_btn);
        mCloseBtn.setOnClickListener(this);
    }

    /**
     * set group view
     */
    private void setGroupView() {
        // The index runs across all groups, so groups of 3, 0 and 2 cards give cards at positions
        // 0 to 4; empty groups add nothing.
        int index = 0;
        for (ArrayList<PlayingCard> groupList : meldGroup) {
            if (groupList.size() > 0) {
                for (PlayingCard card : groupList) {
                    addCardToRummyView(card, index);
                    index++;
                }
            }
        }
    }

    /**
     * add each card to rummy view
     *
     * @param playerCard
     * @param i
     */
    private void addCardToRummyView(final PlayingCard playerCard, final int i) {
        // The drawable name is "card_" + suit + face, as for the joker: suit "h" and face "5" give
        // "card_h5".
        String cardValue = String.format("%s%s%s", "card_", playerCard.getSuit(), playerCard.getFace());

        int imgId = getResources().getIdentifier(cardValue, "drawable",
                getActivity().getPackageName());

        ImageView cardIv = new ImageView(mContext);
        cardIv.setImageResource(imgId);
        // During onCreateView the inflated view has no parent yet, so getRootView returns that
        // view and the lookup stays inside this fragment's layout.
        ViewGroup cardsLayout = (ViewGroup) mTimerTv.getRootView().findViewById(R.id.meld_cards_layout);
        cardsLayout.addView(cardIv, i);
    }

    @Override
    public void onClick(View v) {
        // Close and cancel both just pop the fragment; only yes sends anything to the engine.
        if (v == mYesBtn) {
            if(!mIsValidShow) {
                sendMeldCards();
            }else {
                sendCardsOnDeclare();
            }
        }

        if (v == mCloseBtn) {
            popFragment();
        }
        if(v == mCancelBtn) {
            popFragment();
        }
    }

    private void popFragment() {
        if (!isAdded()) {
            return; // already closed, e.g. an answer that comes after cancel
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The back stack entry is named with the class name plus tableId. POP_BACK_STACK_INCLUSIVE
        // removes that entry and every entry above it.
        String tag = String.format("%s%s", MeldFragment.class.getName(), tableId);
        fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void sendCardsOnDeclare() {

        // Nothing is sent when there is no discarded card, and the screen then stays open.
        if (mDiscardedCard != null) {

            List<MeldBox> mMeldBoxes = new ArrayList<>();

            // Groups are added from last to first, so groups A, B, C become boxes C, B, A.
            for ( int i = meldGroup.size() - 1; i >=0 ; i-- ) {
                ArrayList<PlayingCard> meldCards = meldGroup.get(i);
                MeldBox box = new MeldBox();
                box.setMeldBoxes(meldCards);
                mMeldBoxes.add(box);
            }

            MeldReply request = new MeldReply();
            // Fixed text and type values; mMessageUuid links this reply to the message the
            // fragment was opened for.
            request.setText("200");
            request.setType("+OK");
            request.setUuid(mMessageUuid);
            request.setTableId(tableId);
            long time = System.currentTimeMillis();
            // The timestamp is the current time in milliseconds since the epoch, sent as a decimal
            // string.
            request.setTimeStamp(String.valueOf(time));
            request.setMeldBoxes(mMeldBoxes);


            try {
                GameEngine gameEngine = GameEngine.getInstance();
                gameEngine.sendRequest(getActivity().getApplicationContext(), Utils.getObjXMl(request), declareListner);
            } catch (GameEngineNotRunning gameEngineNotRunning) {
                TLog.d(TAG, "doMelds" + gameEngineNotRunning.getLocalizedMessage());
            }
        }
    }

    private void sendMeldCards() {
        if(mDiscardedCard != null) {
            List<MeldBox> mMeldBoxes = new ArrayList<>();

            for ( int i = meldGroup.size() - 1; i >=0 ; i-- ) {
                ArrayList<PlayingCard> meldCards = meldGroup.get(i);
                MeldBox box = new MeldBox();
                box.setMeldBoxes(meldCards);
                mMeldBoxes.add(box);
            }

            MeldRequest request = new MeldRequest();
            request.setCommand("meld");
            request.setMeldBoxes(mMeldBoxes);
            // The discarded card's face and suit go with the groups, and a new uuid identifies
            // this request.
            request.setFace(mDiscardedCard.getFace());
            request.setSuit(mDiscardedCard.getSuit());
            request.setUuid(Utils.generateUuid());
            request.setTableId(tableId);

            try {
                GameEngine gameEngine = GameEngine.getInstance();
                gameEngine.sendRequest(getActivity().getApplicationContext(), Utils.getObjXMl(request), meldListner);
            } catch (GameEngineNotRunning gameEngineNotRunning) {
                TLog.d(TAG, "doMelds" + gameEngineNotRunning.getLocalizedMessage());
            }
        }
    }

    /**
     * Pops the fragment only on a non-null response, so a null response leaves the meld screen
     * open.
     */
    private OnResponseListener meldListner = new OnResponseListener(ShowEventResponse.class) {

        @Override
        public void onResponse(Object response) {
            if(response != null) {
                popFragment();
            }
        }
    };

    private OnResponseListener declareListner = new OnResponseListener(ShowEventResponse.class) {

        @Override
        public void onResponse(Object response) {
            if(response != null) {
                popFragment();
            }
        }
    };

    /**
     * Writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
