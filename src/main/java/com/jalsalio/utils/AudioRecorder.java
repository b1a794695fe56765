/*
 * Records microphone audio into the given file in 3GPP format. All setup happens in the
 * constructor, so the calls must go startRecording, then stopRecording, then release, and the
 * recorder cannot be used after release.
 */
package com.jalsalio.utils;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    private MediaRecorder myAudioRecorder;

    public AudioRecorder(File file) {
        myAudioRecorder = new MediaRecorder();
        myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        myAudioRecorder.setOutputFile(file.getAbsolutePath());
    }

    public void startRecording() throws IllegalStateException, IOException {
            // prepare must come before start; calling them out of order, or starting twice, throws
            // IllegalStateException.
            myAudioRecorder.prepare();
            myAudioRecorder.start();
    }

    public void stopRecording() {
        myAudioRecorder.stop();
    }

    public void release(){
        myAudioRecorder.release();
    }
}
