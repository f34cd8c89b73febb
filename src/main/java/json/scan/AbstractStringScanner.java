/*
 * Reads a quoted string token from the input of the JsonScanner this object must be, and stores
 * the text in that scanner's value field. scanString expects ch and pos to be on the opening
 * quote. It first looks for the next matching quote with indexOf. If the text between the quotes
 * has no backslash, it checks that text for control characters and takes the substring as is. If
 * it has a backslash, it steps through the characters with next() and decodes escapes into buffer.
 */
package json.scan;

import net.minidev.json.parser.ParseException;

public abstract class AbstractStringScanner extends AbstractScanner{

    public int errorOffset;

    public AbstractStringScanner(int errorOffset) {
        super(errorOffset);
    }

    /**
     * Scan string token.
     *
     * @throws ParseException
     */
    @Override
    public void scanString() throws ParseException {
        // Outside strict mode, a single-quoted string needs allowSingleQuotes, and is then read up
        // to its closing quote like any other.
        if (!strict
                && this.ch == '\'') {
            if (!allowSingleQuotes) {
                throw new ParseException(this.pos, ParseException.ERROR_UNEXPECTED_CHAR, this.ch);
            }
        }

        // Either quote character can open the string, and only the same character can close it.
        char quoteChar = this.ch;

        int start = this.pos + 1; // skip the opening quote
        JsonScanner scanner = (JsonScanner) this;
        // This match may be an escaped quote. That does no harm, because the backslash in the
        // slice sends scanning to the decoding loop, which starts again from the opening quote.
        int closingQuote = scanner.input.indexOf(quoteChar, start);
        if (closingQuote == -1) {
            throw new ParseException(scanner.input.length(), ParseException.ERROR_UNEXPECTED_EOF, null);
        }
        scanner.value = scanner.input.substring(this.pos + 1, closingQuote);
        if(scanner.value.indexOf('\\') != -1){
            buffer.position = -1;
        }else{
            if (!allowUnescapedControl) {
                for (int i = 0, length = scanner.value.length(); i < length; i++) {
                    char c = scanner.value.charAt(i);
                    if (c >= 0) {
                        if( c<=31){
                            // The value starts one character after the opening quote, so pos + 1 +
                            // i gives the offset in the input. For example, with the quote at 10
                            // and a bad character at i = 2, the error reports 13.
                            throw new ParseException(this.pos + 1 + i, ParseException.ERROR_UNEXPECTED_CHAR, c);
                        }else if(c == 127){
                            throw new ParseException(this.pos + 1 + i, ParseException.ERROR_UNEXPECTED_CHAR, c);
                        }
                    }
                }
            }
            // Setting pos to the closing quote lets next() carry scanning on after the token.
            this.pos = closingQuote;
            next();
            return;
        }

        for (; ; ) {
            next();
            // A quote of the other kind does not end the string and is kept as text, for example '
            // inside "it's".
            if (this.ch == '"' || this.ch == '\'') {
                if (quoteChar == this.ch) {
                    break;
                }
            }

            if (this.ch == '\\') {
                next();

                switch (this.ch) {
                    case 'u':
                        buffer.append(readHexEscape(4));
                        break;
                    case 'b':
                        buffer.append('\b');
                        break;
                    case 'f':
                        buffer.append('\f');
                        break;
                    case 'n':
                        buffer.append('\n');
                        break;
                    case 'r':
                        buffer.append('\r');
                        break;
                    case 'x':
                        buffer.append(readHexEscape(2));
                        break;
                    case '"':
                        buffer.append('"');
                        break;
                    case '\'':
                        buffer.append('\'');
                        break;
                    case 't':
                        buffer.append('\t');
                        break;
                    case '\\':
                        buffer.append('\\');
                        break;
                    case '/':
                        buffer.append('/');
                        break;
                    default:
                        break;
                }
                continue;
            }

            switch (this.ch) {
                case EOI:
                    // The input ran out before the matching quote, so the string is unterminated.
                    throw new ParseException(this.pos - 1, ParseException.ERROR_UNEXPECTED_EOF, null);
                default:
                    if (this.ch <= '\u001F' || this.ch == '\u007F') {
                        // unescaped control characters are kept when allowed
                        if (!allowUnescapedControl) {
                            throw new ParseException(this.pos, ParseException.ERROR_UNEXPECTED_CHAR, this.ch);
                        }
                        buffer.append(this.ch);
                    } else {
                        buffer.append(this.ch);
                    }
            }
        }

        next();

        // Here value holds the decoded text in place of the raw substring the fast path stored.
        scanner.value = buffer.toString();
    }

    public void setValueRange(int start, int pos){
        JsonScanner scanner = (JsonScanner) this;
        // The end index is exclusive. For input "a: 12 ," with start 2 and pos 6, the substring is
        // " 12 ", which trims to "12".
        scanner.value = scanner.input.substring(start, pos);
        scanner.value = scanner.value.trim();
    }
}
