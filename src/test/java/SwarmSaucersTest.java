/*
 * Starts the Swarm_Saucers sketch with a temporary sketch folder and drives it from the test
 * thread. Game state is read and changed only by queuing work that the sketch's "pre" hook runs on
 * the animation thread between frames. Keys go in as Processing KeyEvents, and helpers jump
 * straight to a level or end it as won. start() must run before on(), run() or waitFor(), because
 * it creates the task queue they use.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.awt.PSurfaceAWT;
import processing.core.PApplet;
import processing.event.KeyEvent;

/** Runs the real sketch under a display (Xvfb) and drives it as a player would. */
class SwarmSaucersTest {
  /**
   * JUnit gives each test a fresh empty folder, which becomes the sketch path, so the save file
   * lands at dir/data/save and every test begins with no saved score.
   */
  @TempDir Path dir;
  /**
   * Holds every sketch the test started, including a second start in the same test, so
   * stopSketches can halt them all.
   */
  final List<Swarm_Saucers> started = new ArrayList<>();
  Swarm_Saucers s;

  /** Runs tasks from the test on the sketch's animation thread, before each frame. */
  public static class Frames {
    /**
     * A concurrent queue because the test thread adds tasks while the animation thread polls them.
     */
    final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /**
     * Processing calls this before each draw once it is registered under the name "pre", so every
     * task queued before that frame runs, in order, before the frame is drawn.
     */
    public void pre() {
      Runnable task;
      while ((task = tasks.poll()) != null) task.run();
    }
  }
  /**
   * Replaced on each start(), so after a second start tasks go only to the newest sketch.
   */
  Frames frames;

  /**
   * Waits up to 20 seconds, polling every 20 ms, until two frames have run, so setup has finished
   * before the hook is registered.
   */
  void start() throws Exception {
    s = new Swarm_Saucers();
    frames = new Frames();
    started.add(s);
    PApplet.runSketch(new String[]{"--sketch-path=" + dir, "Swarm_Saucers"}, s);
    long limit = System.currentTimeMillis() + 20000;
    while (s.frameCount < 2) {
      assertTrue(System.currentTimeMillis() < limit, "the sketch did not start");
      Thread.sleep(20);
    }
    // Registered after startup, so queued tasks never run during setup.
    s.registerMethod("pre", frames);
  }

  @AfterEach
  void stopSketches() {
    for (Swarm_Saucers sketch : started) {
      // Stops the draw loop and hides the window so sketches from earlier tests do not keep
      // running beside later ones.
      sketch.noLoop();
      sketch.getSurface().setVisible(false);
    }
  }

  <T> T on(Callable<T> task) throws Exception {
    // The FutureTask carries the task's result or exception back to the test thread; get throws if
    // no frame runs it within 10 seconds.
    FutureTask<T> future = new FutureTask<>(task);
    frames.tasks.add(future);
    return future.get(10, TimeUnit.SECONDS);
  }

  void run(Runnable task) throws Exception {
    // Wraps a Runnable as a Callable that returns null so it can use the same queue.
    on(() -> { task.run(); return null; });
  }

  /**
   * Each check costs one trip through a frame, because on() blocks until the next pre, so the loop
   * needs no sleep. A timeout of 5 seconds gives a limit 5000 ms from now.
   */
  void waitFor(String what, double seconds, Callable<Boolean> condition) throws Exception {
    long limit = System.currentTimeMillis() + (long) (seconds * 1000);
    while (!on(condition)) assertTrue(System.currentTimeMillis() < limit, "timed out: " + what);
  }

  void key(int action, int keyCode) {
    // Space is sent as its own character; arrow keys are sent with the CODED marker, and their key
    // code says which arrow.
    char key = keyCode == ' ' ? ' ' : PApplet.CODED;
    // postEvent queues the event, and the sketch handles it on its own thread, so callers wait on
    // game flags rather than assuming it has taken effect.
    s.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode));
  }

  /**
   * Waiting for recentlyPressed to turn on and then off makes the sketch see the press and the
   * release in separate frames.
   */
  void tap(int keyCode) throws Exception {
    key(KeyEvent.PRESS, keyCode);
    waitFor("press", 5, () -> s.recentlyPressed);
    key(KeyEvent.RELEASE, keyCode);
    waitFor("release", 5, () -> !s.recentlyPressed);
  }

  /**
   * Taps only once reallyOver is set, because the test below expects a key pressed before then not
   * to close the scene.
   */
  void closeEndScene() throws Exception {
    waitFor("the end scene takes a key", 5, () -> s.endscene.reallyOver);
    tap(' ');
    waitFor("back to the title level", 5, () -> !s.end && s.onGame);
  }

  /** Loads level n as the game does after winning the level before it, already faded in. */
  void play(int n) throws Exception {
    // Sets the fields the game sets on entering a level; fadeOut 0 skips the fade-in, and the
    // outer sketch instance is needed to build the inner Level.
    run(() -> {
      s.onGame = true;
      s.currentLevel = n;
      s.level = s.new Level(n, false);
      s.level.fadeOut = 0;
    });
  }

  /** Ends the current level as won, with the given score, as its last frame does. */
  void finish(int score) throws Exception {
    // fadeOut 255 marks the fade-out as complete, so the next frame moves on from the won level.
    run(() -> {
      s.score = score;
      s.level.dead = true;
      s.level.won = true;
      s.level.fadeOut = 255;
    });
  }

  @Test
  void startShowsTheTitleLevelWithNoSavedScore() throws Exception {
    start();
    // With the default renderer the native surface is a SmoothCanvas, whose Frame carries the
    // window title.
    Frame frame = ((PSurfaceAWT.SmoothCanvas) s.getSurface().getNative()).getFrame();
    assertEquals("Swarm Saucers", frame.getTitle());
    assertEquals(1088, s.width);
    assertEquals(640, s.height);
    assertEquals(0, s.highScore);
    assertEquals(0, s.level.lvlNum);
    assertTrue(s.onGame);
    assertNotNull(s.car);
    assertEquals(0xFFDD5B3B, s.groundClean.get(0, 0));
    assertNotNull(s.font70);
  }

  @Test
  void arrowKeysDriveTheCarWhichStaysOnTheRoad() throws Exception {
    start();
    waitFor("fade-in", 10, () -> s.level.fadeOut == 0);
    float startX = s.car.x;
    List<String> tooFast = new ArrayList<>();
    // A one-element array so the lambda can update the last position it saw.
    float[] last = {startX};
    key(KeyEvent.PRESS, PApplet.RIGHT);
    waitFor("moving right", 5, () -> {
      // speed is capped at 0.18 px a millisecond of the frame
      if (s.car.x - last[0] > (int) (0.18f * s.period)) tooFast.add(s.car.x - last[0] + " px");
      last[0] = s.car.x;
      return s.car.x > startX + 150;
    });
    assertEquals(List.of(), tooFast);
    key(KeyEvent.RELEASE, PApplet.RIGHT);
    // Two readings taken 300 ms apart must match once drag has brought the car to rest.
    Thread.sleep(300);
    float stopped = on(() -> s.car.x);
    Thread.sleep(300);
    assertEquals(stopped, on(() -> s.car.x), "drag stops the car");

    // the road is row 7 (y 448 to 511): ground above and below stops the car's centre
    for (int keyCode : new int[]{PApplet.UP, PApplet.DOWN}) {
      key(KeyEvent.PRESS, keyCode);
      // Each direction is held for 800 ms.
      Thread.sleep(800);
      key(KeyEvent.RELEASE, keyCode);
      float centreY = on(() -> s.car.y + 11);
      assertTrue(centreY >= 448 && centreY <= 511, "car centre left the road: " + centreY);
    }
    assertEquals(0, s.level.lvlNum);
    assertFalse(s.level.dead);
  }

  @Test
  void titleHintShowsOnlyLeftOfX200() throws Exception {
    start();
    waitFor("fade-in", 10, () -> s.level.fadeOut == 0);
    assertTrue(s.car.x >= 200, "the car starts right of the hint line");
    key(KeyEvent.PRESS, PApplet.LEFT);
    waitFor("driving left past x 200", 5, () -> s.car.x < 200);
    key(KeyEvent.RELEASE, PApplet.LEFT);
    assertEquals(0, s.level.lvlNum);
  }

  @Test
  void drivingOffTheRightEdgeWinsAndTheStoryIsTypedOut() throws Exception {
    start();
    // Skips the fade-in and puts the car near the right edge so holding RIGHT drives it off.
    run(() -> {
      s.level.fadeOut = 0;
      s.car.x = 1050;
    });
    key(KeyEvent.PRESS, PApplet.RIGHT);
    waitFor("the title level is won", 10, () -> !s.onGame);
    assertEquals(1, s.currentLevel);
    assertEquals(1, s.level.lvlNum);
    assertEquals(s.story.part1, s.story.story);
    // the key is still held: typing is fast
    int fastFrom = on(() -> s.story.howFarInText);
    Thread.sleep(500);
    int fast = on(() -> s.story.howFarInText) - fastFrom;
    key(KeyEvent.RELEASE, PApplet.RIGHT);
    waitFor("release", 5, () -> !s.recentlyPressed);
    int slowFrom = on(() -> s.story.howFarInText);
    Thread.sleep(500);
    int slow = on(() -> s.story.howFarInText) - slowFrom;
    assertTrue(fast > 2 * slow && slow > 0, "held " + fast + ", released " + slow);

    // a key held since before the text ended cannot start the level
    key(KeyEvent.PRESS, ' ');
    // A huge index jumps to the end of the text.
    run(() -> s.story.howFarInText = 100000);
    waitFor("story typed out", 5, () -> s.story.over);
    // Gives several frames in which the held space could wrongly start the level.
    Thread.sleep(200);
    assertFalse(on(() -> s.onGame));
    key(KeyEvent.RELEASE, ' ');
    waitFor("the story takes a key", 5, () -> s.story.reallyOver);
    tap(' ');
    waitFor("level 1 starts", 5, () -> s.onGame);
    assertEquals(1, s.level.lvlNum);
    assertFalse(s.level.retry, "the first try shows the story text");
  }

  @Test
  void touchingAnAlienAbductsTheCarAndRestartsTheLevel() throws Exception {
    start();
    run(() -> {
      s.onGame = true;
      s.currentLevel = 1;
      s.level = s.new Level(1, false);
    });
    // aliens stay put during the fade-in and move after it
    Swarm_Saucers.Level.Alien alien = s.level.aliens.getFirst();
    float fadingX = on(() -> alien.x);
    Thread.sleep(300);
    assertEquals(fadingX, on(() -> alien.x));
    waitFor("fade-in", 10, () -> s.level.fadeOut == 0);
    // alien.x is read inside the condition, so it is read on the animation thread.
    waitFor("the drone swings", 5, () -> alien.x != fadingX);

    Swarm_Saucers.Level first = s.level;
    run(() -> {
      s.car.x = alien.x;
      s.car.y = alien.y;
    });
    waitFor("abducted", 5, () -> first.dead);
    assertFalse(first.won);
    // stopping1 is a static SoundManager flag that shows the fade of the first track is running.
    waitFor("the music fades", 5, () -> first.stoppedSound && Swarm_Saucers.SoundManager.stopping1);
    // The restart is seen as a new Level object replacing the one that died.
    waitFor("the level restarts", 10, () -> s.level != first);
    assertEquals(1, s.level.lvlNum);
    assertEquals(1, s.currentLevel);
    assertTrue(s.level.retry);
    assertTrue(s.onGame);
  }

  @Test
  void theConventionCrashWinsLevel5AndTheCloningPlaceWinsByItself() throws Exception {
    start();
    play(5);
    Swarm_Saucers.Level five = s.level;
    run(() -> s.car.x = 720);
    waitFor("crashed into the convention", 5, () -> five.crashedYet);
    assertTrue(five.won);
    waitFor("story part 6", 10, () -> !s.onGame);
    assertEquals(s.story.part6, s.story.story);

    run(() -> {
      s.onGame = true;
      s.currentLevel = 6;
      s.level = s.new Level(6, false);
    });
    Swarm_Saucers.Level six = s.level;
    // Level 6 ends with no input, so this only waits, for up to 20 seconds.
    waitFor("the convention leaves the screen", 20, () -> six.won);
    assertTrue(six.abductHeight < -120);
  }

  @Test
  void theEndSceneFollowsLevel6AndPraisesOnlyWhatWasEarned() throws Exception {
    start();
    play(6);
    // The saved score is the lowest one: 300 first, then 200 counts as better, and 900 is not, so
    // 200 stays.
    finish(300);
    waitFor("end scene", 5, () -> s.end);
    assertTrue(s.endscene.didUnlock, "the first finish unlocks score mode");
    assertFalse(s.endscene.better);

    // a press after a release closes it: back to the title with the score reset
    closeEndScene();
    assertEquals(0, s.currentLevel);
    assertEquals(0, s.level.lvlNum);
    assertEquals(0, s.score);
    assertEquals(300, s.highScore);

    play(6);
    finish(200);
    waitFor("end scene", 5, () -> s.end);
    assertFalse(s.endscene.didUnlock);
    assertTrue(s.endscene.better, "faster than the saved score");
    closeEndScene();

    play(6);
    finish(900);
    waitFor("end scene", 5, () -> s.end);
    assertFalse(s.endscene.didUnlock);
    assertFalse(s.endscene.better, "slower than the saved score");
    assertEquals(200, s.highScore);
  }

  @Test
  void scoreCountsSixtiethsOfASecondOnLevels1To5AndIsSaved() throws Exception {
    start();
    // the title level does not count
    run(() -> s.level.fadeOut = 0);
    Thread.sleep(500);
    assertEquals(0, on(() -> s.score));

    play(2);
    // Score and millis are read in the same frame so both differences cover the same span; 120
    // points over 2000 ms gives 60 per second, within 3.
    int[] from = on(() -> new int[]{s.score, s.millis()});
    Thread.sleep(2000);
    int[] to = on(() -> new int[]{s.score, s.millis()});
    double perSecond = 1000.0 * (to[0] - from[0]) / (to[1] - from[1]);
    assertEquals(60, perSecond, 3, "score per second of play");

    play(6);
    int before = on(() -> s.score);
    Thread.sleep(500);
    assertEquals(before, on(() -> s.score), "the cloning place does not count");

    finish(1234);
    waitFor("end scene", 5, () -> s.end);
    Path save = dir.resolve("data").resolve("save");
    assertEquals("1234", Files.readString(save).trim());

    // the next start reads it, shows the story at once, and keeps it after a slower finish
    start();
    assertEquals(1234, s.highScore);
    run(() -> {
      s.level.fadeOut = 0;
      s.car.x = 1067;
    });
    waitFor("the title level is won", 10, () -> !s.onGame);
    waitFor("story typed out", 2, () -> s.story.over);
    play(6);
    finish(2000);
    waitFor("end scene", 5, () -> s.end);
    assertEquals("1234", Files.readString(save).trim());
    assertEquals(1234, s.highScore);
  }

  @Test
  void musicFadesOneHundredthAFrameThenStopsAtFullVolume() throws Exception {
    start();
    waitFor("no fade left from before", 5, () -> !Swarm_Saucers.SoundManager.stopping1);
    int from = on(() -> {
      // The fade starts and frameCount is read in the same task, so the later difference counts
      // frames of fading.
      Swarm_Saucers.SoundManager.stopSound(1);
      return s.frameCount;
    });
    Thread.sleep(400);
    float[] state = on(() -> new float[]{Swarm_Saucers.SoundManager.vol1, s.frameCount - from});
    // After 24 frames the volume should be 1 − 0.24 = 0.76, within 0.015.
    assertEquals(1 - 0.01f * state[1], state[0], 0.015f);
    waitFor("the fade ends", 5, () -> !Swarm_Saucers.SoundManager.stopping1);
    assertEquals(1.0f, Swarm_Saucers.SoundManager.vol1);
  }

  @Test
  void everyLevelFileLoadsAndRoadsPickTheirSpriteFromTheirNeighbours() throws Exception {
    start();
    for (int n = 0; n <= 7; n++) {
      int level = n;
      Object[] loadedAndCar = on(() -> {
        // s.car is cleared while the level is built, so the car left in s.car afterwards is the
        // one that level set; the playing car is then put back.
        Swarm_Saucers.Level.Car playing = s.car;
        s.car = null;
        Object[] found = {s.new Level(level, false), s.car};
        s.car = playing;
        return found;
      });
      Swarm_Saucers.Level loaded = (Swarm_Saucers.Level) loadedAndCar[0];
      Swarm_Saucers.Level.Car car = (Swarm_Saucers.Level.Car) loadedAndCar[1];
      assertFalse(loaded.roads.isEmpty(), "level " + n);
      if (n <= 5) {
        assertNotNull(car, "level " + n + " has a car start");
        // Subtracting 18 from the car's y gives the row that the road at x −64 must share.
        float startRow = car.y - 18;
        assertTrue(loaded.roads.stream().anyMatch(r -> r.x == -64 && r.y == startRow),
            "level " + n + " starts on the row of the road that levelMods adds");
      }
    }
    // cacti get the same offset on every load
    Swarm_Saucers.Level a = on(() -> s.new Level(1, false));
    Swarm_Saucers.Level b = on(() -> s.new Level(1, false));
    // Each cactus must land at the same x and y on both loads.
    for (int i = 0; i < a.cacti.size(); i++) {
      assertEquals(a.cacti.get(i).x, b.cacti.get(i).x);
      assertEquals(a.cacti.get(i).y, b.cacti.get(i).y);
    }

    // a horizontal line of three with a branch down from its middle, which turns right
    int[][] tiles = {{0, 0}, {1, 0}, {2, 0}, {1, 1}, {1, 2}, {2, 2}};
    // The tile at (2, 2) has a road only on its left, so it expects 4 like the other left dead
    // end.
    int[] expected = {
      3,  // dead end, road to the right
      8,  // T, open downwards
      4,  // dead end, road to the left
      16, // straight, vertical
      15, // turn up and right
      4,
    };
    int[] types = on(() -> {
      // Level 7 serves only as a container; its roads are replaced by the test tiles, 64 px apart.
      Swarm_Saucers.Level level = s.new Level(7, false);
      level.roads.clear();
      for (int[] t : tiles) level.roads.add(level.new Road(t[0] * 64, t[1] * 64));
      int[] found = new int[tiles.length];
      for (int i = 0; i < tiles.length; i++) {
        // All tiles are added before any reorient, because a road's type depends on which
        // neighbours exist.
        level.roads.get(i).reorient();
        found[i] = level.roads.get(i).type;
      }
      return found;
    });
    assertArrayEquals(expected, types);
  }
}
