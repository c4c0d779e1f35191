package net.torrevex.partner.assam.inappbilling;

/**
 * The store's answer to a billing call: its response code (0 = OK) and a message.
 */
public final class BillingResult {

	final int response;
	final String message;

	BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public final boolean isSuccess() {
		return response == 0;
	}

	@Override
	public final String toString() {
		return "BillingResult: " + message + " (response: " + response + ")";
	}
}
