/*
 * Contract for HTTP calls taking a URL, optionally name-value parameters, and returning the reply
 * body as text.
 */
package net.torrevex.partner.assam.network;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public abstract class RequestClient {
	public abstract String getWithParams(String url, ArrayList<NameValuePair> params);
	public abstract String get(String url);
	public abstract String post(String url, ArrayList<NameValuePair> postParameters);
}
