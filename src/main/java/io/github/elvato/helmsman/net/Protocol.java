package io.github.elvato.helmsman.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * The wire shape of the protocol: one JSON object per frame, carrying a version ({@code v}),
 * a type, a fresh message id ({@code id}), a timestamp, and a type-specific {@code data} object.
 */
public final class Protocol {

	/**
	 * Sent as "v" in every envelope.
	 */
	static final int VERSION = 1;

	private Protocol() {
	}

	/** A data envelope ready to send, with a freshly generated message id. */
	public static String envelope(String type, JsonObject data) {
		JsonObject message = new JsonObject();
		message.addProperty("v", VERSION);
		message.addProperty("type", type);
		// Drawn fresh on every call, so two envelopes carrying the same data still have different
		// ids.
		message.addProperty("id", UUID.randomUUID().toString());
		// Wall-clock milliseconds since the epoch at the time the envelope is built.
		message.addProperty("ts", System.currentTimeMillis());
		message.add("data", data);
		return message.toString();
	}

	/** An optional member read as a string, or null when absent or explicit null. */
	static String optString(JsonObject data, String key) {
		JsonElement value = data.get(key);
		// Treats explicit JSON null the same as a missing key, so senders may write either one.
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}
}
