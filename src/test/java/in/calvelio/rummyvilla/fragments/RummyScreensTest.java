/*
 * Robolectric tests that drive the rummy app's screens end to end against the stub GameServer.
 * setUp starts the server and publishes its host and port as system properties, and start() then
 * launches HomeActivity and waits until login has filled the user data. Server answers and events
 * arrive on another thread, so the until helper drains the main looper and sleeps until a
 * condition holds. The tests check the More screen, logout, the meld screen and the winner dialog.
 * They read what the app sent from the server's request log.
 */
package in.calvelio.rummyvilla.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import in.calvelio.rummyvilla.R;
import in.calvelio.rummyvilla.TajApplication;
import in.calvelio.rummyvilla.activities.HomeActivity;
import in.calvelio.rummyvilla.engine.GameEngine;
import in.calvelio.rummyvilla.exceptions.GameEngineNotRunning;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RummyScreensTest {

    private GameServer server;
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private TajApplication app;

    @Before
    public void setUp() throws Exception {
        server = new GameServer();
        // Set before any test calls start(), so the activity it builds finds the local server's
        // address; the port is the free port the server picked.
        System.setProperty("rummy.server.host", "127.0.0.1");
        System.setProperty("rummy.server.port", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        // controller is assigned only in start(), which every test here calls.
        controller.destroy();
        server.stop();
    }

    private void start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        app = (TajApplication) activity.getApplication();
        // The server answers login on its own thread, so user data appears only after some
        // main-looper passes. Waiting here means every test begins logged in.
        until(() -> app.getUserData() != null);
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper each pass so
     * posted UI work runs. The final assert fails the test if the condition still does not hold.
     */
    private static void until(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private View more() {
        activity.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int resId(View image) {
        // The id of the resource the drawable was created from; comparing it with ids looked up by
        // name in drawable() tells which card image is shown.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private int drawable(String name) {
        // Gives 0 when no drawable has that name, so a wrong name fails the equality checks rather
        // than throwing.
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    @Test
    public void moreScreenShowsThePlayerAndBackReturnsHome() {
        start();
        View v = more();
        // These values match the stub server's login defaults: nickname player1, 5000 fun chips,
        // 150 real chips shown as Rs.150/-, and player level 3 as the rating.
        assertEquals("player1", text(v, R.id.more_user_name));
        assertEquals("5000", text(v, R.id.more_fun_chips_tv));
        assertEquals("Rs.150/-", text(v, R.id.cash_bal_tv));
        assertEquals(3f, ((RatingBar) v.findViewById(R.id.more_rb)).getRating(), 0f);
        // The home view is hidden while the More fragment is shown and must be visible again after
        // back.
        assertEquals(View.GONE, activity.findViewById(R.id.home).getVisibility());

        v.findViewById(R.id.back_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void emptyCashBalanceShowsZero() {
        // An empty realChips value in the login answer must display as Rs.0/-.
        server.realChips = "";
        start();
        assertEquals("Rs.0/-", text(more(), R.id.cash_bal_tv));
    }

    @Test
    public void logoutAsksThenEndsTheSessionButNotAtATable() {
        start();
        // A joined table id makes logout show the error message instead of a confirmation.
        app.getJoinedTableIds().add("t9");
        more().findViewById(R.id.more_logout_layout).performClick();
        assertEquals(activity.getString(R.string.logout_error_msg),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_msg_tv));

        // With no joined table, the same click offers a confirmation. Yes must close it, finish
        // the activity, clear the user data and stop the game engine, which getInstance then
        // reports by throwing.
        app.getJoinedTableIds().clear();
        activity.findViewById(R.id.more_logout_layout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.yes_btn).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(activity.isFinishing());
        assertNull(app.getUserData());
        try {
            GameEngine.getInstance();
            throw new AssertionError("engine still running");
        } catch (GameEngineNotRunning expected) {
        }
    }

    private View meld(String tableId, boolean validShow) {
        // Sends a meld event whose message uuid is m-<tableId>, with a 30 second timer, joker s5,
        // discard d9 and two groups: h1 h2 h3 and c4 c5.
        server.sendMeldEvent(tableId, "m-" + tableId, validShow, 30, "s5", "d9",
                new String[] {"h1", "h2", "h3"}, new String[] {"c4", "c5"});
        FragmentManager fm = activity.getSupportFragmentManager();
        until(() -> fm.getBackStackEntryCount() == 1);
        // The meld fragment goes on the back stack named by its class name plus the table id, so
        // t1 gives the MeldFragment class name followed by t1.
        assertEquals(MeldFragment.class.getName() + tableId, fm.getBackStackEntryAt(0).getName());
        return fm.findFragmentByTag(MeldFragment.class.getName() + tableId).getView();
    }

    @Test
    public void meldScreenShowsTheCardsAndYesSendsTheGroupsReversed() throws Exception {
        start();
        View v = meld("t1", false);
        assertEquals(drawable("jocker_s5"), resId(v.findViewById(R.id.game_jocker_iv)));
        ViewGroup cards = v.findViewById(R.id.meld_cards_layout);
        // Five cards, three from the first group and two from the second, in the order sent: child
        // 0 is h1 and child 4 is c5.
        assertEquals(5, cards.getChildCount());
        assertEquals(drawable("card_h1"), resId(cards.getChildAt(0)));
        assertEquals(drawable("card_c5"), resId(cards.getChildAt(4)));
        assertEquals("Send your cards in 30s", text(v, R.id.game_timer));

        v.findViewById(R.id.meld_yes_btn).performClick();
        // Request 0 is the login, so the answer to yes is request 1.
        assertTrue(server.waitForRequests(2, 5000));
        String sent = server.requests.get(1);
        assertTrue(sent, sent.startsWith("<request command=\"meld\""));
        // The groups go out reversed: the c4 c5 box comes before the box starting with h1.
        assertTrue(sent, sent.contains("<box><card suit=\"c\" face=\"4\"/><card suit=\"c\" face=\"5\"/></box>"
                + "<box><card suit=\"h\" face=\"1\"/>"));
        until(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void validShowYesSendsADeclareReply() throws Exception {
        start();
        meld("t2", true).findViewById(R.id.meld_yes_btn).performClick();
        assertTrue(server.waitForRequests(2, 5000));
        String sent = server.requests.get(1);
        // With validShow, yes answers the event itself with a +OK reply carrying the event's uuid,
        // not a meld request.
        assertTrue(sent, sent.startsWith("<reply type=\"+OK\""));
        assertTrue(sent, sent.contains("uuid=\"m-t2\""));
        until(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void answerAfterCancelFindsTheMeldScreenClosed() throws Exception {
        start();
        View v = meld("t4", false);
        v.findViewById(R.id.meld_yes_btn).performClick();
        // Cancel right after yes, so the server's response can arrive after the meld screen is
        // gone. The loop below idles the looper ten times, 50 ms apart, so that late response is
        // handled before the back stack is checked to be empty.
        v.findViewById(R.id.meld_cancel_btn).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(server.waitForRequests(2, 5000));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void winnerDialogShowsWinnerAndPrizeAndCloses() {
        start();
        server.sendWinnerEvent("t3", "ace", "500");
        // The winner dialog fragment is tagged with winner plus the table id.
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("winnert3") != null);
        Dialog dialog = ((WinnerDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("winnert3")).getDialog();
        assertEquals("ace", text(dialog.getWindow().getDecorView(), R.id.winner_name));
        // The prize shows as Rs. followed by two spaces and the amount.
        assertEquals("Rs.  500", text(dialog.getWindow().getDecorView(), R.id.prize_money_tv));
        dialog.findViewById(R.id.popUpCloseBtn).performClick();
        assertFalse(dialog.isShowing());
    }
}
