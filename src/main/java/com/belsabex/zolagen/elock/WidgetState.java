/*
 * Holds a process-wide widget state flag, STATE_OFF until changed.
 */
package com.belsabex.zolagen.elock;

public class WidgetState {

    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    public static int state = STATE_OFF;

}
