// One loaded strip of frames (a sprite's animation) and its loader, which reads sprites.txt: size,
// frame count, anchor, frame time and frame records per id. The art is missing: frames are blank.
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class ImageSet {
    /** Per id: width, height, frames, anchorX, anchorY, frame ms, then the frame records. */
    private static Hashtable definitions;
    /** The loader's cache: sets loaded since the last release, sets loaded to keep, blank images. */
    private static Hashtable loaded = new Hashtable();
    private static Hashtable kept = new Hashtable();
    private static Hashtable blanks = new Hashtable();

    public final int width;
    public final int height;
    public final int anchorX;
    public final int anchorY;
    public final int frameTime;
    public final Image[] frames;
    /** The definition; from index 6, per frame a record count and then 5 shorts a record. */
    public final short[] data;
    /** Index in data of each frame's record count. */
    public final int[] dataOffsets;

    private ImageSet(short[] def) {
        width = def[0];
        height = def[1];
        anchorX = def[3];
        anchorY = def[4];
        frameTime = def[5];
        data = def;
        frames = new Image[def[2]];
        dataOffsets = new int[def[2]];
        Integer size = new Integer(width << 16 | height);
        Image blank = (Image) blanks.get(size);
        if (blank == null) {
            blank = Image.createRGBImage(new int[width * height], width, height, true);
            blanks.put(size, blank);
        }
        int pos = 6;
        for (int f = 0; f < frames.length; f++) {
            frames[f] = blank;
            dataOffsets[f] = pos;
            pos += 1 + def[pos] * 5;
        }
    }

    public static void init() {
        if (definitions != null) {
            return;
        }
        definitions = new Hashtable();
        String text = Assets.readText("/sprites.txt");
        int[] numbers = new int[64];
        int[] header = null;
        Vector records = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int comment = text.indexOf('#', start);
            String line = text.substring(start, comment >= start && comment < end ? comment : end).trim();
            start = end + 1;
            if (line.length() == 0) {
                continue;
            }
            int count = parse(line, numbers);
            int[] copy = new int[count];
            System.arraycopy(numbers, 0, copy, 0, count);
            if (line.charAt(0) == ':') {
                records.addElement(copy);
            } else {
                if (header != null) {
                    define(header, records);
                }
                header = copy;
                records.removeAllElements();
            }
        }
        define(header, records);
    }

    /** Builds one id's definition from its line and its record lines (frame, then records). */
    private static void define(int[] header, Vector records) {
        int frameCount = header[3];
        short[] shared = header.length > 7 ? (short[]) definitions.get(new Integer(header[7])) : null;
        int size = 6 + frameCount;
        for (int i = 0; i < records.size(); i++) {
            size += ((int[]) records.elementAt(i)).length - 1;
        }
        short[] def = new short[shared != null ? shared.length : size];
        for (int i = 0; i < 6; i++) {
            def[i] = (short) header[i + 1];
        }
        if (shared != null) {
            System.arraycopy(shared, 6, def, 6, shared.length - 6);
        } else {
            int pos = 6;
            for (int f = 0; f < frameCount; f++) {
                int countAt = pos++;
                for (int i = 0; i < records.size(); i++) {
                    int[] line = (int[]) records.elementAt(i);
                    if (line[0] == f) {
                        for (int k = 1; k < line.length; k++) {
                            def[pos++] = (short) line[k];
                        }
                    }
                }
                def[countAt] = (short) ((pos - countAt - 1) / 5);
            }
        }
        definitions.put(new Integer(header[0]), def);
    }

    /** The integers of a line, in order; anything else separates them. */
    private static int parse(String line, int[] out) {
        int count = 0;
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            boolean negative = c == '-';
            if (negative || c >= '0' && c <= '9') {
                int value = 0;
                if (negative) {
                    i++;
                }
                while (i < line.length() && line.charAt(i) >= '0' && line.charAt(i) <= '9') {
                    value = value * 10 + line.charAt(i++) - '0';
                }
                out[count++] = negative ? -value : value;
            } else {
                i++;
            }
        }
        return count;
    }

    /** The strip of id; with keep it stays cached through release(). */
    public static ImageSet load(int id, boolean keep) {
        Integer key = new Integer(id);
        ImageSet set = (ImageSet) kept.get(key);
        if (set == null) {
            set = (ImageSet) loaded.get(key);
        }
        if (set == null) {
            set = new ImageSet((short[]) definitions.get(key));
            loaded.put(key, set);
        }
        if (keep) {
            kept.put(key, set);
        }
        return set;
    }

    public static ImageSet[] loadFrames(int[] ids, boolean keep) {
        ImageSet[] sets = new ImageSet[ids.length];
        for (int i = 0; i < ids.length; i++) {
            sets[i] = load(ids[i], keep);
        }
        return sets;
    }

    /** Drops the cache; sprites keep their sets, and a later load makes a set anew. */
    public static void release() {
        loaded.clear();
        blanks.clear();
    }
}
