package in.calvelio.rummyvilla.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Asks the game server for the player's data, written as {@code <request command="login">}.
 */
@Root(name = "request")
public class LoginRequest {

    @Attribute
    private String command;

    @Attribute
    private String uuid;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
