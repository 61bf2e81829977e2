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

    static void key(int code) {
        MainCanvas.instance.keyPressed(code);
        sleep(80);
        MainCanvas.instance.keyReleased(code);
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
