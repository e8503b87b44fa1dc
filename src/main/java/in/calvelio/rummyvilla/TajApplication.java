package in.calvelio.rummyvilla;

import android.app.Application;

import com.sylenia.tripod.Tripod;

import in.calvelio.rummyvilla.api.response.LoginResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The rummy app: holds the player's data and the tables the player sits at, and sets the
 * developer tool up.
 */
public class TajApplication extends Application {

    private LoginResponse userData;
    private final List<String> joinedTableIds = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        new Tripod(getString(R.string.rummy_tripod_key)).setup(this, true);
    }

    public LoginResponse getUserData() {
        return userData;
    }

    public void setUserData(LoginResponse userData) {
        this.userData = userData;
    }

    public List<String> getJoinedTableIds() {
        return joinedTableIds;
    }
}
