package ch.torsatec.mdc.reporting.scale;

/**
 * State of the connection to a Bluetooth scale. The ordinal travels as "stateId" in the
 * ch.torsatec.mdc.reporting.Scale.state broadcast, so the order must not change.
 */
public enum ConnectionState {
	DISCONNECTED("disconnected"),
	CONNECTING("connecting"),
	CONNECTED("connected"),
	CONFIGURATION_ERROR("configuration error"),
	COMMUNICATION_ERROR("communication error");

	private final String text;

	ConnectionState(String text) {
		this.text = text;
	}

	/** A short text for logs. */
	public String getText() {
		return text;
	}
}
