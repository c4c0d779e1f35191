package net.torrevex.partner.assam.account;

/**
 * back press handler
 */
public interface BackPressHandler {
	/**
	 * Implemented by screens that handle their own back press.
	 */
	void onBackPressed();
}
