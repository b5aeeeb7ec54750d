/*
 * Drives the plug-in under Robolectric as Unity would, one script line at a time. start prepares
 * the phone and the plug-in, then run handles each line. Every step ends in settle, which drains
 * both loopers and builds the activities and services the code started. It then lets the fake
 * peripherals advertise. output then gathers the host's own notes and the new log lines tagged
 * "Unity". The fields carry state across lines: peripherals by address, launched activities,
 * services already built, the activity awaiting a result, and how many log lines were already
 * reported.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.bluetooth2.BackgroundHandler;
import dk.alnolin.cubb.unity.CUBBNative;
import peripheral.BlePeripheral;

/**
 * Plays Unity's part for the plug-in, inside Robolectric: it starts CUBBNative as Unity does, then
 * runs a script line by line and prints each message that reached Unity. Script lines:
 * <pre>
 * device &lt;address&gt; &lt;name&gt; &lt;rssi&gt; &lt;manufacturer data hex or -&gt; &lt;service&gt;=&lt;char&gt;[+&lt;char&gt;...] ... [oad=&lt;image id&gt;]
 * drop &lt;address&gt;            the peripheral loses the link
 * adapter on|off              Bluetooth is switched as a user would
 * wait &lt;ms&gt;                  time passes
 * call &lt;class&gt; &lt;method&gt; [args...]   a static call, as Unity's AndroidJavaClass.CallStatic
 * result ok|canceled          answers the activity that waits for a result
 * # comment
 * </pre>
 * Every other line is a message to CUBBNative.handleMessageFromUnity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * wait moves the clock in steps of this size and settles after each one, so timers come due in
     * order; for example, "wait 25" advances 10, 10, then 5 ms.
     */
    private static final long STEP_MS = 10;

    /**
     * These are keyed by the address given on the device line; drop looks them up, and settle lets
     * each one deliver advertisements.
     */
    public final Map<String, BlePeripheral> peripherals = new HashMap<>();
    /**
     * Activities in launch order, so the first launch is at index 0.
     */
    public final List<Activity> launched = new ArrayList<>();
    /**
     * Components already built, so a service that is started again, or listed again after a bind,
     * is built only once.
     */
    private final Set<ComponentName> startedServices = new HashSet<>();
    /**
     * This is the newest activity that started another for a result, with its request. A "result"
     * line needs one to exist, and the next such launch replaces it.
     */
    private ShadowActivity.IntentForResult awaitingResult;
    private Activity awaitingActivity;
    /**
     * These are lines the host adds itself; output returns them before the log messages and then
     * clears them.
     */
    private final List<String> notes = new ArrayList<>();
    /**
     * ShadowLog keeps every entry, so this index marks where the unreported "Unity" lines begin.
     */
    private int seen;

    public static void main(String[] args) {
        // JUnitCore builds the test class itself, so the script path reaches runScript through a
        // system property. The exit code is 0 only when every test passed.
        System.setProperty("unity.script", args[0]);
        Result result = JUnitCore.runClasses(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Prints the startup output first, then the output of each script line in file order.
     */
    @Test
    public void runScript() throws Exception {
        start().forEach(System.out::println);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.script")))) {
            for (String output : run(line)) {
                System.out.println(output);
            }
        }
    }

    /**
     * Starts the plug-in as Unity does, on a phone with Bluetooth on and storage mounted that has
     * been up for an hour: Robolectric's clock starts near zero, and the project's
     * System.currentTimeMillis() follows it. Answers what reached Unity meanwhile.
     */
    public List<String> start() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // call hands this activity to any static method that takes an Activity.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        // Handing over the application starts the plug-in; settle then runs what it posted.
        CUBBNative.getInstance().setApplication(RuntimeEnvironment.getApplication());
        settle();
        return output();
    }

    /** Runs one script line; answers what reached Unity meanwhile, and what a call returned. */
    public List<String> run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        // Blank lines and lines starting with "#" become "#" and do nothing; every other unknown
        // first word falls to the default branch.
        switch (line.isBlank() || line.startsWith("#") ? "#" : words[0]) {
            case "#":
                break;
            case "device":
                addDevice(words);
                break;
            case "drop":
                peripherals.get(words[1]).loseLink();
                break;
            case "adapter":
                switchAdapter(words[1].equals("on"));
                break;
            case "wait":
                // With "wait 0" the loop does not run, and the clock does not move.
                for (long left = Long.parseLong(words[1]); left > 0; left -= STEP_MS) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(STEP_MS, left)));
                    settle();
                }
                break;
            case "call":
                call(words);
                break;
            case "result":
                // The stored activity gets back the intent it asked with and no data. Any word but
                // "ok" counts as canceled.
                shadowOf(awaitingActivity).receiveResult(awaitingResult.intent,
                        words[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            default:
                CUBBNative.getInstance().handleMessageFromUnity(line.trim());
        }
        // Settling after every line lets posted work and launches finish before the output is
        // collected.
        settle();
        return output();
    }

    /** The notes on what was started, then the messages that reached Unity, since last asked. */
    private List<String> output() {
        List<String> output = new ArrayList<>(notes);
        notes.clear();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Only entries past seen are new; the loop leaves seen at the log's size for the next
        // call.
        for (; seen < logs.size(); seen++) {
            output.add(logs.get(seen).msg);
        }
        return output;
    }

    /**
     * The words are address, name, rssi and manufacturer data, then one word per service.
     * LinkedHashMap keeps the services in the order the line gives them.
     */
    private void addDevice(String[] words) {
        Map<UUID, List<UUID>> services = new LinkedHashMap<>();
        String imageId = null;
        for (String word : Arrays.copyOfRange(words, 5, words.length)) {
            // A limit of 2 leaves any later "=" in the value.
            String[] pair = word.split("=", 2);
            if (pair[0].equals("oad")) {
                imageId = pair[1];
                continue;
            }
            List<UUID> characteristics = new ArrayList<>();
            // Characteristics of one service are joined with "+" and must each be a full UUID
            // string.
            for (String characteristic : pair[1].split("\\+")) {
                characteristics.add(UUID.fromString(characteristic));
            }
            services.put(UUID.fromString(pair[0]), characteristics);
        }
        // "-" means no manufacturer data, so the peripheral gets null.
        byte[] data = words[4].equals("-") ? null : hex(words[4]);
        BlePeripheral peripheral = new BlePeripheral(RuntimeEnvironment.getApplication(), words[1], words[2],
                Integer.parseInt(words[3]), data, services, imageId);
        peripheral.advertise(BluetoothAdapter.getDefaultAdapter());
        peripherals.put(peripheral.address, peripheral);
    }

    private void switchAdapter(boolean on) {
        // Each switch passes through the transitional state and then the final one, as a real
        // adapter would. Receivers get a broadcast for both, with a settle after each.
        int[] states = on
                ? new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}
                : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF};
        for (int state : states) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            settle();
        }
    }

    /** Calls a public static method as Unity's AndroidJavaClass.CallStatic does. */
    private void call(String[] words) throws Exception {
        // The first public method, inherited ones included, with the right name and as many
        // parameters as there are words wins. Class.getMethods has no set order, so overloads of
        // equal length are not told apart.
        for (Method method : Class.forName(words[1]).getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[2]) || types.length != words.length - 3) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = words[i + 3];
                // Words become int, boolean (true only for "true", in any case) or hex bytes;
                // everything else stays a String. An Activity parameter still uses up a word,
                // which is ignored, and receives UnityPlayer.currentActivity.
                args[i] = types[i] == int.class ? (Object) Integer.parseInt(word)
                        : types[i] == boolean.class ? (Object) Boolean.parseBoolean(word)
                        : types[i] == byte[].class ? hex(word)
                        : Activity.class.isAssignableFrom(types[i]) ? UnityPlayer.currentActivity
                        : word;
            }
            // The receiver is null, so only a static method can be invoked.
            Object result = method.invoke(null, args);
            // Only non-void calls add a note, such as "AreLocationServicesEnabled returned true".
            if (method.getReturnType() != void.class) {
                notes.add(words[2] + " returned " + result);
            }
            return;
        }
        throw new NoSuchMethodException(words[1] + "." + words[2]);
    }

    /**
     * Idles CUBBNative's background thread and the main thread until both are quiet. Meanwhile
     * the project's activities and services that the code starts are launched as Android would.
     */
    private void settle() {
        ShadowLooper background = shadowOf(BackgroundHandler.getHandler().getLooper());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean advertised;
        // Each pass idles both loopers, builds whatever was started, and offers every peripheral
        // one advertisement. Any of these can post more work, so passes repeat until no
        // advertisement went out and neither looper is left busy.
        do {
            background.idle();
            main.idle();
            launchStarted();
            advertised = false;
            for (BlePeripheral peripheral : peripherals.values()) {
                // The |= operator doesn't short-circuit, so every peripheral gets its turn in each
                // pass.
                advertised |= peripheral.deliverAdvertisement();
            }
        } while (advertised || !background.isIdle() || !main.isIdle());
    }

    private void launchStarted() {
        // Robolectric also lists a service that is bound as started.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (startedServices.add(intent.getComponent())) {
                // The service is created, started with flags 0 and start id 1, then bound. Its
                // binder is registered so that later bindService calls for that component receive
                // it.
                IBinder binder = Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1).get().onBind(intent);
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
                notes.add("started service " + intent.getComponent().getClassName());
            }
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Implicit intents, such as system actions, are only noted by action, for example
            // "started android.bluetooth.adapter.action.REQUEST_ENABLE".
            if (intent.getComponent() == null) {
                notes.add("started " + intent.getAction());
                continue;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).create();
            Activity activity = controller.get();
            launched.add(activity);
            notes.add("launched " + activity.getClass().getName());
            // What onCreate started is handled before the rest of the lifecycle, so its notes
            // follow the parent's "launched" note.
            launchStarted();
            controller.start().postCreate(null).resume().visible();
            // This is a peek, so the request stays in the shadow; only an activity that asked for
            // a result replaces the awaited one.
            ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
            if (forResult != null) {
                awaitingActivity = activity;
                awaitingResult = forResult;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        return (Class<? extends Activity>) load(intent);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> serviceClass(Intent intent) {
        return (Class<? extends android.app.Service>) load(intent);
    }

    /**
     * A missing class becomes an unchecked exception, so callers don't declare
     * ClassNotFoundException.
     */
    private static Class<?> load(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes two hex digits per byte, in upper or lower case, so "0aff" gives 0x0a and -1. A
     * trailing odd digit is dropped by the halving.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
