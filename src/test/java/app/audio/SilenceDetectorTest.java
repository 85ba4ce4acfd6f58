/*
 * Checks SilenceDetector. Its two levels are kept in range and in order. process counts how long
 * the quieter channel stays below the alarm level or above the norm level, and fires event 9 or 8
 * once that count reaches the delay.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SilenceDetectorTest {

	@Test
	void levelsAreClampedToEachOther() {
		final SilenceDetector sd = new SilenceDetector("t", 1000);
		sd.setAlarmLevel(-10, false); // above the norm level -25
		assertEquals(-25, sd.getAlarmLevel());
		sd.setAlarmLevel(-70, false); // out of range: -30
		assertEquals(-30, sd.getAlarmLevel());
		sd.setNormLevel(-40, false); // below the alarm level
		assertEquals(-30, sd.getNormLevel());
		sd.setNormLevel(5, false); // out of range: -25
		assertEquals(-25, sd.getNormLevel());
	}

	@Test
	void alarmAndReturnNeedTheirDelayOnTheirSide() {
		final SilenceDetector sd = new SilenceDetector("t", 1000); // 2000 per second of delay
		final List<Integer> events = new ArrayList<>();
		sd.addObserver((src, cmd) -> { if (cmd >= 8) events.add(cmd); });
		sd.setNormLevel(-20, false); // amplitude 3277
		sd.setAlarmLevel(-40, false); // amplitude 328
		sd.setAlarmDelay(1);
		sd.setNormDelay(1);
		sd.setEnabled(true);
		sd.process(100, 5000, 1500); // the lower channel counts
		sd.process(2000, 2000, 1000); // between the levels: count restarts
		// 1500 is counted again from zero, 500 short of the 2000 that a one-second delay needs.
		sd.process(100, 100, 1500);
		assertEquals(List.of(), events);
		sd.process(100, 100, 500);
		// The running count reaches 2000 and event 9 fires.
		assertEquals(List.of(9), events);
		sd.process(4000, 4000, 1500);
		sd.process(2000, 2000, 1000); // still no return, count restarts
		sd.process(4000, 4000, 1500);
		assertEquals(List.of(9), events);
		// Above the norm level for a total of 2000, so event 8 fires.
		sd.process(4000, 4000, 500);
		assertEquals(List.of(9, 8), events);
	}

	@Test
	void switchingOffAndOnRestartsTheCount() {
		final SilenceDetector sd = new SilenceDetector("t", 1000);
		final List<Integer> events = new ArrayList<>();
		sd.addObserver((src, cmd) -> { if (cmd >= 8) events.add(cmd); });
		sd.setAlarmDelay(1);
		sd.setEnabled(true);
		// Level 0 lies below the default alarm level, so the count runs.
		sd.process(0, 0, 1500);
		sd.setEnabled(false);
		sd.setEnabled(true);
		// Without the restart, 1500 + 1500 would have passed 2000 and fired here.
		sd.process(0, 0, 1500);
		assertEquals(List.of(), events);
		sd.process(0, 0, 500);
		assertEquals(List.of(9), events);
	}
}
