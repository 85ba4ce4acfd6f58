/*
 * Records interleaved audio samples to disk through one of four encoders, splitting the output
 * into hourly files grouped in per-day folders. setRecording(true) initialises the selected
 * encoder and zeroes the split time, so the first writeSamples call opens a file. Each later call
 * at or past the split time closes the current file, opens the next one and computes the following
 * top of the hour. After each new file, if free space under the folder is below the threshold, the
 * oldest day folder is removed. An I/O failure while writing stops recording and releases the
 * encoder.
 */
package app.audio;

import log.Output;
import logging.EventLogger;
import app.util.Config;
import audio.encoder.AudioEncoder;
import audio.encoder.FlacEncoder;
import audio.encoder.Mp3Encoder;
import audio.encoder.OggVorbisEncoder;
import audio.encoder.WavWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public final class AudioRecorder extends BackgroundTask
{
    /**
     * Both formats get Config.timeZone again in startNewFile before each use, so a zone change
     * takes effect at the next file.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * The time stamp is the file name inside the day folder, e.g. 14_05_00 for a file started at
     * 14:05:00.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH_mm_ss");

    private String folder;
    /**
     * The default threshold is 1000 << 20 = 1,048,576,000 bytes; setMinFreeSpace logs its value
     * shifted right by 20, i.e. in units of 2^20 bytes.
     */
    private long minFreeSpace = 1000L << 20;
    /**
     * The index order is the one selectWriter takes: 0 WAV, 1 Ogg Vorbis, 2 FLAC, 3 MP3.
     */
    private final AudioEncoder[] writers;
    private AudioEncoder currentWriter;
    /**
     * Zero forces a split: writeSamples compares this with the clock, so the next call opens a
     * file.
     */
    private long nextSplitTime = 0;

    public AudioRecorder(String name, int sampleRate, int bitsPerSample, int channels, int blockSize)
    {
        super(name);
        // Nothing else gives the recorder an output, so its lines go to the program's log.
        for (Output output : EventLogger.getInstance().getOutputs())
            addOutput(output);
        // This path is relative to the working directory until setFolder replaces it.
        folder = "rec-" + name;
        writers = new AudioEncoder[] {
            new WavWriter(), new OggVorbisEncoder(), new FlacEncoder(),
            new Mp3Encoder()};
        currentWriter = writers[0];
        // All four encoders get the same format here, so selectWriter can switch between them
        // without configuring again.
        writers[0].configure(sampleRate, bitsPerSample, channels, blockSize);
        writers[1].configure(sampleRate, bitsPerSample, channels, blockSize);
        writers[2].configure(sampleRate, bitsPerSample, channels, blockSize);
        writers[3].configure(sampleRate, bitsPerSample, channels, blockSize);
    }

    @Override
    public String getLabel()
    {
        return "Recorder-" + name;
    }

    public final AudioEncoder[] getWriters()
    {
        return writers;
    }

    public final void setFolder(String path)
    {
        folder = path;
        logger.log(1, "Recorder", "setFolder", "RC.Path1", folder);
    }

    public final String getFolder()
    {
        return folder;
    }

    public final void setMinFreeSpace(long size)
    {
        minFreeSpace = size;
        notifyEvent(5);
        logger.log(1, "Recorder", "setFolder", "RC.Space1", Long.toString(size >> 20));
    }

    public final long getMinFreeSpace()
    {
        return minFreeSpace;
    }

    /**
     * At most one day folder is removed per call, the first by name. Its files are deleted first
     * because File.delete cannot remove a directory that is not empty. If any deletion fails, the
     * folder stays and is tried again at the next hourly split.
     */
    private final void deleteOldFiles()
    {
        File folderFile = new File(folder);
        if (folderFile.getFreeSpace() < minFreeSpace)
        {
            // Delete old files
            File[] dirs = folderFile.listFiles(new DirectoryFilter(this));
            // A lone day folder holds the file just started, so it is kept.
            if (dirs != null && dirs.length > 1)
            {
                // File sorts by path name; zero-padded year.month.day names therefore sort oldest
                // first.
                Arrays.sort(dirs);
                File[] objs = dirs[0].listFiles(new FileOnlyFilter(this));
                for(File f : objs)
                    if (!f.delete())
                        logger.log(4, getLabel(), "deleteOldest", "MsgCantDelete1", f.getPath());
                if (!dirs[0].delete())
                    logger.log(4, getLabel(), "deleteOldest", "MsgCantDelete1", dirs[0].getPath());
                else
                    logger.log(1, getLabel(), "deleteOldest", "RC.Removed1", dirs[0].getPath());
            }
        }
    }

    private final void startNewFile(long currentTime) throws IOException
    {
        // Start a new file
        currentWriter.closeFile();
        // The file name and the split time both come from this calendar, not from the currentTime
        // argument.
        Calendar calendar = Calendar.getInstance(Config.timeZone);
        dayFormat.setTimeZone(Config.timeZone);
        timeFormat.setTimeZone(Config.timeZone);
        Date time = calendar.getTime();
        String dayFolder = folder + File.separator + dayFormat.format(time);
        File dayFolderObj = new File(dayFolder);
        // mkdirs also creates missing parents, such as the recorder folder itself on first use.
        if (!dayFolderObj.isDirectory())
            dayFolderObj.mkdirs();
        String filename = dayFolder + File.separator + timeFormat.format(time);
        currentWriter.startWrite(filename);

        // Set next splitting time
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        // Example: a file started at 14:37:12.450 gets 15:37:12.450 after the add, 15:00:00.450
        // after this set, and 15:00:00.000 after the next line. At 23:30 the add rolls the date,
        // so the split lands at 00:00 of the next day.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
            0, 0);
        // set() above leaves the milliseconds, which would put the split up to a second late.
        calendar.set(Calendar.MILLISECOND, 0);
        nextSplitTime = calendar.getTimeInMillis();

        // If low on disk space remove old files
        deleteOldFiles();
    }

    /**
     * index must be 0 to 3, or the array access throws.
     */
    public final void selectWriter(int index)
    {
        currentWriter = writers[index];
    }

    public final String getCurrentName()
    {
        return currentWriter.getName();
    }

    @Override
    public final void setRecording(boolean recording)
    {
        // On start, an init failure is logged, the encoder is released and recording stays false,
        // so writeSamples keeps returning early.
        if (recording)
        {
            try
            {
                currentWriter.init();
                nextSplitTime = 0;
                this.recording = recording;
            }
            catch (IOException e)
            {
                EventLogger.getInstance().log(4, "Recorder", "startWrite", e.getMessage(), e);
                currentWriter.release();
            }
        }
        else
        {
            this.recording = recording;
            currentWriter.release();
        }
    }

    /**
     * The pipeline disables its tasks when it closes, so a recording running then is stopped and
     * its file finished.
     */
    public final void setEnabled(boolean state)
    {
        enabled = state;
        if (!state && recording)
            setRecording(false);
    }

    public final void writeSamples(short[] samples, int nframes)
    {
        if (!recording)
            return;

        // Start a new file every hour       
        try
        {
            long currentTime = System.currentTimeMillis();
            // Using <= means a zero split time, or a clock exactly on the hour, opens the new file
            // before these samples are written.
            if (nextSplitTime <= currentTime)
                startNewFile(currentTime);
            currentWriter.write(samples, nframes);
        }
        catch (IOException e)
        {
            // Recording stays off after a failure until setRecording(true) is called again.
            recording = false;
            EventLogger.getInstance().log(4, "Recorder", "startWrite", e.getMessage(), e);
            currentWriter.release();
        }
    }
}
