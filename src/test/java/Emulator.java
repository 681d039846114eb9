/*
 * Boots the MIDlet class startup inside MicroEmulator's headless device and gives tests the
 * phone's ways in. Keys, list choices and commands are queued on the emulator's event thread, and
 * each helper blocks until its input has run. Reflection reads and writes private fields and calls
 * methods that no screen exposes. start must come first, because every other helper takes the
 * instance it returns. waitFor polls a condition for up to 20 seconds, and files lists a folder's
 * contents so that they can be deleted children first.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless device and drives it as the phone would. */
final class Emulator {
  private Emulator() {
  }

  /** Starts startup with the given record store ("memory" or "file") and waits for the title. */
  static startup start(String rms) {
    // Cleared first so the wait below cannot accept a startup left current by an earlier start;
    // only the newly booted instance can satisfy it.
    MIDletBridge.setCurrentMIDlet(null);
    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "startup"});
    // The MIDlet counts as ready only when it is a startup, its currentState is 1 and titleDrawn
    // is set, so a boot that never reaches the title fails after 20 seconds.
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof startup
        && ((startup) MIDletBridge.getCurrentMIDlet()).currentState == 1
        && ((startup) MIDletBridge.getCurrentMIDlet()).titleDrawn);
    return (startup) MIDletBridge.getCurrentMIDlet();
  }

  static void waitFor(BooleanSupplier condition) {
    // Polls every 20 ms and throws once 20000 ms have passed. A condition that already holds
    // returns at once without sleeping.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      sleep(20);
    }
  }

  /** The files below a folder, deepest first. */
  static java.util.List<java.io.File> files(java.io.File dir) {
    java.util.List<java.io.File> all = new java.util.ArrayList<>();
    java.io.File[] children = dir.listFiles();
    // listFiles returns null for a plain file or an unreadable folder, which ends the recursion
    // with an empty list.
    for (int i = 0; children != null && i < children.length; i++) {
      // Each child's descendants are added before the child itself, so deleting in list order
      // empties every folder before removing it.
      all.addAll(files(children[i]));
      all.add(children[i]);
    }
    return all;
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Runs an input on MicroEmulator's event thread, as the phone delivers keys and commands. */
  static void onEventThread(startup m, Runnable input) {
    java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    javax.microedition.lcdui.Display.getDisplay(m).callSerially(() -> {
      try {
        input.run();
      } finally {
        done.countDown();
      }
    });
    try {
      // Every helper built on this returns only after its input has run, so an assertion on the
      // next line sees the input's effect.
      if (!done.await(20, java.util.concurrent.TimeUnit.SECONDS)) {
        throw new AssertionError("the event thread did not run the input");
      }
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** A key pressed and released on the canvas. */
  static void key(startup m, int code) {
    press(m, code);
    release(m, code);
  }

  static void press(startup m, int code) {
    onEventThread(m, () -> m.handleKeyPress(code));
  }

  static void release(startup m, int code) {
    onEventThread(m, () -> m.handleKeyRelease(code));
  }

  /** Fires the command that the current screen shows under the label. */
  static void command(startup m, String label) {
    // The screen is read once, so the command is delivered together with the same Displayable it
    // was found on.
    Displayable screen = m.currentScreen;
    for (Object o : commands(screen)) {
      Command c = (Command) o;
      if (c.getLabel().equals(label)) {
        onEventThread(m, () -> m.commandAction(c, screen));
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + screen.getTitle());
  }

  static boolean hasCommand(startup m, String label) {
    for (Object o : commands(m.currentScreen)) {
      if (((Command) o).getLabel().equals(label)) {
        return true;
      }
    }
    return false;
  }

  /** Chooses an entry of the current implicit list, as the select key does. */
  static void select(startup m, String entry) {
    javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) m.currentScreen;
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(entry)) {
        // The entry is selected before SELECT_COMMAND is delivered, so the MIDlet reads it as the
        // list's selected index.
        list.setSelectedIndex(i, true);
        onEventThread(m, () -> m.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list));
        return;
      }
    }
    throw new AssertionError("no entry " + entry + " in " + list.getTitle());
  }

  /** Calls a method of startup that the phone reaches only through its screens. */
  static Object call(Object o, String name, Object... args) {
    // Searches only the methods declared by the object's own class, not inherited ones, and
    // invokes the first one whose name matches and whose parameter types fits accepts.
    for (Method method : o.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
        try {
          method.setAccessible(true);
          return method.invoke(o, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
          // The invoked method's own exception is unwrapped, so a failing test reports that
          // exception rather than the reflection wrapper.
          throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException(e);
        }
      }
    }
    throw new AssertionError("no method " + name);
  }

  private static boolean fits(Class<?>[] types, Object[] args) {
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      // Arguments arrive boxed, so int and boolean parameters are compared as Integer and Boolean;
      // a null argument fits any parameter.
      Class<?> t = types[i] == int.class ? Integer.class : types[i] == boolean.class ? Boolean.class : types[i];
      if (args[i] != null && !t.isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }

  static Vector<?> commands(Displayable screen) {
    try {
      Method get = Displayable.class.getDeclaredMethod("getCommands");
      get.setAccessible(true);
      return (Vector<?>) get.invoke(screen);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Object o, String name) {
    try {
      Field f = field(o.getClass(), name);
      return (T) f.get(o);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  static void set(Object o, String name, Object value) {
    try {
      field(o.getClass(), name).set(o, value);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  private static Field field(Class<?> c, String name) throws NoSuchFieldException {
    // Walks from the object's class up through its superclasses, so a field declared in a parent
    // class is found; the first declaration met wins.
    for (; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
