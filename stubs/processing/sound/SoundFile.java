// Stand-in for the Processing Sound library's SoundFile, which no registry here serves.
// It holds only the members the sketch calls. The file is found through the sketch's own
// lookup and decoded with javax.sound.sampled; it plays through a Clip when the machine has an
// audio line, and stays silent where it has none.
package processing.sound;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import processing.core.PApplet;

public class SoundFile {
  private Clip clip;

  public SoundFile(PApplet parent, String path) {
    InputStream input = parent.createInput(path);
    if (input == null) throw new RuntimeException("Sound file not found: " + path);
    AudioFormat format;
    byte[] samples;
    try (AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(input))) {
      format = audio.getFormat();
      samples = audio.readAllBytes();
    } catch (Exception e) {
      throw new RuntimeException("Not a readable sound file: " + path, e);
    }
    try {
      clip = AudioSystem.getClip();
      clip.open(format, samples, 0, samples.length);
    } catch (Exception | LinkageError e) {
      // No audio device on this machine: the sound stays silent.
      clip = null;
    }
  }

  public void play() {
    if (clip == null) return;
    clip.stop();
    clip.setFramePosition(0);
    clip.start();
  }

  public void loop() {
    if (clip == null) return;
    clip.setFramePosition(0);
    clip.loop(Clip.LOOP_CONTINUOUSLY);
  }

  public void stop() {
    if (clip != null) clip.stop();
  }

  public void amp(float volume) {
    if (clip == null || !clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) return;
    FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
    float decibels = 20f * (float) Math.log10(Math.max(volume, 0.0001f));
    gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), decibels)));
  }
}
