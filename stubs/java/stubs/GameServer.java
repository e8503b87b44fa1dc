// Stand-in for the rummy game server, for tests and local runs. A plain TCP server on 127.0.0.1
// that carries one XML message per line each way, as the app's GameEngine does. It keeps every
// line the app sends (requests), answers the login request with its player's data
// (<login uuid=".." nickName=".." funChips=".." realChips=".." playerLevel=".."/>), answers the
// meld request (<request command="meld">) and the declare reply (<reply>) with
// <response uuid=".." tableId=".."/> carrying the same uuid, and sends the meld and winner events
// when told to. No game logic. Point the app at it with the system properties
// rummy.server.host = 127.0.0.1 and rummy.server.port = getPort().
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class GameServer {

    /** Every line the app sent, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    /** The player the login answer describes. */
    public String nickName = "player1";
    public String funChips = "5000";
    public String realChips = "150";
    public String playerLevel = "3";

    private final ServerSocket serverSocket;
    private volatile PrintWriter out;

    /** Listens on 127.0.0.1 at port, or at a free port when port is 0, and accepts the app. */
    public GameServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "GameServer");
        thread.setDaemon(true);
        thread.start();
    }

    public GameServer() throws IOException {
        this(0);
    }

    /** The value for rummy.server.port. */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Waits until the app has sent count lines; false when timeoutMillis pass first. */
    public boolean waitForRequests(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (requests.size() < count) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Asks the connected app for its groups at tableId. Cards are written suit then face, e.g.
     * "h5" or "s13"; each group is one array. With validShow the app answers with a declare reply
     * to msgUuid, else with a meld request.
     */
    public void sendMeldEvent(String tableId, String msgUuid, boolean validShow, int timerSeconds,
                              String joker, String discard, String[]... groups) {
        StringBuilder xml = new StringBuilder();
        xml.append("<event type=\"meld\" tableId=\"").append(tableId)
                .append("\" uuid=\"").append(msgUuid)
                .append("\" validShow=\"").append(validShow)
                .append("\" timer=\"").append(timerSeconds).append("\">");
        xml.append(card("joker", joker)).append(card("discard", discard));
        for (String[] group : groups) {
            xml.append("<box>");
            for (String c : group) {
                xml.append(card("card", c));
            }
            xml.append("</box>");
        }
        xml.append("</event>");
        send(xml.toString());
    }

    /** Tells the connected app who won at tableId and the prize. */
    public void sendWinnerEvent(String tableId, String winnerNickName, String prizeMoney) {
        send("<event type=\"winner\" tableId=\"" + tableId + "\" winnerNickName=\"" + winnerNickName
                + "\" prizeMoney=\"" + prizeMoney + "\"/>");
    }

    /** Sends one message line to the connected app. */
    public void send(String xml) {
        out.println(xml);
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private static String card(String element, String card) {
        return "<" + element + " suit=\"" + card.substring(0, 1) + "\" face=\"" + card.substring(1) + "\"/>";
    }

    /** One app at a time: reads its lines until it disconnects, then waits for the next. */
    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    requests.add(line);
                    answer(line);
                }
            } catch (Exception e) {
                // closed by stop() or by the app
            }
        }
    }

    private void answer(String line) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(line))).getDocumentElement();
        String uuid = root.getAttribute("uuid");
        String command = root.getAttribute("command");
        if (root.getTagName().equals("request") && command.equals("login")) {
            send("<login uuid=\"" + uuid + "\" nickName=\"" + nickName + "\" funChips=\"" + funChips
                    + "\" realChips=\"" + realChips + "\" playerLevel=\"" + playerLevel + "\"/>");
        } else if ((root.getTagName().equals("request") && command.equals("meld"))
                || root.getTagName().equals("reply")) {
            send("<response uuid=\"" + uuid + "\" tableId=\"" + root.getAttribute("tableId") + "\"/>");
        }
    }
}
