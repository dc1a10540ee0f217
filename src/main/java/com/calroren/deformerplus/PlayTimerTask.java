package com.calroren.deformerplus;

import java.util.TimerTask;

/**
 * the TimerTask class for playing the animation
 * all this does is call editor.processPlayTimer()
 */
public class PlayTimerTask extends TimerTask {

    private DeformerDoc	editImage ;

    public PlayTimerTask(DeformerDoc edit) {
        editImage = edit ;
    }

    @Override
    public void run() {
        editImage.processPlayTimer() ;
    }

}
