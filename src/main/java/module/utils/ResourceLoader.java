package module.utils;

import java.io.IOException;
import java.util.Vector;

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

    /** The trimmed lines of a text entry, without blank lines and lines starting with '#'. */
    public static Vector readLines(String text) {
        Vector lines = split(text, '\n');
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = (String) lines.elementAt(i);
            if (line.length() == 0 || line.charAt(0) == '#') {
                lines.removeElementAt(i);
            }
        }
        return lines;
    }

    /** The parts of line between separators, trimmed; for ' ' the words between runs of spaces. */
    public static Vector split(String line, char separator) {
        Vector parts = new Vector();
        int from = 0;
        while (from <= line.length()) {
            int to = line.indexOf(separator, from);
            if (to < 0) {
                to = line.length();
            }
            String part = line.substring(from, to);
            if (separator != ' ') {
                parts.addElement(part.trim());
            } else if (part.length() > 0) {
                parts.addElement(part);
            }
            from = to + 1;
        }
        return parts;
    }
}
