package json.scan;

import java.util.Arrays;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONArray;
import net.minidev.json.parser.ParseException;

/**
 * Reads a JSON value one character at a time: objects (as JSONObject), arrays, numbers, true, false
 * and null. Strings are read by scanString, which leaves the text for scannedString.
 */
public abstract class AbstractScanner {
    // What ch holds once next() has passed the end of the input.
    public static final char EOI = '\u001A';

    public int errorOffset;
    protected int pos = -1;
    protected char ch;
    protected final Buffer buffer = new Buffer();

    public boolean strict = true;
    public boolean allowSingleQuotes;
    public boolean allowUnescapedControl;

    public AbstractScanner(int errorOffset) {
        this.errorOffset = errorOffset;
    }

    /** Moves to the next character of the input, or to EOI past its end. */
    protected abstract void next();

    /** Reads the string that starts at ch and moves past it. */
    public abstract void scanString() throws ParseException;

    /** The text that the last scanString read. */
    protected abstract String scannedString();

    /** Reads the whole input as one JSON value. */
    public Object parse() throws ParseException {
        next();
        Object value = readValue();
        if (ch != EOI) {
            throw unexpected();
        }
        return value;
    }

    // Reads the value at ch and the blanks after it.
    private Object readValue() throws ParseException {
        skipBlanks();
        Object value;
        switch (ch) {
            case '{':
                value = readObject();
                break;
            case '[':
                value = readArray();
                break;
            case '"':
            case '\'':
                value = readString();
                break;
            case 't':
                value = readLiteral("true", Boolean.TRUE);
                break;
            case 'f':
                value = readLiteral("false", Boolean.FALSE);
                break;
            case 'n':
                value = readLiteral("null", null);
                break;
            default:
                value = readNumber();
        }
        skipBlanks();
        return value;
    }

    private String readString() throws ParseException {
        if (ch != '"' && (ch != '\'' || strict && !allowSingleQuotes)) {
            throw unexpected();
        }
        scanString();
        return scannedString();
    }

    private JSONObject readObject() throws ParseException {
        JSONObject map = new JSONObject();
        next();
        skipBlanks();
        if (ch == '}') {
            next();
            return map;
        }
        for (; ; ) {
            skipBlanks();
            String key = readString();
            skipBlanks();
            if (ch != ':') {
                throw unexpected();
            }
            next();
            map.put(key, readValue());
            if (ch == '}') {
                next();
                return map;
            }
            if (ch != ',') {
                throw unexpected();
            }
            next();
        }
    }

    private JSONArray readArray() throws ParseException {
        JSONArray list = new JSONArray();
        next();
        skipBlanks();
        if (ch == ']') {
            next();
            return list;
        }
        for (; ; ) {
            list.add(readValue());
            if (ch == ']') {
                next();
                return list;
            }
            if (ch != ',') {
                throw unexpected();
            }
            next();
        }
    }

    private Object readLiteral(String word, Object value) throws ParseException {
        for (int i = 0; i < word.length(); i++) {
            if (ch != word.charAt(i)) {
                throw unexpected();
            }
            next();
        }
        return value;
    }

    // An integer comes out as an Integer, or a Long when it does not fit; any other number as a
    // Double.
    private Object readNumber() throws ParseException {
        int start = pos;
        buffer.position = -1;
        while (ch == '-' || ch == '+' || ch == '.' || ch == 'e' || ch == 'E' || (ch >= '0' && ch <= '9')) {
            buffer.append(ch);
            next();
        }
        if (buffer.position == -1) {
            throw unexpected();
        }
        String text = buffer.toString();
        try {
            if (text.indexOf('.') != -1 || text.indexOf('e') != -1 || text.indexOf('E') != -1) {
                return Double.valueOf(text);
            }
            long number = Long.parseLong(text);
            return number == (int) number ? (Object) (int) number : (Object) number;
        } catch (NumberFormatException e) {
            throw new ParseException(start, ParseException.ERROR_UNEXPECTED_CHAR, text);
        }
    }

    private void skipBlanks() {
        while (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
            next();
        }
    }

    /** Reads n hex digits after ch as one character, leaving ch on the last digit. */
    protected char readHexEscape(int n) throws ParseException {
        int code = 0;
        for (int i = 0; i < n; i++) {
            next();
            int digit = Character.digit(ch, 16);
            if (digit < 0) {
                throw unexpected();
            }
            code = code * 16 + digit;
        }
        return (char) code;
    }

    protected ParseException unexpected() {
        return ch == EOI ? new ParseException(pos, ParseException.ERROR_UNEXPECTED_EOF, null) : new ParseException(pos, ParseException.ERROR_UNEXPECTED_CHAR, ch);
    }

    /** The characters of one value; position indexes the last of them, -1 when there are none. */
    public static final class Buffer {
        public int position = -1;
        private char[] chars = new char[32];

        public void append(char c) {
            if (++position == chars.length) {
                chars = Arrays.copyOf(chars, chars.length * 2);
            }
            chars[position] = c;
        }

        @Override
        public String toString() {
            return new String(chars, 0, position + 1);
        }
    }
}
