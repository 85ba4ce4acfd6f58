/*
 * Builds and maintains a cache of .afp fingerprint files and the lookup index loaded from them, as
 * a background task that is stopped through the shared running flag. makeAll decodes each audio
 * file, mixes it to mono, resamples it to the extractor's rate and writes every frame hash through
 * HashWriter, while removeExcess deletes cache files whose audio is gone. synchronize merges the
 * sorted cache listing with the index entries under that path, loading new files with addFile and
 * dropping stale entries; unload drops them all. Progress goes out through currentIndex,
 * currentName and notifyEvent.
 */
package app.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import audio.encoder.HashWriter;
import gui.Messages;
import app.util.FileUtils;

public final class FpMaker extends BackgroundTask  {
	private String currentName = null;
	/**
	 * Holds the item total right after beginProgress, then the index of the item being processed.
	 */
	private int currentIndex = 0;
	
	/**
	 * Built without band sorting and with its own frame; its sample rate, fixed in the
	 * constructor, sets the header rates that addFile checks.
	 */
	private final FingerprintExtractor fingerprinter;
	private final Resampler resampler = new Resampler(100);

	/**
	 * Keeps the full audio name, so song.mp3 maps to cacheDir + separator + song.mp3.afp, which
	 * toAudioPath turns back into song.mp3.
	 */
	public static final String toAfpPath(String name, String dir) { return dir + File.separator + name+".afp"; }
	/**
	 * afpName must end in .afp, as the last four characters are cut off unchecked.
	 */
	public static final String toAudioPath(String dir, String afpName) { return dir + File.separator + afpName.substring(0, afpName.length()-".afp".length()); }
	
	public FpMaker(String name, int sampleRate) {
		super(name);
		fingerprinter = new FingerprintExtractor(false,true);
		fingerprinter.setSampleRate(sampleRate);
		running = true;
	}

	public String getThreadName() { return "FpMaker-"+name; }
	
	public final int getCurrentIndex() { return currentIndex; }
	public final String getCurrentName() { return currentName; }
	/**
	 * Only clears running, which the loops of every operation test; each operation sets running
	 * true again when it starts, so a stop takes effect only while one is in progress.
	 */
	public final void requestStop() { running = false; logger.log(1,getThreadName(),"stop","FM.Stop"); }

	/**
	 * Works in whole MB: with 512 MB max, 400 MB used and an 80 MB file, 512 - 400 - 80 = 32,
	 * which is at most 50, so memory counts as low.
	 */
	private static final boolean isLowOnMemory(int size) {
		Runtime rt = Runtime.getRuntime();
		return (int)(rt.maxMemory() >> 20) - (int)(rt.totalMemory() - rt.freeMemory() >> 20) - (size >> 20) <= 50;
	}

	/**
	 * Returns false only when the index reports it is full (code -1), letting callers stop; a bad
	 * header, a short file, a read error or any other code still returns true.
	 */
	public final boolean addFile(File file) {
		FileInputStream fis = null;
		byte[] ibuf = new byte[4096];
		try {
			fis = new FileInputStream(file);
			// The rate fields must equal the truncated rates of this extractor, e.g. 5333 and 83
			// at 48000 Hz (hop 9), so files made at another rate are refused; bytes 20 to 23 then
			// hold the payload size in bytes.
			if(fis.read(ibuf,0,HashWriter.HEADER_TEMPLATE.length) != HashWriter.HEADER_TEMPLATE.length
					|| ibuf[0] != 'A' || ibuf[1] != 'U' || ibuf[2] != 'F' || ibuf[3] != 'P'
					|| ibuf[4] != 1 || ibuf[5]!= 0 || ibuf[6] != 1 || ibuf[7] != 0
					|| FileUtils.readShortLE(ibuf,8) != (int)fingerprinter.getFramesPerSecond()
					|| FileUtils.readShortLE(ibuf,10) != (int)fingerprinter.getSubFrameRate()
					|| ibuf[12] != 4 || ibuf[13] != 0 || ibuf[14] != 32 || ibuf[15] != 0
					|| ibuf[16] != 'd' || ibuf[17] != 'a' || ibuf[18] != 't' || ibuf[19] != 'a') {
				logger.log(4,getThreadName(),"add","FM.IncorrectHeader");
				return true;
			//If the file would leave 50 MB or less of free memory, stop
			} else if(isLowOnMemory(FileUtils.readIntLE(ibuf,20))) {
				throw new OutOfMemoryError(Messages.getString("MsgOutOfMemory")); //$NON-NLS-1$
			} else if(FileUtils.readIntLE(ibuf,20) > fis.available()) {
				return true;
			}
			SongEntry afp;
			// One int per four payload bytes, e.g. 40000 bytes give 10000 hashes.
			int[] cbuf = new int[FileUtils.readIntLE(ibuf,20) >> 2];
			int ibegin = 0, iend = 0, n;
			do {
				if((n = fis.read(ibuf,ibegin,ibuf.length-ibegin)) <= 0) break;
				ibegin += n;
				// Ints are copied out only once whole 4-byte words are buffered, so a read ending
				// mid-word is completed by the next read before conversion.
				if((ibegin & 3) == 0) {
					ByteBuffer.wrap(ibuf, 0, ibegin).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(cbuf, iend, ibegin >>> 2);
					iend += ibegin >>> 2;
					ibegin = 0;
				}
			} while(true);
			switch(LookupIndex.addEntry(afp = new SongEntry(cbuf,FileUtils.getBaseName(file),file.getPath()))) {
			// The length is reported in milliseconds from the hash count via indexToMillis.
			case -2: logger.log(4,getThreadName(),"add","FM.TooShort2",new String[]{file.getName(),Integer.toString(fingerprinter.indexToMillis(cbuf.length))}); break;
			case 0: logger.log(1,getThreadName(),"add","FM.Added2",new String[]{afp.displayName,Integer.toString(LookupIndex.getEntryCount())}); break;
			case -1: logger.log(4,getThreadName(),"add","FM.MaxReached1",Integer.toString(LookupIndex.getEntryCount())); return false;
			default: logger.log(4,getThreadName(),"add","???",file.getName()); //$NON-NLS-1$
			}
		} catch(Exception e) {
			logger.log(4,getThreadName(),"add",e.getMessage(),e); //$NON-NLS-1$
		} catch(OutOfMemoryError e) {
			logger.log(4,getThreadName(),"add",e.getMessage(),e); //$NON-NLS-1$
			throw e;
		} finally {
			// Close errors are ignored so they cannot hide the result of the load.
			if(fis != null) try { fis.close(); } catch(IOException e) { }
		}
		return true;
	}

	/**
	 * Output goes to outFilePath plus .tmp and replaces outFilePath only after a complete run.
	 */
	public final void makeFingerprint(String inFilePath, String outFilePath) {
		File inFile = new File(inFilePath), outFile = new File(outFilePath);
		// An existing output newer than its input counts as up to date and is left alone.
		if(inFile.isFile() && outFile.isFile() && inFile.lastModified() < outFile.lastModified()) return;
		File parentFile = outFile.getParentFile();
		if(parentFile != null && !parentFile.isDirectory() && !parentFile.mkdirs()) {
			logger.log(4,getThreadName(),"make","MsgCantMakeDir1",parentFile.getPath());
			return;
		}
		// Cleared by requestStop during the run; the read loop and the final flush test it.
		running = true;
		
		AudioInputStream ais = null, decoderAIS = null;
		HashWriter hashWriter = null;
		try {
			ais = AudioSystem.getAudioInputStream(inFile);
			if(ais != null) {
				AudioFormat fmt = ais.getFormat();
				logger.log(1,getThreadName(),"make","FM.Open2",new String[]{inFile.getPath(),fmt.toString()});
				int chCount = fmt.getChannels();
				// Decodes to signed 16-bit little-endian PCM with the source's channel count and
				// rate, so the byte loop below can read each sample as two bytes.
				decoderAIS = AudioSystem.getAudioInputStream(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,fmt.getSampleRate(),16,chCount,chCount*2,fmt.getSampleRate(),false),ais);
				byte[] ibuf = new byte[32768];
				// One slot per 16-bit value; with more channels fewer slots are filled, as
				// channels are summed into one.
				int[] pcm = new int[ibuf.length >>> 1];
				int[] frameBuf = new int[4096];
				int ibegin, iend, iflush, oflush = 0, skipDelay = 1;
				resampler.setRate((int)(fmt.getSampleRate()),fingerprinter.sampleRate,true,true);
				// Sized for mono input: 16384 values at 44100 Hz resampled to 48000 Hz give
				// 17833.2, truncated to 17833, plus one slot.
				int[] samples = new int[(int)((float)pcm.length*fingerprinter.sampleRate/fmt.getSampleRate())+1];
				// Clears the filter history, ring buffer and band differences so the previous file
				// cannot affect this one.
				fingerprinter.reset();

				hashWriter = new HashWriter();
				hashWriter.setLogger(logger);
				// These rates go into the header that addFile later checks.
				hashWriter.updateHeader(fingerprinter.getFramesPerSecond(),fingerprinter.getSubFrameRate(),1);
				hashWriter.open(outFile.getPath()+".tmp");
				
				ibegin = iend = 0;
				// read returns -1 at end of stream, which ends the loop, as does a stop request.
				while(iend >= 0 && running) {
					if((iend = decoderAIS.read(ibuf,0,ibuf.length)) > 0) {
						for(ibegin = iflush = 0; ibegin < iend;) {
							//convert the 16 bit little endian samples to integers and sum all channels to mono
							int sum = (ibuf[ibegin++] & 255) | (ibuf[ibegin++] << 8);
							for(int i=1;i<chCount;i++)
								sum += (ibuf[ibegin++] & 255) | (ibuf[ibegin++] << 8);
							// Channels are added, not averaged, so stereo values range from -65536
							// to 65534.
							pcm[iflush++] = sum;
						}
						// indexlimit is the number of resampled values written into samples.
						int index = 0, indexlimit = resampler.resampleBlock(pcm, iflush, samples);
						if(skipDelay != 0) {
							//skip the resampler delay from the first resampling operation
							index += resampler.getDelay();
							skipDelay = 0;
						}
						// A block may yield no sample past the skipped delay, so none is fed then.
						while(index < indexlimit) {
							FingerprintFrame frame;
							// Hashes are copied at once because the extractor reuses and
							// overwrites the same frame every 64 decimated samples.
							if((frame = fingerprinter.feedSample(samples[index++])) != null) {
								frameBuf[oflush++] = frame.hash;
								// Full batches of 4096 hashes are written, and oflush restarts at
								// 0.
								if(oflush >= frameBuf.length) {
									//write to file when buffer is full
									hashWriter.writeSamples(frameBuf,oflush);
									oflush = 0;
								}
							}
						}
					}
				}
				// On a stop the tail is not written and the .tmp file is deleted further down.
				if(running) {
					// Gives the resampler's remaining output, fed through the extractor like any
					// other block.
					int len = resampler.drainInto(samples);
					int i = 0;
					do {
						FingerprintFrame frame;
						if((frame = fingerprinter.feedSample(samples[i++])) != null) {
							frameBuf[oflush++] = frame.hash;
							if(oflush >= frameBuf.length) {
								hashWriter.writeSamples(frameBuf,oflush);
								oflush = 0;
							}
						}
					} while(i < len);
					
					// Writes the partial batch left after the last full one.
					hashWriter.writeSamples(frameBuf,oflush);
					hashWriter.close();
					// Cleared so the finally block does not close the writer a second time.
					hashWriter = null;
					
					//remove the existing output file and move the temporary file in its place
					File temp = new File(outFile.getPath()+".tmp"); //$NON-NLS-1$
					// When the old file cannot be deleted or the rename fails, the .tmp file stays
					// in place and the failure is logged.
					if((!outFile.exists() || outFile.delete()) && temp.renameTo(outFile))
						;
					else
						logger.log(4,this.getThreadName(),"make","MsgCantRenameTo1",temp.getPath()); //$NON-NLS-1$
				}
			}
		} catch(Exception e) {
			// running stays true after an exception unless a stop was requested, so the .tmp file
			// is then not deleted.
			logger.log(4,getThreadName(),"make",e.getMessage(),e); //$NON-NLS-1$
		} finally {
			// Reached only when the write did not finish normally.
			if(hashWriter != null) hashWriter.close();
			if(decoderAIS != null) try { decoderAIS.close(); } catch(IOException e) { }
			if(ais != null) try { ais.close(); } catch(IOException e) { }
		}
		//if the process was interrupted, remove the temporary file
		if(!running)
			new File(outFile.getPath()+".tmp").delete(); //$NON-NLS-1$
	}
	
	/**
	 * currentIndex holds the total here; the listener's meaning of event codes 4 and 5 is set
	 * elsewhere.
	 */
	private final void beginProgress(int count) { currentIndex = count; this.notifyEvent(4); }
	private final void updateProgress(int index, String name) { currentIndex = index; currentName = name; notifyEvent(5); }

	/** Create fingerprint cache for the specified audio library */
	public final void makeAll(String audioDir, String cacheDir) {
		logger.log(1,getThreadName(),"makeAll","FM.MakeAll2",new String[]{audioDir,cacheDir}); //$NON-NLS-1$
		running = true;
		//list all of the audio files
		File[] fileList = new File(audioDir).listFiles(new AudioFileFilter(this));
		// listFiles returns null when the directory is missing or unreadable, and then nothing is
		// made and the run is not successful. Only files directly in audioDir are listed.
		if(fileList != null) {
			// Progress counts files; updateProgress reports the zero-based index before each file.
			beginProgress(fileList.length);
			//create fingerprint files for all applicable audio files
			for(int i=0;running && i<fileList.length;i++) { 
				updateProgress(i,fileList[i].getName());
				// Fingerprints for all files go straight into cacheDir, named after the full audio
				// file name.
				makeFingerprint(fileList[i].getPath(),toAfpPath(fileList[i].getName(),cacheDir));
			}
			// Cleared so listeners see that no file is in progress.
			currentName = null;
		} else running = false;
		logger.log(1,getThreadName(),"makeAll","FM.EndMakeAll"); //$NON-NLS-1$
	}
	
	/** Delete all fingerprint files that do not correspond to an existing audio file */
	public final void removeExcess(String audioDir, String cacheDir) {
		logger.log(1,getThreadName(),"removeExcess","FM.Remove2",new String[]{audioDir,cacheDir}); //$NON-NLS-1$
		running = true;
		File[] afpFiles = new File(cacheDir).listFiles(new AfpFileFilter(this));
		if(afpFiles != null) {
			beginProgress(afpFiles.length);
			for(int i=0;running && i<afpFiles.length;i++) {
				updateProgress(i,afpFiles[i].getName());
				// cache/song.mp3.afp maps to audioDir/song.mp3; only a missing audio file leads to
				// deletion.
				File audio = new File(toAudioPath(audioDir,afpFiles[i].getName()));
				if(!audio.exists()) {
					if(!afpFiles[i].delete())
						logger.log(4,getThreadName(),"removeExcess","MsgCantDelete1",afpFiles[i].getPath()); //$NON-NLS-1$
				}
			}
			currentName = null;
		}
		logger.log(1,getThreadName(),"removeExcess","FM.EndRemove"); //$NON-NLS-1$
	}
	
	/** Add any fingerprint files that are not in the lookup table and remove lookup table entries with no matching fingerprint file */
	public final void synchronize(String cacheDir) {
		logger.log(1,getThreadName(),"synchronize","FM.Synchronize1",cacheDir); //$NON-NLS-1$ 
		running = true;
		File[] afpFiles = new File(cacheDir).listFiles(new AfpSyncFilter(this));
		if(afpFiles != null) {
			try {
				// All files share the same directory, so sorting by name matches sorting by path,
				// which the merge below compares.
				Arrays.sort(afpFiles, new FileNameComparator(this));
				// Entries whose key starts with the cache path are the ones this directory owns.
				SongEntry[] hashList = LookupIndex.findByPrefix(FileUtils.joinPath(cacheDir,""));
				Arrays.sort(hashList);
				// The counter i can pass this total, since the merge makes one step per file and
				// per entry.
				beginProgress(Math.max(afpFiles.length,hashList.length));
				int i = 0, j = 0, k = 0, comp;
				// Merge walk over two sorted lists: each step advances the file side, the entry
				// side or both.
				while(running && j<afpFiles.length && k<hashList.length) {
					updateProgress(i++,afpFiles[j].getName());
					// A smaller path means a file not yet in the index; a larger one means an
					// entry whose file is gone.
					if((comp = afpFiles[j].getPath().compareTo(hashList[k].sortKey)) < 0) addFile(afpFiles[j++]);
					else if(comp > 0) {
						SongEntry afpItem = hashList[k++];
						LookupIndex.removeEntry(afpItem);
						logger.log(1,getThreadName(),"synchronize","FM.Removed2",new String[]{afpItem.displayName,Integer.toString(LookupIndex.getEntryCount())}); //$NON-NLS-1$
					} else { j++; k++; }
				}
				// Files left after the entries ran out are all new.
				while(running && j<afpFiles.length) { updateProgress(i++,afpFiles[j].getName()); addFile(afpFiles[j++]); }
				// Entries left after the files ran out have no file and are removed.
				while(running && k<hashList.length) {
					SongEntry afpItem = hashList[k++];
					updateProgress(i++,afpItem.displayName);
					LookupIndex.removeEntry(afpItem);
					logger.log(1,getThreadName(),"synchronize","FM.Removed2",new String[]{afpItem.displayName,Integer.toString(LookupIndex.getEntryCount())}); //$NON-NLS-1$
				}
			} catch (Exception e) {
				logger.log(4,getThreadName(),"synchronize",e.getMessage(),e); //$NON-NLS-1$
			} catch (OutOfMemoryError e) {
			}
			// An OutOfMemoryError rethrown by addFile ends the merge without a log here; addFile
			// has already logged it.
			currentName = null;
		}
		logger.log(1,getThreadName(),"synchronize","FM.EndSynchronize"); //$NON-NLS-1$
	}

	/** Remove all lookup table entries that belong to the specified cache directory */
	public final void unload(String cacheDir) {
		logger.log(1,getThreadName(),"unload","FM.Unload1",cacheDir); //$NON-NLS-1$ 
		running = true;
		// Found by the cache path prefix, as in synchronize.
		SongEntry[] hashList = LookupIndex.findByPrefix(FileUtils.joinPath(cacheDir,""));
		beginProgress(hashList.length);
		// Stopping leaves the remaining entries in the index.
		for(int i=0;running && i<hashList.length;i++) {
			SongEntry item = hashList[i];
			updateProgress(i,item.displayName);
			LookupIndex.removeEntry(item);
			logger.log(1,getThreadName(),"unload","FM.Removed2",new String[]{item.displayName,Integer.toString(LookupIndex.getEntryCount())}); //$NON-NLS-1$
		}
		currentName = null;
		logger.log(1,getThreadName(),"unload","FM.EndUnload"); //$NON-NLS-1$
	}
}
