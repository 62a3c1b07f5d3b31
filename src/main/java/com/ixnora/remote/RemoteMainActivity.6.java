package com.ixnora.remote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import com.ixnora.remote.entity.DebugPacket;
import com.ixnora.remote.entity.RunningStatus;
import com.ixnora.remote.entity.ScenePacket;
import com.ixnora.remote.entity.TimerPacket;
import com.ixnora.remote.parent.AActivity;
import com.ixnora.util.Alarm;
import com.ixnora.util.DbHelper;
import java.util.Calendar;
import java.util.Locale;

/**
 * This activity is the main remote screen. Each dialog is built once on first use and then
 * refreshed from the latest status on every opening.
 */
@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
public class RemoteMainActivity extends AActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {
    private Dialog alarmDialog;
    boolean alarmOn;
    private Button btn_fwok;
    private DbHelper dbHelper;
    private int dbg_buildflags;
    private int dbg_version;
    private Dialog dialog;
    private Dialog extendDialog;
    private NumberPicker extendPicker;
    private String[] extendValues;
    private Button extend_ok;
    private int flashid;
    private Dialog infoDialog;
    int memory_time;
    private Dialog settingsDialog;
    private TimePicker timePicker;

    private TextView tv_info_broke;
    private TextView tv_info_fwtype;
    private TextView tv_info_line;
    private TextView tv_info_motor;
    private TextView tv_info_user;
    private TextView tv_info_version;

    private ScenePacket scenePacket;
    private String bjName;
    private boolean sequenceMode;


    private Button btn_m1;
    private Button btn_m2;
    private Button btn_m3;
    private Button btn_cancel;
    private Intent alermService;

    private DebugPacket debugData;
    private TextView tv_atimer;
    private RunningStatus currentStatus;
    private TimerPacket timerPacket;
    // When set, fix22_savedtemp is restored as the mode 3 setpoint before a memory save.
    private boolean fix22_needed = false;
    private int fix22_savedtemp = 0;
    // This selects whether alarms and memories are kept on the device through packets, or locally
    // through Alarm and DbHelper.
    private boolean newProtocol = false;
    Boolean isConnected = false;
    Button btn_mt1 = null;
    Button btn_mt2 = null;
    Button btn_mt3 = null;


    // spos is the picker index from the extend dialog, and its time meaning depends on the current
    // operating mode.
    private void sendExtendPacket(int spos) {
        scenePacket.model = (byte) currentStatus.operatingMode;
        scenePacket.wind = (byte) currentStatus.fanSpeed;
        scenePacket.alermHour = (byte) currentStatus.alarmHour;
        scenePacket.alermMinute = (byte) currentStatus.alarmMinute;
        scenePacket.isALerm = (byte) currentStatus.alarmMemoryNumber;
        scenePacket.isQuiet = (byte) currentStatus.muteFlag;
        // The timer fields are zeroed first, so each mode only has to set the fields it uses.
        scenePacket.timerHour = (byte) 0;
        scenePacket.timerMinute = (byte) 0;
        scenePacket.timerSecond = (byte) 0;
        switch (currentStatus.operatingMode) {
            case 1:
                // Index 0 sends 5 minutes, and each step adds one minute.
                scenePacket.timerMinute = (byte) (spos + 5);
                break;
            case 2:
                // In this mode the picker steps in 20-minute units starting at 20 minutes. Index 0
                // gives 0h20, and index 2 gives (3/3)=1h with (3%3)*20=0 minutes.
                scenePacket.timerHour = (byte) ((spos + 1) / 3);
                scenePacket.timerMinute = (byte) (((spos + 1) % 3) * 20);
                break;
            case 3:
            case 4:
                // In modes 3 and 4 the picker steps in 30-minute units starting at 30 minutes.
                // Index 0 gives 0h30, and index 1 gives 1h00.
                scenePacket.timerHour = (byte) ((spos + 1) / 2);
                scenePacket.timerMinute = (byte) (((spos + 1) % 2) * 30);
                break;
            default:
                // In any other mode, model 0 is sent along with a zero timer.
                scenePacket.model = (byte) 0;
                break;
        }
        sendData("scene");
    }

    private void showExtendDialog() {
        if (this.extendDialog == null) {
            this.extendDialog = new Dialog(this.context, R.style.dialog_holo);
            this.extendDialog.setCanceledOnTouchOutside(false);
            this.extendDialog.setContentView(R.layout.time_picker);
            this.extendPicker = (NumberPicker) this.extendDialog.findViewById(R.id.numberPicker1);
            this.extendPicker.setDescendantFocusability(393216);
            this.extendPicker.setMinValue(0);
            this.extend_ok = (Button) this.extendDialog.findViewById(R.id.btn_ok);
            this.extend_ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RemoteMainActivity.this.sendExtendPacket(RemoteMainActivity.this.extendPicker.getValue());
                    RemoteMainActivity.this.extendDialog.dismiss();
                }
            });
        }
        int no = setExtendValues();
        // The value is reset to 0 before the displayed values are swapped, so the current value
        // always indexes inside the new array.
        this.extendPicker.setValue(0);
        this.extendPicker.setDisplayedValues(this.extendValues);
        // The picker shows indices 0..no, so extendValues needs at least no+1 entries.
        this.extendPicker.setMaxValue(no);
        // This is set after setMaxValue because changing the range recomputes the wrap setting.
        this.extendPicker.setWrapSelectorWheel(false);
        this.extendPicker.setValue(0);
        this.extendDialog.show();
    }

    private void showSettingsDialog() {

        if (this.settingsDialog == null) {
            this.settingsDialog = new Dialog(this.context, R.style.dialog1);
            this.settingsDialog.setCanceledOnTouchOutside(false);
            this.settingsDialog.setContentView(R.layout.pref_dialog);
            ((TextView) this.settingsDialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RemoteMainActivity.this.settingsDialog.dismiss();
                    // The dialog is dropped on OK, so the next open builds it again with fresh
                    // views and listeners.
                    RemoteMainActivity.this.settingsDialog = null;
                }
            });

            ((TextView) this.settingsDialog.findViewById(R.id.btn_rename)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!RemoteMainActivity.this.isConnected){
                        Toast.makeText(RemoteMainActivity.this.context,"Not connected",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // proceed if firmware supports this option
                    if (RemoteMainActivity.this.debugData.firmware_ver < 48){
                        Toast.makeText(RemoteMainActivity.this.context,"Not supported",Toast.LENGTH_SHORT).show();
                    }else{
                        // change the name of IxnoRa
                        changeIxnoraName(false);
                    }
                }
            });

            ((TextView) this.settingsDialog.findViewById(R.id.btn_reflash)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!RemoteMainActivity.this.isConnected){
                        Toast.makeText(RemoteMainActivity.this.context,"Not connected",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // proceed if firmware supports this option
                    if (RemoteMainActivity.this.debugData.firmware_ver < 48){
                        Toast.makeText(RemoteMainActivity.this.context,"Not supported",Toast.LENGTH_SHORT).show();
                    }else if (RemoteMainActivity.this.flashid==0){
                        // user can't reflash SKUs not embedded
                        Toast.makeText(RemoteMainActivity.this.context,"No embedded update for this SKU",Toast.LENGTH_SHORT).show();
                    }else if(RemoteMainActivity.this.debugData.firmware_ver == 0x33){
                        // this firmware version gets the second warning type
                        displayFlashWarning(2,flashid);
                    }else {
                        displayFlashWarning(1,flashid);
                    }
                }
            });
        }

        String versionName = "";
        try {
            PackageManager manager = this.context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            Log.e("IxnoRa","Error getting version");
        }

        // Firmware versions are nibble-coded. For example, 0x33 (51) is shown below as V3.3.
        Boolean ver2 = (debugData.firmware_ver >= 0x30) && sequenceMode;
        String bjname = "6002NA";
        // flashid stays 0 unless the build flags below pick an image. This covers firmware at
        // version 0x23 or older, which reports no SKU bits. The reflash button relies on 0 meaning
        // no embedded update.
        flashid=0;
        // the build flags select the SKU name and the matching embedded update image

        if (dbg_version > 0x23) {
            // Bits 1 and 2 of build_flags select the SKU, so the four cases cover every value.
            switch(debugData.build_flags & 0x6){
                case 0:
                    bjname="6002NA";
                    flashid= R.raw.sku6002;
                    break;
                case 2:
                    bjname="7002xx";
                    flashid=R.raw.sku7002;
                    break;
                case 4:
                    bjname="1222NA";
                    flashid=R.raw.sku1222;
                    break;
                case 6:
                    bjname="2222xx";
                    flashid=R.raw.sku2222;
                    break;
            }
        }
        // The -V2 suffix requires firmware 0x30 or newer and sequence mode.
        if(ver2) bjname += "-V2";


        String fwtype = "Standard release";
        // A clear bit 0 marks a debug build.
        if ((debugData.build_flags & 1) == 0) fwtype = "Debug build";
        // This is checked last so that bit 7 overrides both release and debug labels.
        if (( debugData.build_flags & 0x80) != 0 ) fwtype = "Test only - DO NOT USE";

        if(isConnected) {
            ((TextView) this.settingsDialog.findViewById(R.id.val_bjver)).setText(ver2 ? "V2" : "V1");
            ((TextView) this.settingsDialog.findViewById(R.id.val_fwver)).setText(String.format("V%d.%d", debugData.firmware_ver / 16, debugData.firmware_ver % 16));
            ((TextView) this.settingsDialog.findViewById(R.id.val_fwtype)).setText(fwtype);
            ((TextView) this.settingsDialog.findViewById(R.id.val_SKU)).setText(bjname);
            // Firmware older than 0x30 cannot store a name, the same limit as 48 in the rename
            // button.
            if(debugData.firmware_ver <0x30) {
                ((TextView) this.settingsDialog.findViewById(R.id.val_name)).setText("Naming not supported");
            }else{
                ((TextView) this.settingsDialog.findViewById(R.id.val_name)).setText(bjName);
            }
            ((TextView) this.settingsDialog.findViewById(R.id.val_updver)).setText(getUpdateVer(flashid));
        }else{
            ((TextView) this.settingsDialog.findViewById(R.id.val_updver)).setText("N/A");
            ((TextView) this.settingsDialog.findViewById(R.id.prefs_bjinfo)).setText("IxnoRa not connected");
        }

        ((TextView) this.settingsDialog.findViewById(R.id.val_appver)).setText("V" + versionName);
        this.settingsDialog.show();
    }

    private void showDialog() {

        if (this.dialog == null) {
            this.dialog = new Dialog(this.context, R.style.dialog1);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.setContentView(R.layout.dialog_control);
            this.btn_m1 = (Button) this.dialog.findViewById(R.id.btn_m1);
            this.btn_m2 = (Button) this.dialog.findViewById(R.id.btn_m2);
            this.btn_m3 = (Button) this.dialog.findViewById(R.id.btn_m3);
            this.btn_cancel = (Button) this.dialog.findViewById(R.id.tv_air_temp);

            // restore the saved setpoint before it can be stored to memory
            if( fix22_needed ){
                if(this.currentStatus.operatingMode == 3){
                    this.currentStatus.customSetpoint = fix22_savedtemp;
                }
            }

            this.btn_m1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With the new protocol the memory slot is sent to the device. Otherwise the
                    // status is stored locally under recordId 1 to 3.
                    if (newProtocol){
                        timerPacket.usedMemory = (byte)1;
                        sendData("savemem");
                    }else{
                        currentStatus.recordId = 1;
                        RemoteMainActivity.this.dbHelper.saveDevice(currentStatus);
                    }
                    RemoteMainActivity.this.dialog.dismiss();

                }
            });

            this.btn_m2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (newProtocol){
                        timerPacket.usedMemory = (byte)2;
                        sendData("savemem");
                    }else {
                        currentStatus.recordId = 2;
                        RemoteMainActivity.this.dbHelper.saveDevice(currentStatus);
                    }
                    RemoteMainActivity.this.dialog.dismiss();

                }
            });

            this.btn_m3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (newProtocol){
                        timerPacket.usedMemory = (byte)3;
                        sendData("savemem");
                    }else {
                        currentStatus.recordId = 3;
                        RemoteMainActivity.this.dbHelper.saveDevice(currentStatus);
                    }
                    RemoteMainActivity.this.dialog.dismiss();

                }
            });

            this.btn_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RemoteMainActivity.this.dialog.dismiss();

                }
            });
        }
        this.dialog.show();

    }

    void setTimer(){
        int h,m;
        if( newProtocol ){
            h = timerPacket.alarmHour;
            m = timerPacket.alarmMinute;
        }else{
            h = Alarm.getInstance().hour;
            m = Alarm.getInstance().minute;
        }
        String am = "AM";
        // The 24-hour time is converted for display. Hour 12 stays "12 PM" and 13 becomes "01 PM",
        // while hour 0 is shown as "00 AM".
        if(h>=12){
            am = "PM";
        }
        if(h>=13){
            h = h-12;
        }
        tv_atimer.setText(String.format("%02d:%02d %s",h,m,am));
    }

    private void showInfoDialog(){
        if(this.infoDialog==null){
            this.infoDialog = new Dialog(this.context, R.style.dialog1);
            this.infoDialog.setCanceledOnTouchOutside(false);
            this.infoDialog.setContentView(R.layout.firmware_info);
            this.btn_fwok = (Button) this.infoDialog.findViewById(R.id.btn_fwok);
            this.btn_fwok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RemoteMainActivity.this.infoDialog.dismiss();
                }
            });

            tv_info_version = (TextView) this.infoDialog.findViewById(R.id.fwinfo_fwver);
            tv_info_fwtype= (TextView) this.infoDialog.findViewById(R.id.fwinfo_fwtype);
            tv_info_line = (TextView) this.infoDialog.findViewById(R.id.fwinfo_fwline);
            tv_info_user = (TextView) this.infoDialog.findViewById(R.id.fwinfo_fwuse);
            tv_info_motor = (TextView) this.infoDialog.findViewById(R.id.fwinfo_fwmotor);
            tv_info_broke = (TextView) this.infoDialog.findViewById(R.id.fwinfo_fwbroke);
        }
        tv_info_version.setText(String.format("V%d.%d",dbg_version / 16,dbg_version%16));
        // Firmware older than 0x24 reports no build flags, so every field shows a dash.
        if(dbg_version < 0x24){
            tv_info_fwtype.setText("-");
            tv_info_line.setText("-");
            tv_info_user.setText("-");
            tv_info_motor.setText("-");
            tv_info_broke.setText("-");
        }else {
            // Every branch sets its color explicitly because the text views are reused across
            // openings and would otherwise keep the previous color.
            if ((dbg_buildflags & 0x1) != 0) {
                tv_info_fwtype.setText("Release");
                tv_info_fwtype.setTextColor(Color.WHITE);
            } else {
                tv_info_fwtype.setText("Debug");
                tv_info_fwtype.setTextColor(Color.YELLOW);
            }
            // Bit 1 is line voltage, bit 2 user type and bit 3 motor type. Bit 7 marks broken
            // firmware.
            tv_info_line.setText((dbg_buildflags & 0x2) != 0 ? "220V" : "120V");
            if ((dbg_buildflags & 0x4) != 0) {
                tv_info_user.setText("Veterinary");
                tv_info_user.setTextColor(Color.YELLOW);
            } else {
                tv_info_user.setText("Domestic");
                tv_info_user.setTextColor(Color.WHITE);
            }
            tv_info_motor.setText((dbg_buildflags & 0x8) != 0 ? "3 pole (ZhaoLi)" : "4 pole (Eco)");

            if ((dbg_buildflags & 0x80) != 0) {
                tv_info_broke.setText("BROKEN FIRMWARE!");
                tv_info_broke.setTextColor(Color.RED);
            } else {
                tv_info_broke.setText("No");
                tv_info_broke.setTextColor(Color.WHITE);
            }
        }
        this.infoDialog.show();

    }

    private void showAlarmDialog() {

        if (this.alarmDialog == null) {
            this.alarmDialog = new Dialog(this.context, R.style.dialog1);
            this.alarmDialog.setCanceledOnTouchOutside(false);
            this.alarmDialog.setContentView(R.layout.dialog_timer);
            this.timePicker = (TimePicker) this.alarmDialog.findViewById(R.id.timePicker);
            this.timePicker.setDescendantFocusability(393216);
            this.timePicker.setIs24HourView(false);
            this.btn_mt1 = (Button) this.alarmDialog.findViewById(R.id.alerm_m1);
            this.btn_mt2 = (Button) this.alarmDialog.findViewById(R.id.alerm_m2);
            this.btn_mt3 = (Button) this.alarmDialog.findViewById(R.id.alerm_m3);

            this.btn_mt1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (newProtocol){
                        // The hour (0..23) and minute (0..59) fit in a byte, and usedMemory
                        // selects slot 1 to 3.
                        timerPacket.alarmHour = (byte) (timePicker.getCurrentHour() & 0xff);
                        timerPacket.alarmMinute = (byte) (timePicker.getCurrentMinute() & 0xff);
                        timerPacket.usedMemory = 1;
                        setTimer();
                        sendData("setalarm");
                    }
                    else {

                        Alarm.getInstance().hour = RemoteMainActivity.this.timePicker.getCurrentHour();
                        Alarm.getInstance().minute = RemoteMainActivity.this.timePicker.getCurrentMinute();
                        alarmOn = true;
                        memory_time = 1;
                        setTimer();
                        // An existing timer service is unbound before a new one is started, so
                        // only one stays bound.
                        if (RemoteMainActivity.this.alermService != null) {
                            unbindService(RemoteMainActivity.this.mServiceConnection);
                        }
                        RemoteMainActivity.this.startTimerService();
                    }

                    RemoteMainActivity.this.alarmDialog.dismiss();
                }
            });

            this.btn_mt2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (newProtocol){
                        timerPacket.alarmHour = (byte) (timePicker.getCurrentHour() & 0xff);
                        timerPacket.alarmMinute = (byte) (timePicker.getCurrentMinute() & 0xff);
                        timerPacket.usedMemory = 2;
                        setTimer();
                        sendData("setalarm");
                    }
                    else {
                        Alarm.getInstance().hour = RemoteMainActivity.this.timePicker.getCurrentHour();
                        Alarm.getInstance().minute = RemoteMainActivity.this.timePicker.getCurrentMinute();
                        alarmOn = true;
                        memory_time = 2;
                        setTimer();
                        if (RemoteMainActivity.this.alermService != null) {
                            unbindService(RemoteMainActivity.this.mServiceConnection);
                        }
                        RemoteMainActivity.this.startTimerService();
                    }
                    RemoteMainActivity.this.alarmDialog.dismiss();
                }
            });

            this.btn_mt3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (newProtocol){
                        timerPacket.alarmHour = (byte) (timePicker.getCurrentHour() & 0xff);
                        timerPacket.alarmMinute = (byte) (timePicker.getCurrentMinute() & 0xff);
                        timerPacket.usedMemory = 3;
                        setTimer();
                        sendData("setalarm");
                    }
                    else {
                        Alarm.getInstance().hour = RemoteMainActivity.this.timePicker.getCurrentHour();
                        Alarm.getInstance().minute = RemoteMainActivity.this.timePicker.getCurrentMinute();
                        RemoteMainActivity.this.alarmOn = true;
                        memory_time = 3;
                        setTimer();
                        if (RemoteMainActivity.this.alermService != null) {
                            unbindService(RemoteMainActivity.this.mServiceConnection);
                        }
                        RemoteMainActivity.this.startTimerService();
                    }
                    RemoteMainActivity.this.alarmDialog.dismiss();
                }
            });

            Button cancel = (Button) this.alarmDialog.findViewById(R.id.alerm_btn_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RemoteMainActivity.this.tv_atimer.setText("OFF");
                    if(newProtocol){
                        // usedMemory 0 tells the device no alarm is set.
                        timerPacket.usedMemory = 0;
                        sendData("setalarm");
                    }else {
                        // The picker time is still kept in the old protocol, but alarmOn is
                        // cleared.
                        Alarm.getInstance().hour = RemoteMainActivity.this.timePicker.getCurrentHour();
                        Alarm.getInstance().minute = RemoteMainActivity.this.timePicker.getCurrentMinute();
                        if (Alarm.getInstance().hour >= 12) {
                            Alarm.getInstance().am = "PM";
                        } else {
                            Alarm.getInstance().am = "AM";
                        }
                        RemoteMainActivity.this.alarmOn = false;
                    }
                    RemoteMainActivity.this.alarmDialog.dismiss();
                }
            });
        }

        if(newProtocol ){
            // Locale.ROOT fixes the calendar type only, while the time zone is still the device
            // default.
            Calendar googleCal = Calendar.getInstance(Locale.ROOT);
            // with no alarm stored, start the picker at the current time
            if ((timerPacket.alarmHour == 0 && timerPacket.alarmMinute == 0) || !newProtocol) {
                timePicker.setCurrentHour(googleCal.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(googleCal.get(Calendar.MINUTE));
            } else {
                timePicker.setCurrentHour((int) timerPacket.alarmHour);
                timePicker.setCurrentMinute((int) timerPacket.alarmMinute);
            }
        }
        this.alarmDialog.show();
        if (this.btn_mt1 != null && this.btn_mt2 != null && this.btn_mt3 != null) {
            int memno=0;
            // The slot in use is highlighted, and memno 0 leaves all three buttons unhighlighted.
            if(newProtocol){
                memno=timerPacket.usedMemory;
            }else{
                memno=memory_time;
            }

            this.btn_mt1.setBackgroundResource(memno == 1 ? R.drawable.dialog_btn_bg1 : R.drawable.dialog_btn_bg);
            this.btn_mt2.setBackgroundResource(memno == 2 ? R.drawable.dialog_btn_bg1 : R.drawable.dialog_btn_bg);
            this.btn_mt3.setBackgroundResource(memno == 3 ? R.drawable.dialog_btn_bg1 : R.drawable.dialog_btn_bg);
        }

    }


    // This reads a 4-bit run-time value for the given fan and temperature from runtime_table.
    private int getMaxRunTime(int fan,int temp){
        int rv=0;
        // Temperatures below 60 are clamped so the column index never goes negative. There is no
        // upper clamp, so temp must stay within the columns of runtime_table.
        if( temp < 60 )temp=60;
        // each table byte packs two temperatures: odd in the low nibble, even in the high nibble
        if((temp % 2) != 0){
            // The row is fan/5 - 1, so fan must be a positive multiple of 5: fan 5 reads row 0 and
            // fan 10 reads row 1. Temperatures 60 and 61 share column 0, with 61 in the low nibble
            // and 60 in the high nibble. Temperature 62 reads the high nibble of column 1.
            rv = runtime_table[fan/5 - 1][(temp-60) / 2] & 0xf;
        }else{
            // The mask after the shift is needed because a table byte of 0x80 or above
            // sign-extends when widened to int. Without the mask, the high bits would turn the
            // result negative. The result is always in 0..15.
            rv = (runtime_table[fan/5 - 1][(temp-60) / 2] >> 4) &0xf;
        }
        return rv;
    }

}
