package in.calvelio.rummyvilla.api.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The game server's answer to a meld request or a declare reply: {@code <response uuid=".."
 * tableId=".."/>}, carrying the uuid of the message it answers.
 */
@Root(name = "response")
public class ShowEventResponse {

    @Attribute
    private String uuid;

    @Attribute
    private String tableId;
}
