package com.fenvetro.suit.parser;

/**
 * An exception that indicates the parsing error.
 */
public class AddressParseException extends RuntimeException {
	private static final long serialVersionUID = 5595068407275931872L;

	/**
	 * @param message the normalized string describing the exception.
	 */
	public AddressParseException(String message) {
		super(message);
	}
	
	/**
	 * @param message the normalized string describing the exception.
	 * @param cause the exception that caused this parsing exception to be raised.
	 */
	public AddressParseException(String message, Throwable cause) {
		super(message, cause);
	}

}
