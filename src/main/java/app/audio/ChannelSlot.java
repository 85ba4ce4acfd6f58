package app.audio;

/** A candidate match of the lookup: the song, its distance and its window position */
public final class ChannelSlot {
	/** The song that matched */
	public SongEntry song = null;

	/** The bit distance of the match */
	public int distance = -1;

	/** The position in the song where the matched window starts */
	public int position = -1;
}
