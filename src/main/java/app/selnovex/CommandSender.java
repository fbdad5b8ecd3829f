/*
 * Queues numbered commands from callers and sends them one by one on a background thread, turning
 * each into a byte frame built from stored preferences or the clock and writing it over TCP port
 * 5577 to the host saved under IP_ADDRESS. The enqueue methods append to the shared static array
 * under the class lock and start a SendTask only when none is running. The task reads entries from
 * queueHead until drained() resets the queue. Command 8 runs a UDP discovery instead and reports
 * by local broadcast, and command 9 reads a reply to set powerState before a status broadcast.
 */
package app.selnovex;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import system.AppUtils;

public class CommandSender {
	
	// Pending commands, consumed in order by a single SendTask thread
	private static int[] commandQueue = new int[20];
	private static int queueHead = 0;
	private static int queueSize = 0;
	/**
	 * Set to 0 when a command 9 frame is built and to 1 only when its reply is 14 bytes starting
	 * with 0x81; it is public, so other code can read it after the status broadcast.
	 */
	public static int powerState = 0;
	/**
	 * Shared by enqueueFixedColor and command 4; a command 3 frame uses whatever values are stored
	 * when it is built, so two queued fixed colours both send the later one.
	 */
	private static byte fixedRed = 0;
	private static byte fixedGreen = 0;
	private static byte fixedBlue = 0;
	private static boolean sending = false;
	
	public static synchronized void enqueueCommand(Context p_context, int p_command) {
		// queueSize keeps counting from slot 0 until drained() runs, so the limit covers every
		// command since the last drain, and a command arriving when it is reached is dropped
		// without starting a thread.
		if (queueSize < 20) {
			commandQueue[queueSize++] = p_command;
			// Set here and cleared only in drained(), both under the class lock, so at most one
			// SendTask is started per drained queue.
			if (!sending) {
				sending = true;
				new Thread(new SendTask(p_context)).start();
			}
		}
	}
	
	/**
	 * colors must hold at least three entries: red at 0, green at 1, blue at 2.
	 */
	public static synchronized void enqueueFixedColor(Context p_context, byte[] colors) {
		if (queueSize < 20) {
			fixedRed = colors[0];
			fixedGreen = colors[1];
			fixedBlue = colors[2];
			commandQueue[queueSize++] = 3;
			if (!sending) {
				sending = true;
				new Thread(new SendTask(p_context)).start();
			}
		}
	}
	
	public static synchronized void enqueueCommands(Context p_context, int[] p_commands) {
		for (int command : p_commands) {
			if (queueSize < 20) {
				commandQueue[queueSize++] = command;
			} else {
				// Commands past capacity are dropped; those queued are still sent.
				break;
			}
		}
		// Unlike the single-command methods, this starts a thread even when nothing was added; the
		// task then finds the queue drained at once and clears sending.
		if (!sending) {
			sending = true;
			new Thread(new SendTask(p_context)).start();
		}
	}
	
	// Broadcasts a discovery request and collects up to 16 replies; null when none arrive
	private static synchronized String[] discoverDevices() {
		String[] items = new String[16];
		int itemIndex = 0;
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			// Each receive waits up to 2000 ms, so discovery ends two seconds after the last reply
			// or after the sixteenth.
			socket.setSoTimeout(2000);
			
			// The discovery.address system property can override the target address; otherwise the
			// request goes to the limited broadcast address.
			InetAddress address = InetAddress.getByName(System.getProperty("discovery.address", "255.255.255.255"));
			byte[] sendData = "HF-A11ASSISTHREAD".getBytes();
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, 48899);
			socket.send(sendPacket);
			
			while (true) {
				byte[] recvBuffer = new byte[256];
				DatagramPacket receivePacket = new DatagramPacket(recvBuffer, recvBuffer.length);
				try {
					socket.receive(receivePacket);
				} catch (SocketTimeoutException stex) {
					break;
				}
				items[itemIndex] = (AppUtils.bytesToString(receivePacket.getData()));
				itemIndex++;
				if (itemIndex == 16) {
					break;
				}
			}
		} catch(IOException ex) {
			// Any I/O failure, including a failed send, discards replies already collected.
			return null;
		}
		if (itemIndex == 0) {
			return null;
		} else {
			// Trims to the replies received, e.g. three replies give an array of length 3.
			String[] itemsShort = new String[itemIndex];
			System.arraycopy(items, 0, itemsShort, 0, itemIndex);
			return itemsShort;
		}
	}
	
	// After the queue drains, both indexes restart at 0, because the enqueue methods
	// always append at queueSize into the fixed 20-slot array.
	// Checked and reset under the enqueue methods' lock, so a command enqueued meanwhile is not lost.
	private static synchronized boolean drained() {
		if (queueHead < queueSize) return false;
		queueHead = 0;
		queueSize = 0;
		sending = false;
		return true;
	}
	
	private static class SendTask implements Runnable {
		
		private Context context;
		
		private SendTask(Context c) {
			context = c;
		}
		
		@Override
		public void run() {
			sending = true;
			while (!drained()) {
				// Only this thread advances queueHead, once at the end of each pass, so the checks
				// after the send see the same entry as the switch.
				int command = commandQueue[queueHead];
				boolean needsToSend = true;
				byte[] data = null;
				switch (command) {
					case 1:
						data = new byte[] {0x71, 0x24, 0x0F, 0x00};
						break;
					case 2:
						data = new byte[] {0x71, 0x23, 0x0F, 0x00};
						break;
					case 3:
						data = new byte[] {0x31, fixedRed, fixedGreen, fixedBlue, 0x00, (byte)0xF0, 0x0F, 0x00};
						break;
					case 4:
						// Reloads FIXED0 to FIXED2, falling back to the defaults, into the shared
						// fields before framing as in command 3.
						fixedRed = (byte)AppUtils.getIntPref(context, "FIXED0", SelnoVexOptionsFragment.defaultFixedValues[0]);
						fixedGreen = (byte)AppUtils.getIntPref(context, "FIXED1", SelnoVexOptionsFragment.defaultFixedValues[1]);
						fixedBlue = (byte)AppUtils.getIntPref(context, "FIXED2", SelnoVexOptionsFragment.defaultFixedValues[2]);
						data = new byte[] {0x31, fixedRed, fixedGreen, fixedBlue, 0x00, (byte)0xF0, 0x0F, 0x00};
						break;
					case 5:
						byte speed = (byte)AppUtils.getIntPref(context, "SPEED", 15);
						int mode = AppUtils.getIntPref(context, "CHANGING_MODE");
						int type;
						// Any mode other than 1 or 2, including an unset preference, selects 0x3A.
						switch (mode) {
							case 1:
								type = (byte)0x3B;
								break;
							case 2:
								type = (byte)0x3C;
								break;
							default:
								type = (byte)0x3A;
								break;
						}
						byte[] red = new byte[16];
						byte[] green = new byte[16];
						byte[] blue = new byte[16];
						byte[] alpha = new byte[16];
						int additionalChannels = 0;
						// Enabled slots are packed from index 0 in order; with only slots 0 and 5
						// enabled, index 0 takes the CHANGING100 colours, index 1 takes
						// CHANGING105, and additionalChannels ends at 2.
						for (int i = 0; i < 16; i++) {
							if (AppUtils.getIntPref(context, "CHANGING" + (100 + i) + "CH", SelnoVexOptionsFragment.defaultChangingValues[i * 4 + 3]) > 0) {
								red[additionalChannels] = (byte)AppUtils.getIntPref(context, "CHANGING" + (100 + i) + "0", SelnoVexOptionsFragment.defaultChangingValues[i * 4 + 0]);
								green[additionalChannels] = (byte)AppUtils.getIntPref(context, "CHANGING" + (100 + i) + "1", SelnoVexOptionsFragment.defaultChangingValues[i * 4 + 1]);
								blue[additionalChannels] = (byte)AppUtils.getIntPref(context, "CHANGING" + (100 + i) + "2", SelnoVexOptionsFragment.defaultChangingValues[i * 4 + 2]);
								alpha[additionalChannels] = 0x00;
								additionalChannels++;
							}
						}
						// Unless all 16 slots are enabled, the entry after the last enabled one
						// gets 1, 2, 3 and the rest stay zero.
						if (additionalChannels < 16) {
							red[additionalChannels] = 0x01;
							green[additionalChannels] = 0x02;
							blue[additionalChannels] = 0x03;
						}
						// 1 + 16 × 4 + 5 gives 70 bytes, the last of which is replaced by the
						// checksum.
						data = new byte[] {0x51,
							red[0], green[0], blue[0], alpha[0],
							red[1], green[1], blue[1], alpha[1],
							red[2], green[2], blue[2], alpha[2],
							red[3], green[3], blue[3], alpha[3],
							red[4], green[4], blue[4], alpha[4],
							red[5], green[5], blue[5], alpha[5],
							red[6], green[6], blue[6], alpha[6],
							red[7], green[7], blue[7], alpha[7],
							red[8], green[8], blue[8], alpha[8],
							red[9], green[9], blue[9], alpha[9],
							red[10], green[10], blue[10], alpha[10],
							red[11], green[11], blue[11], alpha[11],
							red[12], green[12], blue[12], alpha[12],
							red[13], green[13], blue[13], alpha[13],
							red[14], green[14], blue[14], alpha[14],
							red[15], green[15], blue[15], alpha[15],
						speed, (byte)type, (byte)0xFF, 0x0F, 0x00};
						break;
					case 6:
						// A TIMER value above 0 fills the first two slots with the on and off
						// times; otherwise all six slots carry only 0x0F and zeros.
						boolean enabled = (AppUtils.getIntPref(context, "TIMER") > 0);
						// Six timer slots of 14 bytes each
						if (enabled) {
							data = new byte[] {0x21,
								(byte)0xF0, 0x00, 0x00, 0x00, (byte)AppUtils.getIntPref(context, "TIMER_ON_HOUR"), (byte)AppUtils.getIntPref(context, "TIMER_ON_MINUTE"), 0x00, (byte)0xFE, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0xF0,
								(byte)0xF0, 0x00, 0x00, 0x00, (byte)AppUtils.getIntPref(context, "TIMER_OFF_HOUR"), (byte)AppUtils.getIntPref(context, "TIMER_OFF_MINUTE"), 0x00, (byte)0xFE, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0F,
								0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
								0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
								0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
								0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
								0x00, 0x0F, 0x00};
						} else {
							data = new byte[] {0x21,
								0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
								0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
								0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
								0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
								0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
								0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
								0x00, 0x0F, 0x00};
						}
						break;
					case 7:
						Calendar calendar = Calendar.getInstance();
						// Calendar.MONTH counts from 0, hence the + 1; the year keeps only its
						// last two digits.
						data = new byte[] {0x10, 0x14, (byte)(calendar.get(Calendar.YEAR) % 100), (byte)(calendar.get(Calendar.MONTH) + 1), (byte)calendar.get(Calendar.DAY_OF_MONTH),
							(byte)calendar.get(Calendar.HOUR_OF_DAY), (byte)calendar.get(Calendar.MINUTE), (byte)calendar.get(Calendar.SECOND), 0x00, 0x00, 0x0F, 0x00};
						break;
					case 8:
						// A null result from discovery is put in the extra unchanged, and no TCP
						// frame is sent.
						String[] items = discoverDevices();
						Intent intent = new Intent("MAGIC_HOME_DATA_RECEIVED");
						intent.putExtra("data", items);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						needsToSend = false;
						break;
					case 9:
						data = new byte[] {(byte)0x81, (byte)0x8A, (byte)0x8B, 0x00};
						// Reset before sending, so a failed connection or short reply leaves the
						// state at 0.
						powerState = 0;
						break;
					default:
						// Unknown codes send nothing but still use up their slot.
						needsToSend = false;
						break;
				}
				if (needsToSend) {
					// Last byte carries the sum of all preceding bytes
					int checksum = 0;
					// Bytes are signed, but masking the sum with 0xFF gives the same low byte as
					// an unsigned sum; for {0x71, 0x24, 0x0F, 0x00} the sum is 0xA4, which becomes
					// the last byte.
					for (int i = 0; i < data.length - 1; i++) {
						checksum += data[i];
					}
					data[data.length - 1] = (byte)(checksum & 0x0FF);
					byte[] responseData = new byte[1024];
					// Each command opens a fresh connection; any exception is swallowed, so a
					// failed command is skipped and the queue moves on.
					try (Socket socket = new Socket(AppUtils.getStringPref(context, "IP_ADDRESS"), 5577)) {
						DataInputStream dataIn = new DataInputStream(socket.getInputStream());
						DataOutputStream dataOut = new DataOutputStream(socket.getOutputStream());
						dataOut.write(data);
						if (commandQueue[queueHead] == 9) {
							// Only a single read returning exactly 14 bytes is checked.
							if (dataIn.read(responseData) == 14) {
								if (responseData[0] == (byte)0x81) {
									powerState = 1;
								}
							}
						}
					} catch (Exception e) {}
					// The status broadcast follows every command 9, even when the connection
					// failed.
					if (commandQueue[queueHead] == 9) {
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MAGIC_HOME_STATUS"));
					}
				}
				// Advances past every entry, sent or not, so the loop always reaches drained().
				queueHead++;
			}
		}
		
	}
	
}
