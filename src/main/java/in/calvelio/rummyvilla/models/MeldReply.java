/*
 * Writes the player's answer to a meld event as XML. It has five attributes on reply, and each
 * MeldBox becomes a box directly inside it, the same box layout Event reads. Every attribute and
 * the list are required by their annotations, so all six setters must be called before writing.
 */
package in.calvelio.rummyvilla.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The player's groups sent as the answer to the server's message {@code uuid}, written as
 * {@code <reply>}.
 */
@Root(name = "reply")
public class MeldReply {

    @Attribute
    private String type;

    @Attribute
    private String text;

    @Attribute
    private String uuid;

    @Attribute
    private String tableId;

    @Attribute
    private String timeStamp;

    @ElementList(entry = "box", inline = true)
    private List<MeldBox> meldBoxes;

    public void setType(String type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setMeldBoxes(List<MeldBox> meldBoxes) {
        this.meldBoxes = meldBoxes;
    }
}
