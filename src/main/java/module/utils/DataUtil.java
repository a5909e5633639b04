package module.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rpg.extend.gameUtils.GameDrawUtil;

/**
 * Reads entry N of a resource pack /res/<name>.bin: an int count, an int offset per entry (the
 * last one marks the end), then the data; ints are little-endian (GameDrawUtil.extractEntry).
 */
public class DataUtil {

    public static byte[] loadEntry(String path, int id) throws IOException {
        InputStream in = DataUtil.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return GameDrawUtil.extractEntry(out.toByteArray(), id);
    }
}
