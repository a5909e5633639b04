package rpg.basic.db;

/**
 * A table row as its text fields. Numbers are parsed when read; an array field is a list of ints
 * separated by ','.
 */
public class DbRecord implements Record {
    private String[] fields;

    public DbRecord(String[] fields) {
        this.fields = fields;
    }

    public int getInt(int column) {
        return Integer.parseInt(this.fields[column]);
    }

    public String getString(int column) {
        return this.fields[column];
    }

    public int[] getArray(int column) {
        String text = this.fields[column];
        if (text.length() == 0) {
            return new int[0];
        }
        int count = 1;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == ',') {
                ++count;
            }
        }
        int[] values = new int[count];
        int start = 0;
        for (int i = 0; i < count; ++i) {
            int end = text.indexOf(',', start);
            if (end < 0) {
                end = text.length();
            }
            values[i] = Integer.parseInt(text.substring(start, end).trim());
            start = end + 1;
        }
        return values;
    }
}
