package in.calvelio.rummyvilla.models;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One group of cards, written as {@code <box>} holding its {@code <card>} elements.
 */
@Root(name = "box")
public class MeldBox implements Serializable {

    @ElementList(entry = "card", inline = true, required = false)
    private List<PlayingCard> meldBoxes = new ArrayList<>();

    public List<PlayingCard> getMeldBoxes() {
        return meldBoxes;
    }

    public void setMeldBoxes(List<PlayingCard> meldBoxes) {
        this.meldBoxes = meldBoxes;
    }
}
