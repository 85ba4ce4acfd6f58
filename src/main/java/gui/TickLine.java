/*
 * Endpoints of one scale tick, filled in and drawn by MeterScale.
 */
package gui;

final class TickLine {

    int startX;
    int startY;
    int endX;
    int endY;
}
