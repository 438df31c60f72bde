/* Stand-in for AndroidAudioRecorder's AudioChannel (cafe.adriel.androidaudiorecorder.model),
 * which no registry serves: the channel layout of the recording, as an AudioFormat channel
 * mask. */
package cafe.adriel.androidaudiorecorder.model;

import android.media.AudioFormat;

public enum AudioChannel {
    STEREO(AudioFormat.CHANNEL_IN_STEREO);

    private final int channel;

    AudioChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }
}
