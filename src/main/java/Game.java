/*
 * Runs the game's canvas for the host and plays its sounds. startApp builds PipeCanvas once and
 * reuses it on later resumes. pauseApp and destroyApp both call pauseGame, and the static pause
 * and quit let the canvas pause or end the MIDlet through the one instance that the constructor
 * records. Each sound plays on a new thread, and the volatile tune field makes a newer sound, or
 * stopSound, end the previous run before its next note.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It opens the canvas, hands the host's pause and resume on to it and
 * plays the game's sounds as tones.
 */
public class Game extends MIDlet {

    /**
     * The menu's sound setting; PipeCanvas reads and saves it.
     */
    public static boolean soundOn = true;

    // Notes per sound: 0 a short beep, 1 a higher beep, 2 a rising run for a solved level.
    private static final int[][] tunes = {{72}, {84}, {60, 64, 67, 72, 76, 79, 84}};
    /**
     * Each note lasts this long, and the thread sleeps as long again before the next, so sound 2's
     * seven notes take about 560 ms.
     */
    private static final int noteMillis = 80;

    /**
     * Set by the constructor, so pause and quit need the MIDlet to exist first.
     */
    private static Game midlet;
    // The run now playing; any other run stops before its next note.
    private static volatile Thread tune;
    private PipeCanvas canvas;

    public Game() {
        midlet = this;
    }

    protected void startApp() {
        // The constructor makes the canvas current; refresh starts the frame loop on its screen.
        if (canvas == null) {
            canvas = new PipeCanvas(Display.getDisplay(this));
        } else if (Display.getDisplay(this).getCurrent() != canvas) {
            // Setting the canvas again while it is still current would hide it, which pauses.
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.refresh();
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    /**
     * The null check covers a host that destroys the MIDlet before startApp has run.
     */
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.pauseGame();
        }
    }

    /**
     * pauseApp is called here by hand because notifyPaused does not make the host call it; quit
     * does the same with destroyApp.
     */
    public static void pause() {
        midlet.pauseApp();
        midlet.notifyPaused();
    }

    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Plays sound 0, 1 or 2 on a thread of its own; with wait set it returns when the run ends.
     */
    public static void playSound(int sound, boolean wait) {
        // With sound off, tune is left as it is, so a run that is already playing goes on.
        if (!soundOn || sound < 0) {
            return;
        }
        final int[] notes = tunes[sound];
        Thread run = new Thread() {
            public void run() {
                // tune is checked before each note, so once it points to a newer run or to null,
                // this run stops; a note that has already started still sounds.
                for (int i = 0; i < notes.length && tune == this; i++) {
                    try {
                        // Volume 80 on playTone's scale of 0 to 100.
                        Manager.playTone(notes[i], noteMillis, 80);
                        Thread.sleep(noteMillis);
                    } catch (Exception e) {
                        // no audio device: the run ends silently
                        return;
                    }
                }
            }
        };
        // tune is set before start, so the loop's first check already sees this run as current.
        tune = run;
        run.start();
        if (wait) {
            try {
                // For sound 2 the caller blocks for about 7 × 80 ms; an interrupt ends the wait
                // early and is dropped.
                run.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public static void stopSound() {
        tune = null;
    }
}
