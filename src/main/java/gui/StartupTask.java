/*
 * Starts the application: names the current thread, loads the general config, sets the message
 * locale and starts the event log. It then logs the OS, Java runtime, JVM arguments, memory in
 * megabytes and time zone. On a headless system it stops there; otherwise it applies the system
 * look and feel, loads search paths and builds the AirMonitor window with its views. The locale is
 * loaded before EventLogger.init because init takes Messages.bundle.
 */
package gui;

import java.awt.GraphicsEnvironment;
import java.lang.management.ManagementFactory;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import app.audio.LookupIndex;
import logging.EventLogger;
import app.util.Config;

class StartupTask implements Runnable {
// ==========================================================================
		@Override public final void run() {
			Thread.currentThread().setName("Main");
			final Config cfg = Config.load("general");
			Messages.loadLocale(cfg.getString("Language", "ru"));
			// Журналирование. запуск
			EventLogger.init(cfg.getString("Log.Path", "log"), cfg.getInt("Log.MaxFiles", 1, 732, 31), Messages.bundle);
			EventLogger.getInstance().log(1, "AirMonitor", "main", "Air Monitor Demo, v.5.2");
			EventLogger.getInstance().log(1, "AirMonitor", "main", System.getProperty("os.arch"));
			EventLogger.getInstance().log(1, "AirMonitor", "main", System.getProperty("os.name")+", "+System.getProperty("os.version"));
			EventLogger.getInstance().log(1, "AirMonitor", "main", System.getProperty("java.runtime.name")+", "+System.getProperty("java.runtime.version"));
			EventLogger.getInstance().log(1, "AirMonitor", "main", ManagementFactory.getRuntimeMXBean().getInputArguments().toString());
			final Runtime runtime = Runtime.getRuntime();
			// Used memory is total minus free, shifted by 20 to get MiB; for example 268435456
			// bytes gives 256. The first argument logged, lim-sz, is the remaining headroom.
			final int sz = (int) (runtime.totalMemory()-runtime.freeMemory()>>20);
			final int lim = (int) (runtime.maxMemory()>>20);
			EventLogger.getInstance().log(1, "AirMonitor", "main", "MsgMem2", new String [] {Integer.toString(lim-sz), Integer.toString(sz)});
			// The offset is in milliseconds and is divided down to minutes; for example 10800000
			// gives 180.
			EventLogger.getInstance().log(1, "AirMonitor", "main", "MsgTimeZone2", new String [] {Config.timeZone.getDisplayName(), Integer.toString(Config.timeZone.getOffset(System.currentTimeMillis())/1000/60)});
			if (GraphicsEnvironment.isHeadless()) {
				return;
			}
			// apply system look'n'feel
			try {
				// Any failure here is ignored and the default look and feel stays.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (final ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ignored) {
			}
			// load search paths and run
			LookupIndex.loadSearchPaths();
			final AirMonitor mainFrame = new AirMonitor();
			mainFrame.addViews(cfg);
		}
}
