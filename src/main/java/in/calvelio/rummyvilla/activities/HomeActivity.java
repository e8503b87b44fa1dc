/*
 * Main activity of the rummy app: on creation it starts the game engine against a host and port
 * that system properties can override, logs in, and stores the login reply in the application.
 * Events from the engine open a per-table meld screen or a winner dialog and keep the
 * application's list of joined tables in step. The home view and the More fragment share the
 * screen and are swapped by showFragment. The engine is stopped on logout and again when the
 * activity is destroyed.
 */
package in.calvelio.rummyvilla.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import in.calvelio.rummyvilla.R;
import in.calvelio.rummyvilla.TajApplication;
import in.calvelio.rummyvilla.api.OnResponseListener;
import in.calvelio.rummyvilla.api.response.LoginResponse;
import in.calvelio.rummyvilla.engine.GameEngine;
import in.calvelio.rummyvilla.exceptions.GameEngineNotRunning;
import in.calvelio.rummyvilla.fragments.MeldFragment;
import in.calvelio.rummyvilla.fragments.MoreFragment;
import in.calvelio.rummyvilla.fragments.WinnerDialogFragment;
import in.calvelio.rummyvilla.models.Event;
import in.calvelio.rummyvilla.models.LoginRequest;
import in.calvelio.rummyvilla.models.MeldBox;
import in.calvelio.rummyvilla.models.PlayingCard;
import in.calvelio.rummyvilla.utils.TLog;
import in.calvelio.rummyvilla.utils.Utils;

import java.util.ArrayList;

/**
 * The launcher: hosts the home and More screens, runs the game engine for the session and opens
 * the meld screen and the winner dialog when the game server's events ask for them.
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = HomeActivity.class.getSimpleName();
    /** The game server; the settings rummy.server.host and rummy.server.port point elsewhere. */
    private static final String GAME_SERVER_HOST = "game.rummyvilla.example";
    private static final int GAME_SERVER_PORT = 9000;

    private View mHomeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mHomeView = findViewById(R.id.home);
        findViewById(R.id.more).setOnClickListener(this);

        // Integer.getInteger falls back to 9000 both when rummy.server.port is unset and when it
        // is not a number.
        GameEngine gameEngine = GameEngine.start(this,
                System.getProperty("rummy.server.host", GAME_SERVER_HOST),
                Integer.getInteger("rummy.server.port", GAME_SERVER_PORT), eventListener);
        // The login command is sent as XML; its reply reaches loginListener, which stores it in
        // the application.
        LoginRequest request = new LoginRequest();
        request.setCommand("login");
        request.setUuid(Utils.generateUuid());
        gameEngine.sendRequest(getApplicationContext(), Utils.getObjXMl(request), loginListener);
    }

    @Override
    public void onClick(View v) {
        showFragment(v.getId());
    }

    /**
     * R.id.home shows the home screen, R.id.more the More screen.
     */
    public void showFragment(int id) {
        FragmentManager fm = getSupportFragmentManager();
        switch (id) {
            case R.id.more:
                // The home view is hidden, not removed, so going home only has to make it visible
                // again.
                mHomeView.setVisibility(View.GONE);
                fm.beginTransaction().replace(R.id.fragment_container, new MoreFragment()).commit();
                break;
            case R.id.home:
                // Whatever fragment fills the container is removed, More or any other; with none
                // shown only the view changes.
                Fragment shown = fm.findFragmentById(R.id.fragment_container);
                if (shown != null) {
                    fm.beginTransaction().remove(shown).commit();
                }
                mHomeView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the session: forgets the player, closes the game engine and the app's screen.
     */
    public void logout() {
        TajApplication app = (TajApplication) getApplication();
        // The application object outlives this activity, so its session data is cleared here by
        // hand.
        app.setUserData(null);
        app.getJoinedTableIds().clear();
        stopGameEngine();
        // finish leads to onDestroy, which calls stopGameEngine a second time.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopGameEngine();
    }

    private void stopGameEngine() {
        try {
            // When getInstance finds no running engine it throws GameEngineNotRunning, which is
            // only logged at debug level, so both callers can stop without checking first.
            GameEngine.getInstance().stop();
        } catch (GameEngineNotRunning gameEngineNotRunning) {
            TLog.d(TAG, "stopGameEngine " + gameEngineNotRunning.getLocalizedMessage());
        }
    }

    /**
     * Field initializers run when the activity is constructed, so both listeners exist before
     * onCreate passes them to the engine.
     */
    private OnResponseListener loginListener = new OnResponseListener(LoginResponse.class) {

        @Override
        public void onResponse(Object response) {
            ((TajApplication) getApplication()).setUserData((LoginResponse) response);
        }
    };

    private OnResponseListener eventListener = new OnResponseListener(Event.class) {

        @Override
        public void onResponse(Object response) {
            Event event = (Event) response;
            // Constant-first equals keeps a null event type from throwing; types other than meld
            // and winner are ignored.
            if ("meld".equals(event.getType())) {
                showMeld(event);
            } else if ("winner".equals(event.getType())) {
                showWinner(event);
            }
        }
    };

    /**
     * The player sits at the event's table; the meld screen goes on the back stack under
     * MeldFragment's class name plus the table id, the name it pops itself by.
     */
    private void showMeld(Event event) {
        TajApplication app = (TajApplication) getApplication();
        // Checked first so a repeated meld event for the same table does not add its id twice.
        if (!app.getJoinedTableIds().contains(event.getTableId())) {
            app.getJoinedTableIds().add(event.getTableId());
        }

        ArrayList<ArrayList<PlayingCard>> meldGroup = new ArrayList<>();
        for (MeldBox box : event.getMeldBoxes()) {
            // Each box's cards are copied into an ArrayList so the whole group goes into the
            // bundle as one Serializable nested ArrayList.
            meldGroup.add(new ArrayList<>(box.getMeldBoxes()));
        }
        Bundle args = new Bundle();
        args.putSerializable("meldGroup", meldGroup);
        args.putSerializable("jockerCard", event.getJoker());
        args.putSerializable("discardCard", event.getDiscard());
        args.putString("msgUuid", event.getUuid());
        args.putBoolean("validShow", event.isValidShow());
        args.putString("tableId", event.getTableId());
        args.putString("timerValue", event.getTimer());
        MeldFragment fragment = new MeldFragment();
        fragment.setArguments(args);

        // Example: table id T7 gives the tag and back-stack name
        // in.calvelio.rummyvilla.fragments.MeldFragmentT7, so each table's meld screen is found
        // and popped on its own.
        String name = MeldFragment.class.getName() + event.getTableId();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.meld_container, fragment, name)
                .addToBackStack(name)
                .commit();
    }

    /**
     * The game at the event's table is over; the dialog is tagged "winner" plus the table id.
     */
    private void showWinner(Event event) {
        ((TajApplication) getApplication()).getJoinedTableIds().remove(event.getTableId());

        Bundle args = new Bundle();
        args.putSerializable("winnerEvent", event);
        WinnerDialogFragment dialog = new WinnerDialogFragment();
        dialog.setArguments(args);
        // The tag carries the table id, so winner dialogs of different tables get different tags.
        dialog.show(getSupportFragmentManager(), "winner" + event.getTableId());
    }
}
