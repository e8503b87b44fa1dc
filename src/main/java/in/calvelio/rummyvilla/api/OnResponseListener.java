package in.calvelio.rummyvilla.api;

/**
 * Receives a game server message, read into the class given at construction, on the main thread.
 */
public abstract class OnResponseListener {

    private final Class<?> responseClass;

    public OnResponseListener(Class<?> responseClass) {
        this.responseClass = responseClass;
    }

    public Class<?> getResponseClass() {
        return responseClass;
    }

    public abstract void onResponse(Object response);
}
