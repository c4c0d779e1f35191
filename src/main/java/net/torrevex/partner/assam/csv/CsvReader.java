package net.torrevex.partner.assam.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A very simple CSV reader.
 */
public final class CsvReader {

	private BufferedReader reader;
	private boolean hasNext = true;
	private char separator;
	private char quoteChar;
	private int skipLines;
	private boolean headerSkipped;

	public CsvReader(final Reader reader) {
		// The byte argument is never read, so both constructors act the same.
		this(reader, (byte) 0);
	}

	public CsvReader(final Reader reader, final byte b) {
		this.reader = new BufferedReader(reader);
		separator = ',';
		quoteChar = '"';
		skipLines = 0;
	}

	/**
	 * Skips skipLines lines once, before the first read. Once the end of input is reached, every
	 * later call returns null.
	 */
	private String readNextLine() throws IOException {
		if (!headerSkipped) {
			for (int i = 0; i < skipLines; i++)
				reader.readLine();
			headerSkipped = true;
		}
		final String readLine = reader.readLine();
		if (readLine == null)
			hasNext = false;
		return !hasNext ? null : readLine;
	}

	public final String[] readNext() throws IOException {
		String nextLine = readNextLine();
		// Returns null at the end of input. An empty line gives one empty token.
		if (!hasNext || (nextLine == null))
			return null;
		List<String> tokensOnThisLine = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		boolean inQuotes = false;
		// A quoted field can hold line breaks: while a quote is open, the next physical line is
		// read and joined to the token with "\n".
		do {
			if (inQuotes) {
				// continuing a quoted section, reappend newline
				sb.append("\n");
				nextLine = readNextLine();
				// The input ended inside an open quote, so the token so far is kept as it is.
				if (nextLine == null)
					break;
			}
			for (int i = 0; i < nextLine.length(); i++) {
				char c = nextLine.charAt(i);
				if (c == quoteChar) {
					// the quote may end a quoted block, or escape another
					// quote: do a 1-char lookahead
					if (inQuotes // inside quotes, so escaped quotes can occur
							&& nextLine.length() > (i + 1) // there is another character to check
							&& nextLine.charAt(i + 1) == quoteChar) { // and it is a quote too
						// two quote chars in a row are one quote char: consume
						// both, put one on the token and stay in the quoted text
						sb.append(nextLine.charAt(i + 1));
						i++;
					} else {
						// A quote is kept in the token only when it is after position 2, not next
						// to a separator and not the last character. For example, a"b stays a"b,
						// but a quote that opens or closes a field is dropped.
						inQuotes = !inQuotes;
						// keep a quote embedded in the middle of a token
						if (i > 2 // not at the beginning of the line
								&& nextLine.charAt(i - 1) != this.separator // not right after a separator
								&& nextLine.length() > (i + 1) && nextLine.charAt(i + 1) != this.separator // not right before a separator
						) {
							sb.append(c);
						}
					}
				} else if (c == separator && !inQuotes) {
					tokensOnThisLine.add(sb.toString());
					sb = new StringBuffer(); // start work on next token
				} else {
					sb.append(c);
				}
			}
		} while (inQuotes);
		// The last field has no separator after it, so it is added here. "a,b," gives three
		// tokens, the last one empty.
		tokensOnThisLine.add(sb.toString());
		return tokensOnThisLine.toArray(new String[0]);
	}
}
