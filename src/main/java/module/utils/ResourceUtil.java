package module.utils;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Images kept as PNG entries of a pack (the logos).
 */
public class ResourceUtil {

    public static Image loadImage(String path, int id) throws IOException {
        return ResourceLoader.readImage(path, id);
    }
}
