package module.utils;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Pack entries as bytes, as UTF-8 text or as a PNG image.
 */
public class ResourceLoader {

    public static byte[] loadData(String path, int id) throws IOException {
        return DataUtil.loadEntry(path, id);
    }

    public static String readText(String location, int id) throws IOException {
        return new String(loadData(location, id), "UTF-8");
    }

    public static Image readImage(String location, int id) throws IOException {
        byte[] data = loadData(location, id);
        return Image.createImage(data, 0, data.length);
    }
}
