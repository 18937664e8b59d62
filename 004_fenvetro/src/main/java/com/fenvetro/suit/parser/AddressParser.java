/*
 * Splits raw text into an AddressFamily of CompoundAddress entries: parse finds each parenthesized
 * group, or takes the whole text if there is none, and parseCompoundAddress splits a group into
 * comma-separated addresses plus an optional label after ';'. The text and address fields hold the
 * input and the compound being built, so the helpers only work inside a parse call and one
 * instance cannot parse two texts at once.
 */
package com.fenvetro.suit.parser;

public class AddressParser {

	private static final char SINGLE_QUOTE = '\'';
	private static final char DOUBLE_QUOTE = '"';
	
	private String text;

	private CompoundAddress address;
	
	/**
	 * Parse a raw address.
	 * 
	 * @param text - text to be parsed.
	 * 
	 * @return an address family.
	 */
	public AddressFamily parse(String text) {
		int from = -1;
		boolean firstTime = true;
		this.text = text;
		AddressFamily addressFamily = new AddressFamily();
		// Example: "(a, b@x; 'Lbl')" gives one compound with addresses a and b, domain code x and
		// label Lbl; "a, b" without parentheses gives one compound with both addresses.
		while (from < text.length()) {
			from = text.indexOf('(', from);
			if (from != -1) {
				int to;
				from ++;
				to = text.indexOf(')', from);
				addressFamily.add(parseCompoundAddress(from, to));
				firstTime = false;
				from = to + 1;
			} else {
				if (firstTime) {
					addressFamily.add(parseCompoundAddress(0, text.length()));	
					from = text.length();
				} else {
					break;
				}
			}
		}
		addressFamily.freeze();
		return addressFamily;
	}

	private CompoundAddress parseCompoundAddress(int from, int to) {
		int pos;
		
		address = new CompoundAddress();
		for ( ; from < to && Character.isWhitespace(text.charAt(from)); from++);
		
		// The label is cut off first, so commas inside it are not split by the loop below.
		pos = text.indexOf(';', from);
		if (pos != -1 && pos < to) {
			address.setLabel(parseLabel(pos + 1, to));
			to = pos;
		}
		
		pos = text.indexOf(',', from);
		while (pos != -1 && pos < to) {
			address.addAddress(parseAddress(from, pos));
			from = pos + 1;
			pos = text.indexOf(',', from);
		}
		address.addAddress(parseAddress(from, to));
		return address;
	}

	private String parseAddress(int from, int to) {
		int pos;
		
		String addr;	
		pos = text.indexOf('@', from);
		if (pos != -1 && pos < to) {
			addr = text.substring(from, pos).trim();
			// The domain part is not trimmed, unlike the address before '@'.
			address.setDomainCode(text.substring(pos + 1, to));
		} else {
			addr = text.substring(from, to).trim();
		}
		return addr;
	}

	private String parseLabel(int from, int to) {
		int qFrom, qTo;
		
		qTo = to;
		qFrom = text.indexOf(SINGLE_QUOTE, from);
		if (qFrom != -1 && qFrom < to) {
			qFrom++;
			qTo = text.indexOf(SINGLE_QUOTE, qFrom);
			if (qTo == -1 || qTo >= to) {
				qTo = to;
			}
		} else {
			qFrom = text.indexOf(DOUBLE_QUOTE, from);
			if (qFrom != -1 && qFrom < to) {
				qFrom++;
				qTo = text.indexOf(DOUBLE_QUOTE, qFrom);
				if (qTo == -1 || qTo >= to) {
					qTo = to;
				}
			} else {
				// An unquoted label is returned as is, surrounding spaces included; a missing
				// closing quote takes the label to the group's end.
				qFrom = from;
			}
		}
		return text.substring(qFrom, qTo);
	}
	
}
