package app.audio;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import app.util.ChainedHashMap;
import app.util.Config;

/**
 * Holds the static lookup index of song fingerprints and, per instance,
 * matches the fingerprints extracted from incoming audio against it.
 * Found and lost matches are reported as messages.
 */
public final class LookupIndex extends BackgroundTask {

    private final FingerprintExtractor extractor;

    /**
     * The default 2867 equals setThreshold(0.65): (1 - 0.65) * 8192 = 2867.
     */
    private int threshold;                // maximum summed bit difference for a match
    /**
     * Each frame is looked up under 2^toggleCount hash variants. 0 means only the exact hash.
     */
    private int toggleCount = 0;          // number of mask bits toggled to compute hash variants
    /**
     * Indexed by one byte (0..255) of the XOR of two hashes. matchWindows sums four lookups per
     * frame as its distance.
     */
    private static final int[] bitCounts = {
        0, 1, 1, 2, 1, 2, 2, 3,
        1, 2, 2, 3, 2, 3, 3, 4,
        1, 2, 2, 3, 2, 3, 3, 4,
        2, 3, 3, 4, 3, 4, 4, 5,
        1, 2, 2, 3, 2, 3, 3, 4,
        2, 3, 3, 4, 3, 4, 4, 5,
        2, 3, 3, 4, 3, 4, 4, 5,
        3, 4, 4, 5, 4, 5, 5, 6,
        1, 2, 2, 3, 2, 3, 3, 4,
        2, 3, 3, 4, 3, 4, 4, 5,
        2, 3, 3, 4, 3, 4, 4, 5,
        3, 4, 4, 5, 4, 5, 5, 6,
        2, 3, 3, 4, 3, 4, 4, 5,
        3, 4, 4, 5, 4, 5, 5, 6,
        3, 4, 4, 5, 4, 5, 5, 6,
        4, 5, 5, 6, 5, 6, 6, 7,
        1, 2, 2, 3, 2, 3, 3, 4,
        2, 3, 3, 4, 3, 4, 4, 5,
        2, 3, 3, 4, 3, 4, 4, 5,
        3, 4, 4, 5, 4, 5, 5, 6,
        2, 3, 3, 4, 3, 4, 4, 5,
        3, 4, 4, 5, 4, 5, 5, 6,
        3, 4, 4, 5, 4, 5, 5, 6,
        4, 5, 5, 6, 5, 6, 6, 7,
        2, 3, 3, 4, 3, 4, 4, 5,
        3, 4, 4, 5, 4, 5, 5, 6,
        3, 4, 4, 5, 4, 5, 5, 6,
        4, 5, 5, 6, 5, 6, 6, 7,
        3, 4, 4, 5, 4, 5, 5, 6,
        4, 5, 5, 6, 5, 6, 6, 7,
        4, 5, 5, 6, 5, 6, 6, 7,
        5, 6, 6, 7, 6, 7, 7, 8
    };

    private int[] toggleHashes;     // computed toggle hashes of the current input
    private static SearchPath[] searchPaths = new SearchPath[0];
 // directories configured for lookup
    private ChannelSlot[] candidates = {new ChannelSlot(), new ChannelSlot()};
 // match candidates of the last lookup
    private final SongEntry[] bestMatches = new SongEntry[3];
 // references to the last matches, for suppressing double messages
    private int lastMatchCount = 0;   // how many matches we had last time

    /**
     * Both hold 256 frames, the length of the lookup window. snapshot holds references to the same
     * frame objects in oldest-first order.
     */
    private final FingerprintFrame[] ring, snapshot;
 // ring buffer of fingerprint frames and its ordered copy used for lookup
    private int ringPos = 0, countdown = 0;
 // ring buffer write position and frames left until the next lookup
    private final int snapshotInterval;

    /**
     * Static, so one index is shared by all instances. Slots emptied by removeEntry stay null
     * until addEntry reuses them.
     */
    private static SongEntry[] entries = new SongEntry[0];
 // this array holds meta data of the lookup map
    private static int entryCount = 0,       // how many entries the map holds
                    nextFreeSlot = 0;        // searching start for the next add operation
    /**
     * Posting arrays are always replaced by a new copy and never changed in place. A reader may
     * therefore keep iterating an array fetched under the read lock after releasing it.
     */
    private static final ChainedHashMap postings = new ChainedHashMap();
 // maps each hash to values holding the index into 'entries' (above bit 17)
 // and the position of the hash in that entry (low 17 bits)

    private static final ReentrantReadWriteLock indexLock = new ReentrantReadWriteLock();  // guards lookup structure

    /**
     * Just sets a new search paths array, for use globally.
     * @param array  the SearchPaths
     */
    public static final void setSearchPaths (final SearchPath[] array) {
        // Stores the caller's array itself, so later changes to it are seen by every instance.
        searchPaths = array;
    }

    /**
     * Gets the searchPaths array.
     * @return the current search paths
     */
    public static final SearchPath[] getSearchPaths () {
        return searchPaths;
    }

    /**
     * Gets the entry count of the lookup map.
     * @return the number of entries the lookup map holds
     */
    public static final int getEntryCount () {
        return entryCount;
    }

    /**
     * Searches the map for the track(s) with a matching
     * name prefix. Is not optimized for speed, just a dumb iterator.
     *
     * @param prefixName the possible track names looked for
     * @return an array of SongEntrys with matching names (may be empty)
     */
    public static final SongEntry[] findByPrefix (final String prefixName) {
        // An empty prefix matches every entry. Results follow slot order.
        SongEntry[] list = {};
        for (SongEntry song: entries) {
            if (song != null) {
                if (song.sortKey.startsWith(prefixName)) {
                    list = Arrays.copyOf(list, list.length + 1);
                    list[list.length - 1] = song;
                }
            }
        }
        return list;
    }

    /**
     * Writes a SongEntry to the lookup map and adds its hashes,
     * without the leading and trailing zero hashes, to the postings.
     *
     * @param songID  the index to write, it must be empty
     * @param song the entry to store
     */
    private static final void storeEntry (final int songID, final SongEntry song) {
        entries[songID] = song;
        entryCount++;
        // Position 1000 of entry 3 is stored as (3 << 17) + 1000 = 394216.
        final int shiftedId = songID << 17;
        final int[] list = song.hashes;
        int startHashIndex = 0;
        // Leading and trailing zero hashes are not posted. An entry needs at least one non-zero
        // hash, or these scans run off the array.
        while (list[startHashIndex] == 0)
            startHashIndex++;
        int endHashIndex = list.length - 1;
        while (list[endHashIndex] == 0)
            endHashIndex--;
        // Positions above 131071 do not fit the low 17 bits and are not posted.
        endHashIndex = Math.min(endHashIndex, (1 << 17) - 1);
        int hash;
        int[] slice;
        final ReentrantReadWriteLock rwl = LookupIndex.indexLock;
        for (int index = startHashIndex; index <= endHashIndex; index++) {
            hash = list[index];
            slice = (int[])postings.get(hash);
            if (slice == null)  slice = new int[]{};
            // A new array every time. See postings.
            slice = Arrays.copyOf(slice, slice.length + 1);
            slice[slice.length - 1] = shiftedId + index;
            try {
                rwl.writeLock().lock();
                postings.put(hash, slice);
            }
            finally {
                rwl.writeLock().unlock();
            }
        }
    }

    /**
     * Adds a song to the lookup map, into the first free slot from
     * the last search start or else into a new slot at the end.
     *
     * @param song   the track metadata as SongEntry
     * @return -2 when the song has fewer than 256 hashes, -1 when the map is full, else 0 on success
     */
    public static final int addEntry (final SongEntry song)  {
        // A shorter entry could never hold the full 256-frame window that matchWindows compares.
        if (song.hashes.length < 256) return -2;
        // Slots below nextFreeSlot are known to be filled, so the search starts there.
        for (int index = nextFreeSlot; index < entries.length; index++) {
            if (entries[index] == null) {
                storeEntry(index, song);
                nextFreeSlot = index + 1;
                return 0;                                                  // 0 means fine
            }
        }
        final int maxSize = 1 << 15;                            // entry indexes are stored above bit 17
        // 15 bits of entry index plus 17 bits of position fill a 32-bit int.
        if (entries.length < maxSize) {
            entries = Arrays.copyOf(entries, entries.length + 1);  // just add a new entry
            storeEntry(entries.length - 1, song);
            nextFreeSlot = entries.length;                                       // start after next time
            return 0;                                                  // 0 means fine
        }
        return -1;                                                     // full, -1 means error
    }

    /**
     * Removes a song from the lookup map, removes its references from the
     * postings and frees its slot for the next add operation.
     *
     * @param song   the track metadata as SongEntry
     */
    public static final void removeEntry (final SongEntry song)  {
        int songID;
        int[] list;
        int[] newList;
        int counter;
        for (int index = 0; index < entries.length; index++) {
            // Matches by identity, not by key. Removing an entry that is not in the map does
            // nothing.
            if (entries[index] != null && entries[index] == song) {
                list = song.hashes;
                int hashIndex = list.length - 1;
                do {
                    final int hash = list[hashIndex];
                    final int[] slice = (int[])postings.get(hash);
                    if (slice != null) {
                        newList = Arrays.copyOf(slice, slice.length);
                        // drop all references to this entry
                        counter = newList.length;
                        // Scanning from the end means each shift moves only values already
                        // checked. The stale copies left at the tail are cut off by counter.
                        for (int listIndex = newList.length - 1; listIndex >= 0; listIndex--) {
                            songID = newList[listIndex] >>> 17;
                            if (songID == index) {
                                if (listIndex + 1 < newList.length) { // there is more after, not last
                                    System.arraycopy(newList, listIndex + 1, newList, listIndex, newList.length - listIndex - 1);
                                }
                                counter--;
                            }
                        }
                        // The key is dropped entirely when no references remain, so get returns
                        // null rather than an empty array.
                        if (counter > 0) {
                            newList = Arrays.copyOf(newList, counter);
                            try {
                                LookupIndex.indexLock.writeLock().lock();
                                postings.put(hash, newList);
                            }
                            finally {
                                LookupIndex.indexLock.writeLock().unlock();
                            }
                        } else {
                            try {
                                LookupIndex.indexLock.writeLock().lock();
                                postings.remove(hash);
                            }
                            finally {
                                LookupIndex.indexLock.writeLock().unlock();
                            }
                        }
                    }
                    hashIndex--;
                } while (hashIndex >= 0);
                entries[index] = null;
                entryCount--;
                // Keeps the add search from skipping this freed slot.
                if (index < nextFreeSlot) nextFreeSlot = index;

            }
        }

    }

    /**
     * Constructor.
     *
     * @param name the task name passed to the base task
     * @param sampleRate the actual sample rate of the audio
     */
    public LookupIndex (final String name, final int sampleRate) {
        super(name);
        extractor = new FingerprintExtractor(true, false);
        extractor.setSampleRate(sampleRate);
        ring = new FingerprintFrame[256];
        for (int index = 0; index < ring.length; index++) {
            ring[index] = new FingerprintFrame(true);
        }
        snapshot = new FingerprintFrame[256];
        // A lookup every second of frames, capped at 256 so it runs at least once per turn of the ring.
        snapshotInterval = Math.min (extractor.millisToIndex(1000), snapshot.length);
        toggleHashes = new int[1 << toggleCount];
        threshold = 2867;
    }

    @Override
    public String getLabel() {
        return "Lookup-" + name;
    }

    /**
     * This gets the lookup paths from the "Lookup" configuration,
     * keeping each existing directory of a key starting with "Path" once.
     */
    public static final void loadSearchPaths () {
        final Config config = Config.load ("Lookup");
        final ArrayList<File> list = new ArrayList<>();
        for (Enumeration keys = config.keys(); keys.hasMoreElements();) {
            final String key = (String)keys.nextElement();
            if (key.startsWith("Path")) {
                final String pathString = config.getString (key, "");
                if (!pathString.isEmpty()) {
                    final File path = new File(pathString);
                    if (path.isDirectory()) {
                        // File.equals compares path strings, not canonical paths, so one directory
                        // spelled two ways is kept twice.
                        if (!list.contains(path)) {
                            list.add(path);
                        }
                    }
                }
            }
        }
        final SearchPath[] value = new SearchPath[list.size()];
        for (int index = 0; index < value.length; index++) {
            // Every configured path is stored with localOnly false.
            value[index] = new SearchPath(false, list.get(index).getPath());
        }
        searchPaths = value;
    }

    /**
     * Sets the threshold at which a fingerprint is accepted as match.
     *
     * @param newThreshold  the new value from 0 to 1
     */
    public final void setThreshold (final float newThreshold) {
        // Maps 0..1 onto the distance scale of 256 frames × 32 bits = 8192, and higher values are
        // stricter. 1 gives 0, and nothing can match because the test is distance < threshold.
        // 0.65 gives 2867.
        threshold = (int)((1.0f - newThreshold) * 8192.0f);
        logger.log (1, getLabel(), "setThreshold", "MsgThreshold1", Float.toString(newThreshold));
            notifyEvent (4);
    }

    public final float getThreshold () {
        // Inverse of setThreshold, up to the truncation to int.
        return 1.0f - threshold / 8192.0f;
    }

    /**
     * Sets the toggle count from UI, intended for testing.
     * @param newToggleCount the new number of toggle hash bits to store
     */
    public final void setToggleCount (final int newToggleCount) {
        // Counts outside the spinner's 0..8 are ignored, but the message and state update still go
        // out. Each added bit doubles the lookups per frame: 4 gives 16.
        if (newToggleCount >= 0 && newToggleCount <= 8) {
            if (this.toggleCount != newToggleCount) {
                this.toggleCount = newToggleCount;
                toggleHashes = new int[1 << toggleCount];
            }
        }
        logger.log (1, getLabel(), "setBitToggleCount", "MsgToggle1", Integer.toString(newToggleCount));
        notifyEvent (5);
    }

    public final int getToggleCount () {
        return toggleCount;
    }

    /**
     * Computes the hash variants of a frame: for each index the hash is
     * XORed with the masks selected by the set bits of that index, so
     * the first entry is the unchanged hash.
     *
     * @param fingerprint  the container of the fingerprint to check
     */
    private final void computeToggleHashes (final FingerprintFrame fingerprint) {
        // Index 0 has no bits set, so it is the exact hash.
        toggleHashes[0] = fingerprint.hash;
        for (int index = 1; index < toggleHashes.length; index++) {
            int editHash = fingerprint.hash;
            int bitHash = index;
            int maskIndex = 0;
            // Index 5 (binary 101) gives hash ^ masks[0] ^ masks[2]. Only masks 0..toggleCount-1
            // are used.
            do {
                if ((bitHash & 1) != 0) {
                    editHash ^= fingerprint.masks[maskIndex];
                }
                maskIndex++;
                bitHash >>= 1;
            } while (bitHash > 0);
            toggleHashes[index] = editHash;
        }
    }

    /**
     * This compares the hashes of the given frames with the hashes
     * of entries in the lookup index. For each hit the summed bit
     * differences over all frames are computed; entries below the
     * threshold become candidates, one per entry with its best distance.
     *
     * @param   frames  the recent frames, oldest first
     * @return  the number of candidates found
     */
    public final int matchWindows (final FingerprintFrame[] frames) {
        final ReentrantReadWriteLock rwl = LookupIndex.indexLock;
        int matchCount = 0, hit; // hit is the entry index of a posting
        int[] hits;
        SongEntry song;
        FingerprintFrame frame;
        int position, frameIndex;
        // Walks the frames newest to oldest, and every hit is scored over the whole window.
        int inputIndex = frames.length;
        do {
            inputIndex--;
            frame = frames[inputIndex];
            computeToggleHashes(frame);
            int distance, hashIndex = 0;
            int hash;
            do {
                try {
                    rwl.readLock().lock();
                    hits = (int[])postings.get(toggleHashes[hashIndex]);
                } finally {
                    rwl.readLock().unlock();
                }
                if (hits != null) {
                    for (int arrIndex: hits) {
                        // Unsigned shift, because entry ids from 16384 up set the sign bit.
                        hit = arrIndex >>> 17;
                        song = entries[hit];
                        hash = arrIndex & 0x1ffff;
                        // hash now holds the entry position of this frame. Aligning frame
                        // inputIndex there puts the oldest frame at hash - inputIndex, which must
                        // not be negative. A slot removed since hits was fetched is null and skipped.
                        if (song != null && hash >= inputIndex) {  // the entry must have room for the frames before this one
                            // One past the aligned end. With 256 frames, inputIndex 255 and entry
                            // position 300, this gives 301, and the loop below ends at 45, where
                            // the oldest frame lines up.
                            position = hash + (frames.length - inputIndex);
                            if (position <= song.hashes.length) {
                                // at first we compute the summed bit differences
                                distance = 0;
                                frameIndex = frames.length;
                                do {
                                    frameIndex--;
                                    frame = frames[frameIndex];
                                    hash = frame.hash;
                                    position--;
                                    hash ^= song.hashes[position];
                                    distance += bitCounts[hash & 0xff];
                                    // The arithmetic shift does no harm, since only the low byte
                                    // is used each time.
                                    hash >>= 8;
                                    distance += bitCounts[hash & 0xff];
                                    hash >>= 8;
                                    distance += bitCounts[hash & 0xff];
                                    hash >>= 8;
                                    distance += bitCounts[hash & 0xff];
                                } while (frameIndex > 0);
                                if (distance < threshold) {
                                    // new sum of distances matches, we have a candidate
                                    // if the entry already has a candidate we look if the last is better
                                    frameIndex = 0;
                                    boolean newSlot = true;
                                    while (frameIndex < matchCount) {
                                        final ChannelSlot match = candidates[frameIndex];
                                        frameIndex++;
                                        if (match.song == song) {
                                            // only one candidate for the current song is allowed
                                            newSlot = false;
                                            // replace if this one is better
                                            if (distance < match.distance) {
                                                // Strict less-than keeps the first of equal
                                                // distances.
                                                match.distance = distance;
                                                match.position = position;
                                            }
                                            break;
                                        }
                                    }
                                    if (newSlot) {
                                        // manage the number of elements in the match array
                                        if (matchCount >= candidates.length) {
                                            // The array grows one slot at a time and never
                                            // shrinks. Slots past matchCount hold data from
                                            // earlier lookups.
                                            candidates = Arrays.copyOf(candidates, matchCount + 1);
                                            candidates[matchCount] = new ChannelSlot();
                                        }
                                        final ChannelSlot match = candidates[matchCount];
                                        matchCount++;
                                        match.song = song;
                                        match.distance = distance;
                                        match.position = position;
                                    }
                                }
                            }
                        }
                    }
                }
                hashIndex++;
            } while (hashIndex < toggleHashes.length);
        } while (inputIndex > 0);
        return matchCount;
    }

    /**
     * Forgets the candidates of the last lookup, so a new run starts with none.
     */
    private final void clearMatches () {
        for (final ChannelSlot slot : candidates) {
            slot.song = null;
            slot.distance = -1;
            slot.position = -1;
        }
        lastMatchCount = 0;
    }

    /**
     * When enabled the frames and the extractor are reset.
     * When disabled the last matches are cleared.
     *
     * @param state if true, this is set enabled
     */
    public final void setEnabled (final boolean state) {
        if (state) {
            // The first lookup waits for 256 new frames, so the whole ring holds data from this
            // run.
            countdown = snapshot.length;
            ringPos = 0;
            for (FingerprintFrame frame: ring) {
                frame.hash = 0;
                for (int maskIndex = 0; maskIndex < 32; maskIndex++) {
                    // Mask i is reset to flip only bit i.
                    frame.masks[maskIndex] = 1 << maskIndex;
                }
            }
            extractor.reset();
            extractor.setFingerprint(ring[ringPos]);
            // No count yet, so the first lookup reports found or not found.
            lastMatchCount = -1;
        }
        enabled = state;
        logger.log (1, getLabel(), "setState", state ? "MsgOn" : "MsgOff");
        if (!state) {
            for (int index = 0; index < bestMatches.length; index++) {
                bestMatches[index] = null;
            }
            clearMatches();
        }
        notifyEvent (state ? 1 : 0);
    }

    /**
     * Sorts candidates from position 'from' to 'to-1' by ascending
     * distance (insertion sort).
     *
     * @param arr array of candidates
     * @param from lower bounds of the  part
     * @param to upper bounds of the  part
     */
    private static final void sortCandidates (final ChannelSlot[] arr, final int from, final int to) {
        for (int index = from + 1; index < to; index++) {
            final ChannelSlot editSlot = arr[index];
            int editIndex = index;
            // Strict > keeps equal distances in discovery order.
            while ((editIndex > from) && (arr[editIndex - 1].distance > editSlot.distance)) {
                arr[editIndex] = arr[editIndex - 1];
                editIndex--;
            }
            arr[editIndex] = editSlot;
        }
    }

    /**
     * Feeds the mixed stereo samples to the fingerprint extractor.
     * Each completed frame advances the ring buffer; at every snapshot
     * interval the recent frames are looked up in the index, and
     * found or lost matches are reported as messages.
     *
     * @param samples the interleaved stereo input samples
     * @param length  how many samples from the input are used
     */
    public final void processSamples (final short[] samples, final int length) {
        if (!enabled) return;
        int inputIndex = 0;
        do {
            // Two shorts sum to between -65536 and 65534, which fits an int. Reads a pair per pass
            // and runs at least once, so length must be even and at least 2.
            final int value = samples[inputIndex++] + samples[inputIndex++];  // mix L and R channels
            if (extractor.feedSample(value) != null) {
                // a frame is complete, continue with the next one of the ring buffer
                ringPos++;
                if (ringPos >= snapshot.length)
                    ringPos = 0;
                // ring[ringPos] is now the next frame to fill. Its current content is the
                // oldest, so the ordered copy below starts there.
                extractor.setFingerprint(ring[ringPos]);
                countdown--;
                if (countdown <= 0) {
                    countdown = snapshotInterval;
                    // copy the ring buffer in order, oldest frame first
                    final int partOneLength = ring.length - ringPos;
                    System.arraycopy(ring, ringPos, snapshot, 0, partOneLength);
                    System.arraycopy(ring, 0, snapshot, partOneLength, ring.length - partOneLength);
                    final int matchCount = matchWindows(snapshot);
                    int missCount = lastMatchCount - matchCount;
                    // Same as missCount != 0: true exactly when the number of candidates changed.
                    boolean doReport = (missCount | missCount >>> 31) != 0;  // != to our last value
                    lastMatchCount = matchCount;
                    int slot;
                    if (matchCount == 0) {
                        if (doReport) {
                            // NotFound is reported only on the change to zero, not on every empty
                            // lookup.
                            slot = bestMatches.length;
                            while (slot > matchCount) {
                                bestMatches[--slot] = null;
                            }
                            logger.log (1, getLabel(), "process", "LU.NotFound");
                        }
                    } else {
                        final ChannelSlot[] matches = candidates;
                        sortCandidates(matches, 0, matchCount);
                        // At most the two best candidates are tracked and reported. The third slot
                        // of bestMatches is always cleared here.
                        missCount = matchCount < 2 ? matchCount : 2;
                        slot = bestMatches.length;
                        while (slot > missCount) {
                            bestMatches[--slot] = null;
                        }
                        do {
                            // report only when the best matches changed
                            slot--;
                            // Compares by identity. Any change in the top two forces a report even
                            // when the count is unchanged.
                            if (bestMatches[slot] != matches[slot].song) {
                                doReport = true;
                                bestMatches[slot] = matches[slot].song;
                            }
                        } while (slot > 0);
                        if (doReport){
                            // slot is 0 here, so this reports from the best distance up to the
                            // tracked count, with each distance and window start.
                            do {
                                final ChannelSlot match = matches[slot];
                                logger.log (1, getLabel(), "process", "LU.Found3",
                                new String[] {
                                    match.song.displayName,
                                    Integer.toString(match.distance),
                                    Integer.toString(match.position)
                                });
                                slot++;
                            } while (slot < missCount);
                        }
                    }
                }
            }
        } while (inputIndex < length);
    }
}
