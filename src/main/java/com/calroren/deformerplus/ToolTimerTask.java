package com.calroren.deformerplus;

import java.util.TimerTask;

/**
 * the TimerTask class for the timed tools
 * all this does is call editor.processToolTimer()
 */
public class ToolTimerTask extends TimerTask {

    private DeformerDoc	editImage ;

    public ToolTimerTask(DeformerDoc edit) {
        editImage = edit ;
    }

    /**
     * Runs on the Timer's own thread, not the UI thread.
     */
    @Override
    public void run() {
        editImage.processToolTimer() ;
    }

}
