package com.ixnora.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.ixnora.remote.entity.DebugPacket;
import com.ixnora.remote.entity.RunningStatus;
import com.ixnora.remote.entity.TimerPacket;
import com.ixnora.remote.mycustom.MyImageView;
import com.ixnora.remote.parent.AActivity;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
public class RemoteMainActivity extends AActivity implements
		OnItemClickListener, OnClickListener, OnTouchListener,
		OnGestureListener {
	// Static, so the value survives the activity restart done by the hidden sun-icon toggle.
	private static boolean isDebug = false;
	private Button btn_cancel;
	private Dialog dialog;
	private int pairPhase;
	private TextView tv_timer;
	private TextView tv_atimer;
	private TextView tv_temp;
	private TextView tv_flow;
	private TextView tv_link;
	private TextView tv_save;
	private TextView tv_m1;
	private TextView tv_m2;
	private TextView tv_m3;
	private ImageView img_sun;
	private LinearLayout tempture;
	private MyImageView img1;
	private MyImageView img2;
	private MyImageView img3;
	private MyImageView img4;
	private MyImageView img5;
	private MyImageView img6;
	private MyImageView img7;
	private MyImageView img8;
	private ProgressBar turboHeat;
	private TextView turboLabel;
	private TextView turboTime;
	private LinearLayout ll_custtemp;
	private LinearLayout ll_sequence;
	private TextView tv_custtemp;
	private TextView tv_custtemptxt;
	private boolean havecusttemp = false;
	private LinearLayout ll_alarm;
	private BluetoothSocket socket = null;
	private Intent myIntent;
	private int magicKey;
	private int fwver = 0;
	private int dbg_version;
	private int dbg_buildflags;
	private TextView tv_timelabel;
	private TextView tv_temp_text;
	private DebugPacket debugData;
	private RunningStatus currentStatus;
	private TimerPacket timerPacket;
	private boolean isC;
	private boolean gotStatic = false;
	private boolean sequenceMode = false;
	private boolean inBootloader = false;
	private boolean updatenag;
	Boolean isConnected = false;

	@Override
	protected void findView() {
		int[] ids = { R.id.tv_time, R.id.tv_alert_time, R.id.tv_air_temp,
				R.id.tv_air_flow, R.id.tv_link, R.id.tv_save, R.id.tv_mem1,
				R.id.tv_mem2, R.id.tv_mem3, R.id.tv_air_temp_text };
		registerView(tv_timer, ids[0]);// Time
		registerView(tv_temp, ids[2]);// temperature
		registerView(tv_flow, ids[3]);// air flow
		registerView(tv_link, ids[4]);// LINK IXNORA
		registerView(tv_save, ids[5]);// SAVE SETTINGS
		registerView(tv_m1, ids[6]);// Memory Setting 1
		registerView(tv_m2, ids[7]);// Memory Setting 2
		registerView(tv_m3, ids[8]);// Memory Setting 3
		registerView(tv_temp_text, ids[9]);

		tv_timer = (TextView) findViewById(ids[0]);
		tv_timelabel = (TextView) findViewById(R.id.tv_timelabel);
		tv_atimer = (TextView) findViewById(ids[1]);

		tv_flow = (TextView) findViewById(ids[3]);
		tv_temp = (TextView) findViewById(ids[2]);
		tv_link = (TextView) findViewById(ids[4]);

		int[] msids = { R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5,
				R.id.img6, R.id.img7, R.id.img8 };

		if (!isDebug) {
			turboHeat = (ProgressBar) findViewById(R.id.turboheat);
			turboHeat.setProgress(150);
			turboTime = (TextView) findViewById(R.id.turbotime);
			turboTime.setText("10:00");
			turboLabel = (TextView) findViewById(R.id.turbolabel);
			tv_custtemptxt = (TextView) findViewById(R.id.tv_custtemp_txt);
			ll_custtemp = (LinearLayout) findViewById(R.id.customtemp);
			ll_sequence = (LinearLayout) findViewById(R.id.sequence_btn);
			tv_custtemp = (TextView) findViewById(R.id.tv_custtemp);
			ImageView btn_help = (ImageView) findViewById(R.id.btn_help);
			btn_help.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(context,"Help button clicked",Toast.LENGTH_SHORT).show();

				}
			});
			ImageView settings_btn = (ImageView) findViewById(R.id.btn_settings);
			settings_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showSettingsDialog();
				}
			});
			// setOnClickListener replaces the listener set above on the same view, so this one is
			// the one that runs.
			ImageView btn_help_btn = (ImageView) findViewById(R.id.btn_help);
			btn_help_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showHelpDialog();
				}
			});
			ll_sequence.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}

		registerView(img1, msids[0]);
		registerView(img2, msids[1]);
		registerView(img3, msids[2]);
		registerView(img4, msids[3]);
		registerView(img5, msids[4]);
		registerView(img6, msids[5]);
		registerView(img7, msids[6]);
		registerView(img8, msids[7]);

		img_sun = (ImageView) findViewById(R.id.img_sun);
		tempture = (LinearLayout) findViewById(R.id.tempture);
		img2 = (MyImageView) findViewById(msids[1]);
		img4 = (MyImageView) findViewById(msids[3]);
		img1 = (MyImageView) findViewById(msids[0]);
		img3 = (MyImageView) findViewById(msids[2]);
		img5 = (MyImageView) findViewById(msids[4]);
		img6 = (MyImageView) findViewById(msids[5]);
		img7 = (MyImageView) findViewById(msids[6]);
		img8 = (MyImageView) findViewById(msids[7]);

		img1.setOnTouchListener(this);
		img2.setOnTouchListener(this);
		img3.setOnTouchListener(this);
		img4.setOnTouchListener(this);
		img5.setOnTouchListener(this);
		img6.setOnTouchListener(this);
		img7.setOnTouchListener(this);
		img8.setOnTouchListener(this);

		ll_alarm = (LinearLayout) findViewById(R.id.ll_alarm);
		img2.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Long press starts the repeating action. Release or cancel in the touch listener
				// below calls cancelTimer.
				if (socket == null)
					Toast.makeText(context, "IxnoRa not connected!",
							Toast.LENGTH_SHORT).show();
				else
					startTimer(0);
				return false;
			}
		});

		// This replaces the activity-wide touch listener set above for img2, and the same happens
		// for img4 below.
		img2.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				img_sun.setImageResource(R.drawable.sun_open);
				if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					cancelTimer();
					img_sun.setImageResource(R.drawable.sun_shut);
				}
				// Returning false lets the view keep processing the gesture, which the long-press
				// detection depends on.
				return false;
			}
		});

		img4.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (socket == null)
					Toast.makeText(context, "IxnoRa not connected!",
							Toast.LENGTH_SHORT).show();
				else
					startTimer(1);
				return false;
			}
		});

		img4.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				img_sun.setImageResource(R.drawable.sun_open);
				if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					cancelTimer();
					img_sun.setImageResource(R.drawable.sun_shut);
				}
				return false;
			}
		});

		tempture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCF();
			}
		});

		ll_alarm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlarmDialog();
			}
		});
		if (!isDebug) {
			ll_custtemp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showTempDialog();
				}
			});
		}
		
		((TextView) findViewById(R.id.tv_air_flow))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View paramView) {
						// Hidden sequence, step 1: a tap on the air-flow text moves magicKey to 1,
						// and a second tap resets it.
						if (magicKey == 0) {
							magicKey = 1;
						} else {
							magicKey = 0;
						}
					}
				});
		((TextView) findViewById(R.id.tv_time))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View paramView) {
						// Step 2 only counts right after step 1; any other state resets to 0.
						if (magicKey == 1) {
							magicKey = 2;
						} else {
							magicKey = 0;
						}
					}
				});
		img_sun.setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {
				// In debug mode a single sun tap is enough to leave it. Otherwise magicKey must be
				// 2. The client and reconnect timer are shut down before the activity relaunches
				// itself.
				if ((magicKey == 2) || (isDebug)) {
					isDebug = !isDebug;
					shutdownClient();
					cancelReconnectTimer();
					startActivity(myIntent);
					finish();
					return;
				}
				magicKey = 0;
			}
		});

	}

	// The unit flag is saved under "tempunit"/"isc" with a synchronous commit. currentStatus must
	// be non-null here.
	void changeCF() {
		isC = !isC;
		tv_temp.setText(renderTemp(currentStatus.currentTemp));
		SharedPreferences settings = getSharedPreferences("tempunit", 0);
		settings.edit().putBoolean("isc", isC).commit();
	}

	// codedtemp is in half-degree steps. Example: 45 gives "22.5c". The bit test supplies the
	// ".5".
	String makeTemp(byte codedtemp) {
		return new StringBuilder().append(((int) codedtemp / 2)).append(
				(((codedtemp & 1) != 0) ? ".5" : ".0")).append("c").toString();
	}

	// Big-endian; masking stops sign extension. Example: 0x01, 0xF4 gives 500, and 0xFF, 0xFF
	// gives 65535 rather than a negative value.
	int makeushort(byte hiByte, byte loByte) {
		int val1 = hiByte & 0xff;
		int val2 = loByte & 0xff;
		int rval = (val1 * 256) + val2;
		return (rval);
	}

	void decodeStatic(byte[] data) {
		Log.d("IxnoRa", "Got static data packet");
		debugData.protocol_ver = data[3];
		debugData.firmware_ver = data[4];
		fwver = debugData.firmware_ver;
		debugData.build_flags = data[5];
		dbg_version = debugData.firmware_ver;
		dbg_buildflags = debugData.build_flags;
		// Bit 0 of byte 10 enables sequence mode.
		boolean seq_enable = (data[10] & 0x01) != 0;
		// Firmware 0x30 or 0x31 reporting an all-zero byte 10 is sent "v30ena", and sequence mode
		// is shown as on without waiting for a reply.
		if (!seq_enable && ((fwver == 0x30) || (fwver == 0x31))
				&& (data[10] == 0x0)) {
			Log.d("IxnoRa", "V3.0 with no SEQ mode - enabling");
			sendData("v30ena");
			seq_enable = true;
		}
		if (seq_enable) {
			img7.setVisibility(View.VISIBLE);
			sequenceMode = true;
		} else {
			img7.setVisibility(View.INVISIBLE);
			sequenceMode = false;
		}
		if (fwver >= 0x30) {
			showV2Nag();
		}
		// Shown at most once while updatenag stays false; any firmware other than 0x33 triggers
		// it.
		if ((fwver != 0x33) && updatenag) {
			updatenag = false;
			displayFlashWarning(3, R.raw.sku6002);
		}
		// Set last so gotStatic is true only after the static fields above are filled in.
		gotStatic = true;
	}

	// Accepts only a framed packet: data[1] must equal the total length minus 3, and the last byte
	// must be the inverted low 8 bits of the sum of every byte before it. Example: 00 02 01 10
	// sums to 0x13, so the checksum byte must be 0xEC. Shorter than 4 bytes, or a zero length
	// byte, is dropped silently.
	void checkNewFormat(byte[] data) {
		if ((data.length < 4) || (data[1] == 0)
				|| (data[1] != (data.length - 3)))
			return;
		// Signed bytes are summed, but masking to 8 bits gives the same result as an unsigned sum.
		int cs = 0;
		for (int i = 0; i < (data.length - 1); i++)
			cs += data[i];
		cs = (cs & 0xff) ^ 0xff;
		if (cs != (data[data.length - 1] & 0xff)) {
			return;
		}
		// Cleared only after a frame passes both checks, so a malformed frame leaves the
		// bootloader state unchanged.
		inBootloader = false;
		switch (data[2]) {
		case 1:
			decodeStatic(data);
			break;

		case 2:
			decodeHome(data);
			break;

		case 3:
			decodeVet(data);
			break;

		case 4:
			decodeDebug(data);
			break;

		case 5:
			decodeParam(data);
			break;

		default:
			Log.d("IxnoRa", String.format("Bad packet type 0x%02x received.",
					data[2]));
			break;
		}
	}

	// disc true draws placeholders instead of live values and clears gotStatic. currentStatus,
	// timerPacket and debugData must still be non-null, because they are read in both cases.
	void renderNormal(boolean disc) {
		if (disc)
			gotStatic = false;

		// Non-short-circuit OR; both sides are always evaluated.
		if (timerPacket.usedMemory == 0 | disc) {
			tv_atimer.setText(disc ? "---" : "OFF");
			if (debugData.firmware_ver < 0x30)
				img7.setImageResource(R.drawable.timer_background);
		} else {
			setTimer();
			if (debugData.firmware_ver < 0x30)
				img7.setImageResource(R.drawable.timer_hi_background);
		}
		if (currentStatus.currentStep == 0) {
			tv_timelabel.setText(getString(R.string.off_timer));
		} else {
			tv_timelabel.setText(String.format(
					getString(R.string.time_step), currentStatus.currentStep));
		}
		tv_timer.setText(disc ? "--:--:--" : String.format("%d:%02d:%02d",
				currentStatus.timerHour, currentStatus.timerMinute,
				currentStatus.timerSecond));

		if (disc) {
			img1.setImageResource(R.drawable.bigsun_background);
			img3.setImageResource(R.drawable.sun_background);
			img5.setImageResource(R.drawable.snow_background);
		} else {
			img1.setImageResource((currentStatus.operatingMode == 1) ? R.drawable.bigsun_down_background
					: R.drawable.bigsun_background);
			img3.setImageResource((currentStatus.operatingMode == 2)
					|| (currentStatus.operatingMode == 4) ? R.drawable.sun_down_background
					: R.drawable.sun_background);
			img5.setImageResource((currentStatus.operatingMode == 3) ? R.drawable.snow_down_background
					: R.drawable.snow_background);
		}
		tv_flow.setText(disc ? "---%" : currentStatus.fanSpeed + " %");
		tv_temp.setText(disc ? "----" : renderTemp(currentStatus.currentTemp));

		if (!isDebug) {
			// The turbo window is 600 seconds (10:00). Example: hightimer 135 leaves 465 s, shown
			// as "07:45", with progress 116. Dividing by 4 makes a full window 150, matching the
			// initial setProgress(150).
			int turbotime = disc ? 0 : debugData.hightimer;
			int remaintime = 600 - turbotime;
			int remainmin = remaintime / 60;
			int remainsecs = remaintime % 60;
			if (turboHeat != null) {
				turboHeat.setProgress(remaintime / 4);
			}
			if (turboTime != null) {
				turboTime
						.setText(disc ? "--:--" : String.format("%02d:%02d",
								remainmin, remainsecs));
			}
			// tv_custtemp, ll_custtemp and tv_custtemptxt are assigned together in findView, so
			// one null check covers all three.
			if (tv_custtemp != null) {
				ll_custtemp.setVisibility(View.VISIBLE);
				if (disc) {
					tv_custtemp.setText("----");
					tv_custtemptxt.setTextColor(Color.WHITE);
				} else if (currentStatus.operatingMode == 1) {
					tv_custtemp.setText(renderTemp(86));
					tv_custtemptxt.setTextColor(Color.GRAY);
					havecusttemp = false;
				} else if (currentStatus.operatingMode == 3) {
					tv_custtemp.setText("----");
					tv_custtemptxt.setTextColor(Color.GRAY);
					havecusttemp = false;
				} else if (currentStatus.operatingMode == 4) {
					tv_custtemp.setText(renderTemp(67));
					tv_custtemptxt.setTextColor(Color.GRAY);
					havecusttemp = false;
				} else {
					tv_custtemp.setText(renderTemp(this.currentStatus.customSetpoint));
					tv_custtemptxt.setTextColor(Color.WHITE);
					havecusttemp = true;
				}

			}
		}
		if ((currentStatus.muteFlag == 0) | disc)
			img6.setImageResource(R.drawable.voice_background);
		else
			img6.setImageResource(R.drawable.voice_down_background);
	}

	private Timer commsTimeout;

	// Every call restarts a 5-second window; if it is not re-armed within 5000 ms, the display
	// switches to its disconnected state.
	private void armCommsTimer() {
		if (commsTimeout != null) {
			commsTimeout.cancel();
			commsTimeout = null;
		}

		commsTimeout = new Timer();
		TimerTask calldisconnect = new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the timer thread, so the redraw is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						renderNormal(true);
					}
				});
				commsTimeout.cancel();
				commsTimeout = null;
			}
		};
		commsTimeout.schedule(calldisconnect, 5000);

	}

	// Packet type 3 marks an incompatible model. The link is dropped and reconnects are cancelled
	// before the dialog is shown.
	void decodeVet(byte[] data) {
		tv_link.setText(getString(R.string.pair_ixnora));
		isConnected = false;
		cancelReconnectTimer();
		shutdownClient();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Incompatible App").setMessage("This app is not suitable for the IxnoRa animal warmer model you are attempting to connect to.  Please download and install the correct app.")
				.setNeutralButton("OK", null).show();
		System.out.println("Got a animal medical packet - dropping connection");
	}

	void showV2Nag() {
		SharedPreferences settings = getSharedPreferences("v2nag", 0);
		boolean supress = settings.getBoolean("supressnag", false);
		if (!supress) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Preliminary Software");
			builder.setMessage("This is a preliminary version of the IxnoRa V2 app - certain features are not currently available.  Please check for updates on a regular basis.  The release date for the feature complete version is expected no later than Jan 31, 2016.\n\nShow this notice on next connect?");
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			// "No" stores the suppress flag asynchronously; "Yes" only closes the dialog, so the
			// notice returns on the next static packet.
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferences settings = getSharedPreferences(
									"v2nag", 0);
							settings.edit().putBoolean("supressnag", true)
									.apply();
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	// mtype 1 to 4 selects the text. Any other value shows a dialog with no title or message, and
	// "Yes" still calls updateFlash.
	void displayFlashWarning(int mtype, final int resid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		switch (mtype) {
		case 1:
			builder.setTitle("Update");
			builder.setMessage("Firmware update will take 2-3 minutes, and you should not power off the IxnoRa or allow the phone to sleep until it completes.\n\nIf the update is interrupted, then it will need to be restarted and allowed to complete before the IxnoRa can be used.\n\nConfirm Update?");
			break;

		case 2:
			builder.setTitle("Update");
			builder.setMessage("Your IxnoRa is already running the latest version and this update is not required.\n\nFirmware update will take 2-3 minutes, and you should not power off the IxnoRa or allow the phone to sleep until it completes.\n\nIf the update is interrupted, then it will need to be restarted and allowed to complete before the IxnoRa can be used.\n\nConfirm Update?");
			break;

		case 3:
			builder.setTitle("Notice");
			builder.setMessage("The firmware in your IxnoRa is not the latest version - this app includes updated firmware that can be installed on your unit.\n\nThe firmware update will take 2-3 minutes and you should not power off your IxnoRa or allow the phone to sleep until it completes.\n\nI n the event that the update is interrupted, it will need to be restarted and allowed to complete before the IxnoRa can be used.\n\nDo you want to update?");
			break;

		case 4:
			builder.setTitle("Recovery Mode");
			builder.setMessage("The IxnoRa you have connected to is in recovery mode and will not operate until the firmware is reinstalled.\n\nThis process will take 2-3 minutes and you should not power off the IxnoRa or allow the phone to sleep until it completes.\n\nIn the event this process is interrupted, it will need to be restarted and allowed to complete before the IxnoRa can be used.\n\nConfirm firmware install?");
			break;
		}
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				updateFlash(resid);
				dialog.cancel();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Not dismissable by back or outside touch, so only btn_cancel closes it.
	Dialog MakeDzDialog(boolean swState) {
		Dialog alert = new Dialog(this.context, R.style.dialog1);
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.setContentView(R.layout.dz_dialog);
		((TextView) alert.findViewById(R.id.btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In phase 3 the button only advances pairPhase to 4 and leaves the dialog
						// open. Otherwise it dismisses pairDialog, not the local alert, so the
						// caller must store the returned dialog there.
						if (pairPhase == 3) {
							pairPhase = 4;
						} else {
							pairDialog.dismiss();
							pairDialog = null;
						}
					}
				});
		if (pairPhase == 3) {
			((TextView) alert.findViewById(R.id.dzheader))
					.setText("Dual Zone Switch Setting");
			((TextView) alert.findViewById(R.id.dzcopy))
					.setText(getString(R.string.dzinfo));
			(((TextView) alert.findViewById(R.id.dzprompt))).setText("");
			(((TextView) alert.findViewById(R.id.btn_cancel))).setText("OK");
		} else
			(((TextView) alert.findViewById(R.id.dzprompt)))
					.setText(swState ? "Please set switch to HIGH"
							: "Please set switch to LOW");
		alert.show();
		return alert;
	}
	Dialog pairDialog = null;
}
