/*
 * Keeps one static name buffer and a cursor into it for the entry screen; clear empties both, and
 * open moves the cursor to the end of the text.
 */
package app.ui;

/**
 * The name typed on the high-score screen: typeChar adds a letter at the cursor, deleteChar takes
 * the one before it away.
 */
public final class TextInput {
    public static StringBuffer buffer;
    private static int cursor;

    public TextInput() {
        clear();
    }

    public static void clear() {
        buffer = new StringBuffer();
        cursor = 0;
    }

    /** Puts the cursor after the text already in the buffer. */
    public static void open() {
        cursor = buffer.length();
    }

    public static int cursorPos() {
        return cursor;
    }

    // Names are kept to the nine places the entry screen pads to.
    public static void typeChar(int code) {
        // Codes below space, such as control keys, are ignored, and a tenth letter is refused.
        if (code >= ' ' && buffer.length() < 9) {
            buffer.insert(cursor++, (char) code);
        }
    }

    public static void deleteChar() {
        // At position 0 nothing is deleted.
        if (cursor > 0) {
            buffer.deleteCharAt(--cursor);
        }
    }
}
