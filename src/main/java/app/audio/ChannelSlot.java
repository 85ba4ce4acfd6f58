package app.audio;

/** Set of three parameters defining a layout slot */
public final class ChannelSlot {
	/** Recieving entity for the slot */
	public SongEntry handler = null;

	/** The source channel from the data source to pick up in this slot */
	public int inputIndex = -1;

	/** The destination channel in the output buffer this slot moves to */
	public int outputIndex = -1;
}
