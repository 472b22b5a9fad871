/*
 * Drives a TXCP control point on a Bluetooth LE characteristic and relays its replies to
 * calibration, control and download listeners. Single-step commands (erase, calibration, activity
 * type, stop, current summary) are written through executeWriteCommand, and their responses come
 * back via processPacket and are posted to listeners. The two multi-packet transfers, the summary
 * list and activity downloads, run through a state machine instead. User requests, header and part
 * packets, disconnection and one-second poller ticks all become Events, and handleEvent routes
 * each one to the handler for the current ProtocolState. All mutable protocol data lives in one
 * HelperState object, which is also the lock every reader and writer takes. A summary transfer
 * goes READY, WAIT_SUMMARY_HEADER, WAIT_SUMMARY_BODY, READY; an activity batch loops
 * WAIT_ACTIVITY_HEADER, WAIT_ACTIVITY_BODY once per summary before returning to READY.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityCalibration;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_SummariesPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_AbortOperationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_EraseActivitiesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityTypePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetCurrentSummaryPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetSummariesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_ResetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityTypePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetDeviceTimePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_StopActivityPacket;
import com.ralrevio.connector.packets.txcp.TXCP_Activity;
import com.ralrevio.connector.packets.txcp.TXCP_Summary;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.threading.Poller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A single layer of complexity above TX packets.
 * 
 * Abstracts the TXCP protocol.
 */
public class TXCP_Helper extends ControlPointHelper implements ActivityCalibration, ActivityControl, ActivityDownload {

	/**
	 * Besides plain logging, setState changes this logger's prefix to the new state name, so later
	 * lines show which protocol state they came from.
	 */
	private static final Logger log6 = new Logger(TXCP_Helper.class);
	
	/**
	 * READY means no transfer is running. Each WAIT state means a request has been written and the
	 * helper is waiting for that header or for part packets. isRunning reports true for all four
	 * WAIT states.
	 */
	private enum ProtocolState {
		READY,
		WAIT_ACTIVITY_BODY,
		WAIT_ACTIVITY_HEADER,
		WAIT_SUMMARY_BODY,
		WAIT_SUMMARY_HEADER
	}
	
	/**
	 * Events from user calls (user_*), from sensor packets (req_rsp_*), from the poller
	 * (timer_tick) and from disconnection. Each of the five state handlers lists every constant,
	 * and its default throws AssertionError, so a new constant needs a case in all five.
	 */
	private enum Event {
		device_disconnected,
		req_rsp_activity_body,
		req_rsp_activity_complete,
		req_rsp_activity_header,
		req_rsp_summary_body,
		req_rsp_summary_complete,
		req_rsp_summary_header,
		timer_tick,
		user_abort,
		user_get_activity,
		user_get_summaries,
	}
	
	/**
	 * Holds every piece of mutable protocol data. The instance held in the state field is also the
	 * monitor used by the poller callback, packet processing and the public getters, so all of
	 * them see a consistent state.
	 */
	private static class HelperState {
		
		public HelperState() {
		}
		
		ProtocolState protocolState = ProtocolState.READY;	// the current state
		
		/**
		 * Created when an activity request is written and discarded by setState on entering READY,
		 * so a non-null value means an activity transfer is running.
		 */
		ActivityAssembler activityAssembler;	// the assembler while in WAIT_ACTIVITY_BODY and WAIT_ACTIVITY_HEADER
		/**
		 * Created only when the summary header arrives, so it is still null during
		 * WAIT_SUMMARY_HEADER. It is cleared on READY.
		 */
		SummaryListAssembler summaryAssembler;	// the assembler while in WAIT_SUMMARY_BODY and WAIT_SUMMARY_HEADER
		/**
		 * Summaries still to download, kept in a TreeMap keyed by start time in TimeInstant's
		 * natural order, so the earliest remaining activity is always fetched next. Each completed
		 * activity's entry is removed, and an empty map ends the batch.
		 */
		Map<TimeInstant,ActivitySummary> summaryMap;		// the activity summary list currently being downloaded
		
		/**
		 * Last activity type the device confirmed through a get or set response. It stays null
		 * until one succeeds, and a failed response leaves it unchanged.
		 */
		ActivityType activityType;
		ActivitySummary currentSummary;
	}

	//
	//	Calculates progress
	//	
	private static class ActivityAssembler {
		
		/**
		 * The summary that was requested. It is passed to TXCP_Activity.decode and reported with
		 * every progress, success and failure callback for this transfer.
		 */
		private final ActivitySummary summary;		// summary
		/**
		 * Total byte count announced by the activity header. It stays 0 until the header arrives,
		 * so progress reads 0 while in WAIT_ACTIVITY_HEADER.
		 */
		private long expectedSize;					// bytes
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		/**
		 * Sequence number the next part must carry. It starts at 0 for each new assembler and
		 * wraps from 255 back to 0.
		 */
		private int nextSequence;
		
		public ActivityAssembler(ActivitySummary summary) {
			this.summary = summary;
		}
		
		/**
		 * Joins every buffered part into one array and decodes it against the requested summary. A
		 * null result is treated by the caller as DECODING_ERROR.
		 */
		public Activity decodeActivity() {
			byte[] packet = buffer.toByteArray();
			return TXCP_Activity.decode(summary, packet);
		}
		
		public int getProgressPercent() {
			// Guarded against the zero size seen before the header arrives. For example, with 500
			// of 2000 announced bytes buffered: 100 * 500 / 2000 = 25.
			return (expectedSize == 0) ? 0 : (int) (100 * buffer.size() / expectedSize);
		}

		public void appendPacket(byte[] data) {
			try {
				// OutputStream.write(byte[]) declares IOException, but an in-memory
				// ByteArrayOutputStream does not throw it, so the catch only converts the checked
				// exception into an AssertionError.
				buffer.write(data);
			}
			catch (IOException e) {
				throw new AssertionError(e.getMessage());
			}
		}
	}
	
	//
	//	Calculates progress
	//	
	private static class SummaryListAssembler {
			
		/**
		 * Number of summaries announced by the header packet. Progress is measured against this
		 * count.
		 */
		private final int expectedCount;
		/**
		 * Counts received parts, not decoded summaries, so progress compares parts to the
		 * announced summary count.
		 */
		private int packetCount;
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		/**
		 * Same role as the activity assembler's counter: expected sequence of the next part,
		 * starting at 0 and wrapping at 256.
		 */
		public int nextSequence;
		
		public SummaryListAssembler(int expectedCount) {
			this.expectedCount = expectedCount;
		}
		
		public int getProgress() {
			// For example, 5 parts received out of 20 announced gives 100 * 5 / 20 = 25.
			return 100 * packetCount / expectedCount;
		}

		public void appendPacket(byte[] data) {
			try {
				buffer.write(data);
			}
			catch (IOException e) {
				throw new AssertionError(e.getMessage());
			}
			packetCount++;
		}
		
		/**
		 * Cuts the joined parts into fixed 14-byte records and decodes each one. Records that fail
		 * to decode are logged and skipped rather than failing the list. The result is sorted by
		 * start time.
		 */
		private List<ActivitySummary> decodeSummaries() {
			byte[] packet = buffer.toByteArray();
			int numBytes = packet.length;
			
			log6.i("build", numBytes);
			
			// A length that is not a multiple of 14 is only logged. The integer division below
			// then drops the trailing bytes: 45 bytes yield 3 records, and the last 3 bytes are
			// ignored.
			if ((numBytes % 14) != 0) {
				log6.e("build invalid number of bytes", numBytes);
			}
			
			List<ActivitySummary> summaries = new ArrayList<ActivitySummary>();
			// buffer.size() equals packet.length here, since nothing is written to the buffer
			// between the two reads.
			int numSummaries = (buffer.size() / 14);
			for (int i = 0; i < numSummaries; i++) {
				int startOfSummary =  i * 14;
				byte[] bytes = Arrays.copyOfRange(packet, startOfSummary, startOfSummary + 14);
				TXCP_Summary summary = TXCP_Summary.decode(bytes);
				if (summary != null) {
					log6.i("build", summary);
					summaries.add(summary);
				}
				else {
					log6.e("build failed to decode", Convert.bytesToHexString(bytes));
				}
			}
			
			// Orders summaries by start time in milliseconds, earliest first, compared as boxed
			// Long values.
			Collections.sort(summaries, new Comparator<ActivitySummary>() {
				@Override
				public int compare(ActivitySummary lhs, ActivitySummary rhs) {
					TimeInstant lhsStart = lhs.getStartTime();
					TimeInstant rhsStart = rhs.getStartTime();
					
					Long lhsMs = lhsStart.asMillisecondsSinceRef();
					Long rhsMs = rhsStart.asMillisecondsSinceRef();
					
					return lhsMs.compareTo(rhsMs);
				}
			});
			return summaries;
		}
	}
	
	/**
	 * Fires every 1000 ms and turns each tick into a timer_tick event. setState restarts it on
	 * entering any WAIT state and stops it on READY. Each accepted body part also restarts it, so
	 * the 20000 ms checks in the WAIT handlers count from the latest state change or received
	 * part.
	 */
	@SuppressWarnings("serial")
	private final Poller poller = new Poller(1000) {
		@Override
		protected void onPoll() {
			handleEvent(Event.timer_tick);
		}
	};
	
	/**
	 * The single shared state object. Every state handler, getter and setState synchronizes on it;
	 * the nested synchronized blocks in handleEvent are reentrant.
	 */
	private final HelperState state = new HelperState();
	
	/**
	 * Copy-on-write sets let the posted callback runnables iterate while listeners are added or
	 * removed on other threads, with no ConcurrentModificationException. Adding the same listener
	 * twice has no effect.
	 */
	final CopyOnWriteArraySet<ActivityCalibration.Listener> calibrationListeners = new CopyOnWriteArraySet<ActivityCalibration.Listener>();
	final CopyOnWriteArraySet<ActivityControl.Listener> controlListeners = new CopyOnWriteArraySet<ActivityControl.Listener>();
	final CopyOnWriteArraySet<ActivityDownload.Listener> downloadListeners = new CopyOnWriteArraySet<ActivityDownload.Listener>();
	
	public TXCP_Helper(Observer observer, BTLECharacteristic characteristic) {
		super(observer, characteristic);
	}
	
	@Override
	public void addListener(ActivityCalibration.Listener listener) {
		this.calibrationListeners.add(listener);
	}
	
	@Override
	public void addListener(ActivityControl.Listener listener) {
		this.controlListeners.add(listener);
	}

	@Override
	public void addListener(ActivityDownload.Listener listener) {
		this.downloadListeners.add(listener);
	}
	
	@Override
	public int getActivityProgress() {
		synchronized (state) {
			// Returns -1 when no activity transfer is active, otherwise the byte-based percentage
			// from the assembler.
			return (state.activityAssembler != null) ? state.activityAssembler.getProgressPercent() : -1;
		}
	}

	@Override
	public ActivityType getActivityType() {
		synchronized (state) {
			return state.activityType;
		}
	}

	@Override
	public ActivitySummary getCurrentSummary() {
		synchronized (state) {
			return state.currentSummary;
		}
	}

	@Override
	public int getSummaryListProgress() {
		synchronized (state) {
			// Returns -1 both when idle and during WAIT_SUMMARY_HEADER, because the summary
			// assembler is only created once the header arrives.
			return (state.summaryAssembler != null) ? state.summaryAssembler.getProgress() : -1;
		}
	}
	
	@Override
	public boolean isRunning() {
		synchronized (state) {
			// Any state other than the four WAIT states and READY reaches the AssertionError, so a
			// new ProtocolState constant needs a case here.
			switch (state.protocolState) {
			case READY:
				return false;
			case WAIT_ACTIVITY_BODY:
			case WAIT_ACTIVITY_HEADER:
			case WAIT_SUMMARY_BODY:
			case WAIT_SUMMARY_HEADER:
				return true;
			default:
				throw new AssertionError("Unexpected enum constant " + state.protocolState);
			}
		}
	}

	@Override
	public boolean sendAbort() {
		log6.i("sendAbort");
		// Goes through the state machine, which writes the abort in every state. Each user_abort
		// branch returns SUCCESS, so the return value reflects the handler's result rather than
		// whether the abort write succeeded.
		return handleEvent(Event.user_abort).success();
	}
	
	// ===============================================================
	// ActivityDownload
	// ===============================================================
	
	@Override
	public boolean sendEraseActivities() {
		log6.i("sendEraseActivities");
		// Returns only whether the write command succeeded. The device's reply arrives later in
		// processPacket and reaches listeners through notifyEraseActivities.
		BTLEQueueResult rsp = executeWriteCommand(TXCPR_EraseActivitiesPacket.encodeRequest(), Packet.Type.TXCPR_EraseActivitiesPacket);
		return rsp.success();
	}

	@Override
	public ActivityDownloadResult sendGetActivity(ActivitySummary summary) {
		log6.i("sendGetActivity", summary);
		// Wraps the single summary in a list so that single and batch downloads share the
		// user_get_activity path in handleReadyEvent.
		List<ActivitySummary> summaries = new ArrayList<ActivitySummary>();
		summaries.add(summary);
		return handleEvent(Event.user_get_activity, summaries);
	}

	@Override
	public ActivityDownloadResult sendGetActivities(Collection<ActivitySummary> summaries) {
		log6.i("sendGetActivity", summaries);
		// Copies the collection into a list, because the READY handler casts args[0] to a List. An
		// empty collection makes that handler throw AssertionError.
		List<ActivitySummary> summaryList = new ArrayList<ActivitySummary>();
		summaryList.addAll(summaries);
		return handleEvent(Event.user_get_activity, summaryList);
	}

	@Override
	public boolean sendGetActivityCalibrationData(ActivityType activityType, int part) {
		log6.i("sendGetActivityCalibrationData", activityType, part);
		// Reads one part of the calibration data for the given activity type. The data itself is
		// delivered later through notifyGetActivityCalibration.
		BTLEQueueResult rsp = executeWriteCommand(TXCPR_GetActivityCalibrationPacket.encodeRequest(activityType, part), Packet.Type.TXCPR_GetActivityCalibrationPacket);
		return rsp.success();
	}
	
	@Override
	public boolean sendGetActivityType() {
		log6.i("sendGetActivityType");
		BTLEQueueResult rsp = executeWriteCommand(TXCPR_GetActivityTypePacket.encodeRequest(), Packet.Type.TXCPR_GetActivityTypePacket);
		return rsp.success();
	}

	@Override
	public boolean sendGetCurrentSummary() {
		log6.i("sendGetCurrentSummary");
		BTLEQueueResult rsp = executeWriteCommand(TXCPR_GetCurrentSummaryPacket.encodeRequest(), Packet.Type.TXCPR_GetCurrentSummaryPacket);
		return rsp.success();
	}

	@Override
	public ActivityDownloadResult sendGetSummaryList() {
		log6.i("sendGetActivitySummaryList");
		// Returns SUCCESS once the request is written, CONNECTION_ERROR if the write fails, or an
		// IN_PROGRESS result when another transfer is already running. The list itself arrives
		// asynchronously through onGetSummaryList.
		return handleEvent(Event.user_get_summaries);
	}

	@Override
	public boolean sendResetActivityCalibrationData(ActivityType activityType) {
		log6.i("sendResetActivityCalibrationData", activityType);
		BTLEQueueResult rsp = executeWriteCommand(TXCPR_ResetActivityCalibrationPacket.encodeRequest(activityType), Packet.Type.TXCPR_ResetActivityCalibrationPacket);
		return rsp.success();
	}

	@Override
	public boolean sendSetActivityCalibrationData(ActivityType activityType, int part, byte[] data) {
		log6.i("sendSetActivityCalibrationData", activityType, part, Arrays.toString(data));
		BTLEQueueResult rsp = executeWriteCommand(TXCPR_SetActivityCalibrationPacket.encodeRequest(activityType, part, data), Packet.Type.TXCPR_SetActivityCalibrationPacket);
		return rsp.success();
	}
	
	@Override
	public boolean sendSetActivityType(ActivityType activityType) {
		log6.i("sendSetActivityType", activityType);
		BTLEQueueResult rsp = executeWriteCommand(TXCPR_SetActivityTypePacket.encodeRequest(activityType), Packet.Type.TXCPR_SetActivityTypePacket);
		return rsp.success();
	}
	
	@Override
	public boolean sendStopCurrentActivity() {
		log6.i("sendStopCurrentActivity");
		BTLEQueueResult rsp = executeWriteCommand(TXCPR_StopActivityPacket.encodeRequest(), Packet.Type.TXCPR_StopActivityPacket);
		return rsp.success();
	}
	
	@Override
	public void removeListener(ActivityDownload.Listener listener) {
		this.downloadListeners.remove(listener);
	}
	
	@Override
	public void removeListener(ActivityCalibration.Listener listener) {
		this.calibrationListeners.remove(listener);
	}

	@Override
	public void removeListener(ActivityControl.Listener listener) {
		this.controlListeners.remove(listener);
	}
	
	// ===============================================================
	// Internal API
	// ===============================================================

	@Override
	protected void clearListeners() {
		// Empties all three listener sets. Runnables already posted still iterate whatever the
		// sets contain when they run.
		this.downloadListeners.clear();
		this.controlListeners.clear();
		this.calibrationListeners.clear();
	}
	
	// ===============================================================
	// Processes packets from the sensor
	// ===============================================================
	
	@Override
	public void processPacket(Packet packet) {
		// Packets that belong to a transfer (summary header, activity header and part packets)
		// become events for the state machine, and the results handleEvent returns are ignored
		// here. Every other response is passed straight to the matching notify method.
		Packet.Type packetType = packet.getType();
		switch (packetType) {
		
		case TXCPR_GetSummariesPacket:
			handleEvent(Event.req_rsp_summary_header, packet);
			break;
			
		case TXCPE_ActivityPartPacket: {
			
			TXCPE_ActivityPartPacket activityPart = (TXCPE_ActivityPartPacket) packet;
			Integer seqNum = activityPart.getSequenceNumber();
			byte[] data = activityPart.getData();
			
			// A part packet without data marks the end of the transfer, so it becomes the complete
			// event rather than a body event.
			if (data != null) {
				handleEvent(Event.req_rsp_activity_body, seqNum, data);
			}
			else {
				handleEvent(Event.req_rsp_activity_complete);
			}
			break;
		}

		case TXCPE_SummariesPartPacket: {
			
			TXCPE_SummariesPartPacket summariesPart = (TXCPE_SummariesPartPacket) packet;
			Integer seqNum = summariesPart.getSequenceNumber();
			byte[] data = summariesPart.getData();
			
			if (data != null) {
				handleEvent(Event.req_rsp_summary_body, seqNum, data);
			}
			else {
				handleEvent(Event.req_rsp_summary_complete);
			}
			break;
		}

		case TXCPR_AbortOperationPacket: {
			TXCPR_AbortOperationPacket abortPacket = (TXCPR_AbortOperationPacket) packet;
			notifyAbort(abortPacket.success());
			break;
		}
			
		case TXCPR_EraseActivitiesPacket: {
			TXCPR_EraseActivitiesPacket pkt = (TXCPR_EraseActivitiesPacket) packet;
			notifyEraseActivities(pkt.success());
			break;
		}
		
		case TXCPR_SetDeviceTimePacket: {
			TXCPR_SetDeviceTimePacket pkt = (TXCPR_SetDeviceTimePacket) packet;
			// The device-time response is only logged. No listener is told about it.
			log6.ie(pkt.success(), pkt);
			break;
		}

		case TXCPR_GetActivityTypePacket: {
			TXCPR_GetActivityTypePacket rsp = (TXCPR_GetActivityTypePacket) packet;
			// On success the cached type is updated and listeners are notified inside the lock. On
			// failure they get a null type, and the cached value is kept.
			if (rsp.success()) {
				synchronized (state) {
					state.activityType = rsp.getActivityType();
					// The second argument selects onGetActivityType, as opposed to
					// onSetActivityType below.
					notifyActivityType(true, true, state.activityType);
				}
			}
			else {
				notifyActivityType(false, true, null);
			}
			break;
		}

		case TXCPR_SetActivityTypePacket: {
			TXCPR_SetActivityTypePacket rsp = (TXCPR_SetActivityTypePacket) packet;
			if (rsp.success()) {
				synchronized (state) {
					state.activityType = rsp.getActivityType();
					notifyActivityType(true, false, state.activityType);
				}
			}
			else {
				notifyActivityType(false, false, null);
			}
			break;
		}
		
		case TXCPR_GetActivityPacket:
			
			handleEvent(Event.req_rsp_activity_header, packet);
			
			break;
			
		case TXCPR_GetActivityCalibrationPacket: {
			
			TXCPR_GetActivityCalibrationPacket concretePacket = (TXCPR_GetActivityCalibrationPacket) packet;
			notifyGetActivityCalibration(concretePacket.success(), concretePacket.getActivityType(), concretePacket.getPart(), concretePacket.getData());
			break;
		}
		
		case TXCPR_SetActivityCalibrationPacket: {
			
			TXCPR_SetActivityCalibrationPacket concretePacket = (TXCPR_SetActivityCalibrationPacket) packet;
			notifySetActivityCalibration(concretePacket.success(), concretePacket.getActivityType(), concretePacket.getPart());
			break;
		}
		
		case TXCPR_ResetActivityCalibrationPacket: {
			
			TXCPR_ResetActivityCalibrationPacket concretePacket = (TXCPR_ResetActivityCalibrationPacket) packet;
			notifyResetActivityCalibration(concretePacket.success(), concretePacket.getActivityType());
			break;
		}
		
		case TXCPR_StopActivityPacket: {
			
			TXCPR_StopActivityPacket concretePacket = (TXCPR_StopActivityPacket) packet;
			// The stop response carries a summary, which is passed to listeners as it is.
			notifyStopCurrentActivity(concretePacket.success(), concretePacket.getSummary());
			break;
		}
		
		case TXCPR_GetCurrentSummaryPacket: {
			
			TXCPR_GetCurrentSummaryPacket concretePacket = (TXCPR_GetCurrentSummaryPacket) packet;
			notifyCurrentSummary(concretePacket.success(), concretePacket.getSummary());
			break;
		}
		
		default:
			// Non-TXCP packet types fall through without a trace. Only TXCP-prefixed types with no
			// case here are logged as errors.
			if (packetType.name().startsWith("TXCP")) {
				log6.e("unhandled packet", packetType);
			}
			break;
		
		}
	}

	// ===============================================================
	// Download Control
	// ===============================================================
	
	@Override
	public void onDeviceConnected() {
		// Runs the base connection handling first, then registers each capability only when its
		// feature flag is enabled. It then writes the device time on every connection.
		super.onDeviceConnected();
		
		if (Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_DOWNLOAD)) {
			registerCapability(Capability.CapabilityType.ActivityDownload);
		}
		
		if (Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_CALIBRATION)) {
			registerCapability(Capability.CapabilityType.ActivityCalibration);
		}
		
		sendSetDeviceTime(TimeInstant.now());
	}
	
	private void gotoReady(String reason) {
		// Entering READY stops the poller and discards both assemblers and the summary map, so
		// each failure path only needs to notify its listeners and call this.
		log6.d("goto_READY", reason);
		setState(ProtocolState.READY);
		isRequestAllowed(true);
	}
	
	private boolean isRequestAllowed(boolean trace) {
		return true;
	}
	
	private boolean isSummaryRequestAllowed(boolean trace) {
		return true;
	}
	
	private void logIgnoredEvent(Event event) {
		log6.d("Ignoring event", event, "in state", currentState());
	}
	
	private void logUnexpectedEvent(Event event) {
		log6.e("Unexpected event", event, "in state", currentState());
	}
	
	/**
	 * Dispatches by the current state under the state lock. args depend on the event: body events
	 * carry (Integer sequence, byte[] data), header events carry the response packet, and
	 * user_get_activity carries a List of summaries. User calls get a result back; packet and
	 * timer events mostly return null.
	 */
	private ActivityDownloadResult handleEvent(Event event, Object... args) {
		synchronized (state) {

			ProtocolState currentState = currentState();
			
			// Ticks arrive every second, so they are left out of the verbose log.
			if (event != Event.timer_tick) log6.v("handleEvent", event, "in", currentState);
			
			switch (currentState) {
			case READY:
				return handleReadyEvent(event, args);
			case WAIT_ACTIVITY_BODY:
				return handleActivityBodyEvent(event, args);
			case WAIT_ACTIVITY_HEADER:
				return handleActivityHeaderEvent(event, args);
			case WAIT_SUMMARY_BODY:
				return handleSummaryBodyEvent(event, args);
			case WAIT_SUMMARY_HEADER:
				return handleSummaryHeaderEvent(event, args);
			default:
				throw new AssertionError("Unexpected enum constant " + currentState);
			}
		}
	}
	
	private ActivityDownloadResult handleActivityBodyEvent(Event event, Object[] args) {
		synchronized (state) {
			switch (event) {
			case timer_tick:
				// Logs a reminder when elapsed is a multiple of 5000 ms. At 20000 ms without
				// progress it aborts the device operation, reports TIMEOUT for the current summary
				// and returns to READY, which also stops the poller.
				long elapsed = poller.getPollCountMs();
				if (elapsed%5000 == 0) {
					log6.i("Still", currentState());
				}
				if (elapsed >= 20000) {
					sendAbortPacket();
					notifyGetActivityFailed(state.activityAssembler.summary, ActivityDownloadResult.TIMEOUT);
					gotoReady(ActivityDownloadResult.TIMEOUT.name());
				}
				return null;
			case user_get_summaries:
				// A new request during an activity download is refused and the running transfer is
				// left untouched.
				return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
			case device_disconnected: {
				logUnexpectedEvent(event);
				notifyGetActivityFailed(state.activityAssembler.summary, ActivityDownloadResult.CONNECTION_ERROR);
				gotoReady(ActivityDownloadResult.CONNECTION_ERROR.name());
				return null;
			}
			case user_abort: {
				sendAbortPacket();
				notifyGetActivityFailed(state.activityAssembler.summary, ActivityDownloadResult.USER_CANCELLED);
				gotoReady(ActivityDownloadResult.USER_CANCELLED.name());
				// Cancelling reports USER_CANCELLED to the download listeners, while the caller of
				// sendAbort receives SUCCESS.
				return ActivityDownloadResult.SUCCESS;
			}
			case req_rsp_summary_body:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_summary_header:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_summary_complete:
				logUnexpectedEvent(event);
				return null;
			case user_get_activity:
				return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
			case req_rsp_activity_header:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_activity_body: {
				Integer sequence = (Integer) args[0];
				byte[] data = (byte[]) args[1];

				// The Integer is unboxed, so this is a numeric comparison. Any gap or repeat
				// aborts the whole download with OUT_OF_SEQUENCE_ERROR.
				boolean sequenceOK = (state.activityAssembler.nextSequence == sequence);
				log6.ve(sequenceOK, "sequence", sequence, state.activityAssembler.nextSequence);
				if (!sequenceOK) {
					sendAbortPacket();
					notifyGetActivityFailed(state.activityAssembler.summary, ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
					gotoReady(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR.name());
					return null;
				}

				state.activityAssembler.nextSequence++;
				// The mask keeps the counter in 0..255, matching an 8-bit sequence field: after
				// 255, the next expected value is 0.
				state.activityAssembler.nextSequence &= 0xff;

				state.activityAssembler.appendPacket(data);
				// Restarting the poller makes the 20 s timeout measure silence since the last
				// part, not the total length of the download.
				poller.restart();

				notifyGetActivityProgress(state.activityAssembler.summary, state.activityAssembler.getProgressPercent());
				return null;
			}
			case req_rsp_activity_complete:
				// Once decoding succeeds, listeners get 100 % progress and the activity, then the
				// summary is removed from the remaining map.
				Activity activity = state.activityAssembler.decodeActivity();
				if (activity != null) {
					notifyGetActivityProgress(state.activityAssembler.summary, 100);
					notifyDownloadActivity(state.activityAssembler.summary, activity);
					// The key is the decoded activity's own summary start time. A miss is only
					// logged.
					ActivitySummary summary = state.summaryMap.remove(activity.getActivitySummary().getStartTime());
					if (summary == null) {
						log6.e("summary not found in summaries", state.activityAssembler.summary);
					}
					if (state.summaryMap.isEmpty()) {
						gotoReady(ActivityDownloadResult.SUCCESS.name());
						return null;
					}
					else {
						// The next entry is the earliest remaining start time. A fresh assembler
						// resets the sequence to 0 and the size to 0, and setState restarts the
						// poller. Since this runs from processPacket, the returned result is
						// discarded.
						summary = state.summaryMap.values().iterator().next();
						if (sendGetActivityPacket(summary)) {
							state.activityAssembler = new ActivityAssembler(summary);
							setState(ProtocolState.WAIT_ACTIVITY_HEADER);
							return ActivityDownloadResult.SUCCESS;
						}
						else {
							log6.e("sendGetActivityPacket FAILED");
							return ActivityDownloadResult.CONNECTION_ERROR;
						}
					}
				}
				else {
					notifyGetActivityFailed(state.activityAssembler.summary, ActivityDownloadResult.DECODING_ERROR);
					gotoReady(ActivityDownloadResult.DECODING_ERROR.name());
					return null;
				}
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
	}
	
	private ActivityDownloadResult handleActivityHeaderEvent(Event event, Object[] args) {
		synchronized (state) {
			switch (event) {
			case timer_tick:
				long elapsed = poller.getPollCountMs();
				if (elapsed%5000 == 0) {
					log6.i("Still", currentState());
				}
				if (elapsed >= 20000) {
					sendAbortPacket();
					notifyGetActivityFailed(state.activityAssembler.summary, ActivityDownloadResult.TIMEOUT);
					gotoReady(ActivityDownloadResult.TIMEOUT.name());
				}
				return null;
			case user_get_summaries:
				return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
			case device_disconnected: {
				logUnexpectedEvent(event);
				notifyGetActivityFailed(state.activityAssembler.summary, ActivityDownloadResult.CONNECTION_ERROR);
				gotoReady(ActivityDownloadResult.CONNECTION_ERROR.name());
				return null;
			}
			case user_abort: {
				sendAbortPacket();
				notifyGetActivityFailed(state.activityAssembler.summary, ActivityDownloadResult.USER_CANCELLED);
				gotoReady(ActivityDownloadResult.USER_CANCELLED.name());
				return ActivityDownloadResult.SUCCESS;
			}
			case req_rsp_summary_body:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_summary_header:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_summary_complete:
				logUnexpectedEvent(event);
				return null;
			case user_get_activity:
				return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
			case req_rsp_activity_header: {
				TXCPR_GetActivityPacket pkt = (TXCPR_GetActivityPacket) args[0];
				
				// Only format 0 is accepted. Any higher format aborts the device operation and
				// fails the download with UNRECOGNIZED_FORMAT.
				if (pkt.getFormat() > 0) {
					sendAbortPacket();
					notifyGetActivityFailed(state.activityAssembler.summary, ActivityDownloadResult.UNRECOGNIZED_FORMAT);
					gotoReady(ActivityDownloadResult.UNRECOGNIZED_FORMAT.name()  + " " + pkt.getFormat());
					return null;
				}
				
				TimeInstant expected = state.activityAssembler.summary.getStartTime();
				TimeInstant actual = pkt.getStartTime();
				// The header must describe the activity that was requested. A different start time
				// aborts with UNEXPECTED_ACTIVITY, so parts of another activity are never
				// assembled.
				if (!actual.equals(expected)) {
					sendAbortPacket();
					notifyGetActivityFailed(state.activityAssembler.summary, ActivityDownloadResult.UNEXPECTED_ACTIVITY);
					gotoReady(ActivityDownloadResult.UNEXPECTED_ACTIVITY.name()  + " expected " + expected + " actual " + actual);
					return null;
				}
				else {
					// Recording the announced size before switching to the body state lets
					// progress be computed from the first part on. setState also restarts the
					// poller.
					state.activityAssembler.expectedSize = pkt.getSize();
					setState(ProtocolState.WAIT_ACTIVITY_BODY);
					return null;
				}
			}
			case req_rsp_activity_body:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_activity_complete:
				logUnexpectedEvent(event);
				return null;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
	}
	
	private ActivityDownloadResult handleSummaryBodyEvent(Event event, Object[] args) {
		synchronized (state) {
			switch (event) {
			case timer_tick:
				long elapsed = poller.getPollCountMs();
				if (elapsed%5000 == 0) {
					log6.i("Still", currentState());
				}
				if (elapsed >= 20000) {
					sendAbortPacket();
					// Same 20 s inactivity rule as the activity states, but the failure goes to
					// the summary-list listeners.
					notifyGetSummaryListFailed(ActivityDownloadResult.TIMEOUT);
					gotoReady(ActivityDownloadResult.TIMEOUT.name());
				}
				return null;
			case user_get_summaries:
				return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
			case device_disconnected: {
				logUnexpectedEvent(event);
				notifyGetSummaryListFailed(ActivityDownloadResult.CONNECTION_ERROR);
				gotoReady(ActivityDownloadResult.CONNECTION_ERROR.name());
				return null;
			}
			case user_abort: {
				sendAbortPacket();
				notifyGetSummaryListFailed(ActivityDownloadResult.USER_CANCELLED);
				gotoReady(ActivityDownloadResult.USER_CANCELLED.name());
				return ActivityDownloadResult.SUCCESS;
			}
			case req_rsp_summary_body: {
				Integer sequence = (Integer) args[0];
				byte[] data = (byte[]) args[1];

				// Same sequence check and 8-bit wrap as activity parts: part 0 first, then 1, and
				// so on, with 255 followed by 0.
				boolean sequenceOK = (state.summaryAssembler.nextSequence == sequence);
				log6.ve(sequenceOK, "sequence", sequence, state.summaryAssembler.nextSequence);
				if (!sequenceOK) {
					sendAbortPacket();
					notifyGetSummaryListFailed(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
					gotoReady(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR.name());
					return null;
				}

				state.summaryAssembler.nextSequence++;
				state.summaryAssembler.nextSequence &= 0xff;

				state.summaryAssembler.appendPacket(data);
				poller.restart();

				// Progress is parts received against the announced count, so it can jump in uneven
				// steps when parts hold different numbers of summaries.
				notifyGetSummaryListProgress(state.summaryAssembler.getProgress());
				return null;
			}
			case req_rsp_summary_header:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_summary_complete:
				// On success listeners get 100 %, then the sorted list, and the helper returns to
				// READY.
				List<ActivitySummary> summaries = state.summaryAssembler.decodeSummaries();
				if (summaries != null) {
					notifyGetSummaryListProgress(100);
					notifyGetSummaryList(summaries);
					gotoReady(ActivityDownloadResult.SUCCESS.name());
					return null;
				}
				else {
					notifyGetSummaryListFailed(ActivityDownloadResult.DECODING_ERROR);
					gotoReady(ActivityDownloadResult.DECODING_ERROR.name());
					return null;
				}
			case user_get_activity:
				return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
			case req_rsp_activity_header:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_activity_body:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_activity_complete:
				logUnexpectedEvent(event);
				return null;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
	}
	
	private ActivityDownloadResult handleSummaryHeaderEvent(Event event, Object[] args) {
		synchronized (state) {
			switch (event) {
			case timer_tick:
				long elapsed = poller.getPollCountMs();
				if (elapsed%5000 == 0) {
					log6.i("Still", currentState());
				}
				if (elapsed >= 20000) {
					sendAbortPacket();
					notifyGetSummaryListFailed(ActivityDownloadResult.TIMEOUT);
					gotoReady(ActivityDownloadResult.TIMEOUT.name());
				}
				return null;
			case user_get_summaries:
				return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
			case device_disconnected: {
				logUnexpectedEvent(event);
				notifyGetSummaryListFailed(ActivityDownloadResult.CONNECTION_ERROR);
				gotoReady(ActivityDownloadResult.CONNECTION_ERROR.name());
				return null;
			}
			case user_abort: {
				sendAbortPacket();
				notifyGetSummaryListFailed(ActivityDownloadResult.USER_CANCELLED);
				gotoReady(ActivityDownloadResult.USER_CANCELLED.name());
				return ActivityDownloadResult.SUCCESS;
			}
			case req_rsp_summary_body:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_summary_header: {
				TXCPR_GetSummariesPacket pkt = (TXCPR_GetSummariesPacket) args[0];
				if (pkt.getFormat() > 0) {
					sendAbortPacket();
					notifyGetSummaryListFailed(ActivityDownloadResult.UNRECOGNIZED_FORMAT);
					gotoReady(ActivityDownloadResult.UNRECOGNIZED_FORMAT.name()  + " " + pkt.getFormat());
					return null;
				}
				// The announced summary count sizes the progress calculation. Progress 1 signals
				// that the header arrived; 0 was reported when the request was written.
				state.summaryAssembler = new SummaryListAssembler(pkt.getSummaryCount());
				notifyGetSummaryListProgress(1);
				setState(ProtocolState.WAIT_SUMMARY_BODY);
				return null;
			}
			// A completion packet before any header is treated as DEVICE_ERROR and ends the
			// transfer.
			case req_rsp_summary_complete:
				logUnexpectedEvent(event);
				notifyGetSummaryListFailed(ActivityDownloadResult.DEVICE_ERROR);
				gotoReady(ActivityDownloadResult.DEVICE_ERROR.name());
				return null;
			case user_get_activity:
				return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
			case req_rsp_activity_header:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_activity_body:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_activity_complete:
				logUnexpectedEvent(event);
				return null;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
	}
	
	private ActivityDownloadResult handleReadyEvent(Event event, Object[] args) {
		synchronized (state) {
			switch (event) {
			case timer_tick:
				// Ticks have nothing to time in READY; the poller is normally stopped in this
				// state anyway.
				return null; // ignore
			case user_get_summaries:
				if (isSummaryRequestAllowed(true)) {
					// The request is written before the state changes. A failed write leaves the
					// helper in READY and returns CONNECTION_ERROR, so no timeout is started for a
					// request that was never sent.
					if (!sendFetchSummaryListPacket()) {
						log6.e("sendFetchSummaryListPacket FAILED");
						return ActivityDownloadResult.CONNECTION_ERROR;
					}
					notifyGetSummaryListProgress(0);
					setState(ProtocolState.WAIT_SUMMARY_HEADER);
					return ActivityDownloadResult.SUCCESS;
				}
				else {
					return ActivityDownloadResult.BUSY;
				}
			case device_disconnected:
				logIgnoredEvent(event);
				return null;
			case user_abort: {
				// An abort in READY is still written to the device, for example to stop an
				// operation the helper is not tracking, and it reports SUCCESS.
				sendAbortPacket();
				return ActivityDownloadResult.SUCCESS;
			}
			case req_rsp_summary_body:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_summary_header:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_summary_complete:
				logIgnoredEvent(event);
				return null;
			case user_get_activity: {
				@SuppressWarnings("unchecked")
				List<ActivitySummary> summaries = (List<ActivitySummary>) args[0];
				
				// An empty list would leave nothing to download, and it is thrown back to the
				// caller of sendGetActivity or sendGetActivities.
				if (summaries.isEmpty()) {
					throw new AssertionError("Empty summaries");
				}
				
				// Summaries that share a start time collapse into one entry, the last one put.
				// Three summaries with two distinct start times produce two downloads.
				state.summaryMap = new TreeMap<TimeInstant,ActivitySummary>();
				for (ActivitySummary summary : summaries) {
					state.summaryMap.put(summary.getStartTime(), summary);
				}
				
				// The first value is the earliest start time. Its assembler is created only after
				// the request write succeeds.
				ActivitySummary summary = state.summaryMap.values().iterator().next();
				if (sendGetActivityPacket(summary)) {
					state.activityAssembler = new ActivityAssembler(summary);
					setState(ProtocolState.WAIT_ACTIVITY_HEADER);
					return ActivityDownloadResult.SUCCESS;
				}
				else {
					log6.e("sendGetActivityPacket FAILED");
					return ActivityDownloadResult.CONNECTION_ERROR;
				}
			}
			case req_rsp_activity_header:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_activity_body:
				logUnexpectedEvent(event);
				return null;
			case req_rsp_activity_complete:
				logUnexpectedEvent(event);
				return null;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
	}
	
	private ProtocolState currentState() {
		synchronized (state) {
			return state.protocolState;
		}
	}
	
	/**
	 * Returns the previous state. Setting the current state again does nothing, so in particular
	 * it does not restart the poller.
	 */
	private ProtocolState setState(ProtocolState newState) {
		synchronized (state) {
			ProtocolState prev = state.protocolState;
			
			if (state.protocolState != newState) {
				
				state.protocolState = newState;
				
				log6.i("setState", prev, ">>", newState);
			
				log6.setPrefix(newState.toString());
				
				// Leaving for READY stops the timer and drops all transfer data. Entering any WAIT
				// state restarts the timer, so the timeout counts from this transition.
				if (newState == ProtocolState.READY) {
					poller.stop();
					state.activityAssembler = null;
					state.summaryAssembler = null;
					state.summaryMap = null;
				}
				else {
					poller.restart();	
				}
			}
			
			return prev;

		}
	}
	
	@Override
	protected void onDeviceNotConnected() {
		super.onDeviceNotConnected();
		// Through the state machine, a disconnect in a WAIT state fails the running transfer with
		// CONNECTION_ERROR; in READY it is only logged.
		handleEvent(Event.device_disconnected);
	}

	// ===============================================================================
	// Notify Listeners
	// ===============================================================================
	
	private void notifyAbort(final boolean success) {
		log6.d("notifyAbort");
		// Each notify method follows this pattern: log, return early when no listener is
		// registered, otherwise post a runnable to mCallbackHandler. Listeners therefore run on
		// the handler's thread, outside the state lock, and are read when the runnable runs, not
		// when it is posted.
		if (downloadListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityDownload.Listener listener : downloadListeners) {
					listener.onAbort(success);
				}
			}
		});
	}
	
	private void notifyActivityType(final boolean success, final boolean isGet, final ActivityType type) {
		log6.d("notifyActivityType", success, type);
		if (controlListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityControl.Listener listener : controlListeners) {
					// One method serves both responses: isGet true calls onGetActivityType, false
					// calls onSetActivityType.
					if (isGet) {
						listener.onGetActivityType(success, type);
					}
					else {
						listener.onSetActivityType(success, type);
					}
				}
			}
		});
	}
	
	private void notifyDownloadActivity(final ActivitySummary summary, final Activity activity) {
		log6.d("notifyDownloadActivity", activity);
		if (downloadListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityDownload.Listener listener : downloadListeners) {
					listener.onGetActivity(summary, activity);
				}
			}
		});
	}

	private void notifyEraseActivities(final boolean success) {
		log6.d("notifyEraseActivities");
		if (downloadListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityDownload.Listener listener : downloadListeners) {
					listener.onEraseActivities(success);
				}
			}
		});
	}
	
	private void notifyGetActivityCalibration(final boolean success, final ActivityType activityType, final int part, final byte[] data) {
		log6.i("notifyGetActivityCalibration", success, activityType, part, Arrays.toString(data));
		if (calibrationListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityCalibration.Listener listener : calibrationListeners) {
					listener.onGetActivityCalibration(success, activityType, part, data);
				}
			}
		});
	}

	private void notifyGetActivityFailed(final ActivitySummary summary, final ActivityDownloadResult error) {
		// Logged at error level because each call ends a download; the caller then returns to
		// READY.
		log6.e("notifyGetActivityFailed", error);
		if (downloadListeners.isEmpty()){
			return;
		}
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityDownload.Listener listener : downloadListeners) {
					listener.onGetActivityFailed(summary, error);
				}
			}
		});
	}

	private void notifyGetActivityProgress(final ActivitySummary summary, final int progress) {
		log6.d("notifyGetActivityProgress", progress);
		if (downloadListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityDownload.Listener listener : downloadListeners) {
					listener.onGetActivityProgress(summary, progress);
				}
			}
		});
	}

	private void notifyGetSummaryList(final List<ActivitySummary> summaries) {
		// The list passed on is the one built by decodeSummaries, already sorted by start time.
		log6.d("notifyGetSummaryList", summaries.size());
		if (downloadListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityDownload.Listener listener : downloadListeners) {
					listener.onGetSummaryList(summaries);
				}
			}
		});
	}
	
	private void notifyGetSummaryListFailed(final ActivityDownloadResult error) {
		log6.e("notifyGetSummaryListFailed", error);
		if (downloadListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityDownload.Listener listener : downloadListeners) {
					listener.onGetSummaryListFailed(error);
				}
			}
		});
	}

	private void notifyGetSummaryListProgress(final int percentComplete) {
		log6.d("notifyGetSummaryListProgress", percentComplete);
		if (downloadListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityDownload.Listener listener : downloadListeners) {
					listener.onGetSummaryListProgress(percentComplete);
				}
			}
		});
	}
	
	private void notifyResetActivityCalibration(final boolean success, final ActivityType activityType) {
		log6.i("notifyResetActivityCalibration", success, activityType);
		if (calibrationListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityCalibration.Listener listener : calibrationListeners) {
					listener.onResetActivityCalibration(success, activityType);
				}
			}
		});
	}

	private void notifySetActivityCalibration(final boolean success, final ActivityType activityType, final int part) {
		log6.i("notifySetActivityCalibration", success, activityType, part);
		if (calibrationListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityCalibration.Listener listener : calibrationListeners) {
					listener.onSetActivityCalibration(success, activityType, part);
				}
			}
		});
	}
	
	private void notifyStopCurrentActivity(final boolean success, final ActivitySummary summary){
		log6.e("notifyStopCurrentActivity", success, summary);
		if (downloadListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityDownload.Listener listener : downloadListeners) {
					listener.onStopCurrentActivity(success, summary);
				}
			}
		});
	}
	
	private void notifyCurrentSummary(final boolean success, final ActivitySummary summary){
		log6.e("notifyGetCurrentSummary", success, summary);
		if (downloadListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActivityDownload.Listener listener : downloadListeners) {
					listener.onGetCurrentSummary(success, summary);
				}
			}
		});
	}

	// ===============================================================================
	// Send Packet
	// ===============================================================================

	private boolean sendAbortPacket(){
		log6.i("sendAbortPacket");
		// The abort request encodes to a single byte. State handlers ignore whether the write
		// succeeded and return to READY regardless.
		byte packet = TXCPR_AbortOperationPacket.encodeRequest();
		BTLEQueueResult response = executeWriteCommand(packet, Packet.Type.TXCPR_AbortOperationPacket);
		return response.success();
	}
	
	private boolean sendGetActivityPacket(ActivitySummary summary) {
		log6.i("sendGetActivityPacket", summary);
		// The request is built from the summary, and the device's header must then report that
		// summary's start time.
		byte[] packet = TXCPR_GetActivityPacket.encodeRequest(summary);
		BTLEQueueResult response = executeWriteCommand(packet, Packet.Type.TXCPR_GetActivityPacket);
		return response.success();
	}
	
	private boolean sendFetchSummaryListPacket() {
		log6.i("sendFetchActivitySessionListPacket");
		// Like abort, the summary-list request encodes to a single byte. Its response becomes the
		// summary header event in processPacket.
		byte packet = TXCPR_GetSummariesPacket.encodeRequest();
		BTLEQueueResult response = executeWriteCommand(packet, Packet.Type.TXCPR_GetSummariesPacket);
		return response.success();
	}
	
	private boolean sendSetDeviceTime(TimeInstant time) {
		log6.i("sendSetDeviceTime", time);
		// Called on every connection with the current time; the device's reply is only logged in
		// processPacket.
		byte[] packet = TXCPR_SetDeviceTimePacket.encodeRequest(time);
		BTLEQueueResult response = executeWriteCommand(packet, Packet.Type.TXCPR_SetDeviceTimePacket);
		return response.success();
	}
	
};
