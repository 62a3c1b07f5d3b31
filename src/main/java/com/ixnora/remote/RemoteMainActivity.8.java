package com.ixnora.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;
import com.ixnora.remote.entity.SequenceStep;
import com.ixnora.remote.parent.AActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
public class RemoteMainActivity extends AActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener {

	private Handler LinkDetectedHandler;
	public String bluetoothAddress;
	private int magicKey;
	OutputStream outputStream;
	private Button pn;
	private BluetoothSocket socket = null;
	private BluetoothDevice device = null;
	// getDefaultAdapter returns null on devices without Bluetooth.
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	boolean isConnecting = false;

	private Dialog helpDialog;
	private Dialog tempDialog;
	private ImageView iv_thermometer;
	// The ten labels map index 0..9 to fan10..fan100.
	private TextView tv_fanspeeds[] = new TextView[10];

	private ImageView img_sun;
	private ViewAnimator vf;
	private GestureDetectorCompat mDetector;
	private IxnoRaUtility ixnoraUtility;
	private boolean buttons_enabled;

	private List<SequenceStep> currentSequence;

	private int newtemp;
	private boolean isC;
	private boolean havecusttemp = false;
	private byte custom_temp;
	private ListView sequenceList;
	private NumberPicker numberPicker;
	private RadioGroup rg_sex;
	private RadioGroup rg_age;
	private RadioGroup rg_heat;
	private Button btn_sleeponly;
	private Button btn_sleepwake;

	private Button temp_return;
	private Button temp_default;
	private Button temp_cust1;
	private Button temp_cust2;
	private Button temp_cust3;

	/**
	 * 判断按键序列是否可用，通过三个
	 * 选项是否都被选中
	 */
	void testEnableButtons() {
		// The buttons are enabled only once, after all three groups have a selection. Nothing here
		// disables them again.
		if ((!buttons_enabled) && (rg_sex.getCheckedRadioButtonId() != -1)
				&& (rg_age.getCheckedRadioButtonId() != -1)
				&& (rg_heat.getCheckedRadioButtonId() != -1)) {
			btn_sleeponly.setTextColor(Color.WHITE);
			btn_sleepwake.setTextColor(Color.WHITE);
			btn_sleeponly.setEnabled(true);
			btn_sleepwake.setEnabled(true);
			buttons_enabled = true;
		}
	}

	/**
	 *  设定按键序列
	 * 
	 */
	void setPresetSequence(boolean sleeponly) {
		int sex = 0; // 0=man, 1=woman

		if (rg_sex.getCheckedRadioButtonId() == R.id.btn_man) {
			sex = 0;
		}
		else sex = 1;

		int age = 0;
		if (rg_age.getCheckedRadioButtonId() == R.id.btn_age1) {
			age = 0;
		}
		else if (rg_age.getCheckedRadioButtonId() == R.id.btn_age2) {
			age = 1;
		}
		else age = 2;

		// 0=cold, 1=neutral, 2=other
		int hot = 0;
		if (rg_heat.getCheckedRadioButtonId() == R.id.btn_cold) {
			hot = 0;
		}
		else if (rg_heat.getCheckedRadioButtonId() == R.id.btn_neutral) {
			hot = 1;
		}
		else hot = 2;


		// The list is rebuilt from scratch, and it always starts with the same first step.
		currentSequence.clear();
		currentSequence.add(new SequenceStep(false, 0, 20, 0, 10, 0, 80));

		switch (hot) {
		case 0:	// cold
			// Only age 0 gets its own steps. Ages 1 and 2 share the else branch.
			if (age == 0) {
				currentSequence.add(new SequenceStep(true, 1, 20, 0, 5, 0, 80));
				currentSequence.add(new SequenceStep(true, 1, 10, 0, 5, 0, 80));
				currentSequence.add(new SequenceStep(true, 0, 10, 0, 10, 0, 80));
				currentSequence.add(new SequenceStep(true, 3, 6, 0, 10, 0, 80));
				currentSequence.add(new SequenceStep(true, 2, 6, 6, 30, 0, 47));
			} else {
				currentSequence.add(new SequenceStep(true, 1, 20, 0, 5, 0, 80));
				currentSequence.add(new SequenceStep(true, 1, 10, 0, 3, 0, 80));
				currentSequence.add(new SequenceStep(true, 0, 10, 0, 10, 0, 80));
				currentSequence.add(new SequenceStep(true, 3, 6, 0, 10, 0, 80));
				currentSequence.add(new SequenceStep(true, 2, 6, 6, 0, 0, 49));
			}
			break;
		case 1:
			if (age == 0) {
				currentSequence.add(new SequenceStep(true, 1, 20, 0, 5, 0, 80));
				currentSequence.add(new SequenceStep(true, 1, 10, 0, 4, 0, 80));
				currentSequence.add(new SequenceStep(true, 0, 10, 0, 10, 0, 80));
				currentSequence.add(new SequenceStep(true, 3, 8, 0, 20, 0, 80));
				currentSequence.add(new SequenceStep(true, 3, 5, 6, 30, 0, 80));
			} else {
				currentSequence.add(new SequenceStep(true, 1, 20, 0, 5, 0, 80));
				currentSequence.add(new SequenceStep(true, 1, 10, 0, 3, 0, 80));
				currentSequence.add(new SequenceStep(true, 0, 10, 0, 10, 0, 80));
				currentSequence.add(new SequenceStep(true, 3, 6, 0, 20, 0, 80));
				currentSequence.add(new SequenceStep(true, 3, 4, 6, 0, 0, 80));
			}
			break;
		case 2:
			if (age == 0) {
				currentSequence.add(new SequenceStep(true, 1, 20, 0, 3, 0, 80));
				currentSequence.add(new SequenceStep(true, 1, 6, 0, 3, 0, 80));
				currentSequence.add(new SequenceStep(true, 0, 10, 0, 10, 0, 80));
				currentSequence.add(new SequenceStep(true, 3, 10, 0, 20, 0, 80));
				currentSequence.add(new SequenceStep(true, 3, 7, 6, 30, 0, 80));
			} else {
				currentSequence.add(new SequenceStep(true, 1, 20, 0, 3, 0, 80));
				currentSequence.add(new SequenceStep(true, 1, 6, 0, 3, 0, 80));
				currentSequence.add(new SequenceStep(true, 0, 10, 0, 10, 0, 80));
				currentSequence.add(new SequenceStep(true, 3, 9, 0, 20, 0, 80));
				currentSequence.add(new SequenceStep(true, 3, 6, 6, 0, 0, 80));
			}
			break;
		}
		// Sleep-only stops after the sleep steps. Sleep-wake adds three more steps at the end.
		if (!sleeponly) {
			//Wake up step
			currentSequence.add(new SequenceStep(true, 2, 7, 0, 10, 0, 70));
			currentSequence.add(new SequenceStep(true, 2, 8, 0, 10, 0, 76));
			currentSequence.add(new SequenceStep(true, 2, 9, 0, 10, 0, 80));
		}
		((BaseAdapter) sequenceList.getAdapter()).notifyDataSetChanged();
		ixnoraUtility.setGraph();
		ixnoraUtility.setSequenceChanged(false);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Please Note");
		alert.setMessage("Biorhythm sleep cycles are ONLY suggested starting points to assist you in your IxnoRa journey.  Every sleeper is different and sleep cycle suggestions will never be perfect for all sleepers.  Please do experiment over a few nights to adjust air settings, temperatures and times to best suit your individual needs.");
		alert.setNeutralButton("OK", null);
		alert.show();
	}

	/**
	 * 显示帮助
	 * 
	 */
	private void showHelpDialog() {
		// The help dialog is cached while open. Back and cancel null it, together with vf and pn,
		// so the next call builds a fresh one.
		if (helpDialog == null) {
			helpDialog = new Dialog(context, R.style.dialog1);
			helpDialog.setCanceledOnTouchOutside(false);
			helpDialog.setContentView(R.layout.help_dialog);

			pn = (Button) helpDialog.findViewById(R.id.btn_step);

			Button btn = (Button) helpDialog.findViewById(R.id.btn_back);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					vf = null;
					pn = null;
					helpDialog.dismiss();
					helpDialog = null;
				}
			});
			ImageView btn2 = (ImageView) helpDialog.findViewById(R.id.btn_left);
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					updateHelpPage(false);
				}
			});
			btn2 = (ImageView) helpDialog.findViewById(R.id.btn_right);
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					updateHelpPage(true);
				}
			});

			helpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					vf = null;
					pn = null;
					helpDialog.dismiss();
					helpDialog = null;
				}
			});
		}
		// vf is looked up on every show because closing clears it. The view always opens on the
		// first page.
		vf = (ViewAnimator) helpDialog.findViewById(R.id.help_pages);
		vf.setDisplayedChild(0);
		vf.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Touches go to the gesture detector so swipes reach onFling. Returning true
				// consumes them.
				mDetector.onTouchEvent(arg1);
				return true;
			}
		});  
		showHelpPage();
		helpDialog.show();
	}

	/**
	 * 显示设定温度的对话框
	 * 
	 */
	private void showTempDialog() {
		// Nothing is shown until a custom temperature has been received.
		if (havecusttemp) {
			// newtemp starts from the stored value, so showHeatDuration has a value before the
			// first picker change.
			newtemp = custom_temp;

			// The dialog and its views are built once and then reused. Return only dismisses it,
			// so the cached fields stay valid.
			if (tempDialog == null) {
				tempDialog = new Dialog(context, R.style.dialog1);
				tempDialog.setCanceledOnTouchOutside(false);
				tempDialog.setContentView(R.layout.new_temp_picker);
				numberPicker = (NumberPicker) tempDialog.findViewById(R.id.tempPicker);
				numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); //Prevent user from typing numbers

				temp_return = (Button) tempDialog.findViewById(R.id.btn_return);
				temp_default = (Button) tempDialog.findViewById(R.id.btn_default);
				temp_cust1 = (Button) tempDialog.findViewById(R.id.btn_cust1);
				temp_cust2 = (Button) tempDialog.findViewById(R.id.btn_cust2);
				temp_cust3 = (Button) tempDialog.findViewById(R.id.btn_cust3);
				tv_fanspeeds[0] = (TextView) tempDialog.findViewById(R.id.fan10);
				tv_fanspeeds[1] = (TextView) tempDialog.findViewById(R.id.fan20);
				tv_fanspeeds[2] = (TextView) tempDialog.findViewById(R.id.fan30);
				tv_fanspeeds[3] = (TextView) tempDialog.findViewById(R.id.fan40);
				tv_fanspeeds[4] = (TextView) tempDialog.findViewById(R.id.fan50);
				tv_fanspeeds[5] = (TextView) tempDialog.findViewById(R.id.fan60);
				tv_fanspeeds[6] = (TextView) tempDialog.findViewById(R.id.fan70);
				tv_fanspeeds[7] = (TextView) tempDialog.findViewById(R.id.fan80);
				tv_fanspeeds[8] = (TextView) tempDialog.findViewById(R.id.fan90);
				tv_fanspeeds[9] = (TextView) tempDialog.findViewById(R.id.fan100);
				iv_thermometer = (ImageView) tempDialog.findViewById(R.id.thermometer);

				temp_return.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tempDialog.dismiss();
					}
				});

				temp_default.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setCustomTemp(80, false); // dialog stays open
					}
				});

				temp_cust1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setCustomTemp(71, false); // dialog stays open
					}
				});

				temp_cust2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setCustomTemp(76, false); // dialog stays open
					}
				});

				temp_cust3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setCustomTemp(62, false); // dialog stays open
					}
				});
			}

			// Setup NumberPicker for temp range and current temp
			if (isC) {
				// custom_temp is kept in half-degree C units
				if (newProtocol)
					numberPicker.setMinValue(22); // C min for new protocol
				else
					numberPicker.setMinValue(30); // C min for old protocol
				numberPicker.setMaxValue(40); // C max
				// custom_temp holds half-degree Celsius steps, but the picker shows whole degrees,
				// so it is halved. For example, 61 shows as 30 because integer division drops the
				// half degree.
				numberPicker.setValue(custom_temp / 2);
			}
			else{
				// The new protocol allows a lower minimum. In both units the maximum is the same.
				if (newProtocol)
					numberPicker.setMinValue(72); // F min for new protocol
				else
					numberPicker.setMinValue(86); // F min for old protocol
				numberPicker.setMaxValue(104); // F max
				numberPicker.setValue(ixnoraUtility.toF(custom_temp));
			}

			// A new listener replaces the old one each time the dialog is shown. Every change
			// sends the setpoint at once, with no confirm step.
			numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker arg0, int arg1, int arg2) {
					if (isC) {
						// This converts whole degrees back to half-degree units. For example, 30
						// becomes 60.
						newtemp = numberPicker.getValue() * 2; // C
					} else {
						newtemp = ixnoraUtility.toC(numberPicker.getValue()); // F to C
					}
					showHeatDuration();
					sendData("customSetpoint");
				}
			});
			showHeatDuration();
			tempDialog.show();
		}
	}

	Boolean isConnected = false;

	private class connectThread extends Thread {

		@Override
		public void run() {

			Log.d("IxnoRa", "connectThread running");
			Boolean connectOK = true;

			try {
				// Any earlier socket is closed before the new one is opened, so only one
				// connection is live.
				closeSocket();  //Close prior connection
				device = mBluetoothAdapter.getRemoteDevice(bluetoothAddress);
				// Pairing confirmation is set only when the device is not already bonded.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					device.setPairingConfirmation(true);
				// This is the standard Serial Port Profile UUID for an RFCOMM serial link.
				socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

				Message msg2 = Message.obtain();
				msg2.obj = "connect to:" + bluetoothAddress;
				msg2.what = 0;
				LinkDetectedHandler.sendMessage(msg2);

				// The timer is restarted just before the blocking connect(). It is cancelled again
				// after the try block on both the success path and the failure path.
				cancelConnectTimer();
				startConnectTimer();
				// isConnecting is true only while connect() is blocking.
				isConnecting = true;
				socket.connect();// blocks until connected or failed
				isConnecting = false;
			} catch (Exception e) {
				Log.e("IxnoRa", "Connect threw exception", e);
				isConnecting = false;
				connectOK = false;
			}

			cancelConnectTimer();
			Message msg = Message.obtain();

			if (connectOK) {
				// Both flags are written from this worker thread. The outcome is reported to the
				// UI through the handler as what 1 or -6.
				isConnected = true;
				Log.d("IxnoRa", "Connect completed OK");
				msg.obj = "Connect success!";
				msg.what = 1;
			} else {
				isConnected = false;
				Log.d("IxnoRa", "Connect failed");
				msg.obj = "Connect failed!";
				msg.what = -6;
			}
			LinkDetectedHandler.sendMessage(msg);
		}
	}

	private class readThread extends Thread {
		@Override
		public void run() {
			Log.d("IxnoRa", "readThread started");

			byte[] buffer = new byte[1024];
			InputStream mmInStream = null;

			// Without a socket the thread ends at once and reports nothing.
			if (socket == null) return;
			try {
				mmInStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			while (true) {

				try {
					int bytes = mmInStream.read(buffer);
					if (bytes <= 0) continue;
					// The read buffer is reused on every pass, so each message gets its own copy
					// sized to the bytes read. For example, a 7-byte read gives a 7-byte array.
					byte[] buf_data = new byte[bytes];
					for (int i = 0; i < bytes; i++) {
						buf_data[i] = buffer[i];
					}
					Message msg = new Message();
					msg.obj = buf_data;
					msg.what = 4;  //4:receive datas from Bluetooth
					LinkDetectedHandler.sendMessage(msg);

				} catch (IOException e) {
					// On a read error the client is shut down and what 100 is posted. The loop
					// then ends, so this thread never reads again.
					shutdownClient();
					Log.d("IxnoRa", "IO exception in read");
					Message msg = new Message();
					msg.obj = "Read data failed!";
					msg.what = 100;
					LinkDetectedHandler.sendMessage(msg);
					break;
				}
			}
		}
	}

	public class deviceListItem {

		String message;
		boolean isSiri;

		//    Constructor 
		public deviceListItem(String msg, boolean siri) {
			message = msg;
			isSiri = siri;
		}
	}

	/* 
	 * SiriListItem is a Class for holding ListView items
	 */
	public class SiriListItem {

		String message;
		boolean isSiri;

		//    Constructor 
		public SiriListItem(String msg, boolean siri) {
			message = msg;
			isSiri = siri;
		}
	}

	private enum Flashstates {
		IDLE, ERASING, FLASHING, OK, FAILED, TIMEOUT
	};

	// This flag selects the lower picker minimum in both units.
	private boolean newProtocol = false;  //True if the device uses the new protocol

	@Override
	protected void initView() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Any touch resets the sun image to open and clears the magic key
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch resets the sun image and magicKey. Returning false lets the event continue to
		// other handlers.
		img_sun.setImageResource(R.drawable.sun_open);
		magicKey = 0;
		return false;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		float sensitivity = 50;
		// The distance is start x minus end x. For example, 300 to 200 is a 100-pixel leftward
		// swipe, which passes the 50-pixel threshold and calls updateHelpPage(false). A rightward
		// swipe calls updateHelpPage(true). Only one of the two can fire per fling.
		if ((arg0.getX() - arg1.getX()) > sensitivity) {
			updateHelpPage(false);
		}
		if ((arg1.getX() - arg0.getX()) > sensitivity) {
			updateHelpPage(true);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

}
