package in.calvelio.rummyvilla.api.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The player's data, the game server's answer to the login request: {@code <login nickName=".."
 * funChips=".." realChips=".." playerLevel=".."/>}.
 */
@Root(name = "login")
public class LoginResponse {

    @Attribute
    private String nickName;

    @Attribute
    private String funChips;

    @Attribute(required = false)
    private String realChips;

    @Attribute
    private String playerLevel;

    public String getNickName() {
        return nickName;
    }

    public String getFunChips() {
        return funChips;
    }

    public String getRealChips() {
        return realChips;
    }

    public String getPlayerLevel() {
        return playerLevel;
    }
}
