package in.calvelio.rummyvilla.exceptions;

/**
 * Thrown by GameEngine.getInstance() while no game engine is running.
 */
public class GameEngineNotRunning extends Exception {

    public GameEngineNotRunning() {
        super("Game engine is not running");
    }
}
