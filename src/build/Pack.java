import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Build step: writes each folder of src/main/pack as a resource pack res/<folder>.bin.
 * Entry i is the file named i.<ext> (a missing index is an empty entry). The layout is the one
 * GameDrawUtil.extractEntry reads: an int count, then that many int offsets relative to the data,
 * then the data; ints are little-endian and the last offset marks the end of the last entry.
 * Files are copied byte for byte, except a .str text, whose first line holds the five header
 * numbers and whose rest is the text: it becomes the layout GameDrawUtil.loadTextHeader reads.
 */
public class Pack {
    public static void main(String[] args) throws IOException {
        File[] packs = new File(args[0]).listFiles();
        if (packs == null) return;
        new File(args[1]).mkdirs();
        for (File pack : packs) {
            if (!pack.isDirectory()) continue;
            File[] files = pack.listFiles();
            int count = 0;
            for (File f : files) count = Math.max(count, index(f) + 1);
            byte[][] entries = new byte[count][];
            for (File f : files) entries[index(f)] = read(f);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeInt(out, count + 1, 4);
            for (int i = 0; i < count; i++) {
                writeInt(out, data.size(), 4);
                if (entries[i] != null) data.write(entries[i]);
            }
            writeInt(out, data.size(), 4);
            data.writeTo(out);
            try (FileOutputStream fos = new FileOutputStream(new File(args[1], pack.getName() + ".bin"))) {
                out.writeTo(fos);
            }
        }
    }

    static int index(File f) {
        return Integer.parseInt(f.getName().substring(0, f.getName().indexOf('.')));
    }

    static byte[] read(File f) throws IOException {
        byte[] raw = Files.readAllBytes(f.toPath());
        if (!f.getName().endsWith(".str")) return raw;
        String text = new String(raw, StandardCharsets.UTF_8).replace("\r", "");
        int nl = text.indexOf('\n');
        String[] header = text.substring(0, nl).trim().split("\\s+");
        String body = text.substring(nl + 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, Integer.parseInt(header[0]), 2);
        for (int i = 1; i < 5; i++) writeInt(out, Integer.parseInt(header[i]), 1);
        writeInt(out, body.length() * 2, 2);
        for (int i = 0; i < body.length(); i++) writeInt(out, body.charAt(i), 2);
        return out.toByteArray();
    }

    static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }
}
