/*
 * Holds the shared setup and message helpers for the CUBBNative tests. startPlugin puts the
 * singleton back in a fresh state before each test and starts a new UnityHost. The helpers then
 * build the pipe-separated Unity messages and host script lines, run them through the host, and
 * sort what reached Unity's receiver into ordinary messages and decoded Log lines. Text fields
 * travel as Base64 both ways, so encoding in the builders and decoding in logsOf and text must
 * match.
 */
package dk.alnolin.cubb.unity;

import android.util.Base64;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ble.devices.BleScanner;
import app.ble.devices.DeviceCallbacks;
import app.ble.devices.NotificationListener;
import app.bluetooth2.BackgroundHandler;
import app.log.CubbLog;
import app.log.LogSink;
import app.log.LogcatLogger;
import ble.gatt.ServiceRegistry;
import example.UnityHost;
import peripheral.BlePeripheral;

/**
 * Drives CUBBNative as Unity does, through the Unity host example, against peripheral stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleTestBase {
    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    protected static final String CHAR = "0000ffe1-0000-1000-8000-00805f9b34fb";
    protected static final String OAD_SERVICE = BlePeripheral.OAD_SERVICE.toString();
    /**
     * A host script line that registers a peripheral at ADDRESS with name Cubb-1, -60 and 0102,
     * offering SERVICE with CHAR; tests append oad=... to give it an OAD target.
     */
    protected static final String DEVICE = "device " + ADDRESS + " Cubb-1 -60 0102 " + SERVICE + "=" + CHAR;
    /**
     * Registers SERVICE with CHAR, notifications on; built from the static helpers below.
     */
    protected static final String INITIALIZE = initialize(service(SERVICE, CHAR));
    /** A Log message as it reaches Unity. */
    protected static String log(String level, String text) {
        // Text comes before level, the order logsOf reads them back in.
        return "Log|" + base64(text) + "|" + base64(level);
    }

    /**
     * Host output lines that reached Unity's receiver start with this; fromReceiver keeps those
     * lines and strips the prefix.
     */
    private static final String RECEIVER = "CUBBNativeMessageReceiver.OnMessageReceived: ";

    /**
     * A new host for each test, since the field belongs to the instance.
     */
    protected final UnityHost host = new UnityHost();
    /** What reached Unity while the plug-in started. */
    protected List<String> started;

    /**
     * Robolectric gives each test a new application and Bluetooth adapter and empties every
     * looper, while CUBBNative lives as long as the JVM: each test starts it as a new process
     * would.
     */
    @Before
    public void startPlugin() throws Exception {
        // The resets run before host.start, so the start sees no adapter wrapper, no OAD client
        // and a fresh BleScanner wired to the event handlers CUBBNative already holds.
        CUBBNative cubb = CUBBNative.getInstance();
        set(cubb, "adapterWrapper", null);
        set(cubb, "oadClient", null);
        set(cubb, "model", new BleScanner((DeviceCallbacks) get(cubb, "modelEventHandler"),
                (NotificationListener) get(cubb, "modelNativeEventHandler")));
        // Only LogcatLogger stays a sink; sinks added by an earlier test go with the old set.
        Set<LogSink> sinks = new HashSet<>();
        sinks.add(LogcatLogger.getInstance());
        set(CubbLog.getInstance(), "sinks", sinks);
        // DEBUG lets the tests' DEBUG lines through until a test sends SetLogLevel.
        CubbLog.getInstance().setLevel(CubbLog.LogLevel.DEBUG);
        // Emptied so that no service from an earlier Initialize matches a scan.
        ServiceRegistry.setServices(new HashMap<>());
        // Log lines are left out, so started holds only the plug-in's own messages.
        started = withoutLogs(fromReceiver(host.start()));
    }

    /** Runs script lines; answers the messages that reached Unity's receiver, Log lines aside. */
    protected List<String> send(String... lines) throws Exception {
        return withoutLogs(received(lines));
    }

    protected static List<String> withoutLogs(List<String> received) {
        List<String> messages = new ArrayList<>();
        for (String message : received) {
            if (!message.startsWith("Log|")) {
                messages.add(message);
            }
        }
        return messages;
    }

    /** Runs script lines; answers the Log lines that reached Unity, as "LEVEL text". */
    protected List<String> logs(String... lines) throws Exception {
        return logsOf(received(lines));
    }

    /** The Log lines among messages that reached Unity, as "LEVEL text". */
    protected static List<String> logsOf(List<String> received) {
        List<String> logs = new ArrayList<>();
        for (String message : received) {
            // The pipe is escaped because split takes a regex; a Log message splits into Log,
            // Base64 text and Base64 level.
            String[] parts = message.split("\\|");
            if (parts[0].equals("Log")) {
                // Level first, so log("ERROR", "x") reads back as "ERROR x".
                logs.add(text(parts[2]) + " " + text(parts[1]));
            }
        }
        return logs;
    }

    /** Hands several messages to the plug-in at once, before its thread handles any of them. */
    protected List<String> sendTogether(String... messages) throws Exception {
        // One posted task hands over all the messages in a row, so none is handled before the last
        // is queued, which lets queued writes meet.
        BackgroundHandler.post(() -> {
            for (String message : messages) {
                CUBBNative.getInstance().handleMessageFromUnity(message);
            }
        });
        // Running the line # afterwards returns what those messages sent to Unity.
        return send("#");
    }

    /** Runs script lines; answers every message that reached Unity's receiver. */
    protected List<String> received(String... lines) throws Exception {
        List<String> messages = new ArrayList<>();
        for (String line : lines) {
            // Messages are gathered in the order of the lines.
            messages.addAll(fromReceiver(host.run(line)));
        }
        return messages;
    }

    private static List<String> fromReceiver(List<String> output) {
        List<String> messages = new ArrayList<>();
        for (String line : output) {
            if (line.startsWith(RECEIVER)) {
                messages.add(line.substring(RECEIVER.length()));
            }
        }
        return messages;
    }

    /** The peripheral of the device line is registered and found by a scan. */
    protected void discover(String device, String initialize) throws Exception {
        // Scanning on then off finds the peripheral once; later steps can then connect to it.
        send(device, initialize, "SetScanState|T", "SetScanState|F");
    }

    /** The peripheral is found and connected with the given options; answers what the connect sent. */
    protected List<String> connect(String options) throws Exception {
        // Uses the default DEVICE and INITIALIZE.
        discover(DEVICE, INITIALIZE);
        return send(connectTo(options));
    }

    protected static String connectTo(String options) {
        // The options, such as sendStrategy=NoAck;connectionPriority=high, are Base64-encoded so
        // their own separators stay out of the pipe fields.
        return "ConnectToDevice|" + ADDRESS + "|" + base64(options);
    }

    /** The GattServices JSON of Initialize, from service objects made by service(). */
    protected static String initialize(String... services) {
        return "Initialize|{\"GattServices\":[" + String.join(",", services) + "]}";
    }

    protected static String service(String service, String... characteristics) {
        StringBuilder json = new StringBuilder("{\"Uuid\":\"" + service + "\",\"Characteristics\":[");
        for (int i = 0; i < characteristics.length; i++) {
            // Every characteristic asks for notifications; a comma goes before each one but the
            // first.
            json.append(i > 0 ? "," : "").append("{\"Uuid\":\"").append(characteristics[i]).append("\",\"NotifyValue\":true}");
        }
        return json.append("]}").toString();
    }

    protected static String sendPacket(String text, int key, int flags, int token) {
        // Key, flags and token follow the Base64 payload; the token is what PacketDropped reports.
        return "SendPacket|" + ADDRESS + "|" + SERVICE + "|" + CHAR + "|" + base64(text) + "|" + key + "|" + flags + "|" + token;
    }

    protected static String echoed(String text) {
        return "ReceivedPacket|" + ADDRESS + "|" + SERVICE + "|" + CHAR + "|" + base64(text);
    }

    protected static String error(String text) {
        return "Error|" + base64(text);
    }

    protected static String base64(String text) {
        // NO_WRAP keeps line breaks out of a message.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    protected static String text(String base64) {
        // DEFAULT also decodes NO_WRAP output.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the owner's own class, so the field must be declared
        // there, not inherited; setAccessible opens private fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
