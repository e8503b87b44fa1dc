package in.calvelio.rummyvilla.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * One card: suit ("s", "h", "d", "c") and face ("1" to "13"), written as {@code <card suit="h" face="5"/>}.
 */
@Root(name = "card")
public class PlayingCard implements Serializable {

    @Attribute
    private String suit;

    @Attribute
    private String face;

    public String getSuit() {
        return suit;
    }

    public String getFace() {
        return face;
    }
}
