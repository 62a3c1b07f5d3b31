package com.ixnora.remote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import com.ixnora.remote.entity.ButtonDataPacket;
import com.ixnora.remote.entity.DebugPacket;
import com.ixnora.remote.entity.RunningStatus;
import com.ixnora.remote.entity.ScenePacket;
import com.ixnora.remote.entity.SequenceStep;
import com.ixnora.remote.entity.TimerPacket;
import com.ixnora.remote.parent.AActivity;
import com.ixnora.service.AlarmService;
import com.ixnora.util.DbHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"ClickableViewAccessibility", "NewApi"})
public class RemoteMainActivity extends AActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener {

	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private List<SequenceStep> currentSequence;

	private String bjName;

	public String bluetoothAddress;

	private Dialog helpDialog;

	private BluetoothSocket socket = null;// socket
	private BluetoothDevice device = null;// Remote devices
	OutputStream outputStream;// Output stream for sending data
	private readThread mreadThread = null;

    // Data objects
    private TimerPacket timerPacket;
	private ButtonDataPacket packet;
	private ScenePacket scenePacket;
	private RunningStatus currentStatus;

	// database
    private DbHelper dbHelper;

	private int newtemp;

	int memory_time;

	private boolean newProtocol = false;

	private IxnoRaUtility ixnoraUtility;

	private boolean sequenceMode;

	private boolean stayConnected;

	@Override
	public synchronized void onPause() {
		super.onPause();
		// && binds tighter than ||: the old protocol always disconnects; the new one disconnects
		// only if not asked to stay connected, no sequence step is running and no alarm is on.
		if (!newProtocol || !stayConnected && ixnoraUtility.getSequenceStep() == 0 && !alarmOn) {
			Log.d("IxnoRa", "Disconnecting from IxnoRa");
			shutdownClient();
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Reconnects only when there is no connected socket or the read thread is missing or not
		// RUNNABLE; otherwise the live link is kept.
		if (socket == null || (!socket.isConnected())
				|| (mreadThread == null)
				|| (mreadThread.getState() != Thread.State.RUNNABLE)) {

			stayConnected = false;

			myprefs.reload();
			bluetoothAddress = myprefs.getMac();
			String address = bluetoothAddress;
			if (mBluetoothAdapter.isEnabled()) {
				Log.d("IxnoRa", String.format(Locale.ROOT,
						"Mac address from prefs object: \"%s\"",
						myprefs.getMac()));
				// Drops any leftover dialog so only one progress dialog is held in the field.
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog = null;
				}
				// An empty or missing MAC means no IxnoRa has been chosen, so only the off icon is
				// shown.
				if (address != null && !address.equals("")) {
					try {
						device = mBluetoothAdapter.getRemoteDevice(address);
					} catch (IllegalArgumentException e1) {
						// A malformed address is cleared so later resumes don't retry it.
						myprefs.setMac("");
						img_sun.setImageResource(R.drawable.sun_shut);
						return;
					}
					// Unpaired device: the bond receiver and the 40 s bond timer are set up before
					// createBond, so the timeout covers the request. A refused request posts the
					// same what=20 message as the timeout.
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						mBluetoothAdapter.cancelDiscovery();// cancel discover device
						progressDialog = ProgressDialog.show(this, null,
								"Pairing");
						progressDialog.setIcon(null);
						registerReceiver(mPairReceiver, new IntentFilter(
								BluetoothDevice.ACTION_BOND_STATE_CHANGED));
						startBondtimer();
						Boolean result = device.createBond();
						if (!result) {
							Log.d("IxnoRa", "Bond request failed");
							Message msg = Message.obtain();
							msg.obj = "Bond start failed";
							msg.what = 20;
							LinkDetectedHandler.sendMessage(msg);
						}
					} else {
						// startConnectTimer does not cancel an earlier timer itself, so it is
						// cancelled here first.
						cancelConnectTimer();
						startConnectTimer();
						progressDialog = ProgressDialog.show(this, null,
								"Connecting");
						progressDialog.setIcon(null);
						clientConnectThread = new connectThread();
						clientConnectThread.start();
						img_sun.setImageResource(R.drawable.sun_shut);
					}
				} else {
					img_sun.setImageResource(R.drawable.sun_shut);
				}
			}
		}
	}

	private Timer bondTimer;

	private void cancelBondTimer() {
		if (bondTimer != null) {
			bondTimer.cancel();
			bondTimer = null;
		}
	}

	private void startBondtimer() {
		cancelBondTimer();
		bondTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				Message msg = Message.obtain();
				msg.obj = "Bond timeout";
				msg.what = 20;
				LinkDetectedHandler.sendMessage(msg);
			}
		};
		// One-shot 40 s pairing limit reported as what=20.
		bondTimer.schedule(task, 40000L);
	}

	private Timer connectTimer;

	// One-shot, fires after 40 s with what=-6. Callers must cancel any previous connectTimer first
	// or the old one still fires.
	private void startConnectTimer() {
		connectTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				Message msg = Message.obtain();
				Log.d("IxnoRa", "Connect timer expired");
				msg.obj = "Connect Failed";
				msg.what = -6;
				LinkDetectedHandler.sendMessage(msg);
			}
		};
		connectTimer.schedule(task, 40000L);
	}

	private void cancelConnectTimer() {
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
	}

	private DebugPacket debugData;

    private Timer deadlinkTimer;

    private Timer reconnectTimer;

	private void startReconnectTimer() {
		Log.d("IxnoRa", "Reconnect timer started");
		cancelReconnectTimer();
		reconnectTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				if ((isConnecting == false)
						&& ((socket == null) || (!socket.isConnected()))) {
					Log.d("IxnoRa", "Restarting connectThread");
					shutdownClient();
					clientConnectThread = new connectThread();
					clientConnectThread.start();
				}
			}
		};
		// First check after 5 s, then every 5 s. A new connectThread starts only when no connect
		// is in progress and there is no connected socket.
		reconnectTimer.schedule(task, 5000L, 5000L);
	}

	private void cancelReconnectTimer() {
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
			// A cancelled Timer cannot schedule again, so it is nulled and the start method builds
			// a new one.
			reconnectTimer = null;
		}
	}

    private void startDeadlinkTimer() {
        cancelDeadlink();
        deadlinkTimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                if ((isConnecting == false)
                        && ((socket == null) || (!socket.isConnected()))) {
                    Log.d("IxnoRa", "Restarting connectThread");
                    shutdownClient();
                    clientConnectThread = new connectThread();
                    clientConnectThread.start();
                }
            }
        };
        // Same 5 s checks and restart rule as the reconnect timer.
        deadlinkTimer.schedule(task, 5000L, 5000L);
    }

    private void cancelDeadlink() {
        if (deadlinkTimer != null) {
            deadlinkTimer.cancel();
            deadlinkTimer = null;
        }
    }

	private boolean fix22_needed = false;
	private boolean fix22_waitcool = false;
	private int fix22_savedtemp = 0;

	private StoredPrefs myprefs = null;
	private connectThread clientConnectThread = null;

	private void startTimerService() {
		alermService = new Intent(this, AlarmService.class); // 构建闹钟服务
		bindService(alermService, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private Intent alermService;
	boolean alarmOn;

	/***
	 * Initializes variables
	 */

	private void init() {
		packet = new ButtonDataPacket();
		timerPacket = new TimerPacket();
		scenePacket = new ScenePacket();
		currentStatus = new RunningStatus();
		debugData = new DebugPacket();
		dbHelper = new DbHelper(this);
		ixnoraUtility = new IxnoRaUtility();
		ixnoraUtility.resetSeqStep();
		ixnoraUtility.setActivity(this);
		currentSequence = new ArrayList<>();
		loadSequence(0);
		// With no stored sequence, a single default step is added so the list is never empty.
		if (currentSequence.size() == 0) {
			// create default sequence
			currentSequence.add(new SequenceStep(true, 0, 20, 0, 1, 0, 80));
		}
		ixnoraUtility.setSequenceChanged(false);
		ixnoraUtility.setSequenceSteps(currentSequence, currentStatus);
		bjName = "Unset";
		helpDialog = null;

		// Starting temperature shown until a status arrives.
		currentStatus.currentTemp = 50;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {

	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_air_temp_text:
                changeCF();
                break;
            case R.id.tv_air_temp:
                changeCF();
                break;
            case R.id.img1:
                packet.command = 1;
                packet.model = 0;
                sendData("command");
                img_sun.setImageResource(R.drawable.sun_shut);

                break;
            case R.id.img2:
                packet.command = 5;
                packet.model = 0;
                sendData("command");
                img_sun.setImageResource(R.drawable.sun_shut);

                break;
            case R.id.img3:
                packet.command = 2;
                packet.model = 0;
                sendData("command");
                img_sun.setImageResource(R.drawable.sun_shut);

                break;
            case R.id.img4:
                packet.command = 4;
                packet.model = 0;
                sendData("command");
                img_sun.setImageResource(R.drawable.sun_shut);
                break;
            case R.id.img5:
                packet.command = 3;
                packet.model = 0;
                sendData("command");
                img_sun.setImageResource(R.drawable.sun_shut);

                break;
            case R.id.img6:
                packet.command = 6;
                packet.model = 0;
                sendData("command");
                img_sun.setImageResource(R.drawable.sun_shut);

                break;
            case R.id.img7:
                // Firmware below 48 gets the alarm dialog; newer firmware gets the sequence
                // dialog, and only in sequence mode.
                if (debugData.firmware_ver < 48) {
                    showAlarmDialog();
                } else if (sequenceMode) {
                    showSequenceDialog(); // Show sequence dialog
                }

                img_sun.setImageResource(R.drawable.sun_shut);
                break;
            case R.id.img8:
                // Extend is offered only when an operating mode is active.
                if (currentStatus.operatingMode != 0) {
                    /* Show extend layout */
                    showExtendDialog();
                }

                img_sun.setImageResource(R.drawable.sun_shut);
                break;
            case R.id.tv_link:
                isConnected = false;
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                isConnected = false;
                // The reconnect timer is stopped before teardown so it cannot reconnect to the old
                // device while the scan screen is open.
                cancelReconnectTimer();
                shutdownClient();

                Intent i = new Intent(context, ScanActivity.class);
                startActivity(i);
                break;
            case R.id.tv_save:
                showDialog();
                break;
            case R.id.tv_mem1:

                // The new protocol sends the memory slot number; the old one builds a full scene
                // from the stored record.
                if (newProtocol) {
                    timerPacket.usedMemory = 1;
                    sendData("loadmem");
                } else {
                    initScenePacket(1, 1);
                }
                break;
            case R.id.tv_mem2:
                if (newProtocol) {
                    timerPacket.usedMemory = 2;
                    sendData("loadmem");
                } else {
                    initScenePacket(2, 1);
                }
                break;
            case R.id.tv_mem3:

                if (newProtocol) {
                    timerPacket.usedMemory = 3;
                    sendData("loadmem");
                } else {
                    initScenePacket(3, 1);
                }
                break;
            default:
                break;
        }

	}

	void initScenePacket(int deviceId, int scene) {
		RunningStatus deviceInfo = dbHelper.findDevice(deviceId);
		if (scene == 1) {
			// Recalling a memory with no stored record (recordId -1) sends nothing.
			if (deviceInfo.recordId == -1) {
				return;
			}
			// Byte casts keep only the low 8 bits of each value.
			scenePacket.model = (byte) (deviceInfo.operatingMode);
			scenePacket.temp = (byte) deviceInfo.currentTemp;
			scenePacket.wind = (byte) (deviceInfo.fanSpeed);
			scenePacket.timerHour = (byte) (deviceInfo.timerHour);
			scenePacket.timerMinute = (byte) (deviceInfo.timerMinute);
			scenePacket.timerSecond = (byte) (deviceInfo.timerSecond);

			scenePacket.alermHour = (byte) (currentStatus.alarmHour);
			scenePacket.alermMinute = (byte) (currentStatus.alarmMinute);
			scenePacket.isALerm = (byte) (currentStatus.alarmMemoryNumber);
			scenePacket.isQuiet = (byte) (currentStatus.muteFlag);

		} else {
			if (deviceInfo.recordId == -1) {
				scenePacket.temp = (byte) (currentStatus.currentTemp);
				scenePacket.wind = (byte) (currentStatus.fanSpeed);

				// With no record, memory_time picks a preset: 1 gives mode 1 for 4 minutes, 2
				// gives mode 2 for 1 hour, anything else gives mode 3 for 1 hour. Temperature and
				// fan come from the current status.
				if (memory_time == 1) {
					scenePacket.model = 1;
					scenePacket.timerHour = 0;
					scenePacket.timerMinute = 4;
					scenePacket.timerSecond = 0;
				} else if (memory_time == 2) {
					scenePacket.model = 2;
					scenePacket.timerHour = 1;
					scenePacket.timerMinute = 0;
					scenePacket.timerSecond = 0;
				} else {
					scenePacket.model = 3;
					scenePacket.timerHour = 1;
					scenePacket.timerMinute = 0;
					scenePacket.timerSecond = 0;
				}

				scenePacket.alermHour = (byte) (currentStatus.alarmHour);
				scenePacket.alermMinute = (byte) (currentStatus.alarmMinute);
				scenePacket.isALerm = (byte) (currentStatus.alarmMemoryNumber);
				scenePacket.isQuiet = (byte) (currentStatus.muteFlag);
			} else {
				scenePacket.model = (byte) (deviceInfo.operatingMode);
				scenePacket.temp = (byte) deviceInfo.currentTemp;
				scenePacket.wind = (byte) (deviceInfo.fanSpeed);
				scenePacket.timerHour = (byte) (deviceInfo.timerHour);
				scenePacket.timerMinute = (byte) (deviceInfo.timerMinute);
				scenePacket.timerSecond = (byte) (deviceInfo.timerSecond);

				scenePacket.alermHour = (byte) (currentStatus.alarmHour);
				scenePacket.alermMinute = (byte) (currentStatus.alarmMinute);
				scenePacket.isALerm = (byte) (currentStatus.alarmMemoryNumber);
				scenePacket.isQuiet = (byte) (currentStatus.muteFlag);
			}
		}
		if (fix22_needed) {
			// For mode 3 the record's setpoint is saved and 67 is sent in its place, with
			// fix22_waitcool set.
			if (scenePacket.model == 3) {
				fix22_savedtemp = deviceInfo.customSetpoint;
				fix22_waitcool = true;
				deviceInfo.customSetpoint = 67;
			}
		}

		// Send the custom setpoint before the scene
		if (deviceInfo.customSetpoint != 0) {
			// A setpoint of 0 means none is sent. The 100 ms sleep blocks the calling thread
			// between the two commands.
			newtemp = deviceInfo.customSetpoint;
			sendData("customSetpoint");
			try {
				Thread.sleep(100);  // Delay between commands
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		sendData("scene");
	}

	private Handler LinkDetectedHandler;
	private ImageView img_sun;

	// Sums every byte but the last, keeps the low 8 bits, then inverts them, and writes the result
	// into the last byte, overwriting what was there. Sign-extended bytes still give the right sum
	// modulo 256. Example: {0x01, 0x02, 0x00} sums to 3, and 3 ^ 0xFF = 0xFC becomes the last
	// byte. An empty buffer throws when the last index is written.
	void fixChecksumAndSend(byte[] buffer) {
		int checksum = 0;
		for (int i = 0; i < (buffer.length - 1); i++) {
			checksum += buffer[i];
		}
		checksum &= 0xFF;
		checksum ^= 0xFF; // one's complement of sum
		buffer[buffer.length - 1] = (byte) checksum;
		sendMessageHandle(buffer);
	}

	Boolean isConnected = false;

	boolean isConnecting = false;

    /** Writes raw data to the IxnoRa over the socket **/
	private void sendMessageHandle(byte[] msg) {
		if (socket == null) {
			// Toasts must be shown on the UI thread, and this method may run on other threads.
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "IxnoRa not connected!",
                            Toast.LENGTH_SHORT).show();
                }
            });
			return;
		}
		// If a socket exists but isConnected is false, the data is dropped without notice.
		if (isConnected == true) {
			try {
				if (outputStream != null) {
					outputStream.write(msg);
					outputStream.flush();
				}
			} catch (IOException e) {
				// A failed write tears down the link and posts what=-2 to the handler.
				shutdownClient();
				Log.e("IxnoRa", "Write exception", e);

				Message msg1 = Message.obtain();
				msg1.obj = "Send Failed！";
				msg1.what = -2;
				LinkDetectedHandler.sendMessage(msg1);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// alermService is set only by startTimerService, so unbinding is skipped when the service
		// was never bound.
		if (alermService != null) {
			unbindService(mServiceConnection);
		}
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		isConnected = false;
		cancelReconnectTimer();
		shutdownClient();
		// Ends the whole process, not just this activity.
		System.exit(0);
	}

	/*** Close your socket **/
	private void shutdownClient() {
		// Both flags are set at once, before the background thread runs, so the timer tasks that
		// check isConnecting skip restarting during teardown.
		isConnecting = true;
		isConnected = false;
		cancelConnectTimer();
		// Interrupting threads and closing the socket happen on a new thread, not the caller's.
		new Thread() {
			public void run() {
				Log.d("IxnoRa", "shutdownClient called");
				if (clientConnectThread != null) {
					clientConnectThread.interrupt();
					clientConnectThread = null;
				}

				if (mreadThread != null) {
					mreadThread.interrupt();
					mreadThread = null;
				}
				closeSocket();
			}
		}.start();
	}

	private void closeSocket() {
		isConnected = false;
		if (socket != null) {
			try {

				OutputStream os = socket.getOutputStream();
				InputStream inputStream = socket.getInputStream();

				if (os != null) {
					os.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}

				// socket is nulled only when every close succeeds; after an exception the old
				// socket stays referenced.
				socket.close();
				socket = null;
			} catch (Exception e) {
				Log.d("IxnoRa", "closeSocket", e);
			}
		}
	}

	private ProgressDialog progressDialog;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The reconnect timer is cancelled first so it cannot start a new connectThread after
		// teardown.
		cancelReconnectTimer();
		shutdownClient();
	}

}
