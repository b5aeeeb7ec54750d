/*
 * Relays between a Unity game and Android Bluetooth LE. Unity sends pipe-separated command
 * strings; they are posted to a background handler, split, and dispatched to scanning, connection,
 * packet sending, MTU, logging and firmware-transfer (OAD) actions. Events come back from the
 * BleScanner model, from a GATT listener built for each connection and from the scan forwarder.
 * All of them pass through ModelEventSender, which turns them into MessageBuilder strings handed
 * to UnitySendMessage by reflection. One static instance holds the model, the scanner wrapper and
 * the current OadClient. setApplication must run before scanning, connecting or starting a
 * transfer, since those use the Application and the scanner it creates.
 */
package dk.alnolin.cubb.unity;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import ble.gatt.BleService;
import ble.gatt.GattCallbackDispatcher;
import ble.gatt.GattEventListener;
import ble.gatt.GattOptions;
import ble.gatt.SendThrottler;
import ble.gatt.ServiceRegistry;
import app.bluetooth.BluetoothScanner;
import app.bluetooth.GattConnection;
import app.bluetooth.ScanController;
import app.bluetooth.ScanListener;
import app.bluetooth2.BackgroundHandler;
import app.ble.devices.BleScanner;
import app.ble.devices.ConnectionState;
import app.ble.devices.DeviceCallbacks;
import app.ble.devices.DeviceDatabase.DeviceEntry;
import app.ble.devices.NotificationListener;
import app.ble.devices.ScanState;
import app.ble.devices.SendQueue;
import app.ble.devices.Visibility;
import app.log.CubbLog;
import app.log.RemoteLogSink;
import oad.stats.ByteUtils;
import oad.stats.ByteUtils.OadState;
import cubb.ble.lib.oad.OadCallback;
import cubb.ble.lib.oad.OadClient;
import oad.stats.OadTransferStats;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

/**
 * Bridges Unity and the CUBB Bluetooth library.
 * Receives commands from Unity using {@link #handleMessageFromUnity(String)} and reports back
 * by invoking the {@link #N2U_METHOD_NAME} method in Unity using reflection.
 */
@SuppressWarnings("unused")
public class CUBBNative {
	private static final String TAG = "CUBBNative";
	private static final String GAME_OBJECT_NAME = "CUBBNativeMessageReceiver";
	private static final String N2U_METHOD_NAME = "OnMessageReceived";
	/**
	 * Eagerly created singleton returned by getInstance, so every caller shares the model,
	 * scanner, OAD client and reflection state below.
	 */
	private static final CUBBNative INSTANCE = new CUBBNative();
	/**
	 * Used by parseString to turn Base64-decoded bytes from Unity back into text.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * The single outlet toward Unity: the model, the GATT listeners, the remote log sink and this
	 * class's own validation errors all report through it.
	 */
	private final DeviceCallbacks modelEventHandler = new ModelEventSender();
	/**
	 * Receives only notifications from the OAD service, as routed by onCharacteristicChanged, and
	 * feeds them to the running OadClient.
	 */
	private final NotificationListener modelNativeEventHandler = new NativeEventReceiver();
	private final BleScanner model = new BleScanner(modelEventHandler, modelNativeEventHandler);
	/**
	 * Non-null from startOADTransfer until a terminal OAD state clears it. While set, sendPacket
	 * writes directly to the GATT and OAD notifications reach the client; otherwise they are
	 * dropped.
	 */
	private OadClient oadClient;

	/**
	 * Text description of the latest OAD state, overwritten on every onStateChanged.
	 */
	private String oadState = "";
	/**
	 * Highest whole percent already sent to Unity; reset to 0 at each transfer start so progress
	 * events only ever increase.
	 */
	private int lastPercentage;

	/**
	 * Called at the top of entry points that run on the background handler; as shown its body does
	 * nothing.
	 */
	public static void assertSerialAccess() {
		// No check is performed.
	}

	/**
	 * Created once in setApplication and used by SetScanState to start and stop scanning.
	 */
	private ScanController adapterWrapper;
	private Application application;
	/**
	 * Resolved lazily by init on the first send and reused afterwards; stays null if resolution
	 * fails, so the next send tries again.
	 */
	private Method sendMessageMethod; // We reflectively invoke this method on the Unity player

	/**
	 * Has no Unity output: OAD notification data goes only to the OadClient, and is discarded when
	 * no transfer is running.
	 */
	class NativeEventReceiver implements NotificationListener {
		@Override
		public void onNotification(@NonNull String deviceAddress, @NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, @NonNull byte[] data) {
			CubbLog.info("Natively received message");
			if (oadClient != null)
				oadClient.handleNotification(data);
		}
	}

	/**
	 * Each method builds one Unity message whose first component is the event name, followed by
	 * the event's fields; the order of the append calls is the message layout, so reordering them
	 * changes what Unity receives.
	 */
	class ModelEventSender implements DeviceCallbacks {
		@Override
		public void onDeviceForgotten(@NonNull String deviceAddress) {
			MessageBuilder builder = new MessageBuilder("DeviceDisappeared");
			builder.appendString(deviceAddress);
			send(builder);
		}

		@Override
		public void onDeviceUpdated(@NonNull String deviceAddress, @NonNull Visibility visibility, String name, UUID serviceUUID, int rssi, byte[] payload) {
			MessageBuilder builder = new MessageBuilder("DeviceStateChanged");
			builder.appendString(deviceAddress);
			builder.appendString(visibility.name());
			builder.appendText(name);
			builder.appendString(serviceUUID.toString());
			builder.appendInt(rssi);
			// When reached from reportVisibleDevice, payload is whatever
			// getManufacturerSpecificData returned, which is null if the advertisement lacks data
			// for that id.
			builder.appendBytes(payload);
			send(builder);
		}

		@Override
		public void onMtuChanged(@NonNull String deviceAddress, int mtu) {
			// GATT onMtuChanged in connectToDevice routes here.
			MessageBuilder builder = new MessageBuilder("MtuSizeChanged");
			builder.appendString(deviceAddress);
			builder.appendInt(mtu);
			send(builder);
		}

		@Override
		public void onTransferProgress(@NonNull String deviceAddress, int progress) {
			// progress is a whole percent produced by startOADTransfer's onProgress, already
			// rounded up and filtered to increase only.
			MessageBuilder builder = new MessageBuilder("NativeTransferProgressUpdate");
			builder.appendString(deviceAddress);
			builder.appendInt(progress);
			send(builder);
		}

		@Override
		public void onConnectionStateChanged(@NonNull String deviceAddress, @NonNull ConnectionState newState, @Nullable String message) {
			MessageBuilder builder = new MessageBuilder("DeviceConnectionStateChanged");
			builder.appendString(deviceAddress);
			builder.appendString(newState.name());
			// message is null on GATT_SUCCESS; otherwise it has the form "Error code: N" built in
			// onConnectionStateChange.
			builder.appendText(message);
			send(builder);
		}

		@Override
		public void onNotification(@NonNull String deviceAddress, @NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, @NonNull byte[] data) {
			MessageBuilder builder = new MessageBuilder("ReceivedPacket");
			builder.appendString(deviceAddress);
			builder.appendString(serviceUUID.toString());
			builder.appendString(characteristicUUID.toString());
			builder.appendBytes(data);
			send(builder);
		}

		@Override
		public void onPacketTransmitted(@NonNull String deviceAddress, @NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, int index) {
			MessageBuilder builder = new MessageBuilder("PacketTransmitted");
			builder.appendString(deviceAddress);
			builder.appendString(serviceUUID.toString());
			builder.appendString(characteristicUUID.toString());
			builder.appendInt(index);
			send(builder);
		}

		@Override
		public void onPacketDropped(@NonNull String deviceAddress, @NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, int token) {
			MessageBuilder builder = new MessageBuilder("PacketDropped");
			builder.appendString(deviceAddress);
			builder.appendString(serviceUUID.toString());
			builder.appendString(characteristicUUID.toString());
			builder.appendInt(token);
			send(builder);
		}

		@Override
		public void onError(String message) {
			// Carries validation failures from this class (bad UUIDs, unknown devices, missing
			// characteristics) as well as errors raised by the model.
			MessageBuilder builder = new MessageBuilder("Error");
			builder.appendText(message);
			send(builder);
		}

		@Override
		public void onScanStateChanged(@NonNull ScanState newState) {
			MessageBuilder builder = new MessageBuilder("ScanStateChanged");
			builder.appendString(newState.name());
			send(builder);
		}

		@Override
		public void onLogCoded(@NonNull String message, @NonNull String level, int code) {
			// RemoteLogSink is given this handler at Initialize. Each entry carries message, level
			// and code.
			MessageBuilder builder = new MessageBuilder("Log");
			builder.appendText(message);
			builder.appendText(level);
			builder.appendInt(code);
			send(builder);
		}

		@Override
		public void onLog(@NonNull String message, @NonNull String level) {
			// Same "Log" event name as onLogCoded, but with two fields and no code.
			MessageBuilder builder = new MessageBuilder("Log");
			builder.appendText(message);
			builder.appendText(level);
			send(builder);
		}
	}

	/**
	 * Looks up the static UnitySendMessage(String, String, String). On failure it logs and throws;
	 * invokeMethod calls it outside its try block, so the exception reaches whoever triggered the
	 * send.
	 */
	private void init() {
		try {
			Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			sendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
		} catch (Exception nsme) {
			String msg = "Failed to initialize UnityInvoker - invoking Unity methods will not be possible: " + nsme.toString();
			Log.e(TAG, msg);
			throw new RuntimeException("Failed to initialize UnityInvoker", nsme);
		}
	}

	/**
	 * Invokes the specified method {@code methodName} on the Unity object {@link #GAME_OBJECT_NAME} by reflection.
	 * Initializes {@link #sendMessageMethod} to the UnityPlayer method {@code UnitySendMessage} if not already set.
	 *
	 * @param methodName Name of Unity method to invoke
	 * @param data       Data to send to that method, or null if none
	 */
	private void invokeMethod(String methodName, String data) {
		if (sendMessageMethod == null) {
			init();
		}

		try {
			// The receiver is null because UnitySendMessage is static, and null data is sent as an
			// empty string. Invocation failures are logged and swallowed, so that one event is
			// lost without affecting the caller.
			sendMessageMethod.invoke(null, GAME_OBJECT_NAME, methodName, data != null ? data : "");
		} catch (Exception e) {
			Log.e(TAG, "Failed to invoke Unity method " + methodName + ": " + e.toString());
		}
	}

	private boolean parseBool(String msg) {
		// Only the exact string "T" is true; "t", "true" or an empty field all read as false.
		return msg.equals("T");
	}

	private byte[] parseBytes(String str) {
		// Invalid Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
		// in most message cases.
		return Base64.decode(str, Base64.DEFAULT);
	}

	private int parseInt(String str) {
		// A non-numeric field throws NumberFormatException; only the RequestMtuSize and
		// OADStatsCommand cases catch it.
		return Integer.parseInt(str);
	}

	private String parseString(String str) {
		// Text fields arrive Base64-encoded, so their content cannot collide with the '|'
		// separator used by doHandleMessageFromUnity.
		byte[] idData = Base64.decode(str, Base64.DEFAULT);
		return new String(idData, UTF8);
	}

	private UUID parseUUID(String str) {
		try {
			// Malformed UUID text yields null rather than an exception; each caller checks both
			// UUIDs and reports "bad UUID" instead of sending.
			return UUID.fromString(str);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Sends the message built by the specified builder to Unity.
	 *
	 * @param builder MessageBuilder containing components that should be sent to Unity
	 */
	private void send(MessageBuilder builder) {
		invokeMethod(N2U_METHOD_NAME, builder.build());
	}

	/**
	 * Path for SendPacketNotifyOnDataTransmitted: writes go through the entry's SendThrottler,
	 * which receives the index and the write-response flag. GATT write completions advance a
	 * throttler through onGattActionPerformed in connectToDevice's listener.
	 */
	private void sendPacketWithAck(String deviceAddress, @NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, byte data[], int index, boolean requestWriteResponse) {
		assertSerialAccess();
		// Sending needs a known device with a GattConnection. A missing SendThrottler is reported as
		// not connected.
		DeviceEntry entry = model.getDevice(deviceAddress);
		if (entry != null) {
			GattConnection gattConnection = entry.getGattConnection();
			if (gattConnection != null) {
				SendThrottler sendThrottler = entry.getSendThrottler();
				if (sendThrottler == null) {
					modelEventHandler.onError("Cannot send packet: device " + deviceAddress + " is not connected.");
				} else {
					BluetoothGattCharacteristic characteristic = gattConnection.findCharacteristic(serviceUUID, characteristicUUID);
					if (characteristic == null) {
						modelEventHandler.onError("Cannot send packet: unknown characteristic " + serviceUUID + " / " + characteristicUUID + " for device " + deviceAddress);
					} else {
						sendThrottler.queueCharacteristicWrite(characteristic, data, index, requestWriteResponse);
					}
				}
				// Once the device has a GattConnection, every outcome returns here, so the
				// unknown-device error below is reached only when the entry or its connection is
				// null.
				return;
			}
		}

		modelEventHandler.onError("Cannot send packet to unknown device: " + deviceAddress);
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public void sendPacket(String deviceAddress, @NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, byte[] data, int key, int flags, int token) {
		assertSerialAccess();
		DeviceEntry entry = model.getDevice(deviceAddress);
		if (entry != null) {
			GattConnection gattConnection = entry.getGattConnection();
			if (gattConnection != null) {
				SendQueue sendQueue = entry.getSendQueue();
				if (sendQueue == null) {
					modelEventHandler.onError("Cannot send packet: device " + deviceAddress + " is not connected.");
					return;
				}
				BluetoothGattCharacteristic characteristic = gattConnection.findCharacteristic(serviceUUID, characteristicUUID);
				if (characteristic == null) {
					modelEventHandler.onError("Cannot send packet: unknown characteristic " + serviceUUID + " / " + characteristicUUID + " for device " + deviceAddress);
					return;
				}
				// While oadClient exists, packets are written straight to the BluetoothGatt
				// without response. On this path key, flags and token are ignored and the SendQueue
				// is skipped.
				if (oadClient != null) {
					// While an OAD transfer runs, packets bypass the send queue
					CubbLog.debug("Circumventing the SendQueue and sending packet immidiately.");
					characteristic.setValue(data);
					characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					entry.getGattConnection().getGattHelper().getBluetoothGatt().writeCharacteristic(characteristic);
				} else {
					sendQueue.write(characteristic, data, key, flags, token);
					// Recording timing is wrapped so that any failure is only logged and cannot
					// undo the write that was already queued.
					try {
						OadTransferStats stats = GetOADTransferStats();
						if (stats != null) {
							stats.recordTiming(1, 0, token);
						}
					} catch (Exception ex) {
						CubbLog.warn("Error trying to call AddCustomTimingEntry.");
					}
				}
				return;
			}
		}

		modelEventHandler.onError("Cannot send packet to unknown device: " + deviceAddress);
	}

	/**
	 * Exposes the OadTransferStats class to Unity by returning the current instance.
	 *
	 * @return The current instance of the OadTransferStats if one is running, otherwise null.
	 */
	public OadTransferStats GetOADTransferStats() {
		// Returns the stats of the active OadClient, or null once a terminal OAD state has cleared
		// it.
		if (oadClient != null) {
			return oadClient.stats;
		}
		return null;
	}

	/**
	 * Retrieves the Application object set by {@link #setApplication(Application)}.
	 *
	 * @return Application object
	 */
	public Application getApplication() {
		return application;
	}

	/**
	 * Returns at once; parsing and all Bluetooth work run later on BackgroundHandler instead of
	 * the thread Unity calls from.
	 */
	public void handleMessageFromUnity(final String message) {
		BackgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				doHandleMessageFromUnity(message);
			}
		});
	}

	private void doHandleMessageFromUnity(final String message) {
		assertSerialAccess();
		CubbLog.verbose("handleMessageFromUnity: '" + message + "'");

		// A limit of -1 keeps trailing empty fields, so "Initialize|" gives ["Initialize", ""] and
		// positional indexes stay aligned. For example, "SetScanState|T" gives ["SetScanState",
		// "T"].
		String[] parts = message.split("\\|", -1);
		if (parts.length < 1) {
			return;
		}

		String messageType = parts[0];
		evaluateMessage(parts, messageType);
	}

	/**
	 * Each case reads fixed positions in parts; a message with too few fields throws
	 * ArrayIndexOutOfBoundsException, caught only in the cases that wrap their body in try.
	 */
	private void evaluateMessage(String[] parts, String messageType) {
		switch (messageType) {
			case "Initialize":
				// The registered services decide which scan results onDeviceFound reports, so
				// Initialize must precede useful scanning.
				ServiceRegistry.setServices(BleService.parseServices(parts[1]));
				CubbLog.getInstance().addSink(new RemoteLogSink(modelEventHandler));
				break;

			case "SetScanState":
				if (parseBool(parts[1])) {
					adapterWrapper.startScan();
				} else {
					adapterWrapper.stopScan();
				}
				break;

			case "ConnectToDevice": {
				String address = parts[1];
				// The GATT options arrive as Base64 UTF-8 JSON, decoded here before GattOptions
				// parses them.
				String optionsJson = parseString(parts[2]);
				// The lookup happens here; a null entry reaches connectToDevice and is reported as
				// "Connect requested for unknown device".
				DeviceEntry device = model.getDevice(address);
				GattOptions options = new GattOptions(optionsJson);
				connectToDevice(address, device, options);
			}
			break;

			case "DisconnectFromDevice":
				disconnectFromDevice(parts[1]);
				break;

			case "SendPacket": {
				String deviceAddress = parts[1];
				UUID serviceUUID = parseUUID(parts[2]);
				UUID characteristicUUID = parseUUID(parts[3]);
				// Fields are address, service UUID, characteristic UUID, Base64 data, key, flags
				// and token. For example "...|AQI=|0|0|7" gives data {0x01, 0x02} and token 7. The
				// integers are parsed before the UUID check, so a bad number throws even when the
				// UUIDs are valid.
				byte[] data = parseBytes(parts[4]);
				int key = parseInt(parts[5]);
				int flags = parseInt(parts[6]);
				int token = parseInt(parts[7]);
				if (serviceUUID != null && characteristicUUID != null) {
					sendPacket(deviceAddress, serviceUUID, characteristicUUID, data, key, flags, token);
				} else {
					modelEventHandler.onError("SendPacket: bad UUID: " + serviceUUID + " / " + characteristicUUID);
				}
			}
			break;

			case "SendPacketNotifyOnDataTransmitted": {
				String deviceAddress = parts[1];
				UUID serviceUUID = parseUUID(parts[2]);
				UUID characteristicUUID = parseUUID(parts[3]);
				byte[] data = parseBytes(parts[4]);
				int index = parseInt(parts[5]);
				// The write-response flag uses the same "T" convention as parseBool elsewhere.
				boolean requestWriteResponse = parseBool(parts[6]);
				if (serviceUUID != null && characteristicUUID != null) {
					sendPacketWithAck(deviceAddress, serviceUUID, characteristicUUID, data, index, requestWriteResponse);
				} else {
					modelEventHandler.onError("SendPacket: bad UUID: " + serviceUUID + " / " + characteristicUUID);
				}

			}
			break;

			case "SetLogLevel": {
				int levelValue = Integer.parseInt(parts[1]);
				// The numeric level from Unity is mapped through LogLevel.fromValue; the log line
				// below reports the level actually in effect.
				CubbLog.LogLevel level = CubbLog.LogLevel.fromValue(levelValue);
				CubbLog.getInstance().setLevel(level);
				CubbLog.info("Setting log level to: " + CubbLog.getInstance().getLevel());
			}
			break;

			case "SetNoAckParameters": {
				String deviceAddress = parts[1];
				int count = parseInt(parts[2]);
				int durationInMs = parseInt(parts[3]);
				DeviceEntry device = model.getDevice(deviceAddress);
				if (device != null) {
					// Count and duration in milliseconds are passed straight to the entry's
					// updateGattParams.
					device.updateGattParams(count, durationInMs);
				} else {
					modelEventHandler.onError("Attempt to setNoAckParameters on unknown device: " + deviceAddress);
				}
			}
			break;

			case "RequestMtuSize": {
				try {
					String deviceAddress = parts[1];
					int mtuSize = parseInt(parts[2]);

					DeviceEntry device = model.getDevice(deviceAddress);

					// Exceptions from this chain, for example a device with no GattConnection, are
					// caught below and logged. A true result from requestMtu only means the
					// request started; the negotiated size arrives later through onMtuChanged as a
					// MtuSizeChanged message.
					if (device != null && device.getGattConnection().getGattHelper().getBluetoothGatt() != null) {
						if (device.getGattConnection().getGattHelper().getBluetoothGatt().requestMtu(mtuSize)) {
							CubbLog.info("Requesting MTU Size: " + mtuSize + " for device: " + deviceAddress);
						} else {
							CubbLog.error("Failed requesting MTU Size: " + mtuSize + " for device: " + deviceAddress);
						}
					} else {
						CubbLog.error("RequestMTUSize : device entry or bluetoothGatt objects null");
					}
				} catch (Exception ex) {
					CubbLog.errorWithException("Failed to invoke requestMtuSize method", ex);
				}
			}
			break;

			case "GetWriteMTUSize": {
				String deviceAddress = parts[1];
				// Only logs an error; Unity receives no reply for this command.
				CubbLog.error("Not Implemented for Android! Failed getting write MTU Size for device: " + deviceAddress);
			}
			break;

			case "OADStatsCommand": {
				try {
					String deviceAddress = parts[1];
					int command = parseInt(parts[2]);
					int payload = parseInt(parts[3]);

					CubbLog.debug("deviceID:" + deviceAddress + " command:" + command + " payload:" + payload);

					DeviceEntry device = model.getDevice(deviceAddress);
					if (device != null) {
						CubbLog.debug("OADStatsCommand received: device entry found");
						OadTransferStats stats = new OadTransferStats();
						// command is an index into OadCommand.values(); an out-of-range value
						// throws and is caught and logged below. The command is handled on a newly
						// created OadTransferStats instance.
						OadTransferStats.OadCommand cmd = OadTransferStats.OadCommand.values()[command];
						stats.handleCommand(cmd, payload);
					} else {
						CubbLog.error("OADStatsCommand : device entry null");
					}

				} catch (Exception ex) {
					CubbLog.errorWithException("Failed to decode OADStatsCommand call", ex);
				}
			}
			break;

			case "StartOADTransfer": {
				String deviceAddress = parts[1];
				UUID serviceUUID = parseUUID(parts[2]);
				UUID characteristicUUID = parseUUID(parts[3]);
				byte[] data = parseBytes(parts[4]);
				// The UUIDs are only validated here; the transfer itself uses just the device
				// entry and the image bytes.
				if (serviceUUID != null && characteristicUUID != null) {
					DeviceEntry entry = model.getDevice(deviceAddress);
					startOADTransfer(entry, data);
				} else {
					modelEventHandler.onError("SendPacket: bad UUID: " + serviceUUID + " / " + characteristicUUID);
				}
			}
			break;

			default:
				CubbLog.error("Invalid message type: " + messageType);
				break;

		}
	}

	/**
	 * Marks the device Connecting, builds a listener whose callbacks the dispatcher delivers on
	 * BackgroundHandler's handler, then opens the connection. Connected is reported only after
	 * service discovery succeeds, and a discovery failure at either stage leads to a disconnect.
	 */
	private void connectToDevice(final String deviceAddress, final DeviceEntry device, final GattOptions options) {
		assertSerialAccess();

		if (device != null) {
			final GattConnection gattConnection = device.getGattConnection();
			if (gattConnection != null) {
				model.updateConnectionState(device, ConnectionState.Connecting, null);
				GattCallbackDispatcher gattCallbacks = new GattCallbackDispatcher(BackgroundHandler.getHandler(), new GattEventListener() {

					@Override
					public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
						modelEventHandler.onMtuChanged(deviceAddress, mtu);
					}

					@Override
					public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
						CubbLog.info("onConnectionStateChange for " + deviceAddress + ": status=" + status + "/newState=" + newState);

						// STATE_CONNECTED deliberately maps to Connecting, because the model
						// becomes Connected only in onServicesDiscovered. Both disconnect states
						// tear the connection down and report Disconnected.
						ConnectionState modelState = ConnectionState.Disconnected;
						boolean failed = false;
						switch (newState) {
							case BluetoothProfile.STATE_DISCONNECTED:
								modelState = ConnectionState.Disconnected;
								gattConnection.disconnect();
								break;

							case BluetoothProfile.STATE_CONNECTING:
								modelState = ConnectionState.Connecting;
								break;

							case BluetoothProfile.STATE_CONNECTED:
								modelState = ConnectionState.Connecting;
								CubbLog.info("Connected to device ");

								Integer connectionPriority = options.connectionPriority;
								// A null value, from an unknown option value, requests nothing.
								if (connectionPriority != null) {
									boolean success = gatt.requestConnectionPriority(connectionPriority);
									CubbLog.info("Setting priority of BT connection to " + connectionPriority + ". Result: " + success);
								}

								// discoverServices returns false when discovery could not be
								// started; the result then arrives in no callback, so the failure
								// is handled right away.
								if (!gatt.discoverServices() ) {
									CubbLog.error("Gatt discoverServices initiation failed");
									failed = true;
								}

								break;

							case BluetoothProfile.STATE_DISCONNECTING:
								modelState = ConnectionState.Disconnected;
								gattConnection.disconnect();
								break;


							default:
								CubbLog.error("Unhandled gatt connection state: " + newState);
								return;
						}

						// On discovery failure an Error event and a disconnect request are issued
						// before the state update below.
						if (failed) {
							modelEventHandler.onError("Gatt discoverServices initiation failed on device " + deviceAddress + "; disconnecting");
							disconnectFromDevice(deviceAddress);
						}

						// A non-success status is passed on as text; for example status 8 gives
						// "Error code: 8".
						String message = status == BluetoothGatt.GATT_SUCCESS ? null : "Error code: " + status;
						model.updateConnectionState(device, modelState, message);

					}

					@Override
					public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int unused) {
						// Write completions signal the connection's SendThrottler that a GATT
						// action finished; onDescriptorWrite does the same.
						device.getGattConnection().getSendThrottler().onGattActionPerformed();
					}

					@Override
					public void onServicesDiscovered(BluetoothGatt gatt, int status) {
						if (status != BluetoothGatt.GATT_SUCCESS) {
							CubbLog.error("Gatt discoverServices failed");
							modelEventHandler.onError("Gatt discoverServices failed on device " + deviceAddress + "; disconnecting");

							disconnectFromDevice(deviceAddress);
							return;
						}

						// Prepare services for the device
						device.getGattConnection().discoverServices();

						// Successfull connection
						model.updateConnectionState(device, ConnectionState.Connected, null);
					}

					@Override
					public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor bluetoothGattDescriptor, int unused) {
						device.getGattConnection().getSendThrottler().onGattActionPerformed();
					}

					@Override
					public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
						// Notifications from the OAD service go to the native OAD path; every
						// other characteristic is forwarded to Unity as ReceivedPacket.
						if (characteristic.getService().getUuid().equals(ByteUtils.oadServiceUuid)) {
							modelNativeEventHandler.onNotification(deviceAddress, characteristic.getService().getUuid(), characteristic.getUuid(), data);
						} else {
							modelEventHandler.onNotification(deviceAddress, characteristic.getService().getUuid(), characteristic.getUuid(), data);
						}
					}

				});
				Log.d("CUBB", "Calling connectGatt");

				// Needs setApplication to have run first, since the application context comes from
				// it.
				gattConnection.connect(application.getApplicationContext(), options, gattCallbacks);
				return;
			}
		}

		modelEventHandler.onError("Connect requested for unknown device: " + deviceAddress);
	}


	private void disconnectFromDevice(String deviceAddress) {
		assertSerialAccess();
		DeviceEntry entry = model.getDevice(deviceAddress);
		disconnectFromDevice(deviceAddress, entry);
	}

	/**
	 * Only asks the GATT helper to disconnect; the resulting state change arrives through
	 * onConnectionStateChange, which updates the model.
	 */
	private void disconnectFromDevice(String deviceAddress, DeviceEntry device) {
		if (device != null) {
			GattConnection gattConnection = device.getGattConnection();
			if (gattConnection != null) {
				gattConnection.getGattHelper().disconnect();
				return;
			}
		}

		modelEventHandler.onError("Disconnect requested for unknown device: " + deviceAddress);
	}


	@NonNull
	public static CUBBNative getInstance() {
		return INSTANCE;
	}

	/**
	 * The scanner is built on the first call only; later calls replace application but keep the
	 * scanner created with the first one.
	 */
	public void setApplication(Application application) {
		this.application = application;
		if (adapterWrapper == null) {
			adapterWrapper = new BluetoothScanner(application, new ScanEventForwarder());
		}
	}

	/**
	 * Forwards Bluetooth scan and adapter events from the OS to the model.
	 */
	private class ScanEventForwarder implements ScanListener {

		@Override
		public void onAdapterState(int state, boolean scanRequested) {
			model.setState(state, scanRequested);
		}

		@Override
		public void onScanStarting() {
			model.markTurningOn();
		}

		@Override
		public void onDeviceFound(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
			// Advertisements without service UUIDs are ignored. Otherwise the first UUID found in
			// ServiceRegistry is reported, once per scan result.
			List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
			if (serviceUuids == null) {
				return;
			}

			for (ParcelUuid puuid : serviceUuids) {
				UUID uuid = puuid.getUuid();
				if (ServiceRegistry.hasService(uuid)) {
					reportVisibleDevice(device, rssi, scanRecord, uuid);
					break;
				}
			}
		}

		private void reportVisibleDevice(BluetoothDevice device, int rssi, ScanRecord scanRecord, UUID uuid) {
			// Reads the manufacturer data for a fixed id; the result may be null and is passed on
			// unchanged.
			byte[] payload = scanRecord.getManufacturerSpecificData(919);
			model.onScanResult(device, Visibility.Visible, uuid, rssi, payload);
		}

		@Override
		public void onScanningChanged(boolean isScanning) {
			model.setScanRequested(isScanning);
		}

		@Override
		public void onBluetoothStateChanged(int newState) {
			model.setAdapterState(newState);
		}

	}

	/**
	 * Starts a new OAD client and initiates firmware transfer.
	 *
	 * @param device Device entry to begin transfer on
	 * @param file   Firmware image data
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	public void startOADTransfer(final DeviceEntry device, final byte[] file) {
		// Replaces any existing client and resets lastPercentage. The callbacks then drive the
		// transfer: ready sends the image, and each terminal state clears oadClient. Clearing it
		// restores the queued send path and stops OAD notifications from being handled.
		CubbLog.info("Starting OAD Client");
		Context context = application.getApplicationContext();
		oadClient = new OadClient(context, this);
		lastPercentage = 0;

		oadClient.start(device, new OadCallback() {
			@Override
			public void onProgress(float percent, int time) {
				BackgroundHandler.getHandler().post(new Runnable() {
					@Override
					public void run() {
						// Rounding up and sending only increases: 12.1 gives 13 and is sent after
						// 12, then 12.9 also gives 13 and is skipped. The work is posted to
						// BackgroundHandler, so lastPercentage is updated on that handler's
						// thread.
						int localPercent = (int) Math.ceil(percent);
						if (localPercent > lastPercentage) {
							lastPercentage = localPercent;
							modelEventHandler.onTransferProgress(device.address, localPercent);
						}
					}
				});
			}

			@Override
			public void onStateChanged(OadState state) {
				oadState = ByteUtils.describeState(state);
				CubbLog.info("OAD state updated, new state: " + oadState);

				// If we are ready, it means that we have set up the OAD service and are ready to transmit the file
				if (state == OadState.OADClientReady) {
					// The image captured from startOADTransfer is sent only once the client
					// reports it is ready to receive it.
					oadClient.sendFirmware(file);
				}

				if (state == OadState.OADClientFileIsNotForDevice) {
					// file did not match device
					// Display error
					showAlert(state);
					oadClient = null;
				}

				if (state == OadState.OADClientCompleteFeedbackOK) {
					// file transfer completed - wait for the device to reboot.
					CubbLog.info("OAD Upgrade complete, device is now resetting");
					oadClient = null;
				}

				if (state == OadState.OADClientCompleteDeviceDisconnectedDuringProgramming){
					// This state is hit if the device disconnected during programming.
					// Display error
					showAlert(state);
					oadClient = null;
				}
			}
		});
	}

	/**
	 * Logs an OAD error for the specified state.
	 *
	 * @param state OadState for which we are displaying an alert.
	 */
	public void showAlert(OadState state) {
		// Only logs the described state; no message is sent to Unity.
		CubbLog.error("OAD Error : " + ByteUtils.describeState(state));
	}
}
