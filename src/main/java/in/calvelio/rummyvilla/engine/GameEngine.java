/*
 * Keeps one TCP connection to the game server and routes its line-based XML messages. start builds
 * the engine and queues connect on the single sender thread. connect opens the socket and writer,
 * then starts a reader thread that hands each line to onMessage until the stream ends, and then
 * calls stop. sendRequest records the listener under the request's uuid attribute before queueing
 * the write. onMessage removes that listener when a line with the same uuid comes back, and falls
 * back to the event listener otherwise. The listener map is shared by the caller's thread and the
 * reader thread, which is why it is a concurrent map.
 */
package in.calvelio.rummyvilla.engine;

import android.content.Context;
import android.os.Handler;

import in.calvelio.rummyvilla.api.OnResponseListener;
import in.calvelio.rummyvilla.exceptions.GameEngineNotRunning;
import in.calvelio.rummyvilla.utils.TLog;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The connection to the game server: a TCP socket carrying one XML message per line each way.
 * A request's answer carries the request's uuid and goes to the listener that sent the request;
 * any other message from the server is an event and goes to the event listener. Listeners are
 * called on the main thread with the message read into their response class.
 */
public class GameEngine {

    private static final String TAG = GameEngine.class.getSimpleName();

    private static GameEngine sInstance;

    private final String mHost;
    private final int mPort;
    private final OnResponseListener mEventListener;
    private final Handler mMainHandler;
    /**
     * One thread runs connect and then every write in submission order, so a request queued after
     * start is written only once the writer exists, and two requests' lines never interleave.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    /**
     * Maps a request uuid to the listener waiting for its answer. sendRequest fills it on the
     * caller's thread and the reader thread empties it, so each entry is used for a single answer.
     */
    private final Map<String, OnResponseListener> mListeners = new ConcurrentHashMap<>();
    private final Persister mPersister = new Persister();
    private Socket mSocket;
    private PrintWriter mWriter;

    private GameEngine(Context context, String host, int port, OnResponseListener eventListener) {
        mHost = host;
        mPort = port;
        mEventListener = eventListener;
        mMainHandler = new Handler(context.getMainLooper());
    }

    public static synchronized GameEngine getInstance() throws GameEngineNotRunning {
        if (sInstance == null) {
            throw new GameEngineNotRunning();
        }
        return sInstance;
    }

    /**
     * Connects to host:port off the main thread and starts reading the server's messages.
     */
    public static synchronized GameEngine start(Context context, String host, int port,
                                                OnResponseListener eventListener) {
        // Replaces any earlier instance as the one getInstance returns. The socket is opened later
        // on the sender thread, so start returns before the connection exists.
        sInstance = new GameEngine(context, host, port, eventListener);
        sInstance.mSender.execute(sInstance::connect);
        return sInstance;
    }

    /**
     * Sends the request's XML; the answer with the same uuid goes to the listener.
     */
    public void sendRequest(Context context, final String requestXml, OnResponseListener listener) {
        try {
            // The listener is registered before the write is queued, so an answer read on the
            // reader thread cannot arrive before its entry exists. Request XML that does not parse
            // is logged and nothing is sent.
            mListeners.put(parse(requestXml).getAttribute("uuid"), listener);
        } catch (Exception e) {
            TLog.d(TAG, "sendRequest " + e.getMessage());
            return;
        }
        try {
            // mWriter is read here on the sender thread, which has already run connect because
            // connect was queued first.
            mSender.execute(() -> mWriter.println(requestXml));
        } catch (RejectedExecutionException e) {
            TLog.d(TAG, "sendRequest: the engine has stopped");
        }
    }

    /**
     * Closes the connection; getInstance() throws GameEngineNotRunning from here on.
     */
    public void stop() {
        synchronized (GameEngine.class) {
            // Clears the shared instance only if it is still this engine, so stopping an old
            // engine does not unset one started after it.
            if (sInstance == this) {
                sInstance = null;
            }
        }
        // shutdownNow drops writes that are still queued. Closing the socket then ends the
        // reader's blocked readLine with an exception, after which read calls stop a second time.
        mSender.shutdownNow();
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (Exception e) {
            TLog.d(TAG, "stop " + e.getMessage());
        }
    }

    private void connect() {
        try {
            mSocket = new Socket(mHost, mPort);
            mWriter = new PrintWriter(new OutputStreamWriter(mSocket.getOutputStream(),
                    StandardCharsets.UTF_8), true);
        } catch (Exception e) {
            TLog.d(TAG, "connect " + mHost + ":" + mPort + " " + e.getMessage());
            // A failed connect stops the engine, so later sendRequest calls meet the shut-down
            // executor and only log.
            stop();
            return;
        }
        // Reading gets its own thread because readLine blocks and the sender thread must stay free
        // for writes.
        new Thread(this::read, TAG).start();
    }

    private void read() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    mSocket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                onMessage(line);
            }
        } catch (Exception e) {
            TLog.d(TAG, "read " + e.getMessage());
        }
        // Reached both at end of stream and after a read error, so either way the engine stops.
        stop();
    }

    private void onMessage(String line) {
        try {
            // A line whose uuid matches no pending request, such as an event, goes to the event
            // listener.
            OnResponseListener listener = mListeners.remove(parse(line).getAttribute("uuid"));
            if (listener == null) {
                listener = mEventListener;
            }
            final OnResponseListener target = listener;
            // A non-strict read lets the response class map only some of the message's attributes
            // and elements. The line is parsed twice: once as DOM for the uuid, and once here into
            // the object.
            final Object response = mPersister.read(target.getResponseClass(), line, false);
            // Parsing stays on the reader thread, and only the listener call is posted to the main
            // looper.
            mMainHandler.post(() -> target.onResponse(response));
        } catch (Exception e) {
            // A malformed line, or one that does not fit the target class, is logged and dropped,
            // and the reader goes on to the next line.
            TLog.d(TAG, "onMessage " + e.getMessage() + ": " + line);
        }
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }
}
