/*
 * Writes the meld request that GameEngine.sendRequest sends. sendRequest reads its uuid attribute
 * to route the server's answer, a ShowEventResponse carrying the same uuid. suit and face give the
 * discarded card in PlayingCard's strings, and each group is written as an inline box. All fields
 * are required, so every setter must be called first.
 */
package in.calvelio.rummyvilla.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The player's groups and discarded card, sent to the game server as {@code <request command="meld">}.
 */
@Root(name = "request")
public class MeldRequest {

    @Attribute
    private String command;

    @Attribute
    private String uuid;

    @Attribute
    private String tableId;

    @Attribute
    private String suit;

    @Attribute
    private String face;

    @ElementList(entry = "box", inline = true)
    private List<MeldBox> meldBoxes;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setSuit(String suit) {
        this.suit = suit;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public void setMeldBoxes(List<MeldBox> meldBoxes) {
        this.meldBoxes = meldBoxes;
    }
}
