/*
 * Checked exception for application errors, built with or without a detail message.
 */
package net.torrevex.partner.assam;

@SuppressWarnings("serial")
public final class AppException extends Exception {

	public AppException() {
	}

	public AppException(String detailMessage) {
		super(detailMessage);
	}
}
