/*
 * Keeps an AngleMeter's CorrelationMeter enabled only while the meter is showing on screen. Other
 * hierarchy changes are ignored, so the model follows the meter's window or tab as it appears and
 * disappears.
 */
package gui;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class ShowingListener implements HierarchyListener {
			final AngleMeter owner;
// ==========================================================================
			ShowingListener(AngleMeter owner) {
				this.owner = owner;
			}
// ==========================================================================
			@Override public void hierarchyChanged(final HierarchyEvent e) {
				if ((HierarchyEvent.SHOWING_CHANGED & e.getChangeFlags()) != 0) {
					owner.model.setEnabled(owner.isShowing());
				}
			}
}
