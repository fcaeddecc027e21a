package io.github.elvato.helmsman.net;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * The stable identifier of this server install, stored in the plugin data folder.
 */
public final class InstanceId {

	static final String FILE = "server-id.txt";

	private InstanceId() {
	}

	/**
	 * Reads the stored id, or draws a fresh random UUID and stores it when there is none, when the
	 * file cannot be read, or when it holds something that is not a UUID. A write that fails is
	 * logged and tolerated: the id still lives for this run.
	 */
	public static UUID load(Path dataFolder, Logger log) {
		Path file = dataFolder.resolve(FILE);
		try {
			if (Files.exists(file)) {
				// strip drops the line separator that the write below appends. Content that is not
				// a UUID throws IllegalArgumentException and ends in a new id that overwrites the
				// file.
				return UUID.fromString(Files.readString(file, StandardCharsets.UTF_8).strip());
			}
		} catch (IOException | IllegalArgumentException e) {
			log.warning("Could not read " + file + " (" + e.getMessage()
					+ "); making a new server id. Saved links to this server's dashboard pages stop working.");
		}
		// Reached silently when the file does not exist yet, and after the warning when reading it
		// failed.
		UUID id = UUID.randomUUID();
		try {
			// Needed on the first run, before the data folder exists.
			Files.createDirectories(dataFolder);
			Files.writeString(file, id + System.lineSeparator(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.warning("Could not save " + file + ": " + e.getMessage());
		}
		return id;
	}
}
