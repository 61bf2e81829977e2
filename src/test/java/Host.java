import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator's headless host and sends MainCanvas its keys. */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    static void start() {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor(() -> MainCanvas.gameThread != null && MainCanvas.gameThread.isAlive(), 20000);
    }

    /** Answers no to the sound prompt, skips the intro and waits for the main menu. */
    static void toMainMenu() {
        start();
        waitFor(() -> MainCanvas.dialogOpen, 20000);
        pressUntil(RIGHT_SOFT, () -> MainCanvas.introPhase >= 1);
        pressUntil(FIRE, () -> !MainCanvas.inIntro && MainCanvas.menuDepth == 0);
    }

    /** From the main menu: Play, Practice, the event (1 to 4), through its intro and instructions to "press fire". */
    static void practice(int event) {
        key(FIRE);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        for (int i = 1; i < event; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor(() -> MainCanvas.inGame && MainCanvas.gameState == 1, 20000);
        pressUntil(FIRE, () -> MainCanvas.gameState == 9);
        pressUntil(FIRE, () -> MainCanvas.gameState == 2);
    }

    /** Presses a key again while the game thread clears its queue before taking it (after loading, say). */
    static void pressUntil(int code, BooleanSupplier condition) {
        for (int tries = 0; tries < 20; tries++) {
            key(code);
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                if (condition.getAsBoolean()) {
                    return;
                }
                sleep(20);
            }
        }
        throw new AssertionError("no answer to key " + code);
    }

    /** Stops the game thread as the MIDlet's exit does, so that a test alone calls the game's code. */
    static void stopGameThread() {
        Thread thread = MainCanvas.gameThread;
        if (thread != null) {
            MainCanvas.stopGame();
            try {
                thread.join(10000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Keeps the key want held down (0 = none) in place of held; returns the key now held. */
    static int hold(int held, int want) {
        if (want != held) {
            if (held != 0) {
                MainCanvas.instance.keyReleased(held);
            }
            if (want != 0) {
                MainCanvas.instance.keyPressed(want);
            }
        }
        return want;
    }

    /** Presses and releases a key, each time waiting until the game thread has taken it from its queue. */
    static void key(int code) {
        MainCanvas.instance.keyPressed(code);
        waitFor(() -> MainCanvas.keyQueueSize == 0, 5000);
        sleep(80);
        MainCanvas.instance.keyReleased(code);
        waitFor(() -> MainCanvas.keyQueueSize == 0, 5000);
        sleep(80);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
