package in.calvelio.rummyvilla.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A message the game server sends on its own, written as {@code <event type="..">}.
 * Type "meld" asks the player for the groups of a table (joker, discard, groups, timer, the
 * message uuid a declare reply answers, validShow); type "winner" names a table's winner and prize.
 */
@Root(name = "event")
public class Event implements Serializable {

    @Attribute
    private String type;

    @Attribute
    private String tableId;

    @Attribute(required = false)
    private String uuid;

    @Attribute(required = false)
    private String timer;

    @Attribute(required = false)
    private boolean validShow;

    @Attribute(required = false)
    private String winnerNickName;

    @Attribute(required = false)
    private String prizeMoney;

    @Element(required = false)
    private PlayingCard joker;

    @Element(required = false)
    private PlayingCard discard;

    @ElementList(entry = "box", inline = true, required = false)
    private List<MeldBox> meldBoxes = new ArrayList<>();

    public String getType() {
        return type;
    }

    public String getTableId() {
        return tableId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTimer() {
        return timer;
    }

    public boolean isValidShow() {
        return validShow;
    }

    public String getWinnerNickName() {
        return winnerNickName;
    }

    public String getPrizeMoney() {
        return prizeMoney;
    }

    public PlayingCard getJoker() {
        return joker;
    }

    public PlayingCard getDiscard() {
        return discard;
    }

    public List<MeldBox> getMeldBoxes() {
        return meldBoxes;
    }
}
