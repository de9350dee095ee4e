package com.lorlavel.tplib.model.voice;

import android.net.Uri;
import android.text.TextUtils;

import com.lorlavel.tplib.util.voice.VoiceUtils;

/**
 * The party of a SIP address such as {@code "Name" <sip:user@domain>}: its display name and user name
 * (empty when the address has none).
 */
public class SipContact {
	public String displayName = "";
	public String username = "";

	public static SipContact parse(String address) {
		SipContact contact = new SipContact();
		if (TextUtils.isEmpty(address)) {
			return contact;
		}

		String uri = address.trim();
		int open = uri.indexOf('<');
		if (open >= 0) {
			String name = uri.substring(0, open).trim();
			if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1);
			}
			contact.displayName = Uri.decode(name);

			int close = uri.indexOf('>', open);
			uri = uri.substring(open + 1, close < 0 ? uri.length() : close);
		}

		if (uri.startsWith(VoiceUtils.PROTOCOL_SIP + ":") || uri.startsWith(VoiceUtils.PROTOCOL_SIPS + ":")) {
			uri = uri.substring(uri.indexOf(':') + 1);
		}
		int at = uri.indexOf('@');
		if (at >= 0) {
			uri = uri.substring(0, at);
		}
		contact.username = Uri.decode(uri);

		return contact;
	}
}
