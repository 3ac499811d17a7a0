// Loads the game's data tables at start-up: the text table (one "id text" line each) and the tracks.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Assets {

    /** Texts by id, as Platform.getText reads them. */
    public static String[] texts;

    public static void init() {
        texts = readTable("/texts.txt");
        Track.init();
    }

    /** Reads a resource's "id text" lines into an array indexed by id; lines starting with # are skipped. */
    public static String[] readTable(String name) {
        String[] table = new String[0];
        String data = readText(name);
        int start = 0;
        while (start < data.length()) {
            int end = data.indexOf('\n', start);
            if (end < 0) {
                end = data.length();
            }
            // Only a line's ending is cut, so a text may end in a space.
            String line = data.substring(start, end > start && data.charAt(end - 1) == '\r' ? end - 1 : end);
            start = end + 1;
            int space = line.indexOf(' ');
            if (line.length() == 0 || line.charAt(0) == '#' || space < 0) {
                continue;
            }
            int id = Integer.parseInt(line.substring(0, space));
            if (id >= table.length) {
                String[] grown = new String[id + 1];
                System.arraycopy(table, 0, grown, 0, table.length);
                table = grown;
            }
            table[id] = line.substring(space + 1);
        }
        return table;
    }

    /** A UTF-8 text resource, whole. */
    public static String readText(String name) {
        try {
            InputStream in = Assets.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
