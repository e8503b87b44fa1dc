package in.calvelio.rummyvilla.utils;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import java.io.StringWriter;
import java.util.UUID;

public class Utils {

    /**
     * The object as XML on one line (no indent), as the game engine sends it.
     */
    public static String getObjXMl(Object obj) {
        StringWriter writer = new StringWriter();
        try {
            new Persister(new Format(0)).write(obj, writer);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }
}
