// Stand-in for the device's screen-capture consent screen (the system's answer to
// MediaProjectionManager.createScreenCaptureIntent) and the media projection it grants, for tests
// and local runs: Robolectric has neither. Hand resultData() back as the consent activity's
// RESULT_OK data; MediaProjectionManager.getMediaProjection then builds its MediaProjection on
// this projection, which grants video only and notes when it is started and stopped.
package stubs;

import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;

import java.lang.reflect.Proxy;

public class ScreenCaptureConsent {

    private static final String PROJECTION_INTERFACE = "android.media.projection.IMediaProjection";
    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    /** True once the app's MediaProjection has started this projection. */
    public volatile boolean started;
    /** True once the app has stopped its MediaProjection. */
    public volatile boolean stopped;

    /** The data the consent screen returns with RESULT_OK: the token of a new projection. */
    public Intent resultData() throws ClassNotFoundException {
        Class<?> projectionInterface = Class.forName(PROJECTION_INTERFACE);
        final Binder token = new Binder();
        Object projection = Proxy.newProxyInstance(projectionInterface.getClassLoader(),
                new Class<?>[]{projectionInterface}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return token;
                        case "start":
                            started = true;
                            return null;
                        case "stop":
                            stopped = true;
                            return null;
                        case "isValid":
                        case "canProjectVideo":
                            return true;
                        case "canProjectAudio":
                        case "canProjectSecureVideo":
                            return false;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "getTaskId":
                            return -1;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "ScreenCaptureConsent projection";
                        default:
                            return null;
                    }
                });
        token.attachInterface((IInterface) projection, PROJECTION_INTERFACE);
        Intent data = new Intent();
        data.putExtra(EXTRA_MEDIA_PROJECTION, token);
        return data;
    }
}
