/*
 * Holds a label's text and the position MeterScale computes for it.
 */
package gui;

final class ScaleLabel {

    int x = 0;
    int y = 0;
    final String text;

    ScaleLabel(String s) {
        this.text = s;
    }
}
