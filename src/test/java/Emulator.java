/*
 * Headless.main boots the game with in-memory record stores on the first call only. addClassURL
 * lets the MIDlet's loader define its own copy of the test class, so the test reads the running
 * MIDlet's game statics. The result comes back through a one-element array that also serves as the
 * lock.
 */
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the game once per test JVM as the README starts it (headless, in-process) and runs a
 * test method inside the MIDlet's own class loader on the emulator's event thread.
 */
final class Emulator {
    private static MIDlet midlet;

    static synchronized void run(String testClass, String testMethod) throws Throwable {
        if (midlet == null) {
            Headless.main(new String[] { "--rms", "memory", "GameMIDlet" });
            midlet = MIDletBridge.getCurrentMIDlet();
            ((MIDletClassLoader) midlet.getClass().getClassLoader()).addClassURL(testClass);
        }
        final Class inside = midlet.getClass().getClassLoader().loadClass(testClass);
        final Method test = inside.getMethod(testMethod);
        final Throwable[] failure = new Throwable[1];
        // The lock is taken before the task is queued and freed only by wait, so the task's notify
        // cannot come before this thread waits and be lost.
        synchronized (failure) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    try {
                        test.invoke(inside.newInstance());
                    } catch (InvocationTargetException e) {
                        failure[0] = e.getCause();
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                    synchronized (failure) {
                        failure.notify();
                    }
                }
            });
            failure.wait();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
