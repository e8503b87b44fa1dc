/*
 * Robolectric tests that drive the TripodSensor activity through intents carrying a
 * "BACK_BONE_ACTION" code and then check what the activity left behind. The live-server test
 * writes a page and a SQLite database under the external files directory. It starts the server
 * with action 1005, queries its HTTP API and checks its notification, then stops it with action
 * 1006. The other tests read one page of rows through Database, and check that actions 1001 and
 * 1003 place a fragment in the container. tearDown stops any server singleton still running, so a
 * failed test does not keep its port bound for the next one.
 */
package com.sylenia.tripod.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.sylenia.tripod.R;
import com.sylenia.tripod.nanoserver.LiveEngineeringServer;
import com.sylenia.tripod.sql.Database;
import com.sylenia.tripod.sql.types.DbRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripodSensorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, even a failing one; without it a server left running by an assertion
     * failure would keep its port and singleton alive into later tests.
     */
    @After
    public void tearDown() {
        if (LiveEngineeringServer.getInstance() != null) LiveEngineeringServer.getInstance().stop();
    }

    @Test
    public void liveServerServesPagesFilesAndDatabasesUntilStopped() throws Exception {
        File home = app.getExternalFilesDir(null);
        File index = new File(home, "template1/index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "<h1>Live</h1>".getBytes());
        File db = new File(home, "game.db");
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("create table players(_id integer primary key, name text, score integer)");
        sql.execSQL("insert into players(name, score) values('asha', 5), ('ravi', 7)");
        sql.execSQL("create table moves(card text, points integer)");
        sql.execSQL("insert into moves values('7H', 7)");
        sql.close();

        try (ServerSocket busy = new ServerSocket(7777)) {
            start(1005, true);
        }
        LiveEngineeringServer server = LiveEngineeringServer.getInstance();
        int port = server.getListeningPort();
        assertTrue(port > 7777);
        String base = "http://127.0.0.1:" + port;
        String dbParam = URLEncoder.encode(db.getAbsolutePath(), "UTF-8");
        // The root path must return the template1/index.html body written above, byte for byte.
        assertEquals("<h1>Live</h1>", get(base + "/"));
        // The list endpoint takes an absolute directory path and must return JSON entries whose
        // "name" fields include both the folder and the database file created in that directory.
        String list = get(base + "/api/list?path=" + URLEncoder.encode(home.getAbsolutePath(), "UTF-8"));
        assertTrue(list, list.contains("\"name\":\"template1\"") && list.contains("\"name\":\"game.db\""));
        assertTrue(get(base + "/api/databases").contains(db.getAbsolutePath()));
        // The db parameter is the URL-encoded absolute path, so the API addresses databases by
        // file path rather than by bare name.
        assertTrue(get(base + "/api/tables?db=" + dbParam).contains("players"));
        String rows = get(base + "/api/rows?db=" + dbParam + "&table=players");
        assertTrue(rows, rows.contains("asha") && rows.contains("ravi"));
        assertTrue(get(base + "/api/fields?db=" + dbParam + "&table=moves").contains("card"));
        assertTrue(get(base + "/api/rows?db=" + dbParam + "&table=moves").contains("7H"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(10000);
        assertEquals("http://0.0.0.0:" + port, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop Server", notification.actions[0].title.toString());

        // Action 1006 with START_LIVE_SERVER false must stop the same instance fetched earlier and
        // cancel notification 10000.
        start(1006, false);
        assertFalse(server.isAlive());
        assertNull(shadowOf(nm).getNotification(10000));
    }

    @Test
    public void tableDataPagesByPositionAndLimit() {
        File db = new File(app.getExternalFilesDir(null), "page.db");
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("create table players(name text)");
        sql.execSQL("insert into players values('asha'), ('ravi'), ('mina')");
        sql.close();
        // With three rows inserted as asha, ravi, mina, and both the position and the limit set to
        // 1, exactly one record comes back, and its value at index 1 is ravi, the second row.
        List<DbRecord> page = new Database(db.getAbsolutePath()).getTableDataWithWhere("players", "", "", 1, 1, false);
        assertEquals(1, page.size());
        assertEquals("ravi", page.get(0).getValues()[1]);
    }

    @Test
    public void settingsAndBuildHistoryActionsOpenAScreen() {
        // Each action code gets its own fully set-up activity, and each must have attached a
        // fragment to backbone_container by the end of setup.
        for (int action : new int[]{1001, 1003}) {
            Activity activity = Robolectric.buildActivity(TripodSensor.class,
                    new Intent(app, TripodSensor.class).putExtra("BACK_BONE_ACTION", action)).setup().get();
            assertNotNull(activity.getFragmentManager().findFragmentById(R.id.backbone_container));
        }
    }

    /**
     * setup() runs create, start and resume synchronously, so the activity has already acted on
     * the extras when this returns; the new-task flag is set on the intent as the activity
     * receives it.
     */
    private void start(int action, boolean startServer) {
        Intent intent = new Intent(app, TripodSensor.class).putExtra("START_LIVE_SERVER", startServer)
                .putExtra("BACK_BONE_ACTION", action).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Robolectric.buildActivity(TripodSensor.class, intent).setup();
    }

    /**
     * Reads the whole response body as UTF-8; a connection or HTTP failure throws out of
     * openStream and fails the calling test.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
