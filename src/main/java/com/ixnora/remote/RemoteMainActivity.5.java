package com.ixnora.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.ixnora.remote.entity.ButtonDataPacket;
import com.ixnora.remote.entity.DebugPacket;
import com.ixnora.remote.entity.RunningStatus;
import com.ixnora.remote.entity.TimerPacket;
import com.ixnora.remote.mycustom.MyImageView;
import com.ixnora.remote.parent.AActivity;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"ClickableViewAccessibility", "NewApi"})
public class RemoteMainActivity extends AActivity implements
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        View.OnTouchListener,
        GestureDetector.OnGestureListener {

    // This is indexed by the device's shutdown code.
    private static final String[] ShutdownModes = { "OK", "ADC", "Track", "Fast", "Slow", "Fan", "Hyper" };
    // Because this is static, the debug setting is shared by all instances.
    private static boolean isDebug = false;
    boolean alarmOn;
    Dialog pairDialog=null;
    private IxnoRaUtility   ixnoraUtility;
    private StoredPrefs myprefs = null;
    private String bjName;
    private int blPingCount;
    private byte custom_temp;
    private int dbg_buildflags;
    private int dbg_version;
    private DebugPacket debugData;
    private boolean gotStatic;
    private boolean gotname;
    private MyImageView img1;
    private MyImageView img3;
    private MyImageView img5;
    private MyImageView img6;
    private boolean isC;
    private LinearLayout ll_custtemp;
    private int newtemp;
    private ButtonDataPacket packet;
    private Dialog settingsDialog;
    private TimerPacket timerPacket;
    private ProgressBar turboHeat;
    private TextView turboLabel;
    private TextView turboTime;
    private TextView tv_custtemp;
    private TextView tv_custtemptxt;
    TextView tv_dbg_Act;
    TextView tv_dbg_Amb;
    TextView tv_dbg_Delta;
    TextView tv_dbg_Dem;
    TextView tv_dbg_FDem;
    TextView tv_dbg_FSpeed;
    TextView tv_dbg_Fact;
    TextView tv_dbg_Fdrv;
    TextView tv_dbg_Hoff;
    TextView tv_dbg_Htime;
    TextView tv_dbg_Int;
    TextView tv_dbg_PWM;
    TextView tv_dbg_SDown;
    TextView tv_dbg_Temp;
    TextView tv_dbg_rtc;
    private TextView tv_flow;
    private TextView tv_link;
    private TextView tv_temp;
    private TextView tv_timer;
    private int ShutdownReason = 0;
    private boolean justConnected = false;
    private boolean gotDebug = true;
    private boolean fix22_needed = false;
    private boolean fix22_waitcool = false;
    private boolean fix22_wascool = false;
    private int fix22_savedtemp = 0;
    private int fwver = 0;
    private boolean newProtocol = false;
    private boolean inBootloader = false;
    Boolean isConnected = false;

    /***************************************************************************
     *
     * Add dialog implementation so we can change name
     *
     * @param firsttime
     */
    void changeIxnoraName(boolean firsttime) {
        // The field starts empty with the current name as a hint. Pressing Change without typing
        // stores an empty name.
        final EditText ixnoraName = new EditText(context);
        ixnoraName.setHint(bjName);
        new AlertDialog.Builder(context)
            .setTitle(firsttime ? "Give your IxnoRa a name!" : "Change name")
            .setMessage(firsttime ?
                "This name can be changed later.  Naming your IxnoRa will help you identify your IxnoRa easier when pairing later.\rEnter name:"
                :
                "Enter the new name:"
            )
            .setView(ixnoraName)
            .setPositiveButton("Change", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                bjName = ixnoraName.getText().toString();
                myprefs.setName(bjName);
                tv_link.setText("Paired: " + bjName);
                if (settingsDialog!=null) {
                    TextView tvName = (TextView) settingsDialog.findViewById(R.id.val_name);
                    tvName.setText(bjName);
                }
                sendData("setname");
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).show();
        // show() returns at once, so this pause does not wait for input. The name is saved later
        // by the Change callback.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /** Dual-zone state */
    private  boolean dzState;
    private int pairPhase=0;
    /***************************************************************************
     *
     * Pairing buddy -- walks user through the steps needed to pair to a IxnoRa
     *
     * @param dualzone
     */
    void linkIxnora(boolean dualzone) {
        // If a phase is in progress but no dialog exists, pairing is reset and the socket is
        // closed.
        if (pairPhase!=0 && pairDialog==null) {
            tv_link.setText(getString(R.string.pair_ixnora));
            closeSocket();
            pairPhase=0;
        }
        else {
            // This is called with each status packet while the app is not bonded. The device's
            // dual-zone flag must change and then change back before the final dialog appears.
            switch (pairPhase) {
            case 0:
                dzState = dualzone;
                pairDialog = MakeDzDialog(dzState);
                pairPhase=1;
                break;

            case 1: // wait for button change
                if (dzState != dualzone) {
                    pairDialog.dismiss();
                    pairDialog= MakeDzDialog(!dzState);
                    pairPhase = 2;
                }
                break;

            case 2:
                if (dzState == dualzone) {
                    pairDialog.dismiss();
                    pairPhase = 3;
                    pairDialog = MakeDzDialog(false);
                }
                break;

            // Phase 3 has no case, so status packets leave it as it is. The old protocol bonds
            // here, while the new one first asks for the name.
            case 4:
                pairDialog.dismiss();
                if (newProtocol) {
                    sendData("getname");
                    pairPhase = 5;
                }
                else {
                    myprefs.setBonded();
                }
                break;

            case 5:
                // This repeats on each packet until the name response arrives.
                if (gotname) {
                    changeIxnoraName(true);
                    myprefs.setBonded();
                }
            }
        }
    }


    /** New protocol decoder */
    private RunningStatus currentStatus;		// current object
    private boolean cool12h = false;

    void decodeHome(byte[] data) {
        // Debug is requested again when a status packet arrives with no debug packet since the
        // previous one. gotDebug is cleared below and set again in decodeDebug. It starts true, so
        // the first packet sends nothing.
        if (isDebug && !gotDebug)
            sendData("debugon");

        gotDebug = false;
        newProtocol = true;

        fix22_needed = false;   // turn off the fix for the new protocol
        cool12h = true;

        blPingCount = 0;

        currentStatus.currentTemp = data[3] & 0x7f;
        // The low 5 bits are a fan step, and times 5 gives percent, so step 20 shows 100. The call
        // below divides by 5 again to pass the step back.
        currentStatus.fanSpeed = (data[4] & 0x1f)*5;
        currentStatus.operatingMode = (data[4]>>5) & 0x7;

        // The & 0xf drops the sign bits that >> copies in from a negative byte. The other shifted
        // fields are masked for the same reason.
        int timerHour = (data[5]>>4) & 0xf;
        // Minutes span two bytes. The low 4 bits of data[5] become bits 5..2 and the top 2 bits of
        // data[6] become bits 1..0. With data[5]=0x2B and data[6]=0x5E this gives hour 2, minute
        // 45, second 30.
        int timerMinute = ((data[5]<<2) & 0x3c) | ((data[6]>>6) & 0x3);
        int timerSecond = (data[6]) & 0x3f;

        currentStatus.timerHour = timerHour;
        currentStatus.timerMinute = timerMinute;
        currentStatus.timerSecond = timerSecond;

        currentStatus.customSetpoint = (data[7]) & 0x7f;
        custom_temp = (byte) currentStatus.customSetpoint;
        // Only the app's copy is clamped. currentStatus.customSetpoint keeps the raw device value,
        // and newtemp takes the clamped one.
        if (!isC && custom_temp < 45) custom_temp = 45; // enforce limits depending on C/F setting
        currentStatus.dualzone = (data[7] & 0x80) != 0;

        newtemp = custom_temp;

        currentStatus.alarmHour = data[8] & 0x1f;
        currentStatus.alarmMinute = data[9] & 0x3f;

        timerPacket.alarmHour = (byte) currentStatus.alarmHour;
        timerPacket.alarmMinute = (byte) currentStatus.alarmMinute;
        timerPacket.usedMemory = (byte) ((data[9]>>6)&3);

        // Any nonzero memory bits count as one memory in use.
        currentStatus.alarmMemoryNumber = timerPacket.usedMemory != 0 ? 1 : 0;

        currentStatus.muteFlag = (data[8] & 0x80) != 0 ? 1 : 0;
        // The high timer is an 11-bit value made of the low 3 bits of data[10] and all of
        // data[11]. The top 5 bits of data[10] hold the sequence step.
        debugData.hightimer = makeushort((byte) (data[10]&7), data[11]);
        currentStatus.currentStep = (data[10]>>3)&0x1f;
        ixnoraUtility.setSequenceStep(currentStatus.currentStep);
        ixnoraUtility.setCurrentFanAndHeat(currentStatus.fanSpeed / 5, currentStatus.customSetpoint);

        if (!myprefs.getBonded()) {
            linkIxnora(currentStatus.dualzone);
        }
        else {
            // Each status packet sends at most one request: static parameters first, then the
            // name, until each has arrived.
            armCommsTimer();
            // Display current temp
            renderNormal(false);
            // look for static parameter request, and then name
            if (!gotStatic)
                sendData("getstatic");
            else if (!gotname)
                sendData("getname");
            // print dual zone status
            if (justConnected) {
                // Bit 7 of data[7] is the dual-zone flag also stored above.
                String heatMode = (data[7] & 0x80) != 0 ? "Low power" : "High power";
                Toast.makeText(context, new String("Dual Zone: " + heatMode), Toast.LENGTH_LONG)
                        .show();
                justConnected =false;
                // Clearing gotname makes a later status packet ask for the name again.
                gotname = false;
            }
        }
    }

    /**
     * Render hours/mins
     */
    String renderTime(int hour, int min) {
        // -1 marks a clock with no value.
        if (hour == -1)
            return "INVALID";

        String suffix="AM";
        // Only hours 13 to 23 are shifted, so (14, 5) gives "02:05 PM". Locale.ROOT keeps the
        // digits ASCII.
        if (hour >= 13) {
            hour -= 12;
            suffix = "PM";
        }
        return String.format(Locale.ROOT, "%02d:%02d %s", hour, min, suffix);
    }

    void decodeDebug(byte[] data) {
        if (!isDebug) {
            sendData("debugoff");
            Log.d("IxnoRa", "Got debug packet in non-debug mode.  Disabling debug");
        }
        else {
            gotDebug = true;

            // The sum is done in int, so two large readings cannot wrap before halving.
            debugData.act_temp = (byte) ((data[3]+data[4])/2);
            debugData.NTC1 = data[3];
            debugData.NTC2 = data[4];
            debugData.amb_temp = data[5];
            debugData.hose_offset = data[6];
            debugData.temp_actual = (short) makeushort(data[7], data[8]);
            debugData.temp_demand = (short) makeushort(data[9], data[10]);
            debugData.i_error = (short) makeushort(data[11], data[12]);
            debugData.HeatPWM = data[13];
            debugData.ShutdownReason = data[14];
            debugData.fan_actual = (short) makeushort(data[15], data[16]);
            debugData.fan_demand = (short) makeushort(data[17], data[18]);
            debugData.fan_drive = (short) makeushort((byte) 0, data[19]);
            debugData.rt_hour = data[20];
            debugData.rt_min = data[21];

            tv_dbg_Temp.setText("Temp:" + makeTemp(debugData.act_temp));
            tv_dbg_Amb.setText("Amb:" + makeTemp(debugData.amb_temp));
            tv_dbg_PWM.setText("Htr:" + (int) debugData.HeatPWM + "%");
            // fan_drive is shown halved, so 150 reads as 75%.
            tv_dbg_Fdrv.setText("Fan:" + debugData.fan_drive / 2 + "%");
            tv_dbg_Dem.setText("HDem:" + (int) debugData.temp_demand);
            tv_dbg_Act.setText("HAct:" + (int) debugData.temp_actual);
            tv_dbg_Htime.setText("H:" + debugData.hightimer + "s");
            tv_dbg_Int.setText("I:" + (int) debugData.i_error);
            tv_dbg_FDem.setText("FDem:" + (int) debugData.fan_demand);
            tv_dbg_Fact.setText("FAct:" + (int) debugData.fan_actual);
            tv_dbg_Hoff.setText("Hose:" + makeTemp(debugData.hose_offset));
            // The code indexes ShutdownModes directly, so it must be 0 to 6. Any other value
            // throws.
            tv_dbg_SDown.setText("SD:" + ShutdownModes[debugData.ShutdownReason]);

            tv_dbg_rtc.setText("R:" + renderTime(debugData.rt_hour, debugData.rt_min));

            if (debugData.fan_actual==0)
                tv_dbg_FSpeed.setText("Fan:ERR");
            else if (debugData.fan_actual==2000)
                tv_dbg_FSpeed.setText("Fan:STOP");
            else {
                // Values 0 and 2000 are handled first, so the division never sees zero. For
                // example, 200 gives 2400 RPM.
                tv_dbg_FSpeed.setText("Fan:" + 480000/debugData.fan_actual + " RPM");
            }

            int delta = (debugData.NTC1 - debugData.NTC2);
            if (delta < 0)
                delta = -delta;
            // This shows the absolute difference between the two NTC readings.
            tv_dbg_Delta.setText("Delta:" + makeTemp( (byte) delta ));
        }
    }

    /** Debug packet decoder for the original protocol */
    void checkDebug(byte[] data) {
        // An old-protocol debug frame is 22 bytes, with type 5 first and 0x0A last.
        if (data.length == 22 && data[0] == 5 && data[21] == 0x0A) {
            if (!isDebug) {
                // Outside debug mode the frame is not decoded. Command 9 is sent instead, as
                // logged below.
                packet.command = 9;
                packet.model = 0;
                sendData("command");
                System.out.println("Got debug packet in non-debug mode.  Disabling debug");
            }
            else {
                gotDebug = true;

                debugData.act_temp = (byte) ((data[1]+data[2])/2);
                debugData.NTC1 = data[1];
                debugData.NTC2 = data[2];
                debugData.amb_temp = data[3];
                debugData.temp_actual = (short) makeushort(data[4], data[5]);
                debugData.temp_demand = (short) makeushort(data[6], data[7]);
                debugData.HeatPWM = data[8];
                debugData.i_error = (short) makeushort(data[9], data[10]);
                debugData.hose_offset = data[11];
                debugData.fan_actual = (short) makeushort(data[12], data[13]);
                debugData.fan_demand = (short) makeushort(data[14], data[15]);
                debugData.fan_drive = (short) makeushort((byte) 0, data[16]);
                debugData.hightimer = (short) makeushort(data[17], data[18]);
                dbg_version = data[19];
                dbg_buildflags = data[20];

                tv_dbg_Temp.setText("Temp:" + makeTemp(debugData.act_temp));
                tv_dbg_Amb.setText("Amb:" + makeTemp(debugData.amb_temp));
                tv_dbg_PWM.setText("Htr:" + (int) debugData.HeatPWM + "%");
                tv_dbg_Fdrv.setText("Fan:" + debugData.fan_drive / 2 + "%");
                tv_dbg_Dem.setText("HDem:" + (int) debugData.temp_demand);
                tv_dbg_Act.setText("HAct:" + (int) debugData.temp_actual);
                tv_dbg_Htime.setText("H:" + debugData.hightimer + "s");
                tv_dbg_Int.setText("I:" + (int) debugData.i_error);
                tv_dbg_rtc.setText("R:ABSENT");
                tv_dbg_FDem.setText("FDem:" + (int) debugData.fan_demand);
                tv_dbg_Fact.setText("FAct:" + (int) debugData.fan_actual);
                tv_dbg_Hoff.setText("Hose:" + makeTemp(debugData.hose_offset));
                // This frame carries no shutdown code, so the one from the last status frame is
                // shown.
                tv_dbg_SDown.setText("SD:" + ShutdownModes[ShutdownReason]);

                if (debugData.fan_actual==0)
                    tv_dbg_FSpeed.setText("Fan:ERR");
                else if (debugData.fan_actual==2000)
                    tv_dbg_FSpeed.setText("Fan:STOP");
                else {
                    tv_dbg_FSpeed.setText("Fan:" + 480000/debugData.fan_actual + " RPM");
                }

                int delta = (debugData.NTC1 - debugData.NTC2);
                if (delta < 0)
                    delta = -delta;
                tv_dbg_Delta.setText("Delta:" + makeTemp( (byte) delta ));
            }
        }
    }

    /** Check if this is an animal medical packet */
    void checkVetData(byte[] data) {
        // This matches on length and the trailing 0x0A only; the first byte is not checked. On a
        // match the link is dropped and reconnecting is cancelled.
        if (data.length==17 && data[16]==0x0a) {
            inBootloader = false;
            tv_link.setText(getString(R.string.pair_ixnora));
            isConnected = false;
            cancelReconnectTimer();
            shutdownClient();
            new AlertDialog.Builder(this)
                    .setTitle("Incompatible App")
                    .setMessage("This app is not suitable for the IxnoRa animal warmer model you are attempting to connect to.  " +
                            "Please download and install the correct app.")
                    .setNeutralButton("OK", null)
                    .show();
            System.out.println("Got a animal medical packet");
        }
    }

    void decodeParam(byte[] data) {
        // A name response of length 2 carries no name, so it is stored as "Unset".
        if (data[3]==2 && data[1]==2) {
            Log.d("IxnoRa", "Got <null> name response");
            String name = "Unset";
            myprefs.setName(name);
            gotname = true;
            bjName = name;
            tv_link.setText("Paired: " + bjName);
        }

        // Longer responses dispatch on the parameter id in data[3]. Only 2, the name, is handled.
        if (data[1] > 2) {
            switch (data[3]&0xff) {
                case 2: /** Name response */
                    // The name bytes run from index 4 up to, but not including, the last byte, and
                    // are then trimmed. Decoding uses the platform default charset.
                    String name = (new String(Arrays.copyOfRange(data, 4, data.length -1))).trim();
                    myprefs.setName(name);
                    bjName = name;
                    tv_link.setText("Paired: " + bjName);
                    gotname = true;
                    Log.d("IxnoRa", "Got name response");
                    break;
            }
        }
    }

    void checkData(byte[] data) {
        // An old-protocol status frame is 17 bytes, with type 4 first and 0x0A last. Any other
        // data is ignored here.
        if (data.length == 17 && data[0] == 4 && data[16]==0x0A) {    /* Normal packet */
            inBootloader = false;
            // The old protocol uses the same rule, requesting debug with command 8.
            if (isDebug && !gotDebug) {
                packet.command = 8;
                packet.model = 0;
                sendData("command");
            }

            gotDebug = false;   // for new debug mode

            newProtocol = false;

            ShutdownReason = data[11];

            int timerHour = data[4];    // Hours timer has left
            int timerMinute = data[5];    // Minutes timer has left
            int timerSecond = data[6];    // Seconds timer has left

            currentStatus.timerHour = timerHour;
            currentStatus.timerMinute = timerMinute;
            currentStatus.timerSecond = timerSecond;

            currentStatus.operatingMode = data[1];
            currentStatus.fanSpeed = data[3];
            currentStatus.currentTemp = data[2];
            currentStatus.alarmHour = data[7];
            currentStatus.alarmMinute = data[8];
            currentStatus.alarmMemoryNumber = data[9];
            currentStatus.muteFlag = data[10];
            currentStatus.customSetpoint = data[15];

            // store in debug struct
            debugData.firmware_ver = data[13];
            debugData.build_flags = 1;

            fwver = debugData.firmware_ver;

            currentStatus.dualzone = data[14]==1;

            // The alarm time decoded from data[7] and data[8] is replaced here by a 0:01 or 1:00
            // pair that only reflects alarmOn.
            if (alarmOn) {
                currentStatus.alarmHour = 0;
                currentStatus.alarmMinute = 1;
            }
            else {
                currentStatus.alarmHour = 1;
                currentStatus.alarmMinute = 0;
            }

            custom_temp = (byte) currentStatus.customSetpoint;
            newtemp = custom_temp;

            if (!myprefs.getBonded()) {
                linkIxnora(currentStatus.dualzone);
            }
            else {
                tv_timer.setText(String.format("%d:%02d:%02d", timerHour, timerMinute, timerSecond));
                img1.setImageResource(data[1] == 1 ? R.drawable.bigsun_down_background : R.drawable.bigsun_background);
                img3.setImageResource(data[1] == 2 ? R.drawable.sun_down_background : R.drawable.sun_background);
                img5.setImageResource(data[1] == 3 ? R.drawable.snow_down_background : R.drawable.snow_background);

                int wind = data[3];
                tv_flow.setText(wind + " %");
                currentStatus.currentTemp = data[2];
                tv_temp.setText(renderTemp(currentStatus.currentTemp));

                if (!isDebug) {
                    // data[12] counts used turbo steps out of 150, each 4 seconds long, so 15
                    // steps make a minute. With data[12]=37 there are 113 steps left, which is 7
                    // minutes and 8 steps, shown as "07:32".
                    int remaintime = 150 - (data[12] & 0xFF);
                    // time available is 150 steps of 4 seconds each.
                    int remainmin = remaintime / 15;
                    int remainsecs = (remaintime % 15) * 4;
                    turboHeat.setVisibility(View.VISIBLE);
                    turboTime.setVisibility(View.VISIBLE);
                    turboLabel.setVisibility(View.VISIBLE);
                    turboHeat.setProgress(remaintime);
                    turboTime.setText(String.format("%02d:%02d", remainmin, remainsecs));
                    // Zero means there is no custom setpoint, and the row is hidden. Mode 1 shows
                    // a fixed 86 and mode 3 shows dashes, both greyed. Only other modes count as
                    // having a custom temperature.
                    if (custom_temp == 0) {
                        ll_custtemp.setVisibility(View.INVISIBLE);
                        havecusttemp = false;
                    } else {
                        ll_custtemp.setVisibility(View.VISIBLE);
                        if (data[1] == 1) {
                            tv_custtemp.setText(renderTemp(86));
                            tv_custtemptxt.setTextColor(Color.GRAY);
                            havecusttemp = false;
                        } else if (data[1] == 3) {
                            tv_custtemp.setText("----");
                            tv_custtemptxt.setTextColor(Color.GRAY);
                            havecusttemp = false;
                        } else {
                            tv_custtemp.setText(renderTemp(custom_temp));
                            tv_custtemptxt.setTextColor(Color.WHITE);
                            havecusttemp = true;
                        }
                    }
                }
                int isQuiet = data[10];
                if (isQuiet == 0) {
                    img6.setImageResource(R.drawable.voice_background);
                } else {
                    img6.setImageResource(R.drawable.voice_down_background);
                }

                if (justConnected) {
                    String heatMode = data[14] == 1 ? "Low power" : "High power";
                    Toast.makeText(context, new String("Dual Zone: " + heatMode), Toast.LENGTH_LONG)
                            .show();

                    // Firmware 35 and later get the 12-hour cool extension list. The new protocol
                    // sets this flag unconditionally.
                    cool12h = data[13] >= 35;
                    fwver = data[13];
                    // The workaround applies only to firmware 34 with a nonzero custom setpoint.
                    // Its state is reset once per connection.
                    fix22_needed = data[13] == 34 && data[15] != 0;
                    if (fix22_needed) {
                        fix22_savedtemp = 0;
                        fix22_waitcool = false;
                        fix22_wascool = false;
                    }

                    justConnected = false;
                }

                // This handles firmware 34 while a custom setpoint exists. On entering mode 3 the
                // setpoint is saved and 67 is sent. On leaving mode 3 the saved value is sent
                // back. The restore block must stay ahead of the save block, so one packet cannot
                // restore and save in the same pass.
                if (fix22_needed) {
                    if (!fix22_waitcool) {
                        // if we were previously cooling and now we are not cooling, reset temperature to saved value
                        if (fix22_wascool && data[1] != 3) {
                            newtemp = fix22_savedtemp;
                            sendData("customSetpoint");
                            fix22_wascool = false;
                        }

                        // if we were not previously cooling, and now we are, save the temperature and request a fixed setpoint
                        if (!fix22_wascool && data[1] == 3) {
                            fix22_savedtemp = data[15];
                            newtemp = 67;
                            sendData("customSetpoint");
                            fix22_wascool = true;
                        }
                    }
                    else {
                        // While waiting, entering mode 3 only marks cooling as seen and sends
                        // nothing.
                        if (data[1] == 3) {
                            fix22_waitcool = false;
                            fix22_wascool = true;
                        }
                    }
                }
            }
        }
    }

    private Timer timer;

    /**
     * Starts a timer that repeats a command every 200 ms
     */
    private void startTimer(final int type) {

        // Each call replaces the field, so call cancelTimer first. An earlier timer left running
        // could no longer be cancelled.
        timer = new Timer();
        // Create a new task.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if(type == 0) {
                    packet.command = 5;
                    packet.model = 1;
                    sendData("command");
                }
                else {
                    packet.command = 4;
                    packet.model = 1;
                    sendData("command");
                }
            }

        };

        // The first send is immediate, then one follows every 200 ms on the Timer's own thread
        // rather than the UI thread. Type 0 sends command 5 and any other type sends command 4.
        timer.schedule(task, 0, 200);
    }

    /**
     * Cancels the repeat timer
     */
    private void cancelTimer() {
        // A cancelled Timer cannot be reused, so startTimer creates a new one.
        if (timer != null) {
            timer.cancel();
        }
    }

    /** custom drop down values */
    private String extendValues[];
    /** app has custom temperature set */
    private boolean havecusttemp=false;


    /** Fills the extend-time drop down values; returns the highest index */
    private int setExtendValues() {
        int maxval = 0;

        // Modes other than 1 to 4 leave extendValues unchanged and return -1.
        switch (currentStatus.operatingMode) {
            case 1:
                maxval = 6;
                extendValues = new String[maxval];
                // The entries run from "5 min" to "10 min".
                for (int i=0;i<maxval;i++)
                    extendValues[i] = String.format("%d min", i+5);
                break;

            case 2:
                int maxextend = (fwver >= 34 && custom_temp != 0)?
                        getMaxRunTime(currentStatus.fanSpeed, currentStatus.customSetpoint) : 1;
                // There are three 20-minute steps per hour: i=0 is "0h 20m", i=2 is "1h 00m" and
                // i=3 is "1h 20m". Without firmware 34 or later and a custom setpoint, the list
                // stops at 1 hour.
                maxval = maxextend * 3;

                extendValues = new String[maxval];
                // 3 times in 60 minutes
                for (int i=0;i<maxval;i++) {
                    switch(i%3) {
                        case 0:
                            extendValues[i] = String.format("%dh 20m",(i+1)/3);
                            break;
                        case 1:
                            extendValues[i] = String.format("%dh 40m",(i+1)/3);
                            break;
                        case 2:
                            extendValues[i] = String.format("%dh 00m",(i+1)/3);
                            break;
                    }
                }
                break;

            case 3:
            case 4:
                // These are half-hour steps: i=0 is "0h 30m" and i=1 is "1h 00m". With 24 entries
                // the list reaches 12h, and with 16 it reaches 8h.
                maxval = cool12h ? 24 : 16;
                extendValues = new String[maxval];
                // 2 times in 60 minutes
                for (int i=0;i<maxval;i++) {
                    if (i%2==1)
                        extendValues[i] = String.format("%dh 00m",(i+1)/2);
                    else
                        extendValues[i] = String.format("%dh 30m",(i+1)/2);
                }
                break;
        }
        return maxval - 1;
    }
}
