/* Stand-in for AndroidAudioRecorder's AudioRecorderActivity (cafe.adriel.androidaudiorecorder),
 * which no registry serves: instead of recording from the microphone it writes 300 ms of
 * silence as a 16-bit PCM WAV file at the requested path, with the requested sample rate and
 * channels, and finishes at once with RESULT_OK (RESULT_CANCELED if the file cannot be
 * written). The colour and auto-start settings have nothing to act on here. */
package cafe.adriel.androidaudiorecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;

public class AudioRecorderActivity extends Activity {

    private static final int SILENCE_MILLIS = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra(AndroidAudioRecorder.EXTRA_KEEP_DISPLAY_ON, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        String filePath = intent.getStringExtra(AndroidAudioRecorder.EXTRA_FILE_PATH);
        AudioChannel channel =
                (AudioChannel) intent.getSerializableExtra(AndroidAudioRecorder.EXTRA_CHANNEL);
        AudioSampleRate sampleRate =
                (AudioSampleRate) intent.getSerializableExtra(AndroidAudioRecorder.EXTRA_SAMPLE_RATE);
        // One bit per channel in the mask: STEREO (left | right) gives 2.
        int channels = channel != null ? Integer.bitCount(channel.getChannel()) : 2;
        int rate = sampleRate != null ? sampleRate.getSampleRate() : 48000;
        try {
            writeSilentWav(filePath, rate, channels);
            setResult(RESULT_OK);
        } catch (IOException | RuntimeException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static void writeSilentWav(String path, int sampleRate, int channels)
            throws IOException {
        int bytesPerFrame = channels * 2;
        int dataSize = sampleRate * SILENCE_MILLIS / 1000 * bytesPerFrame;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
        try {
            out.writeBytes("RIFF");
            writeIntLe(out, 36 + dataSize);
            out.writeBytes("WAVE");
            out.writeBytes("fmt ");
            writeIntLe(out, 16);                        // fmt chunk size
            writeShortLe(out, 1);                       // PCM
            writeShortLe(out, channels);
            writeIntLe(out, sampleRate);
            writeIntLe(out, sampleRate * bytesPerFrame); // byte rate
            writeShortLe(out, bytesPerFrame);           // block align
            writeShortLe(out, 16);                      // bits per sample
            out.writeBytes("data");
            writeIntLe(out, dataSize);
            out.write(new byte[dataSize]);
        } finally {
            out.close();
        }
    }

    private static void writeIntLe(DataOutputStream out, int value) throws IOException {
        out.writeInt(Integer.reverseBytes(value));
    }

    private static void writeShortLe(DataOutputStream out, int value) throws IOException {
        out.writeShort(Short.reverseBytes((short) value));
    }
}
