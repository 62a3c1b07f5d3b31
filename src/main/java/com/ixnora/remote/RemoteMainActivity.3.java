package com.ixnora.remote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import com.ixnora.remote.entity.ButtonDataPacket;
import com.ixnora.remote.entity.DebugPacket;
import com.ixnora.remote.entity.ScenePacket;
import com.ixnora.remote.entity.SequenceStep;
import com.ixnora.remote.entity.TimerPacket;
import com.ixnora.remote.parent.AActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
public class RemoteMainActivity extends AActivity implements
	AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
	GestureDetector.OnGestureListener  {

	private ScenePacket scenePacket;
	private ButtonDataPacket packet;
	private TimerPacket timerPacket;
	private Dialog settingsDialog;
	int memory_time;
	boolean alarmOn;
	private String bjName;
	private boolean newProtocol = false;
	private int newtemp;
	private SequenceStep currentStep;
	private int currentStepNum;
	private DebugPacket debugData;
	Boolean isConnected = false;

	void sendData(String type) {
		// Debugging / Timestamp
		Calendar	now = Calendar.getInstance(Locale.ROOT);
		int			currentHour = now.get(Calendar.HOUR_OF_DAY);
		int			currentMinute = now.get(Calendar.MINUTE);
		int			currentSecond = now.get(Calendar.SECOND);
		Log.d("IxnoRa",String.format("C=%s T=%s at %02d:%02d:%02d",type,
				 newProtocol?"new":"old",currentHour,currentMinute,currentSecond));
		// Each new-protocol frame is 'X', a length byte equal to array length minus 3, a type and
		// a payload, with one spare byte at the end for the checksum.
		if (newProtocol) {
			if (type.equals("command")) {
				// Make a command packet
				Log.d("IxnoRa",String.format("Sending command: %d",packet.command));
				byte [] data = new byte[5];
				data[0]=(byte) 0x58; // 'X'
				data[1]=0x02;
				data[2]=0x01;
				data[3]=packet.command;
				fixChecksumAndSend(data);
			} else if (type.equals("savemem")) {
				// Make a save packet
				Log.d("IxnoRa",String.format("Saving in memory: %d",timerPacket.usedMemory));
				byte [] data = new byte[5];
				data[0]=0x58;
				data[1]=0x02;
				data[2]=0x02;
				data[3]=timerPacket.usedMemory;
				fixChecksumAndSend(data);
			} else if (type.equals("loadmem")) {
				// Load Memory
				Log.d("IxnoRa",String.format("Loading from memory: %d",timerPacket.usedMemory));
				byte [] data = new byte[5];
				data[0]=0x58;
				data[1]=0x02;
				data[2]=0x03;
				data[3]=timerPacket.usedMemory;
				fixChecksumAndSend(data);
			} else if (type.equals("setname")) {
				// Set name
				String s1 = bjName + "                ";
				s1 = s1.substring(0, 16);
				byte [] bytename = s1.getBytes(Charset.forName("UTF-8"));
				byte [] data = new byte[22];
				data[0] = (byte) 0x58;
				data[1] = 0x13;
				data[2] = 0x05;
				data[3] = 0x02;
				data[4] = 16;
				for (int i = 0;i < 16;i++)
					data[5 + i] = bytename[i];
				fixChecksumAndSend(data);
			} else if (type.equals("getname")) {
				// Get name
				byte [] data = new byte[6];
				data[0] = (byte) 0x58;
				data[1] = 0x03;
				data[2] = 0x06;
				data[3] = 0x02;
				data[4] = 16;
				fixChecksumAndSend(data);
			} else if (type.equals("setalarm")) {
				// Set alarm and current clock
				Log.d("IxnoRa",String.format("Alarm set: Mem=%d,  Alarm Time = %02d:%02d,"
						+ " Current Time = %02d:%02d:%02d",
						 timerPacket.usedMemory, timerPacket.alarmHour,
						 timerPacket.alarmMinute,currentHour,currentMinute,currentSecond));
				byte [] data = new byte[10];
				data[0] = (byte) 0x58;
				data[1] = 0x07;
				data[2] = 0x04;
				data[3] = timerPacket.usedMemory;
				data[4] = timerPacket.alarmHour;
				data[5] = timerPacket.alarmMinute;
				// The current local time goes with the alarm so the unit can set its clock.
				data[6] = (byte) currentHour;
				data[7] = (byte) currentMinute;
				data[8] = (byte) currentSecond;
				fixChecksumAndSend(data);
			} else if (type.equals("customSetpoint")) {
				Log.d("IxnoRa",String.format("Customtemp = %d semidegrees",newtemp));
				byte [] data = new byte[5];
				data[0] = (byte) 'X';
				data[1] = (byte)2;
				data[2] = (byte)7;
				data[3] = (byte) newtemp;
				fixChecksumAndSend(data);
			} else if (type.equals("debugon")) {
				byte [] data = new byte[5];
				data[0] = (byte) 'X';
				data[1] = (byte)2;
				data[2] = (byte)10;
				data[3] = (byte)1;
				fixChecksumAndSend(data);
			} else if (type.equals("debugoff")) {
				byte [] data = new byte[5];
				data[0] = (byte) 'X';
				data[1] = (byte)2;
				data[2] = (byte)10;
				// data[3] stays 0 here, while debugon sends 1.
				fixChecksumAndSend(data);
			} else if (type.equals("getstatic")) {
				byte [] data = new byte[4];
				data[0] = (byte) 'X';
				data[1] = (byte)1;
				data[2] = (byte)11;
				fixChecksumAndSend(data);
			} else if (type.equals("enterbl")) {
				byte [] data = new byte[4];
				data[0] = (byte) 'X';
				data[1] = (byte)1;
				data[2] = (byte)9;
				fixChecksumAndSend(data);
			} else if (type.equals("reboot")) {
				// This fixed bootloader frame carries its checksum already: 0x42+1+1 = 0x44,
				// inverted gives 0xBB.
				byte [] data = {0x42,0x01,0x01,(byte)0xBB};
				sendMessageHandle(data);
			} else if (type.equals("v30ena")) {
				byte [] data = new byte[7];
				data[0] = (byte) 'X';
				data[1] = (byte)4;
				data[2] = (byte)0x10;
				data[3] = (byte)0x45;
				data[4] = (byte)0x7D;
				fixChecksumAndSend(data);
			} else if (type.equals("clearseq")) {
				byte [] data = new byte[4];
				data[0] = (byte) 'X';
				data[1] = (byte)1;
				data[2] = (byte)12;
				fixChecksumAndSend(data);
			} else if (type.equals("runseq")) {
				byte [] data = new byte[4];
				data[0] = (byte) 'X';
				data[1] = (byte)1;
				data[2] = (byte)13;
				fixChecksumAndSend(data);
			} else if (type.equals("addstep")) {
				byte [] data = new byte[12];
				data[0] = (byte) 'X';
				data[1] = (byte)9;
				data[2] = (byte)5;
				// Step numbers are zero-based, as the log shows with +1, and carry bit 7 set. The
				// 6 gives the count of step bytes that follow.
				data[3] = (byte)(128+currentStepNum);
				data[4] = (byte)6;
				data[5] = (byte)currentStep.operatingMode;
				data[6] = (byte)currentStep.currentFan;
				data[7] = (byte)currentStep.remain_hour;
				data[8] = (byte)currentStep.remain_minute;
				data[9] = (byte)currentStep.remain_sec;
				data[10] = (byte)currentStep.heat_setpoint;
				Log.d("IxnoRa",String.format("Stored Step: %d - M:%d,  F:%d. T:%02d:%02d:%02d H:%d",
							currentStepNum+1, currentStep.operatingMode,
							currentStep.currentFan, currentStep.remain_hour,
							currentStep.remain_minute, currentStep.remain_sec,
							currentStep.heat_setpoint));
				fixChecksumAndSend(data);
			} else if (type.equals("getstep")) {
				// Get sequence step
				byte [] data = new byte[6];
				data[0] = (byte) 'X';
				data[1] = 0x03;
				data[2] = 6;
				data[3] = (byte)(128+currentStepNum);
				data[4] = (byte)6;
				fixChecksumAndSend(data);
			} else {
				// Model change time change
				byte [] data = new byte[10];
				data[0] = (byte) 'X';
				data[1] = 0x07;
				data[2] = (byte)14; // 0x0E - preset packet type
				data[3] = scenePacket.model;
				// The fan value is sent in steps of 5. Example: 45 gives 9.
				data[4] = (byte)(scenePacket.wind/5);
				// Bit 7 flags quiet mode, so newtemp (half-degrees) must stay within 0 to 127.
				// Example: 60 with quiet gives 0xBC.
				data[5] = (byte)(newtemp + (scenePacket.isQuiet!=0? 0x80 : 0x00));
				data[6] = scenePacket.timerHour;
				data[7] = scenePacket.timerMinute;
				data[8] = scenePacket.timerSecond;
				fixChecksumAndSend(data);
			}
		} else {
			if (type.equals("command")) {
				// Make a command packet
				System.out.println("Command Value = " + packet.command);
				byte[] data = { packet.START, packet.command, packet.model,
						(byte) currentHour, (byte) currentMinute,
						(byte) currentSecond, packet.constValue };
				sendMessageHandle(data);
			} else if (type.equals("debug")) {
				// Make a debug command packet
				byte[] data = { 5, packet.command, packet.model,
						(byte) currentHour, (byte) currentMinute,
						(byte) currentSecond, packet.constValue };
				sendMessageHandle(data);
			} else if (type.equals("alerm")) {
				// Make the alarm packet
				if (alarmOn) {
					initScenePacket(memory_time, 0);
				} else {
					byte[] data = { timerPacket.START, timerPacket.usedMemory,
							timerPacket.alarmHour, timerPacket.alarmMinute,
							timerPacket.hour, timerPacket.minute,
							timerPacket.second, packet.constValue };
					sendMessageHandle(data);
				}
			} else if (type.equals("customSetpoint")) {
				byte [] data = new byte[7];
				data[0] = 4;
				data[1] = (byte) newtemp;
				data[6] = 10;
				sendMessageHandle(data);
			} else {
				// Make the general packet
				byte[] data = { scenePacket.START, scenePacket.model,
						scenePacket.temp, scenePacket.wind,
						scenePacket.timerHour, scenePacket.timerMinute,
						scenePacket.timerSecond, scenePacket.alermHour,
						scenePacket.alermMinute, scenePacket.isALerm,
						scenePacket.isQuiet, scenePacket.constValue };
				sendMessageHandle(data);
			}
		}
	}

	// Sums every byte but the last as signed values and stores the inverted low byte in the last
	// slot, overwriting whatever is there. Signed addition still gives the right low byte.
	// Example: 42 02 02 05 sums to 0x4B, so the checksum byte is 0xB4.
	void fixChecksum(byte[] message) {
		int hash = 0;
		for (int i = 0; i < message.length - 1; i++) {
			hash = hash + message[i];
		}
		message[message.length - 1] = (byte) ((hash & 0xFF) ^ 0xFF);
	}

	// FIRMWARE UPDATE ZONE
	private boolean inBootloader = false;
	private boolean nowFlashing = false;
	private static enum Flashstates {IDLE,ERASING,FLASHING,OK,FAILED,TIMEOUT};
	private Flashstates flashstate = Flashstates.IDLE;
	private int flashtag;
	private Timer flashTimer;
	ProgressDialog flashProgressDialog;
	private int flashid;
	private int blPingCount;
	private boolean recoveryWarn;

	/**
	 * Erase an internal flash block
	 * @param blocknum - bootloader flash block to erase
	 * @return 1 on success, 0 on failure
	 */
	private int eraseFlashBlock(int blocknum) {
		int errorcount = 0;
		byte [] eraseCommand = new byte[5];
		eraseCommand[0] = 0x42; // 'B'
		eraseCommand[1] = (byte)2;
		eraseCommand[2] = (byte)2;
		// Only FAILED replies count toward the 20 attempts. A TIMEOUT resends without counting.
		do {
			eraseCommand[3] = (byte)blocknum;
			fixChecksum(eraseCommand);
			flashtag = blocknum;
			flashstate = Flashstates.ERASING;
			sendMessageHandle(eraseCommand);
			startFlashTimer();
			// Busy-waits until decodeBootloader or the timer moves flashstate on. This blocks the
			// calling thread.
			do {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {

				}
			} while (flashstate == Flashstates.ERASING);
			stopFlashTimer();
			if (flashstate == Flashstates.OK)
				return 1;
			if (flashstate == Flashstates.FAILED) {
				Log.d("BJUP","Error erasing flash block"+blocknum);
				errorcount++;
			}
		} while (errorcount < 20);
		return 0;
	}

	/**
	 * Flash a block of program flash.
	 */
	int programFlashBlock(int blocknum, int fragnum, int frags_erase, int header_size, int frag_stored, byte[] update) {
		byte [] updaterecord = new byte[frag_stored + 5];
		int current_frag;
		int filepos;
		int count;

		if (eraseFlashBlock(blocknum) == 0) {
			return 0;
		}
		current_frag = fragnum;
		while (current_frag < (fragnum + frags_erase)) {
			filepos = header_size + (current_frag)*frag_stored;
			for (count = 0;count < frag_stored;count++)
				updaterecord[count+4] = update[filepos+count];
			updaterecord[0] = 0x42; // 'B'
			updaterecord[1] = (byte) (frag_stored+2);
			updaterecord[2] = 3;
			// Tags are 5 bits wide, so the bootloader sees fragment numbers 0 to 31 and flashtag
			// is masked the same way to match its reply.
			updaterecord[3] = (byte)(current_frag & 0x1F);
			fixChecksum(updaterecord);
			flashtag = current_frag & 0x1F;
			flashstate = Flashstates.FLASHING;
			sendMessageHandle(updaterecord);
			startFlashTimer();
			do {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {

				}
			} while (flashstate == Flashstates.FLASHING);
			stopFlashTimer();
			// On TIMEOUT the decrement cancels the increment below, so the same fragment is
			// resent. Timeouts have no retry limit here.
			if (flashstate == Flashstates.TIMEOUT) {
				// Backup and re-send
				current_frag--;
			}
			// A rejected fragment abandons the whole block. The caller then erases and rewrites it
			// from the first fragment.
			if (flashstate == Flashstates.FAILED) {
				return 0;
			}
			current_frag++;
		}
		return 1;
	}

	// Reads the version string from a firmware image; resource id 0 selects the default image
	// and sets debugData.firmware_ver.
	String getUpdateVer(int resourceid) {
		// Resource id 0 reads no file. It picks the sku6002 image, switches to the new protocol
		// and reports version 48.
		if (resourceid == 0) {
			flashid = R.raw.sku6002;
			newProtocol = true;
			debugData.firmware_ver = 48;
			return("Unknown");
		}

		byte [] readheader = new byte[5];
		InputStream updatestream = getResources().openRawResource(resourceid);
		int readsize;
		try {
			// The four version bytes sit at offset 24 of the image.
			updatestream.skip(24);
			readsize = updatestream.read(readheader, 0, 4);
		} catch (IOException e) {
			Log.e("BJUP","Error reading raw resource file");
			e.printStackTrace();
			flashid = 0;
			return("Invalid");
		}
		if (readsize != 4) {
			flashid = 0;
			return("Header bad");
		}
		readheader[4] = 0;
		return(new String(readheader));
	}

	private void updateFlash(int resource) {
		if (nowFlashing) {
			Log.d("Flash","Rejected attempt to start second flasher thread.");
			return;
		}
		nowFlashing = true;
		recoveryWarn = true;
		Log.d("Flash","Flasher starting.");
		// This local shadows the flashid field, so the image comes from the argument and not from
		// getUpdateVer.
		final int flashid = resource;
		flashstate = Flashstates.IDLE;

		// Every early return clears nowFlashing so a later attempt is not rejected.
		if(isConnected == false){
			Toast.makeText(context, "Not Connected to IxnoRa", Toast.LENGTH_SHORT).show();
			nowFlashing = false;
			return;
		}

		flashProgressDialog = new ProgressDialog(context);
		flashProgressDialog.setMessage("Updating Firmware...");
		flashProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		flashProgressDialog.setIndeterminate(false);
		flashProgressDialog.setMax(100);
		flashProgressDialog.setIcon(null);
		flashProgressDialog.setCancelable(false);
		flashProgressDialog.show();

		// Get bootloader to know we are going to update firmware
		sendData("enterbl");
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendData("enterbl");
		
		new Thread() {
			@Override
			public void run() {
				int errorcount = 0;
				InputStream updatestream = getResources().openRawResource(flashid);
				byte [] update = new byte[0x8000];
				int buffersize = 0;
				try {
					buffersize = updatestream.read(update, 0, update.length);
				} catch (IOException e) {
					Log.e("BJUP","Error reading raw resource file");
					e.printStackTrace();
				}
				Log.d("BJUP","Read "+buffersize+" bytes from stream");
				// The first ten bytes of the image hold five 16-bit fields. The whole image must
				// fit in the single 32 KiB read.
				int header_size = makeushort(update[1],update[0]);
				int num_frags = makeushort(update[3],update[2]);
				int frag_stored = makeushort(update[5],update[4]);
				int first_erase = makeushort(update[7],update[6]);
				int frags_erase = makeushort(update[9],update[8]);
				Log.d("BJUP","Header: header_size="+header_size +"  num_frags=" + num_frags);
				Log.d("BJUP","frag_stored="+frag_stored + "  first_erase="+first_erase + "  frags_erase=" + frags_erase);
				eraseFlashBlock(15);
				int current_block = first_erase;
				// Integer division sets the block count, so frags_erase must be nonzero. Example:
				// 96 fragments at 8 per block gives blocks first_erase to first_erase+11.
				while (current_block < first_erase + (num_frags/frags_erase)) {
					int fragnum = (current_block - first_erase)*frags_erase;
					if (programFlashBlock(current_block,fragnum,frags_erase,header_size,frag_stored,update) == 0) {
						// errorcount is never reset, so the limit is 20 failures across the whole
						// image. The decrement makes the next pass retry the same block.
						errorcount++;
						if (errorcount >= 20) {
							if (flashProgressDialog != null) {
								flashProgressDialog.cancel();
							}
							if(settingsDialog != null){
								settingsDialog.dismiss();
							}
							nowFlashing = false;
							blPingCount = 0;
							recoveryWarn = false;
							Log.d("Flash","Flash process ended with failure.");
							return;
						}
						current_block--;
					}
					flashProgressDialog.setProgress((current_block - 1) * 100 / (num_frags/frags_erase));
					current_block++;
				}
				if (flashProgressDialog != null) {
					flashProgressDialog.cancel();
				}
				if(settingsDialog != null){
					settingsDialog.dismiss();
				}
				// reboot exists only in the new-protocol branch of sendData, so the flag must be
				// set first.
				newProtocol = true;
				sendData("reboot");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sendData("reboot");
				nowFlashing = false;
				blPingCount = 0;
				recoveryWarn = false;
				Log.d("Flash","Flash thread ended with success.");
			}
		}.start();
	}

	// Drops any frame that is shorter than 4 bytes, whose length byte disagrees (data[1] must
	// equal length minus 3) or whose checksum fails. Only then is the unit taken to be in the
	// bootloader.
	void decodeBootloader(byte [] data) {
		int datalen = data.length;
		if (datalen < 4)
			return;
		if ((data[1]+3) != datalen)
			return;
		int check = 0;
		for (int i = 0;i < datalen-1;i++) {
			check += data[i];
		}
		check ^= 0xFF;
		check &= 0xFF;
		if (check != (data[datalen-1] & 0xFF))
			return;
		inBootloader = true;
		// A reply changes flashstate only if it carries the current flashtag and the matching
		// operation is still pending. A late reply for an earlier or resent tag is ignored.
		if ((data[2] == (byte)0x82) && (data[3] == (byte)flashtag) && (flashstate == Flashstates.ERASING)) {
			flashstate = Flashstates.OK;
			stopFlashTimer();
		}
		if ((data[2] == (byte)'B') && (data[3] == (byte)flashtag) && (flashstate == Flashstates.ERASING)) {
			flashstate = Flashstates.FAILED;
			stopFlashTimer();
		}
		if ((data[2] == (byte)0x83) && (data[3] == (byte)flashtag) && (flashstate == Flashstates.FLASHING)) {
			flashstate = Flashstates.OK;
			stopFlashTimer();
		}
		if ((data[2] == (byte)'C') && (data[3] == (byte)flashtag) && (flashstate == Flashstates.FLASHING)) {
			flashstate = Flashstates.FAILED;
			stopFlashTimer();
		}
		if ((data[2] == (byte)0x84) || (data[2] == (byte)0x85) || (data[2] == (byte)0x86)) {
			String dump = new String(data);
			Log.d("BJUP","Returned "+Integer.toHexString(data[2])+dump);
		}
		// After more than four pings with no warning shown, the recovery prompt appears once. The
		// flasher sets recoveryWarn to true while it runs, so the prompt stays hidden during an
		// update.
		if (data[2] == (byte)0x80) {
			blPingCount++;
			if ((blPingCount > 4) && (recoveryWarn == false)) {
				// Looks like unit is sitting in bootloader.
				// Assume it needs the newer application firmware.
				recoveryWarn = true;
				displayFlashWarning(4,R.raw.sku6002);
			}
		}
	}

	private void startFlashTimer() {
		// Cancels any earlier timer first so only one timeout is ever pending.
		stopFlashTimer();
		flashTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Only in-progress states become TIMEOUT, so a reply that arrived first keeps its
				// result.
				if (flashstate == Flashstates.ERASING)
					flashstate = Flashstates.TIMEOUT;
				if (flashstate == Flashstates.FLASHING)
					flashstate = Flashstates.TIMEOUT;
				stopFlashTimer();
			}
		};
		// schedule the task to run in 2 second
		flashTimer.schedule(task, 2000L);
	}

	private void stopFlashTimer() {
		if (flashTimer != null) {
			flashTimer.cancel();
			flashTimer = null;
		}
	}

	// END OF FIRMWARE UPDATE ZONE
}
