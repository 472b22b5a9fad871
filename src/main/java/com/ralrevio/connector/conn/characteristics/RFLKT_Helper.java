/*
 * Drives a Bluetooth LE display device over two characteristics: a display control point for
 * settings, page index and sounds, and a data transfer control point for uploading a page
 * configuration and streaming live element values. Incoming packets reach processPacket, which
 * updates the shared state under the mustLock monitor and posts listener callbacks to
 * mCallbackHandler. It then feeds transfer responses into an event-driven state machine
 * (handleEvent and its per-state handlers) paced by a one-second timer. An upload first offers the
 * configuration hash in 16-byte chunks and falls back to an init, data and end-transfer sequence
 * only if the device rejects a chunk. setValue queues changed element values per page, a 200 ms
 * poller drains them in small batches, and Button2 turns raw pressed and released reports into
 * single, double and long presses.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.os.Build;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementGroup;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.display.DisplaySound;
import com.ralrevio.common.display.DisplayUpdateType;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_DisplayStatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_AutoPageScrollPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ColorInvertedPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PlaySoundPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_SleepOnDisconnectPacket;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_EndTransferPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_InitDataTransferPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.threading.Poller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Load, display and page state lives in the one SharedState instance and is accessed inside
 * synchronized (mustLock). The monitor is reentrant, so handlers that call finishLoad, setState or
 * getState while already holding it do not block themselves.
 */
public class RFLKT_Helper extends ControlPointHelper implements Rflkt {

	private static final Logger log = new Logger("RFLKT_Helper");

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Listeners
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

	/**
	 * Listeners live in a CopyOnWriteArraySet, so adding the same listener twice keeps one entry,
	 * and add or remove from any thread does not disturb a callback loop already iterating over
	 * its own snapshot.
	 */
	@Override
	public void addListener(Rflkt.Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(Rflkt.Listener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// State
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private enum Event {
		/**
		 * user_* events come from loadConfig, the *_rsp_rcvd events from device responses routed
		 * by processPacket, and timer_tick from timerPoller; each state handler acts on the
		 * responses its step expects and logs other responses as unexpected.
		 */
		user_load_config, user_delete_config, init_transfer_rsp_rcvd, data_packet_rsp_rcvd, config_hash_rsp_rcvd, end_transfer_rsp_rcvd, timer_tick
	};

	/**
	 * Upload path: READY, SENDING_HASH, then either back to READY when every hash chunk is
	 * accepted, or WAIT_INIT_TRANSFER_RSP, SENDING_DATA, WAIT_END_TRANSFER_RSP and READY; any
	 * non-READY state returns to READY through finishLoad, including on a 10 s timeout.
	 */
	private enum State {
		READY, SENDING_HASH, WAIT_INIT_TRANSFER_RSP, SENDING_DATA, WAIT_END_TRANSFER_RSP
	};

	/**
	 * Progress of one upload: the serialized configuration, its CRC and hash, and the cursors that
	 * sendNextHashPacket and encodeDataPacket advance as chunks go out.
	 */
	private static class ConfigTransfer {

		final byte[] data;
		/**
		 * CRC16 over the configuration bytes only, not the hash; encodeDataPacket places it in the
		 * end-transfer request.
		 */
		final int crc;
		final byte[] hash;
		/**
		 * Divisor for getProgressPercent; it counts payload only, while bytesSent also includes
		 * packet headers.
		 */
		final int totalLength; // data + hash

		/**
		 * Index into data, not hash: the number of configuration bytes already copied into data
		 * packets; encodeDataPacket compares it with data.length to choose between another data
		 * packet and the end-transfer request.
		 */
		int hashIndex = 0;
		/**
		 * Number of hash bytes already sent: by sendNextHashPacket in 16-byte steps during the
		 * hash check, then, after a rejection resets it to 0, by encodeDataPacket in front of the
		 * configuration data.
		 */
		int hashOffset = 0;
		/**
		 * Its low 8 bits become byte 1 of each data packet, so the on-air number wraps from 255
		 * back to 0; hash-check packets do not use it.
		 */
		int sequence = 0;
		/**
		 * Bytes placed into data packets including their 2-byte headers; advanced by
		 * sendNextDataPacket.
		 */
		int bytesSent = 0;

		public ConfigTransfer(byte[] data, byte[] hash) {
			this.data = data;
			this.crc = BTLEDataStream.computeCRC16(data);
			this.hash = hash;
			this.totalLength = data.length + hash.length;
		}

		/**
		 * Integer percentage of totalLength: 60 of 200 bytes gives 60 * 100 / 200 = 30. Header
		 * bytes in bytesSent can push the raw figure past 100, which the min caps.
		 */
		public int getProgressPercent() {
			return Math.min(100, bytesSent * 100 / totalLength);
		}
	};

	/**
	 * Every read and write of these fields in this class happens inside synchronized (mustLock) or
	 * in a method called only while it is held.
	 */
	private static class SharedState {

		/**
		 * Filled once by initButtons according to the product type and left empty for unknown
		 * devices, so DCP_DisplayStatePacket handling and isButtonPressed only see buttons the
		 * device type defines.
		 */
		final EnumMap<DisplayButtonPosition, Button2> buttons = new EnumMap<DisplayButtonPosition, Button2>(DisplayButtonPosition.class);

		/**
		 * Set by initButtons; while it is false, sendPlaySound returns false without writing
		 * anything.
		 */
		boolean soundsEnabled; // as of now only supported on DISPLAY_DEVICE_MAGELLANS

		/**
		 * Set by notifyLoadComplete when an upload ends, success or failure; results returned
		 * directly by loadConfig without starting a transfer, such as BUSY, are not stored here.
		 */
		LoadConfigResult lastLoadResult = null; // remember last result

		/**
		 * Null until a load is requested and again after a delete; setValue throws while it is
		 * null.
		 */
		DisplayConfiguration displayConfiguration; // Value set in handleReady()

		/**
		 * One queue per page of displayConfiguration in getPages() order, so updatePendingElements
		 * uses a list position as the page index it sends.
		 */
		List<PageUpdateQueue> pageQueues = new ArrayList<PageUpdateQueue>();

		/**
		 * -1 means the device has not reported a page yet; getPage then returns null and
		 * updatePendingElements starts its search from page 0.
		 */
		int pageIndex = -1; // Updated when pageIndex changes

		/**
		 * Versions the device says it accepts; preferredVersion picks the upload format from them,
		 * and null means no reply yet.
		 */
		int[] configVersions; // Updated on configVersions notification
		int backlightPercent; // Updated on backlightPercent notification
		boolean colorInverted; // Updated on colorInverted notification
		DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat; // Updated on displayOptions notification
		DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat; // Updated on displayOptions notification
		DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek; // Updated on displayOptions notification
		DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle; // Updated on displayOptions notification

		boolean sleepOnDisconnect; // Updated on sleepOnDisconnect notification

		/**
		 * Current upload step; changed only through setState so the timeout timer starts and stops
		 * with it.
		 */
		State state = State.READY;

		/**
		 * Set in handleReady when an upload starts and cleared by finishLoad, by a delete and when
		 * exclusive mode is refused; isLoading treats non-null as an upload in progress.
		 */
		ConfigTransfer loadTransfer;
	};

	/**
	 * Target of every settings, page-index and sound request.
	 */
	private final BTLECharacteristic controlCharacteristic;
	/**
	 * Target of hash, init, data, end-transfer, delete and element-update writes.
	 */
	private final BTLECharacteristic dataCharacteristic;
	/**
	 * Used only when reporting a load result to GoogleAnalytics.
	 */
	private final Context context;
	private final SharedState mustLock = new SharedState();

	// Timeout timer - used to check for unreasonable times that could indicate we have a problem

	private final Poller timerPoller = new Poller(1000) { // Polls once a second
		// Each tick goes through handleEvent, so the current state's handler applies its 10 s
		// timeout; setState starts this poller on entering any non-READY state and stops it on
		// READY.
		@Override
		protected void onPoll() {
			handleEvent(Event.timer_tick);
		}
	};

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	public RFLKT_Helper(ControlPointHelper.Observer observer, BTLECharacteristic controlChar, BTLECharacteristic dataChar, Context context) {
		super(observer, controlChar);

		// Only the display control point and the data transfer control point are accepted; any
		// other characteristic type fails construction immediately.
		if (!controlChar.isType(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT)) {
			throw new AssertionError("Unexpected characteristic " + controlChar.getType());
		}

		if (!dataChar.isType(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT)) {
			throw new AssertionError("Unexpected characteristic " + dataChar.getType());
		}

		this.controlCharacteristic = controlChar;
		this.dataCharacteristic = dataChar;
		this.context = context;

		// Button layout and sound support come from the product type the observer knows now; if
		// that is unrecognised, a later DeviceNamePacket can still set them because initButtons
		// only acts while the map is empty.
		initButtons(observer.getProductType()); // Init buttons based on the product type

		// State already starts as READY, so this changes nothing and the timeout timer stays
		// stopped.
		setState(State.READY);
	}

	/**
	 * Started by setValue when a change is queued; each poll sends at most one batch, and the
	 * poller stops itself on the first poll that finds nothing pending, until the next setValue
	 * starts it again.
	 */
	private final Poller elementPoller = new Poller(200) { // 200 = 5 times a second
		@Override
		protected void onPoll() {
			if (!updatePendingElements()) {
				log.v("onPoll no more element updates. Stop polling");
				elementPoller.stop();
			}
		}
	};

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Properties
	// //////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	@Deprecated
	public void beginUpdates() {
		// Only logs a warning; batching is handled by setValue and elementPoller.
		log.w("beginUpdates - no need to call this anymore");
	}

	@Override
	@Deprecated
	public void endUpdates() {
		log.w("endUpdates - no need to call this anymore");
	}

	@Override
	public int getBacklightPercent() {
		synchronized (mustLock) {
			return mustLock.backlightPercent;
		}
	}

	@Override
	public int[] getConfigVersions() {
		synchronized (mustLock) {
			if (mustLock.configVersions == null) {
				return null;
			}
			// A copy, so callers cannot alter the array preferredVersion later reads; null means
			// the device has not reported versions yet.
			return Arrays.copyOf(mustLock.configVersions, mustLock.configVersions.length);
		}
	}

	@Override
	public DCPR_DateDisplayOptionsPacket.DisplayDateFormat getDateFormat() {
		synchronized (mustLock) {
			return mustLock.dateFormat;
		}
	}

	@Override
	@Deprecated
	public Calendar getDate() {
		// Always null: processPacket has no case for DCPR_DatePacket, so no date is stored.
		return null;
	}

	@Override
	public DisplayConfiguration getDisplayConfiguration() {
		synchronized (mustLock) {
			return mustLock.displayConfiguration;
		}
	}

	@Override
	public LoadConfigResult getLastLoadConfigResult() {
		synchronized (mustLock) {
			return mustLock.lastLoadResult;
		}
	}

	/**
	 * -1 when no upload is running, otherwise 0 to 100 from ConfigTransfer.getProgressPercent.
	 */
	@Override
	public int getLoadProgressPercent() {
		synchronized (mustLock) {
			if (mustLock.loadTransfer != null) {
				return mustLock.loadTransfer.getProgressPercent();
			} else {
				return -1;
			}
		}
	}

	@Override
	public DisplayPage getPage() {
		synchronized (mustLock) {
			// Needs both a loaded configuration and a page index the device has reported; before
			// either exists, null is returned.
			if ((mustLock.displayConfiguration != null) && (0 <= mustLock.pageIndex)) {
				return mustLock.displayConfiguration.getPage(mustLock.pageIndex);
			}

			return null;
		}
	}

	@Override
	public int getPageIndex() {
		synchronized (mustLock) {
			return mustLock.pageIndex;
		}
	}

	@Override
	public DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek getStartDayOfWeek() {
		synchronized (mustLock) {
			return mustLock.startDayOfWeek;
		}
	}

	@Override
	public DCPR_DateDisplayOptionsPacket.DisplayTimeFormat getTimeFormat() {
		synchronized (mustLock) {
			return mustLock.timeFormat;
		}
	}

	@Override
	public DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle getWatchfaceStyle() {
		synchronized (mustLock) {
			return mustLock.watchfaceStyle;
		}
	}

	@Override
	public boolean isButtonPressed(DisplayButtonPosition position) {
		synchronized (mustLock) {
			// Positions the device type lacks have no Button2 and read as not pressed.
			final Button2 button = mustLock.buttons.get(position);
			if (button != null) {
				return button.isPressed();
			}

			return false;
		}
	}

	@Override
	public boolean isColorInverted() {
		synchronized (mustLock) {
			return mustLock.colorInverted;
		}
	}

	@Override
	public boolean isLoading() {
		synchronized (mustLock) {
			return mustLock.loadTransfer != null;
		}
	}

	@Override
	public boolean isSleepOnDisconnect() {
		synchronized (mustLock) {
			return mustLock.sleepOnDisconnect;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	// //////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public LoadConfigResult loadConfig(DisplayConfiguration config) {
		log.d("loadConfig", (config != null) ? "load" : "delete");

		// Null means delete; both requests go through the state machine, so during an upload
		// either one returns LOAD_ALREADY_IN_PROGRESS instead of acting.
		if (config != null) {
			return handleEvent(Event.user_load_config, config);
		} else {
			return handleEvent(Event.user_delete_config);
		}
	}

	@Override
	public void onDeviceConnected() {
		super.onDeviceConnected();

		registerCapability(Capability.CapabilityType.Rflkt);

		// Asks for the supported config versions early so a later loadConfig can pick the upload
		// format from them, then sets the device clock to the phone's current time.
		sendGetConfigVersions();
		sendSetDate(Calendar.getInstance());

	}

	/**
	 * Ends an upload with the given result: clears the transfer, records and reports the result,
	 * returns to READY, which stops the timeout timer, and gives up the exclusive GATT mode taken
	 * in handleReady. Every caller already holds mustLock; the why text is only logged.
	 */
	private void finishLoad(LoadConfigResult result, String why) {
		log.de(result.success(), "goto_READY", result, why);

		synchronized (mustLock) {
			mustLock.loadTransfer = null;
		}

		notifyLoadComplete(result);

		setState(State.READY);

		// Release EXCLUSIVE_MODE

		log.i("releaseExclusiveMode");
		// Pairs with requestExclusiveMode in handleReady using the same class-name tag, and runs
		// for every outcome, including the hash-match shortcut and timeouts.
		getCpObserver().getBlteGatt().releaseExclusiveMode(RFLKT_Helper.class.getSimpleName());
	}

	@Override
	public void processPacket(Packet packet) {
		// The first switch applies settings replies and state reports to the shared fields under
		// the lock; a reply whose successfull() is false leaves the stored value untouched and is
		// only logged.
		synchronized (mustLock) {
			switch (packet.getType()) {

			case DCPR_BacklightPacket: {
				DCPR_BacklightPacket backlightPacket = (DCPR_BacklightPacket) packet;
				if (backlightPacket.successfull()) {
					final int backlightPercent = backlightPacket.getBacklightPercent();
					mustLock.backlightPercent = backlightPercent;
					notifyBacklightPercent(backlightPercent);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			case DCPR_ColorInvertedPacket: {
				DCPR_ColorInvertedPacket colorInvertedPacket = (DCPR_ColorInvertedPacket) packet;
				if (colorInvertedPacket.successfull()) {
					boolean colorInverted = colorInvertedPacket.isInverted();
					mustLock.colorInverted = colorInverted;
					notifyColorInverted(colorInverted);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			case DCPR_DateDisplayOptionsPacket: {
				DCPR_DateDisplayOptionsPacket p = (DCPR_DateDisplayOptionsPacket) packet;
				if (p.successfull()) {
					DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat = p.getDateFormat();
					mustLock.dateFormat = dateFormat;
					DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat = p.getTimeFormat();
					mustLock.timeFormat = timeFormat;
					DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek = p.getStartDayOfWeek();
					mustLock.startDayOfWeek = startDayOfWeek;
					DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle = p.getWatchfaceStyle();
					mustLock.watchfaceStyle = watchfaceStyle;
					notifyDisplayOptions(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			case DCPR_PageIndexPacket: {
				DCPR_PageIndexPacket p = (DCPR_PageIndexPacket) packet;
				if (p.successfull()) {
					final int pageIndex = p.getPageIndex();
					mustLock.pageIndex = pageIndex;
					notifyPageIndex(pageIndex);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			case DCPR_ConfigVersionsPacket: {
				DCPR_ConfigVersionsPacket p = (DCPR_ConfigVersionsPacket) packet;
				if (p.successfull()) {
					final int[] versions = p.getVersions();
					mustLock.configVersions = versions;
					notifyConfigVersions(versions);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			case DCPR_AutoPageScrollPacket: {
				DCPR_AutoPageScrollPacket p = (DCPR_AutoPageScrollPacket) packet;
				if (p.successfull()) {
					notifyAutoPageScrollReceived();
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			case DCPR_SleepOnDisconnectPacket: {
				DCPR_SleepOnDisconnectPacket p = (DCPR_SleepOnDisconnectPacket) packet;
				if (p.successfull()) {
					boolean sleepOnDisconnect = p.isSleepOnDisconnect();
					mustLock.sleepOnDisconnect = sleepOnDisconnect;
					notifySleepOnDisconnect(sleepOnDisconnect);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			// Unsolicited report of the shown page and the held buttons; listeners are notified
			// only for values that differ from what is stored.
			case DCP_DisplayStatePacket: {

				DCP_DisplayStatePacket p = (DCP_DisplayStatePacket) packet;

				int pageIndex = p.getPageIndex();
				if (mustLock.pageIndex != pageIndex) {
					mustLock.pageIndex = pageIndex;
					notifyPageIndex(pageIndex);
				}

				// Each difference is fed to that button's own state machine, which later reports
				// single, double or long presses, while listeners also get the raw change right
				// away.
				for (Button2 button : mustLock.buttons.values()) {
					boolean p1 = p.isButtonPressed(button.getPosition());
					if (p1 != button.isPressed()) {
						if (p1) {
							button.press();
						} else {
							button.release();
						}
						notifyButtonStateChanged(button.getPosition(), p1);
					}
				}
				break;
			}

			// Sound playback replies are only logged; no stored state or listener depends on them.
			case DCPR_PlaySoundPacket:
				DCPR_PlaySoundPacket p3 = (DCPR_PlaySoundPacket) packet;
				log.ie(p3.successfull(), packet);
				break;

			case DeviceNamePacket: {
				// Init buttons based on DeviceName
				DeviceNamePacket p1 = (DeviceNamePacket) packet;
				// initButtons ignores this once buttons exist, so the name only matters when the
				// product type given at construction did not set them up.
				initButtons(ProductType.fromName(p1.getDeviceName()));
				break;
			}

			default:
				break;
			}
		}

		// Transfer responses are dispatched outside the first synchronized block; each state
		// handler takes mustLock itself.
		switch (packet.getType()) {
		case DTCPR_ConfigHashPacket: {
			DTCPR_ConfigHashPacket p = (DTCPR_ConfigHashPacket) packet;
			handleEvent(Event.config_hash_rsp_rcvd, p);
			break;
		}
		case DTCPR_InitDataTransferPacket: {
			DTCPR_InitDataTransferPacket p = (DTCPR_InitDataTransferPacket) packet;
			handleEvent(Event.init_transfer_rsp_rcvd, p);
			break;
		}
		case DTCPR_EndTransferPacket: {
			DTCPR_EndTransferPacket p = (DTCPR_EndTransferPacket) packet;
			handleEvent(Event.end_transfer_rsp_rcvd, p);
			break;
		}
		// The per-packet acknowledgement carries nothing the handlers read, so no packet is passed
		// along.
		case DTCP_PacketResponsePacket: {
			handleEvent(Event.data_packet_rsp_rcvd);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void sendGetBacklightPercent() {
		log.d("sendGetBacklightPercent");

		// Each get and set request below is encoded by its packet class and written to the control
		// characteristic; replies come back through processPacket.
		final byte[] command = DCPR_BacklightPacket.encodeGetRequest();

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_BacklightPacket);
	}

	@Override
	public void sendGetColorInverted() {
		log.d("sendGetColorInverted");

		final byte[] command = DCPR_ColorInvertedPacket.encodeGetRequest();

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_ColorInvertedPacket);
	}

	@Override
	public void sendGetDate() {
		log.d("sendGetDate");

		final byte[] command = DCPR_DatePacket.encodeGetRequest();

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_DatePacket);
	}

	@Override
	public void sendGetDisplayOptions() {
		log.d("sendGetDisplayOptions");

		final byte[] command = DCPR_DateDisplayOptionsPacket.encodeGetRequest();

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_DateDisplayOptionsPacket);
	}

	@Override
	public void sendGetPageIndex() {
		log.d("sendGetPageIndex");

		final byte[] command = DCPR_PageIndexPacket.encodeGetRequest();

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_PageIndexPacket);
	}

	@Override
	public boolean sendPlaySound(String riffName) {
		// Returns false without writing when the device type has no sound support, when no
		// configuration is loaded, or when it has no sound of that name; true means the request
		// was written, not that the sound played.
		synchronized (mustLock) {
			if (!mustLock.soundsEnabled) {
				return false;
			}
		}

		log.d("sendPlaySound", riffName);

		final DisplayConfiguration displayConfig = getDisplayConfiguration();
		if (displayConfig != null) {
			final DisplaySound displaySound = displayConfig.getDisplaySound(riffName);
			if (displaySound != null) {
				final byte[] command = DCPR_PlaySoundPacket.encodeRequest(displaySound.getBinaryKey(), displaySound.getSourceCode(), 0 /* Hard coded Flags */);
				executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_PlaySoundPacket);

				return true;

			} else {
				log.e("sendPlaySound DisplaySound not found", riffName);
			}
		} else {
			log.e("sendPlaySound DisplayConfiguration null");
		}

		return false;
	}

	@Override
	public void sendSetAutoPageScrollDelay(int delayMs) {
		log.d("sendSetAutoPageScrollDelay", delayMs);

		// The delay must fit in 16 unsigned bits, 0 to 65535, or IllegalArgumentException is
		// thrown before anything is written.
		if ((delayMs < 0) || (delayMs > 0xFFFF)) {
			throw new IllegalArgumentException("delayMs must be between 0 and 0xFFFF");
		}

		final byte[] command = DCPR_AutoPageScrollPacket.encodeRequest(delayMs);

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_AutoPageScrollPacket);
	}

	@Override
	public void sendSetBacklightPercent(int percent) {
		log.d("sendSetBacklightPercent", percent);

		final byte[] command = DCPR_BacklightPacket.encodeSetRequest(percent);

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_BacklightPacket);
	}

	@Override
	public void sendSetColorInverted(boolean inverted) {
		log.d("sendSetColorInverted", inverted);

		final byte[] command = DCPR_ColorInvertedPacket.encodeSetRequest(inverted);

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_ColorInvertedPacket);
	}

	@Override
	public void sendSetDate(Calendar date) {
		log.d("sendSetDate", date);

		final byte[] command = DCPR_DatePacket.encodeSetRequest(date);

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_DatePacket);
	}

	@Override
	public void sendSetDisplayOptions(DCPR_DateDisplayOptionsPacket.DisplayDateFormat displayDateFormat, DCPR_DateDisplayOptionsPacket.DisplayTimeFormat displayTimeFormat, DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek displayDayOfWeek, DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle displayWatchfaceStyle) {
		log.d("sendSetDisplayOptions", displayDateFormat, displayTimeFormat, displayDayOfWeek, displayWatchfaceStyle);

		final byte[] command = DCPR_DateDisplayOptionsPacket.encodeSetRequest(displayDateFormat, displayTimeFormat, displayDayOfWeek, displayWatchfaceStyle);

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_DateDisplayOptionsPacket);
	}

	@Override
	public void sendSetPageIndex(int pageIndex) {
		log.d("sendSetPageIndex", pageIndex);

		final byte[] command = DCPR_PageIndexPacket.encodeSetRequest(pageIndex);

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_PageIndexPacket);
	}

	@Override
	public void sendSetPageIndex(int pageIndex, int greyoutIndex) {
		log.d("sendSetPageIndex", pageIndex, greyoutIndex);

		final byte[] command = DCPR_PageIndexPacket.encodeSetRequest(pageIndex, greyoutIndex);

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_PageIndexPacket);
	}

	@Override
	public void sendSetSleepOnDisconnect(boolean enable) {
		log.d("sendSetSleepOnDisconnect", enable);

		final byte[] command = DCPR_SleepOnDisconnectPacket.encodeRequest(enable);

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_SleepOnDisconnectPacket);
	}

	/**
	 * Called from onDeviceConnected; processPacket stores the reply in configVersions for
	 * preferredVersion.
	 */
	public void sendGetConfigVersions() {
		log.d("sendGetConfigVersions");

		final byte[] command = DCPR_ConfigVersionsPacket.encodeRequest();

		executeWriteCommand(controlCharacteristic, command, Packet.Type.DCPR_ConfigVersionsPacket);
	}

	@Override
	public boolean setValue(String key, String value) {
		if (key == null)
			throw new IllegalArgumentException("setValue updateKey cannot be null");
		if (value == null)
			throw new IllegalArgumentException("setValue value cannot be null");
		// Values over 14 characters throw instead of being cut short.
		if (value.length() > 14)
			throw new IllegalArgumentException("setValue value cannot be longer than 14 characters " + key + " " + value);

		log.v("setValue", key, value, value.length());

		boolean hasSendable = false;

		synchronized (mustLock) {

			// Page queues exist only after loadConfig, so without a configuration there is nothing
			// to mark.
			if (mustLock.displayConfiguration == null) {
				throw new IllegalStateException("Must call loadConfig() before setValue()");
			}

			// Every page is checked because the same key can appear on several pages; the result
			// is true if any page had an element whose value actually changed, so repeating an
			// unchanged value returns false and sends nothing.
			for (PageUpdateQueue queue : mustLock.pageQueues) {
				hasSendable |= queue.setValue2(key, value);
			}

			// if there are any elements to send, start polling
			if (hasSendable && !elementPoller.isPolling()) {
				// Started only when idle; a running poller picks up the new entries on its next
				// pass.
				elementPoller.start(true);
			}
			return hasSendable;
		}
	}

	/**
	 * Fills packetBB with the next upload packet and returns its kind. While configuration bytes
	 * remain it builds a DATA_PACKET: op code, sequence, then any hash bytes not yet sent, then
	 * data, up to 20 bytes in all. Once hashIndex reaches data.length it writes the end-transfer
	 * request carrying the CRC instead. loadTransfer must be set.
	 */
	private Packet.Type encodeDataPacket(ByteBuffer packetBB) {

		log.d("encodeDataPacket");

		synchronized (mustLock) {

			final byte[] data = mustLock.loadTransfer.data;
			final byte[] hash = mustLock.loadTransfer.hash;

			// Staging buffer for one 20-byte packet: 2 header bytes plus 18 of payload.
			final ByteBuffer bytesBB = ByteBuffer.allocate(20);

			// 18 bytes Payload

			final Packet.Type ret;

			// Only configuration bytes decide the branch; hash bytes ride in front of them and
			// never count toward bytesLeft.
			final int bytesLeft = data.length - mustLock.loadTransfer.hashIndex;

			if (bytesLeft > 0) {

				log.d("encodeDataPacket. bytesLeft=" + bytesLeft);

				ret = Packet.Type.DTCPR_DataPacket;

				// Both cursors at zero means nothing has gone out in data packets yet, so
				// numbering restarts at 0; after a hash rejection both have just been reset.
				if ((mustLock.loadTransfer.hashIndex == 0) && (mustLock.loadTransfer.hashOffset == 0)) { // First time here
					mustLock.loadTransfer.sequence = 0; // Start sequence numbers at zero
				}

				// 2 bytes Packet ID Code

				bytesBB.put(DTCP_Packet.DTCP_OpCode.DATA_PACKET.getCode()); // Byte 0 = Op code
				bytesBB.put((byte) mustLock.loadTransfer.sequence++); // Byte 1 = sequence

				// Hash bytes go first. With a 32-byte hash, for example, the first packet carries
				// 18 hash bytes and is full, and the second carries the remaining 14 followed by 4
				// data bytes.
				if (mustLock.loadTransfer.hashOffset < hash.length) {

					log.d("encode hash packet");

					final int numBytesToCopy = Math.min(18, hash.length - mustLock.loadTransfer.hashOffset);

					for (int i = 0; i < numBytesToCopy; i++) {
						bytesBB.put(hash[mustLock.loadTransfer.hashOffset + i]);
					}

					mustLock.loadTransfer.hashOffset += numBytesToCopy;
				}

				// Room the hash left is filled with data, at most the bytes still unsent; a packet
				// already full of hash copies no data.
				final int bytesRemainingInPacket = bytesBB.remaining();

				if (bytesRemainingInPacket > 0) {

					final int numBytesToCopy = Math.min(bytesRemainingInPacket, bytesLeft);

					for (int i = 0; i < numBytesToCopy; i++) {
						bytesBB.put(data[mustLock.loadTransfer.hashIndex + i]);
					}

					mustLock.loadTransfer.hashIndex += numBytesToCopy;
				}

			} else {

				log.d("encodeDataPacket no bytes left");

				ret = Packet.Type.DTCPR_EndTransferPacket;

				// The end request goes straight into packetBB; bytesBB stays empty in this branch,
				// so the copy below adds nothing.
				byte encodedRequest[] = DTCPR_EndTransferPacket.encodeRequest(mustLock.loadTransfer.crc);

				for (int i = 0; i < encodedRequest.length; i++) {
					packetBB.put(encodedRequest[i]);
				}
			}

			if (bytesBB.hasArray()) {

				// Copies only the written prefix: a last data packet with 5 data bytes and no hash
				// leaves position 7 and adds 7 bytes to packetBB.
				final int arrSz = bytesBB.position(); // only copy the bytes actually written
				for (int i = 0; i < arrSz; i++) {
					packetBB.put(bytesBB.get(i));
				}
			}

			return ret;
		}
	}

	private void logUnexpectedEvent(Event event) {
		log.e("Unexpected event", event, "in state", getState());
	}

	private State getState() {
		synchronized (mustLock) {
			return mustLock.state;
		}
	}

	/**
	 * Reads the state once and hands the event to that state's handler; only user_load_config and
	 * user_delete_config yield a non-null result, which loadConfig returns to its caller.
	 */
	private LoadConfigResult handleEvent(Event event, Object... args) {
		final State currentState = getState();

		// Ticks arrive every second during an upload and are left out of the verbose log.
		if (event != Event.timer_tick) {
			log.v("handleEvent", event, "in", currentState);
		}

		switch (currentState) {
		case READY:
			return handleReady(event, args);

		case SENDING_HASH:
			return handleSendingHash(event, args);

		case WAIT_INIT_TRANSFER_RSP:
			return handleWaitInitTransfer(event, args);

		case SENDING_DATA:
			return handleSendingData(event, args);

		case WAIT_END_TRANSFER_RSP:
			return handleWaitEndTransfer(event, args);

		default:
			throw new AssertionError("Unexpected enum constant " + currentState);
		}
	}

	private LoadConfigResult handleReady(Event event, Object[] args) {
		synchronized (mustLock) {

			switch (event) {
			// Clears the local configuration, queues and transfer, writes CONFIG_DELETE to the
			// data characteristic and reports SUCCESS as soon as the write is issued, without
			// waiting for a device reply.
			case user_delete_config: {
				synchronized (mustLock) {
					mustLock.displayConfiguration = null;
					mustLock.pageQueues.clear();
					mustLock.loadTransfer = null;
				}

				executeWriteCommand(dataCharacteristic, DTCP_Packet.DTCP_OpCode.CONFIG_DELETE.getCode(), Packet.Type.DTCP_DeleteConfigPacket);

				return LoadConfigResult.SUCCESS;
			}

			case user_load_config: {
				// The configuration and page queues are replaced before encoding, so they stay
				// replaced even when this call ends with BUSY or CONFIG_ERROR.
				mustLock.displayConfiguration = (DisplayConfiguration) args[0];
				if (mustLock.displayConfiguration == null) {
					throw new AssertionError();
				}
				mustLock.pageQueues.clear();

				// Each page starts with all its variable values pending, so once setValue starts
				// the poller, the first batches send every value, not only the changed one.
				for (DisplayPage p : mustLock.displayConfiguration.getPages()) {
					mustLock.pageQueues.add(new PageUpdateQueue(p));
				}

				// Uses configVersions from the reply to sendGetConfigVersions; without it the
				// product type decides the format.
				final int version = preferredVersion(mustLock.configVersions, getObserver().getProductType());

				try {
					// Any Exception thrown in this block, from encoding, hashing or the
					// exclusive-mode request, becomes CONFIG_ERROR in the catch below.
					byte[] configData = mustLock.displayConfiguration.binaryRepresentationForVersion(version);

					final byte[] hash = BTLEDataStream.computeHash(configData);

					mustLock.loadTransfer = new ConfigTransfer(configData, hash);

					// Requests exclusive use of both control-point characteristics under this
					// class's name; finishLoad releases it with the same name.
					boolean isRequestExclusive = getCpObserver().getBlteGatt().requestExclusiveMode(RFLKT_Helper.class.getSimpleName(), BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);

					if (isRequestExclusive) {
						log.i("requestExclusiveMode OK");

						// The first hash chunk goes out before the state changes, but mustLock is
						// held throughout, so a reply handled on another thread cannot read the
						// state until SENDING_HASH is set.
						sendNextHashPacket();

						setState(State.SENDING_HASH);

						return LoadConfigResult.SUCCESS;
					} else {
						log.e("requestExclusiveMode FAILED");
						// No upload starts: the transfer is dropped, the state stays READY and the
						// caller gets BUSY.
						mustLock.loadTransfer = null;
						return LoadConfigResult.BUSY;
					}

				} catch (Exception e) {
					log.e(e.getMessage());
					e.printStackTrace();
					return LoadConfigResult.CONFIG_ERROR;
				}
			}

			// These are replies or ticks with no upload running; they are logged and otherwise
			// ignored.
			case timer_tick:
			case config_hash_rsp_rcvd:
			case init_transfer_rsp_rcvd:
			case data_packet_rsp_rcvd:
			case end_transfer_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
	}

	private LoadConfigResult handleSendingData(Event event, Object[] args) {
		synchronized (mustLock) {

			switch (event) {
			case user_delete_config:
			case user_load_config:
				return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;

			case timer_tick: {
				final long timeOut = 10000;

				// setState and each acknowledged data packet restart timerPoller, so the 10 s
				// limit applies to the wait for one reply, not to the whole transfer; a count of
				// exactly 5000 ms logs a progress line.
				long pollCountMs = timerPoller.getPollCountMs();

				if ((pollCountMs % 5000) == 0) // Five seconds log
					log.i("Still ", getState());
				if (pollCountMs >= timeOut) {
					finishLoad(LoadConfigResult.TIMEOUT, "data packet response timout");
				}
				return null;
			}

			case config_hash_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			case init_transfer_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			case data_packet_rsp_rcvd:
				// true means another data packet went out and its wait starts fresh; false means
				// the end-transfer request was sent instead, and the state change restarts the
				// timer for that reply.
				if (sendNextDataPacket()) {
					timerPoller.restart();
				} else {
					setState(State.WAIT_END_TRANSFER_RSP);
				}
				return null;

			case end_transfer_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
	}

	private LoadConfigResult handleSendingHash(Event event, Object[] args) {
		synchronized (mustLock) {

			switch (event) {
			case user_delete_config:
			case user_load_config:
				return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;

			case timer_tick: {
				final long timeOut = 10000;

				long pollCountMs = timerPoller.getPollCountMs();

				if ((pollCountMs % 5000) == 0) // Five seconds log
					log.i("Still ", getState());
				if (pollCountMs >= timeOut) {
					finishLoad(LoadConfigResult.TIMEOUT, "hash packet response timout");
				}
				return null;
			}

			case config_hash_rsp_rcvd: {
				DTCPR_ConfigHashPacket p = (DTCPR_ConfigHashPacket) args[0];
				// A successful reply means the device accepted that hash chunk; once every chunk
				// has been accepted the device already holds this configuration and the load
				// succeeds with no data sent.
				if (p.successful()) {
					log.d("DTCPR_ConfigHashPacket OK");

					if (isHashComplete()) {
						finishLoad(LoadConfigResult.SUCCESS, "Hash check match");
					} else {
						sendNextHashPacket();
					}
				} else {
					log.d("DTCPR_ConfigHashPacket NOK");

					// A rejection of any chunk switches to a full upload: both cursors go back to
					// zero so encodeDataPacket resends the whole hash in front of the
					// configuration data.
					mustLock.loadTransfer.hashIndex = 0;

					mustLock.loadTransfer.hashOffset = 0;

					// sendInitDataTransfer always returns true, and the state change right after
					// restarts the timeout for its reply.
					sendInitDataTransfer(mustLock.loadTransfer.data);

					setState(State.WAIT_INIT_TRANSFER_RSP);
				}
				return null;
			}

			case init_transfer_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			case data_packet_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			case end_transfer_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
	}

	private LoadConfigResult handleWaitEndTransfer(Event event, Object[] args) {
		synchronized (mustLock) {

			switch (event) {
			case user_delete_config:
			case user_load_config:
				return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;

			case timer_tick: {
				final long timeOut = 10000;

				long pollCountMs = timerPoller.getPollCountMs();

				if ((pollCountMs % 5000) == 0) // Five seconds log
					log.i("Still ", getState());
				if (pollCountMs >= timeOut) {
					finishLoad(LoadConfigResult.TIMEOUT, "end transfer response timout");
				}
				return null;
			}

			case config_hash_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			case init_transfer_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			case data_packet_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			// The end-transfer reply's contents are not examined; receiving it in this state
			// counts as SUCCESS.
			case end_transfer_rsp_rcvd:
				finishLoad(LoadConfigResult.SUCCESS, "Transfer complete");
				return null;

			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
	}

	private LoadConfigResult handleWaitInitTransfer(Event event, Object[] args) {
		synchronized (mustLock) {

			switch (event) {
			case user_delete_config:
			case user_load_config:
				return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;

			case timer_tick: {
				final long timeOut = 10000;

				long pollCountMs = timerPoller.getPollCountMs();

				if ((pollCountMs % 5000) == 0) // Five seconds log
					log.i("Still ", getState());
				if (pollCountMs >= timeOut) {
					finishLoad(LoadConfigResult.TIMEOUT, "init transfer response timout");
				}
				return null;
			}

			case config_hash_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			case init_transfer_rsp_rcvd: {
				DTCPR_InitDataTransferPacket p = (DTCPR_InitDataTransferPacket) args[0];

				final boolean noAck = (Build.VERSION.SDK_INT <= 18); // On API 18 and below the response status is ignored
				// On newer systems a failed init reply ends the load as DEVICE_ERROR without
				// sending any data.
				if (noAck || p.successful()) {
					if (sendNextDataPacket()) {
						setState(State.SENDING_DATA);
					} else {
						// The first call after init reaches the end-transfer branch only when the
						// configuration data is empty, which raises this AssertionError.
						throw new AssertionError("Only data packet should have been sent");
					}
				} else {
					finishLoad(LoadConfigResult.DEVICE_ERROR, "DTCPR_InitDataTransferPacket FAILED");
				}
				return null;
			}

			case data_packet_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			case end_transfer_rsp_rcvd:
				logUnexpectedEvent(event);
				return null;

			default:
				break;
			}

			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * True once every hash byte has gone out, during the hash check or in the data stream; callers
	 * need loadTransfer set.
	 */
	private boolean isHashComplete() {
		synchronized (mustLock) {
			return mustLock.loadTransfer.hashOffset == mustLock.loadTransfer.hash.length;
		}
	}

	private void initButtons(ProductType deviceType) {
		synchronized (mustLock) {

			// Runs only while the map is empty, so the first recognised product type fixes the
			// layout and later calls, from the constructor or a device name, change nothing.
			if (mustLock.buttons.size() == 0) {

				// Both RFLKT models get the four corner buttons and no sound support.
				if ((deviceType == ProductType.WAHOO_RFLKT) || (deviceType == ProductType.WAHOO_RFLKT_PLUS)) {
					log.i("initButtons", deviceType);

					mustLock.buttons.put(DisplayButtonPosition.NORTH_EAST, new Button2(DisplayButtonPosition.NORTH_EAST, this));
					mustLock.buttons.put(DisplayButtonPosition.NORTH_WEST, new Button2(DisplayButtonPosition.NORTH_WEST, this));
					mustLock.buttons.put(DisplayButtonPosition.SOUTH_EAST, new Button2(DisplayButtonPosition.SOUTH_EAST, this));
					mustLock.buttons.put(DisplayButtonPosition.SOUTH_WEST, new Button2(DisplayButtonPosition.SOUTH_WEST, this));
					// RFLKTs don't have a touch screen

					mustLock.soundsEnabled = false;

				} else if ((deviceType == ProductType.MAGELLAN_ECHO) || (deviceType == ProductType.MAGELLAN_BOISE)) {
					log.i("initButtons", deviceType);

					mustLock.buttons.put(DisplayButtonPosition.NORTH_EAST, new Button2(DisplayButtonPosition.NORTH_EAST, this));
					mustLock.buttons.put(DisplayButtonPosition.NORTH_WEST, new Button2(DisplayButtonPosition.NORTH_WEST, this));
					mustLock.buttons.put(DisplayButtonPosition.SOUTH_EAST, new Button2(DisplayButtonPosition.SOUTH_EAST, this));
					mustLock.buttons.put(DisplayButtonPosition.SOUTH_WEST, new Button2(DisplayButtonPosition.SOUTH_WEST, this));
					mustLock.buttons.put(DisplayButtonPosition.SCREEN, new Button2(DisplayButtonPosition.SCREEN, this));

					// The two Magellan types add a SCREEN button and enable sendPlaySound.
					mustLock.soundsEnabled = true;
				} else {
					// Unrecognised types leave the map empty, so no button state is tracked and
					// soundsEnabled keeps its default of false.
					log.e("initButtons unexpected display device", deviceType);
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Listener notifications
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private void notifyAutoPageScrollReceived() {
		log.d("notifyAutoPageScrollRecieved");
		// Every notify method follows this pattern: nothing is posted when no listener is
		// registered, otherwise one Runnable goes to mCallbackHandler and walks the listener set
		// when it runs, so listeners added or removed in between are taken into account.
		if (listeners.isEmpty()) {
			return;
		} else {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (Listener l : listeners) {
						l.onAutoPageScrollRecieved();
					}
				}
			});
		}
	}

	private void notifyBacklightPercent(final int backlightPercent) {
		log.d("notifyBacklightPercentReceived", backlightPercent);
		if (listeners.isEmpty()) {
			return;
		} else {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (Listener l : listeners) {
						l.onBacklightPercentReceived(backlightPercent);
					}
				}
			});
		}
	}

	private void notifyButtonPressed(final DisplayButtonPosition position, final ButtonPressType type) {
		log.d("notifyButtonPressed", position, type);
		if (listeners.isEmpty()) {
			return;
		} else {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (Listener l : listeners) {
						l.onButtonPressed(position, type);
					}
				}
			});
		}
	}

	private void notifyButtonStateChanged(final DisplayButtonPosition position, final boolean pressed) {
		log.d("notifyButtonStateChanged", position, pressed);
		if (listeners.isEmpty()) {
			return;
		} else {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (Listener l : listeners) {
						l.onButtonStateChanged(position, pressed);
					}
				}
			});
		}
	}

	private void notifyColorInverted(final boolean colorInverted) {
		log.d("notifyColorInvertedReceived", colorInverted);
		if (listeners.isEmpty()) {
			return;
		} else {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (Listener l : listeners) {
						l.onColorInvertedReceived(colorInverted);
					}
				}
			});
		}
	}

	private void notifyConfigVersions(final int[] versions) {
		log.d("notifyConfigVersionsReceived", Arrays.toString(versions));
		if (listeners.isEmpty()) {
			return;
		} else {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (Listener l : listeners) {
						// Each listener gets its own copy, so one listener changing the array
						// cannot affect another or the stored configVersions.
						l.onConfigVersionsReceived(Arrays.copyOf(versions, versions.length));
					}
				}
			});
		}
	}

	private void notifyDisplayOptions(final DCPR_DateDisplayOptionsPacket.DisplayDateFormat displayDateFormat, final DCPR_DateDisplayOptionsPacket.DisplayTimeFormat displayTimeFormat, final DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek displayDayOfWeek, final DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle displayWatchfaceStyle) {
		log.d("notifyDisplayOptionsReceived", displayDateFormat, displayTimeFormat, displayDayOfWeek, displayWatchfaceStyle);
		if (listeners.isEmpty()) {
			return;
		} else {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (Listener l : listeners) {
						l.onDisplayOptionsReceived(displayDateFormat, displayTimeFormat, displayDayOfWeek, displayWatchfaceStyle);
					}
				}
			});
		}
	}

	private void notifyLoadComplete(final LoadConfigResult result) {
		log.i("notifyLoadComplete", result);
		// Recorded before the listener check, so getLastLoadConfigResult is current even with no
		// listeners; the analytics report below is only sent when at least one listener is
		// registered.
		mustLock.lastLoadResult = result;
		if (listeners.isEmpty()) {
			return;
		} else {

			GoogleAnalytics.rflktLoadResult(context, getObserver().getProductType(), result);

			mCallbackHandler.post(new Runnable() {
				public void run() {

					// Success results go to onLoadComplete, all others to onLoadFailed with the
					// result.
					if (result.success()) {
						for (Listener l : listeners) {
							l.onLoadComplete();
						}
					} else {
						for (Listener l : listeners) {
							l.onLoadFailed(result);
						}
					}
				}
			});
		}
	}

	private void notifyLoadProgress(final int percentComplete) {
		log.i("notifyLoadProgressChanged", percentComplete);
		if (listeners.isEmpty()) {
			return;
		} else {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (Listener l : listeners) {
						l.onLoadProgressChanged(percentComplete);
					}
				}
			});
		}
	}

	private void notifyPageIndex(final int pageIndex) {
		log.d("notifyPageIndexReceived", pageIndex);
		if (listeners.isEmpty()) {
			return;
		} else {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (Listener l : listeners) {
						l.onPageIndexReceived(pageIndex);
					}
				}
			});
		}
	}


	private void notifySleepOnDisconnect(final boolean sleepOnDisconnect) {
		log.d("notifySleepOnDisconnectReceived", sleepOnDisconnect);
		if (listeners.isEmpty()) {
			return;
		} else {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (Listener l : listeners) {
						l.onSleepOnDisconnectReceived(sleepOnDisconnect);
					}
				}
			});
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Sending Commands
	// //////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Sends raw update element packet bytes to the device
	 */
	private void sendElementUpdates(List<ByteArrayOutputStream> elementUpdates, int pageIndex) {
		log.v("sendElementUpdates ", elementUpdates.size(), pageIndex);

		// Packet layout: ELEMENTS_UPDATE op code, page index and update count as single bytes,
		// then each update's bytes in order; with the 17-byte budget in updatePendingElements this
		// totals at most 20 bytes.
		ByteArrayOutputStream packet = new ByteArrayOutputStream();

		packet.write(DTCP_Packet.DTCP_OpCode.ELEMENTS_UPDATE.getCode());
		packet.write((byte) pageIndex);
		packet.write((byte) elementUpdates.size());

		for (ByteArrayOutputStream elementUpdate : elementUpdates) {
			try {
				packet.write(elementUpdate.toByteArray());
			} catch (IOException e) {
				log.e("sendElementUpdates", e.getMessage());
				return;
			}
		}

		byte[] packetBytes = packet.toByteArray();
		executeWriteCommand(dataCharacteristic, packetBytes, Packet.Type.DTCP_ElementUpdatePacket);
	}

	/**
	 * Returns true in every case; the init reply is handled by handleWaitInitTransfer.
	 */
	private boolean sendInitDataTransfer(final byte[] data) {

		byte[] initPacket = DTCPR_InitDataTransferPacket.encodeRequest(data);

		executeWriteCommand(dataCharacteristic, initPacket, Packet.Type.DTCPR_InitDataTransferPacket);

		return true;
	}

	/**
	 * Sends the next upload packet built by encodeDataPacket and returns false only when that
	 * packet was the end-transfer request, telling the caller to wait for its reply.
	 */
	private boolean sendNextDataPacket() {

		log.d("sendNextDataPacket");

		final ByteBuffer packetBB = ByteBuffer.allocate(20);

		final Packet.Type packetType = encodeDataPacket(packetBB);

		log.d("sendNextDataPacket sending", packetType);

		switch (packetType) {

			case DTCPR_EndTransferPacket: {

				// The full backing array of packetBB is passed to the write.
				final byte[] payload = packetBB.array();
				executeWriteCommand(dataCharacteristic, payload, packetType);

				return false;
			}

			case DTCPR_DataPacket: {

				final byte[] payload = packetBB.array();
				executeWriteCommand(dataCharacteristic, payload, packetType);

				final int percentComplete;
				synchronized (mustLock) {
					// Progress adds packetBB.position(), the bytes actually placed including the 2
					// header bytes, and is reported to listeners outside the lock.
					mustLock.loadTransfer.bytesSent += packetBB.position();
					int percentComplete1 = mustLock.loadTransfer.getProgressPercent();
					percentComplete = percentComplete1 > 100 ? 100 : percentComplete1;
				}
				notifyLoadProgress(percentComplete);

				break;
			}

			default:
				throw new AssertionError();
		}

		return true;
	}

	/**
	 * Sends the next 16 hash bytes as an 18-byte CONFIG_HASH packet and advances hashOffset by 16;
	 * it reads hash bytes hashOffset through hashOffset + 15.
	 */
	private void sendNextHashPacket() {

		log.d("sendNextHashPacket");

		synchronized (mustLock) {

			if (mustLock.displayConfiguration == null) {
				throw new AssertionError("sendNextHashPacket mMustLock.displayConfiguration == null");
			}

			// The SENDING_HASH handler finishes the load once the hash is complete, so reaching
			// here with no chunks left raises this AssertionError.
			if (isHashComplete()) {
				throw new AssertionError("sendNextHashPacket hashFinished()");
			}

			final ByteBuffer data = ByteBuffer.allocate(18);

			data.put(DTCP_Packet.DTCP_OpCode.CONFIG_HASH.getCode());

			// Flag byte is 0 for the first chunk and 1 for every later chunk.
			data.put((byte) ((mustLock.loadTransfer.hashOffset == 0) ? 0 : 1));

			for (int i = 0; i < 16; i++) {
				data.put(mustLock.loadTransfer.hash[mustLock.loadTransfer.hashOffset + i]);
			}

			mustLock.loadTransfer.hashOffset += 16;

			executeWriteCommand(dataCharacteristic, data.array(), Packet.Type.DTCPR_ConfigHashPacket);
		}
	}

	/**
	 * Swaps the state under the lock but logs and drives timerPoller outside it; a call with the
	 * current state does nothing, so it does not restart the timer.
	 */
	private void setState(State newState) {
		final State oldState;
		final boolean changed;
		synchronized (mustLock) {
			oldState = mustLock.state;
			if (mustLock.state != newState) {
				mustLock.state = newState;
				changed = true;
			} else {
				changed = false;
			}
		}
		if (changed) {
			log.i("setState", oldState, ">>", newState);
			log.setPrefix(newState.toString());
			// Each non-READY state restarts the timer, so each step's 10 s timeout counts from
			// entering that step.
			if (newState == State.READY) {
				timerPoller.stop();
			} else {
				timerPoller.restart();
			}
		}
	}

	// Helper used to send a batch of element updates

	private boolean updatePendingElements() {
		// Picks one page with pending updates, searching outward from the page the device shows,
		// and sends as many of its queued updates as fit in one 17-byte payload; returns false
		// when no page has anything pending, which stops elementPoller.
		List<ByteArrayOutputStream> batchUpdates = new ArrayList<ByteArrayOutputStream>();
		int pageIndex;

		synchronized (mustLock) {
			pageIndex = mustLock.pageIndex;
			int startIndex = mustLock.pageIndex;

			final int numPages = mustLock.pageQueues.size();
			PageUpdateQueue page = null;

			// Until the device reports a page, the search starts from page 0.
			if (pageIndex == -1) {
				log.i("pageIndex unknown using index 0");
				pageIndex = 0;
				startIndex = 0;
			}

			// first try to find a page that is the same as the current PageIndex
			for (int i = 0; i < numPages; i++) {
				// Search order with 4 pages and start 1: iteration 0 checks page 1 three times,
				// iteration 1 rechecks 1 then tries 2 and 0, iteration 2 rechecks 0 then tries 3
				// from both sides, and iteration 3 tries 3, 0 and 2; with no pages the loop never
				// runs.
				page = mustLock.pageQueues.get(pageIndex);
				if (page.hasPending()) {
					break;
				}
				page = null;
				// Search forwards
				pageIndex = startIndex + i;
				if (pageIndex >= numPages) {
					pageIndex -= numPages;
				}
				page = mustLock.pageQueues.get(pageIndex);
				if (page.hasPending()) {
					break;
				}
				page = null;
				// Search backwards
				pageIndex = startIndex - i;
				if (pageIndex < 0) {
					pageIndex += numPages;
				}
				page = mustLock.pageQueues.get(pageIndex);
				if (page.hasPending()) {
					break;
				}
				page = null;
			}

			if (page == null) { // no updates pending at all
				return false;
			}

			short bytesToWrite = 17; // DTCP_ElementUpdatePacket has space for 17 bytes in a data packet

			// Takes updates in queue order while they fit: sizes 8, 6 and 5 use 8 then 6, leaving
			// 3, so the 5-byte update waits for the next poll.
			while (page.hasPending()) {
				ByteArrayOutputStream update = page.peekUpdate().getUpdateData();
				if (bytesToWrite >= update.size()) {
					page.popUpdate();
					batchUpdates.add(update);
					bytesToWrite -= update.size();
				} else if (bytesToWrite == 17) { // the update is too big to ever fit in a single packet
					// Reached only when the first update of a batch is larger than 17 bytes, since
					// no packet could ever carry it.
					throw new AssertionError("update data is too big and will never fit in a packet");
				} else {
					break; // not enough space left in the packet for this item try again next update
				}
			}
		}

		if (batchUpdates.size() > 0) {
			log.v("updatePendingElements sending", batchUpdates.size(), "items for page", pageIndex);
			sendElementUpdates(batchUpdates, pageIndex);
			return true;
		}

		log.w("updatePendingElements nothing to send");
		return false;
	}

	// Helper used to compute the preferred version for a device

	private static int preferredVersion(final int[] versions, ProductType deviceType) {
		// Determine latest of those found on device
		int maxVersion = Integer.MIN_VALUE;

		// Takes the highest version the device lists; an empty array leaves Integer.MIN_VALUE and
		// a null one sets -1, and both fall back below.
		if (versions != null) {
			for (int version : versions) {
				if (version > maxVersion) {
					maxVersion = version;
				}
			}
		} else {
			// No config versions received yet
			maxVersion = -1;
		}

		int prefVersion = 1; // Default version

		// Only versions 1 to 3 are used as reported: {1, 2} gives 2, while {4} or no list falls
		// back to 1 for RFLKT models, 3 for Magellan models and the default 1 for anything else.
		if ((maxVersion < 1) || (maxVersion > 3)) {
			// No versions received or versions not in range of known versions, attempt to assign based on deviceType
			log.i("preferredVersion supported config versions unknown or invalid. Using device name to determine version", maxVersion);

			if ((deviceType == ProductType.WAHOO_RFLKT) || (deviceType == ProductType.WAHOO_RFLKT_PLUS)) {
				prefVersion = 1;
			} else if ((deviceType == ProductType.MAGELLAN_ECHO) || (deviceType == ProductType.MAGELLAN_BOISE)) {
				prefVersion = 3;
			}
		} else {
			prefVersion = maxVersion;
		}

		return prefVersion;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// ElementUpdate
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private static class ElementUpdate {

		/**
		 * The group's key plus ".value", the same string setValue callers pass.
		 */
		private final String key;

		private final DisplayUpdateType updateType;

		/**
		 * The string element whose value setValue3 rewrites and getUpdateData encodes.
		 */
		private final DisplayElementString element;

		public ElementUpdate(String key, DisplayUpdateType updateType, DisplayElementString element) {
			this.key = key;
			this.updateType = updateType;
			this.element = element;
		}

		/**
		 * Identity is key and update type only, not the element, so a page keeps one entry per
		 * key; the HashSet in PageUpdateQueue and the pending queue's remove both rely on this.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ElementUpdate other = (ElementUpdate) obj;
			if (key == null) {
				if (other.key != null)
					return false;
			} else if (!key.equals(other.key))
				return false;
			if (updateType != other.updateType)
				return false;
			return true;
		}

		/**
		 * @return bytes representing the update
		 */
		public ByteArrayOutputStream getUpdateData() {
			// Encodes the element's value at the time of the call, so a batch sends the latest
			// text rather than the one present when the update was queued; on failure it logs and
			// returns null.
			try {
				return element.updateDataForProperty(updateType);
			} catch (Exception e) {
				log.e("getUpdateData", e.getMessage());
				return null;
			}
		}

		public String getKey() {
			return key;
		}

		/**
		 * Uses the same two fields as equals, keeping HashSet lookups consistent with it.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			result = prime * result + ((updateType == null) ? 0 : updateType.hashCode());
			return result;
		}

		public boolean matches(String key, DisplayUpdateType updateType) {
			return this.key.equals(key) && this.updateType.equals(updateType);
		}

		/**
		 * @return true if value was modified
		 */
		public boolean setValue3(String value) {
			// Setting the same text again reports no change, so setValue2 does not requeue it.
			boolean modified = !(element.getValue().equals(value));
			if (modified) {
				element.setValue(value);
			}
			return modified;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// PageUpdateQueue
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private static class PageUpdateQueue {
		/**
		 * Every tracked value element of the page, fixed at construction.
		 */
		private final Set<ElementUpdate> elements = new HashSet<ElementUpdate>();

		/**
		 * Elements waiting to be sent, in order of their latest change; each appears at most once.
		 */
		private final Queue<ElementUpdate> pending = new LinkedList<ElementUpdate>();

		private final String name;

		PageUpdateQueue(DisplayPage page) {
			name = "PageQueue-" + page.getPageIndex();

			// only add variable string DisplayElements

			for (DisplayElement e : page.getElements()) {
				// Only children of a top-level DisplayElementGroup are considered; a child is
				// tracked when its key is "value", it is a DisplayElementString and it is not
				// constant.
				if (e instanceof DisplayElementGroup) {
					DisplayElementGroup group = (DisplayElementGroup) e;
					for (DisplayElement se : group.getElements()) {
						if (se.getKey().equals("value") && (se instanceof DisplayElementString)) {
							DisplayElementString dse = (DisplayElementString) se;
							if (!dse.isConstant()) {
								// A group with key "speed" yields the update key "speed.value".
								final String key = group.getKey() + ".value";
								elements.add(new ElementUpdate(key, DisplayUpdateType.VALUE, dse));
							}
						}
					}
				}
			}

			// Every tracked value starts pending, in HashSet iteration order, so the first batches
			// send every value on the page.
			pending.addAll(this.elements);
		}

		public boolean hasPending() {
			return pending.size() > 0;
		}

		public ElementUpdate peekUpdate() {
			return pending.peek();
		}

		/**
		 * Throws if nothing is pending; updatePendingElements checks hasPending first.
		 */
		public ElementUpdate popUpdate() {
			final ElementUpdate ret = pending.remove();
			log.d(name, "pop", ret.getKey());
			return ret;
		}

		/**
		 * @return true if value was modified
		 */
		boolean setValue2(String key, String value) {
			boolean modified = false;
			for (ElementUpdate elementUpdate : elements) {
				if (elementUpdate.matches(key, DisplayUpdateType.VALUE)) {
					boolean b2 = elementUpdate.setValue3(value);
					if (b2) {
						modified = true;

						log.d(name, "setValue", key, value);

						// Removing before adding moves a changed element to the tail without
						// duplicating it, so a value changed many times before a poll is sent
						// once, with its latest text.
						pending.remove(elementUpdate);
						pending.add(elementUpdate);
					}
				}
			}
			return modified;
		}
	}

	/**
	 * PRESSED waits up to 2 s for a long press, RELEASED_WAITING_FOR_DOUBLE waits 500 ms for a
	 * second press, and PRESSED_COMPLETE means the gesture was already reported and only the
	 * release remains.
	 */
	private enum ButtonState {
		RELEASED_READY, PRESSED, RELEASED_WAITING_FOR_DOUBLE, PRESSED_COMPLETE
	};

	/**
	 * Classifies the press and release edges from DCP_DisplayStatePacket into SINGLE, DOUBLE or
	 * LONG. Example: press, release after 300 ms and no second press gives SINGLE once the 500 ms
	 * window after the release runs out; pressing again inside that window gives DOUBLE; holding 2
	 * s gives LONG, and the later release reports nothing.
	 */
	private static class Button2 {

		private final RFLKT_Helper helper;

		private final String logTag;

		private final DisplayButtonPosition position;

		private ButtonState buttonState = ButtonState.RELEASED_READY;

		/**
		 * Polls every 100 ms; the state checked on each poll decides which timeout applies.
		 */
		private final Poller poller = new Poller(100) {

			@Override
			protected void onPoll() {
				// RELEASED_READY has nothing to time, so a leftover poll just stops the poller.
				switch (buttonState) {
				case RELEASED_READY:
					poller.stop();
					break;

				case PRESSED: {
					final long timeoutMs = 2000; // Long press timeout 2 seconds
					if (poller.getPollCountMs() >= timeoutMs) {
						log.i(logTag, "timeout in", buttonState);
						buttonState = ButtonState.PRESSED_COMPLETE;
						helper.notifyButtonPressed(position, ButtonPressType.LONG);
						poller.stop();
					}
					break;
				}

				case RELEASED_WAITING_FOR_DOUBLE: {
					final long timeoutMs = 500; // Double press timeout ms
					if (poller.getPollCountMs() >= timeoutMs) {
						log.i(logTag, "timeout in", buttonState);
						buttonState = ButtonState.RELEASED_READY;
						helper.notifyButtonPressed(position, ButtonPressType.SINGLE);
						poller.stop();
					}
					break;
				}

				default:
					break;
				}
			}
		};

		Button2(DisplayButtonPosition position, RFLKT_Helper helper) {
			this.position = position;
			this.helper = helper;
			this.logTag = "Button-" + position;
		}

		public DisplayButtonPosition getPosition() {
			return position;
		}

		void press() {
			log.i(logTag, "press in", buttonState);

			// A press while already in a pressed state changes nothing.
			switch (buttonState) {
			case RELEASED_READY:
				buttonState = ButtonState.PRESSED;
				poller.start();
				break;
			// Second press inside the 500 ms window: DOUBLE is reported now and only the release
			// is awaited.
			case RELEASED_WAITING_FOR_DOUBLE:
				buttonState = ButtonState.PRESSED_COMPLETE;
				helper.notifyButtonPressed(position, ButtonPressType.DOUBLE);
				poller.stop();
				break;
			default:
				break;
			}
		}

		void release() {
			log.i(logTag, "release in", buttonState);

			switch (buttonState) {
			// Ends a press shorter than 2 s; SINGLE is held back until the double-press window
			// runs out.
			case PRESSED:
				buttonState = ButtonState.RELEASED_WAITING_FOR_DOUBLE;
				poller.restart(); // Start double press timeout by restarting poller
				break;
			// The gesture was already reported, so the release just rearms the button.
			case PRESSED_COMPLETE:
				buttonState = ButtonState.RELEASED_READY;
				break;
			default:
				break;
			}
		}

		/**
		 * Both pressed states count as held, matching the raw flag processPacket compares against.
		 */
		boolean isPressed() {
			return buttonState == ButtonState.PRESSED || buttonState == ButtonState.PRESSED_COMPLETE;
		}
	}

}
