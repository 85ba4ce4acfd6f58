/*
 * Accepts only directories, so the recorder's cleanup sees day folders and skips loose files.
 */
package app.audio;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter
{
    final AudioRecorder recorder;

    DirectoryFilter(AudioRecorder recorder)
    {
        this.recorder = recorder;
    }

    @Override
    public boolean accept(File pathname)
    {
        return pathname.isDirectory();
    }
}
