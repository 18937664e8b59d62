package com.fenvetro.suit.parser;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code AddressParser} converts the compound addresses string into the {@link AddressFamily} object,
 * which contains the list of addresses.
 *
 */
public class AddressParser {
	
	private static final char SINGLE_QUOTE = '\'';
	private static final char DOUBLE_QUOTE = '"';
	
	private String text;
	private CompoundAddress address;
	
	/**
	 * A method for converting text to {@link AddressFamily} with the help of the {@link AddressParser}
	 * @param text compound addresses, being converted into the {@link AddressFamily} object
	 * @return {@link AddressFamily} object
	 */
	public AddressFamily parse(String text) throws AddressParseException {
		this.text = Objects.requireNonNull(text);
		try {
			int from = -1, to;
			boolean firstTime = true;
			AddressFamily addressFamily = new AddressFamily();
			while (from < text.length()) {
				from = text.indexOf('(', from);
				if (from != -1) {
					from++;
					to = text.indexOf(')', from);
					addressFamily.add(parseCompoundAddress(from, to));
					firstTime = false;
					from = to + 1;
				} else if (firstTime) {
					addressFamily.add(parseCompoundAddress(0, text.length()));
					from = text.length();
				} else {
					break;
				}
			}
			addressFamily.freeze();	
			return addressFamily;
		} catch (RuntimeException e) {
			throw new AddressParseException("Cannot parse text: '" + text + "'", e);
		}
	}	

	/**
	 * A method for getting {@link AddressFamily} object or default value, in case of parsing error.
	 * @param text compound addresses, being converted into the {@link AddressFamily} object
	 * @param defaultValue default value, in case of parsing error
	 * @return {@link AddressFamily} object
	 */
	@Nullable
	public AddressFamily parse(String text, @Nullable AddressFamily defaultValue) {
		try {
			return parse(text);
		} catch (AddressParseException e) {
			return defaultValue;
		}
	}

	private CompoundAddress parseCompoundAddress(int from, int to) {
		this.address = new CompoundAddress();
		int pos;
		while (from < to && Character.isWhitespace(text.charAt(from))) {
			from++;
		}
		if ((pos = text.indexOf(';', from)) != -1 && pos < to) {
			address.setLabel(parseLabel(pos + 1, to));
			to = pos;
		}
		while ((pos = text.indexOf(',', from)) != -1 && pos < to) {
			address.addAddress(parseAddress(from, pos));
			from = pos + 1;
		}
		address.addAddress(parseAddress(from, to));
		return address;
	}
	
	private String parseAddress(int from, int to) {
		int pos;
		String addr;
		if ((pos = text.indexOf('@', from)) != -1 && pos < to) {
			addr = text.substring(from, pos).trim();
			address.setDomainCode(text.substring(pos + 1, to));
		} else {
			addr = text.substring(from, to).trim();
		}
		return addr;
	}

	private String parseLabel(int from, int to) {
		int quoteStart, quoteEnd;
		if ((quoteStart = text.indexOf(SINGLE_QUOTE, from)) != -1 && quoteStart < to) {
			if ((quoteEnd = text.indexOf(SINGLE_QUOTE, ++quoteStart)) == -1 || quoteEnd >= to) {
				quoteEnd = to;
			}
		} else if ((quoteStart = text.indexOf(DOUBLE_QUOTE, from)) != -1 && quoteStart < to) {
			if ((quoteEnd = text.indexOf(DOUBLE_QUOTE, ++quoteStart)) == -1 || quoteEnd >= to) {
				quoteEnd = to;
			}
		} else {
			quoteStart = from;
			quoteEnd = to;
		}
		return text.substring(quoteStart, quoteEnd);
	}
}
