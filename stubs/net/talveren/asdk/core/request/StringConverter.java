// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a response body as UTF-8 text. */
public class StringConverter {

    public String convert(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int len; (len = input.read(buffer)) != -1;) {
            out.write(buffer, 0, len);
        }
        input.close();
        return out.toString("UTF-8");
    }
}
