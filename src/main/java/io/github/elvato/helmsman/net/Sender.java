package io.github.elvato.helmsman.net;

import com.google.gson.JsonObject;

import java.util.function.Supplier;

/**
 * The outbound side of the channel.
 */
public interface Sender {

	/**
	 * Sends a frame of {@code type} whose data {@code build} supplies.
	 */
	void send(String type, Supplier<JsonObject> build);
}
