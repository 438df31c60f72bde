/* Stand-in for AndroidAudioRecorder's AudioSource (cafe.adriel.androidaudiorecorder.model),
 * which no registry serves: where the recorder would take its sound from. */
package cafe.adriel.androidaudiorecorder.model;

public enum AudioSource {
    MIC
}
