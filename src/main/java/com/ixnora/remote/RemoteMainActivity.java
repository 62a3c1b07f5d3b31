/*
 * Runs a Bluetooth remote for an IxnoRa unit: it pairs and connects an RFCOMM socket, turns taps
 * into command packets, decodes returning status packets into currentStatus and the views, and
 * rewrites the unit's firmware through its bootloader. A connect runs from onResume or MSG_BOND_OK
 * through connectThread to MSG_CONNECT_SUCCESS, which starts readThread. Each chunk read comes
 * back as MSG_READ_DATA and is routed by its first byte to a decoder. Sends go from sendData
 * through fixChecksumAndSend to sendMessageHandle, in the format newProtocol selects, and the
 * decoders set newProtocol. Threads and timers share socket, isConnected, isConnecting and
 * flashstate, and post their results to LinkDetectedHandler.
 */
package com.ixnora.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector.OnGestureListener;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewAnimator;
import com.ixnora.remote.adapter.SequenceStepAdapter;
import com.ixnora.remote.entity.ButtonDataPacket;
import com.ixnora.remote.entity.DebugPacket;
import com.ixnora.remote.entity.RunningStatus;
import com.ixnora.remote.entity.ScenePacket;
import com.ixnora.remote.entity.SequenceStep;
import com.ixnora.remote.entity.TimerPacket;
import com.ixnora.remote.mycustom.MyImageView;
import com.ixnora.remote.parent.AActivity;
import com.ixnora.service.AlarmService;
import com.ixnora.util.Alarm;
import com.ixnora.util.DbHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The activity handles clicks, touches and gestures for its own views, so onClick, onTouch and the
 * OnGestureListener callbacks below are the entry points for most user input. The help pages reach
 * onFling through mDetector.
 */
@SuppressLint({"ClickableViewAccessibility", "NewApi"})
public class RemoteMainActivity extends AActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {

    // MAC of the chosen unit. onResume re-reads it from StoredPrefs and connectThread uses it to
    // look up the device. The MSG_CONNECT_SUCCESS case splits it on ':' and needs at least two
    // parts, so by then it must be a full colon-separated address.
    public String bluetoothAddress;
    // Persistent store for the MAC, the unit's name and the bonded flag. It is built in onCreate
    // before any of them are read, and reloaded in onResume.
    private StoredPrefs myprefs = null;

    private static final String TAG = "IxnoRa";
    // Memory buttons of the alarm dialog. They stay null until showAlarmDialog first builds that
    // dialog, which is why it checks them before highlighting one.
    Button btn_mt1 = null;
    Button btn_mt2 = null;
    Button btn_mt3 = null;

    // Message codes for LinkDetectedHandler. MSG_CONNECT_BREAK and MSG_WRITE_EXCEPTION both equal
    // -2, so a failed write posted by sendMessageHandle is handled by the MSG_CONNECT_BREAK case.
    // The switch cannot tell the two apart.
    public static final int MSG_BOND_OK = 21;
    public static final int MSG_BOND_FAIL = 20;
    public static final int MSG_RESTART_CLIENT = 100;
    public static final int MSG_CONNECT_CLIENT = 15;
    public static final int MSG_DEBUG_MSG = 0;
    public static final int MSG_CONNECT_SUCCESS = 1;
    public static final int MSG_CONNECT_BREAK = -2;
    public static final int MSG_READ_DATA = 4;
    public static final int MSG_WRITE_EXCEPTION = -2;

    // Whether the socket may be written; sendMessageHandle drops data while it is false. The UI
    // thread, connectThread and the teardown thread in shutdownClient all write it. It is a boxed
    // Boolean, so comparisons such as isConnected == true unbox it.
    Boolean isConnected = false;
    // True while connectThread is blocked in socket.connect and while the teardown thread of
    // shutdownClient runs. The reconnect and dead-link timer tasks start a new connect only while
    // it is false.
    boolean isConnecting = false;

    // Created in onCreate on the main thread. Messages posted by readThread, connectThread, the
    // timers, the pairing receiver and AlarmService, which is handed this handler on bind, are all
    // handled on the UI thread.
    private Handler LinkDetectedHandler;
    private Intent myIntent;
    // Read by onPause to decide whether to keep the link; onCreate and onResume reset it to false.
    private boolean stayConnected;
    // Settings dialog, or null after its OK button has closed it. The flasher thread dismisses it
    // when an update ends.
    private Dialog settingsDialog;

    // Unit name shown as "Paired: name" and sent by sendData("setname"). init sets "Unset", and
    // decodeParam replaces it with the name the unit reports.
    private String bjName;
    private GestureDetectorCompat mDetector;
    // Help page pager. It is non-null only while the help dialog is open, which is why
    // updateHelpPage checks it on every fling.
    private ViewAnimator vf;
    private TextView tv_temp, tv_flow, tv_timer, tv_timelabel;
    private TextView tv_m1, tv_m2, tv_m3, tv_link, tv_info_motor, tv_info_broke, tv_info_fwtype;

    private TextView tv_save, tv_info_version, tv_info_line, tv_info_user;

    TextView tv_dbg_Temp, tv_dbg_Amb, tv_dbg_PWM, tv_dbg_Dem, tv_dbg_Act, tv_dbg_Hoff, tv_dbg_Delta, tv_dbg_Htime, tv_dbg_Int, tv_dbg_rtc;
    TextView tv_dbg_FDem, tv_dbg_Fact, tv_dbg_Fdrv, tv_dbg_FSpeed, tv_dbg_SDown;

    // The eight control buttons. onClick maps img1 to img6 to button command codes 1, 5, 2, 4, 3
    // and 6, and renderNormal swaps their images to show the reported mode and mute state.
    private MyImageView img1, img2, img3, img4, img5, img6, img7, img8;
    private ImageView img_sun;
    private Button btn_m1, btn_m2, btn_m3, btn_cancel, pn, btn_fwok;

    // Firmware version compared with debugData.firmware_ver. A match suppresses the update prompt
    // in decodeStatic and selects warning text type 2 for the reflash button in the settings.
    public static final int embeddedUpdate = 51;

    // Page types carried in byte 2 of a checked new-format packet; checkNewFormat dispatches on
    // them.
    public static final int PPAGE_STATIC = 1;
    public static final int PPAGE_HOME = 2;
    public static final int PPAGE_VET = 3;
    public static final int PPAGE_DEBUG = 4;
    public static final int PPAGE_PARAM = 5;
    // Set by decodeParam when the unit answers the name request. decodeHome keeps sending getname
    // while it is false and clears it, with justConnected, on the first packet after a connect.
    // The PAIR_SETNAME step of linkIxnora waits for it.
    private boolean gotname;
    // Pairing or connecting spinner. Handler cases that end an attempt cancel it and set it to
    // null, so a later attempt can show a new one.
    private ProgressDialog progressDialog;
    // Set on every successful connect and cleared the first time decodeStatic shows the update
    // prompt, so the prompt appears at most once per connection.
    private boolean updatenag;
    // Guards updateFlash so that a second flasher thread is not started while one runs; the
    // worker's exit paths clear it.
    private boolean nowFlashing = false;
    // Blocks the recovery-mode prompt in decodeBootloader while true. It is set while flashing and
    // after one prompt, and cleared on connect and when a flash ends.
    private boolean recoveryWarn;
    // Count of bootloader ping frames (command 0x80). decodeHome, a new connection and the end of
    // a flash reset it.
    private int blPingCount;
    public static final int MSG_CONNECT_FAIL = -6;
    // Intent used to bind AlarmService. It is non-null once startTimerService has run, which is
    // how the alarm buttons and onBackPressed know there is a binding to undo.
    private Intent alermService;

    // Scratch packet objects. Callers fill their fields and then call sendData, which reads them
    // at that moment, so each field must be set before the matching sendData call.
    private ScenePacket scenePacket;
    private ButtonDataPacket packet;
    private TimerPacket timerPacket;
    private TextView turboLabel, turboTime;
    private ProgressBar turboHeat;

    private LinearLayout ll_alarm, tempture, ll_custtemp, ll_sequence;
    // Bound AlarmService, set in mServiceConnection.onServiceConnected.
    private AlarmService myService;
    private TextView tv_atimer, tv_custtemptxt, tv_temp_text;
    private Button temp_default, temp_return, temp_cust1, temp_cust2, temp_cust3;
    private Dialog alarmDialog, infoDialog, helpDialog, extendDialog;
    private Button extend_ok;
    private TimePicker timePicker;
    private NumberPicker extendPicker;
    // Repeat timer started by a long press on img2 or img4 and cancelled on release.
    private Timer timer;
    // One-shot connect watchdog; see startConnectTimer.
    private Timer connectTimer;
    // Five-second link watchdog that every home packet re-arms; see armCommsTimer.
    private Timer commsTimeout;

    // Old-protocol alarm flag set by the alarm dialog. It selects the fixed alarm fields written
    // in checkData, chooses the scene path in sendData("alerm"), and keeps the link open in
    // onPause.
    boolean alarmOn;

    // Milliseconds before startConnectTimer reports MSG_CONNECT_FAIL, 40 s.
    private static final int CONNECT_TIMEOUT = 40000;

    // Current reader thread. shutdownClient clears it, and readThread compares itself with it to
    // learn whether its link is still the current one.
    private readThread mreadThread = null;

    private connectThread clientConnectThread = null;


    // Local store of the three memory slots used by the old protocol; the new protocol keeps
    // memories on the unit instead.
    private DbHelper dbHelper;
    private Timer deadlinkTimer;
    // Firmware version as last reported, by decodeStatic on the new protocol or checkData on the
    // old. It gates the longer run time in setExtendValues.
    private int fwver = 0;

    // Command ids for byte 2 of the 'X' frames built by sendData. COMMAND_DEBUGON serves for both
    // debugon, with argument 1, and debugoff, with argument 0.
    private static final byte COMMAND_BUTTON = 1;
    private static final byte COMMAND_LOADMEM = 3;
    private static final byte COMMAND_SAVEMEM = 2;
    private static final byte COMMAND_SETALARM = 4;
    private static final byte COMMAND_SETPARAM = 5;
    private static final byte COMMAND_ENTERBL = 9;

    private static final byte COMMAND_CLEARSEQ = 12;
    private static final byte COMMAND_RUNSEQ = 13;

    private static final byte COMMAND_GETPARAM = 6;
    private static final byte COMMAND_GETSTATIC = 11;
    private static final byte COMMAND_SETTEMP = 7;
    private static final byte COMMAND_SETMODE = 14;
    private static final byte COMMAND_DEBUGON = 10;
    private static final byte COMMAND_SETFLAG = 16;

    // Holds the debug readings and the firmware data. Its firmware_ver gates naming, reflashing
    // and the alarm-or-sequence choice in onClick.
    private DebugPacket debugData;
    private int dbg_version;
    private int dbg_buildflags;
    // Whether a debug packet arrived since the last status packet. Each home or old status packet
    // clears it, and in debug mode a status packet that finds it still false asks the unit for
    // debug data, so the request repeats until debug packets flow. Starting true skips the request
    // on the very first packet.
    private boolean gotDebug = true;
    // State of the fix22 logic. fix22_waitcool: a recalled scene has already asked for mode 3 with
    // setpoint 67, and the unit has not yet reported mode 3. fix22_wascool: the unit was last seen
    // in mode 3 with its setpoint replaced. fix22_savedtemp: the setpoint to send back when mode 3
    // ends.
    private boolean fix22_waitcool = false;
    private boolean fix22_wascool = false;
    private int fix22_savedtemp = 0;

    // Steps of the pairing walk in linkIxnora; pairPhase holds the current one.
    private static final int PAIR_STARTED = 0;
    private static final int PAIR_FLIPSWITCH = 1;
    private static final int PAIR_FLIPBACK = 2;
    private static final int PAIR_ZONEINFO = 3;
    private static final int PAIR_INFOREAD = 4;
    private static final int PAIR_SETNAME = 5;
    // Dialog of the current pairing step. The button built in MakeDzDialog dismisses and clears
    // this field, and linkIxnora treats null here outside PAIR_STARTED as an abandoned pairing.
    Dialog pairDialog = null;
    private boolean inBootloader = false;
    private LinearLayout ll_info;
    // Hidden debug toggle. Tapping the air flow text sets 1, then the time text sets 2, then the
    // sun icon switches isDebug. Any other tap order, and any touch handled by onTouch, sets it
    // back to 0.
    private int magicKey;

    // Table read only by getMaxRunTime. Its 20 rows are picked by fan speed (fan / 5 - 1) and its
    // 11 columns by temperature ((temp - 60) / 2), and each entry packs two 4-bit values, one per
    // temperature.
    private static final int[][] runtime_table =
            {
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xC6, 0x66, 0x66, 0x41},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xC6, 0x66, 0x66, 0x41},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xC6, 0x66, 0x66, 0x41},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xC6, 0x66, 0x66, 0x41},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xC6, 0x66, 0x66, 0x41},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xC6, 0x66, 0x64, 0x44, 0x21},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xC6, 0x64, 0x44, 0x44, 0x21},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xC6, 0x64, 0x42, 0x22, 0x21},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xC4, 0x44, 0x42, 0x22, 0x21},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xC4, 0x44, 0x42, 0x11, 0x11},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xC4, 0x44, 0x44, 0x42, 0x11, 0x11},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xC4, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0xC4, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0x44, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0x44, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0x44, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0x44, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0x44, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11},
                    {0xCC, 0xCC, 0xCC, 0xCC, 0x44, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11},
            };
    // Holds seven labels, so only indexes 0 to 6 pick an entry. ShutdownReason starts at 0, which
    // selects "OK".
    // This is indexed by the device's shutdown code.
    private static final String[] ShutdownModes = {"OK", "ADC", "Track", "Fast", "Slow", "Fan", "Hyper"};
    // Old-protocol shutdown code from byte 11 of the status packet; checkDebug shows it through
    // ShutdownModes.
    private int ShutdownReason = 0;
    // Old-protocol memory slot, 1 to 3, picked in the alarm dialog. initScenePacket(memory_time,
    // 0) recalls it when the alarm message arrives, and the dialog highlights it.
    int memory_time;

    // Milliseconds the pairing request may take before startBondtimer reports MSG_BOND_FAIL.
    private static final int BOND_TIMEOUT = 40000;
    // Set to 1 while reconnecting automatically after a read failure. MSG_CONNECT_FAIL and
    // MSG_BOND_FAIL show no toast then, and a successful connect sets it back to 0.
    private int isAutoConnect;
    // Set by a successful connect so that the first status packet shows the dual-zone toast. On
    // the old protocol that packet also decides cool12h and fix22_needed.
    private boolean justConnected = false;
    private Timer reconnectTimer;
    private Timer bondTimer;

    // Handshake between three threads. The flasher thread sets ERASING or FLASHING and polls,
    // decodeBootloader sets OK or FAILED when the unit answers, and the flash timer sets TIMEOUT
    // after 2 s of silence.
    private enum Flashstates
    {
        IDLE,
        ERASING,
        FLASHING,
        OK,
        FAILED,
        TIMEOUT
    }

    // Written by the flasher thread, the UI thread and the flash timer thread. The flasher polls
    // it every 50 ms until it leaves ERASING or FLASHING.
    private Flashstates flashstate = Flashstates.IDLE;

    // Block or fragment number of the request in flight; a bootloader reply counts only if its
    // byte 3 equals this value.
    private int flashtag;
    // Raw resource of the update image that matches the connected unit, chosen each time
    // showSettingsDialog runs. 0 means there is no image to offer.
    private int flashid;
    // Two-second reply timer of the flash handshake.
    private Timer flashTimer;

    // Update progress from 0 to 100; the flasher thread advances it and closes it.
    ProgressDialog flashProgressDialog;

    // Binding to AlarmService. Once connected, the service gets LinkDetectedHandler, so its
    // messages go to this activity's handler.
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            myService = ((AlarmService.MyBinder) service).getAlermService();
            myService.handler = LinkDetectedHandler;
        }
    };

    // Picks the layout from the static isDebug flag, builds the handler before anything can post
    // to it, checks the stored MAC, then initialises the data objects and finds the views. The
    // stored MAC is kept only if it parses and the device is already bonded; otherwise it is
    // cleared, so onResume shows the unpaired state.
    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        myIntent = getIntent();
        stayConnected = false;
        settingsDialog = null;

        // The debug layout has its own readout views and they are looked up only here, so
        // decodeDebug and checkDebug may touch them only while isDebug is true.
        if (isDebug)
        {
            setContentView(R.layout.activity_debug);

            tv_dbg_Temp = (TextView) findViewById(R.id.ValTemp);
            tv_dbg_Amb = (TextView) findViewById(R.id.ValAmb);
            tv_dbg_PWM = (TextView) findViewById(R.id.ValPWM);
            tv_dbg_Dem = (TextView) findViewById(R.id.ValDem);
            tv_dbg_Act = (TextView) findViewById(R.id.ValAct);
            tv_dbg_Hoff = (TextView) findViewById(R.id.ValHoff);
            tv_dbg_Delta = (TextView) findViewById(R.id.ValDelta);
            tv_dbg_Htime = (TextView) findViewById(R.id.ValHtime);
            tv_dbg_Int = (TextView) findViewById(R.id.ValInt);
            tv_dbg_rtc = (TextView) findViewById(R.id.tv_dbg_rtc);

            tv_dbg_FDem = (TextView) findViewById(R.id.ValFdem);
            tv_dbg_Fact = (TextView) findViewById(R.id.ValFact);
            tv_dbg_Fdrv = (TextView) findViewById(R.id.ValFdrv);
            tv_dbg_FSpeed = (TextView) findViewById(R.id.ValFSpeed);
            tv_dbg_SDown = (TextView) findViewById(R.id.ValSdown);
            ll_info = (LinearLayout) findViewById(R.id.getinfo);
            ll_info.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    showInfoDialog();
                }
            });
        } else
        {
            setContentView(R.layout.activity_main);
        }

        LinkDetectedHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Runs on the main thread, so each case may update views and dialogs directly.
                switch (msg.what)
                {
                    case MSG_DEBUG_MSG:
                        Log.d(TAG, "Debug: " + msg.obj);
                        break;
                    // MSG_WRITE_EXCEPTION also lands here, because it has the same value.
                    case MSG_CONNECT_BREAK:
                        if (progressDialog != null)
                        {
                            progressDialog.cancel();
                        }
                        isConnected = false;
                        cancelConnectTimer();
                        Toast.makeText(context, "" + msg.obj, Toast.LENGTH_SHORT).show();
                        break;

                    // Posted by readThread after a read error. The 5 s reconnect timer is
                    // restarted, and isAutoConnect is set so that the retries show no failure
                    // toasts.
                    case MSG_RESTART_CLIENT:
                        cancelReconnectTimer();
                        startReconnectTimer();
                        isAutoConnect = 1;
                        break;

                    case MSG_CONNECT_CLIENT:
                        Log.e(TAG, "Got connect client MSG");
                        clientConnectThread = new connectThread();
                        clientConnectThread.start();
                        break;

                    // Posted by the connect watchdog or by connectThread. Closing the socket and
                    // cancelling both timers here means a failed attempt, automatic or not, ends
                    // the reconnect loop until the user or onResume starts another.
                    case MSG_CONNECT_FAIL:
                        if (progressDialog != null)
                        {
                            progressDialog.cancel();
                            progressDialog = null;
                        }


                        isConnected = false;
                        if (socket != null)
                        {
                            try
                            {
                                socket.close();
                            } catch (IOException closeException)
                            {
                                Log.e(TAG, "Error on closing socket", closeException);
                            }
                            socket = null;
                        }

                        cancelConnectTimer();
                        cancelReconnectTimer();
                        tv_link.setText(getString(R.string.pair_ixnora));

                        // A toast appears only when the user started the attempt.
                        if (isAutoConnect == 0)
                        {
                            Toast.makeText(context, "" + msg.obj, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    // The read thread is started only here, and it is what sets outputStream, so
                    // nothing can be written until this message has been handled.
                    case MSG_CONNECT_SUCCESS:
                        Log.d(TAG, "Got socket connect message");

                        if (progressDialog != null)
                        {
                            progressDialog.cancel();
                            progressDialog = null;
                        }

                        cancelConnectTimer();
                        cancelReconnectTimer();

                        isConnected = true;
                        isAutoConnect = 0;

                        mreadThread = new readThread();
                        mreadThread.start();

                        // A new link resets the per-connection flags: the update prompt may show
                        // again, and the bootloader ping count and the recovery prompt start
                        // fresh.
                        updatenag = true;
                        recoveryWarn = false;
                        blPingCount = 0;

                        // Without a stored name the label shows the last three hex digits.
                        // "00:11:22:33:44:55" splits into parts ending "44" and "55", and
                        // "44".substring(1) is "4", giving "Paired: 455".
                        String add[] = bluetoothAddress.split(":");
                        String endadd = add[add.length - 1];
                        String end2add = add[add.length - 2];
                        end2add = end2add.substring(1);
                        if (myprefs.getNameForMac(bluetoothAddress).equals(""))
                        {
                            tv_link.setText("Paired: " + end2add + endadd);
                        } else
                        {
                            tv_link.setText("Paired: " + myprefs.getNameForMac(bluetoothAddress));
                        }

                        Toast.makeText(context, "" + msg.obj, Toast.LENGTH_SHORT).show();

                        justConnected = true;
                        break;

                    // One message per read() chunk. The decoders check the exact packet length, so
                    // a packet split over two reads, or two packets in one read, fails that check
                    // and is dropped.
                    case MSG_READ_DATA:
                        byte[] data = (byte[]) msg.obj;
                        // A bootloader frame starts with 'S' and is decoded here. It then also
                        // falls through the chain below to checkData, which ignores it because it
                        // requires a first byte of 4.
                        if (data[0] == 'S')
                        {
                            decodeBootloader(data);
                        }
                        if (data[0] == 'Y')
                        {
                            checkNewFormat(data);
                        } else if (data[0] == 5)
                        {
                            checkDebug(data);
                        } else if (data[0] == 6)
                        {
                            checkVetData(data);
                        } else
                        {
                            checkData(data);
                        }
                        break;

                    // Posted by the bond receiver, the bond timer or a refused createBond; it
                    // leaves the link marked unpaired.
                    case MSG_BOND_FAIL:
                        cancelBondTimer();
                        Log.d(TAG, "Bonding failed");
                        if (progressDialog != null)
                        {
                            progressDialog.cancel();
                            progressDialog = null;
                        }

                        isConnected = false;
                        cancelConnectTimer();
                        cancelReconnectTimer();
                        tv_link.setText(getString(R.string.pair_ixnora));

                        if (isAutoConnect == 0)
                        {
                            Toast.makeText(context, "Pairing failed", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    // Once pairing completes, the connect runs as in the bonded branch of
                    // onResume: a fresh watchdog, a spinner and a new connectThread.
                    case MSG_BOND_OK:
                        cancelBondTimer();
                        Log.d(TAG, "Bonding completed");
                        if (progressDialog != null)
                        {
                            progressDialog.cancel();
                            progressDialog = null;
                        }

                        Toast.makeText(context, "Paired OK", Toast.LENGTH_SHORT).show();
                        cancelConnectTimer();
                        startConnectTimer();
                        progressDialog = ProgressDialog.show(context, null, "Connecting");
                        progressDialog.setIcon(null);
                        clientConnectThread = new connectThread();
                        clientConnectThread.start();
                        break;

                    // Message 10 sends the alarm data. With alarmOn, sendData("alerm") recalls the
                    // memory scene through initScenePacket; otherwise it sends the timer packet.
                    case 10:
                        Log.e(TAG, "Got message #10");
                        sendData("alerm");
                        break;

                    default:
                        Log.d(TAG, "Got unknown message (" + msg.what + ")");
                }
            }

        };


        myprefs = new StoredPrefs(context);

        // The stored MAC is kept only if it parses and belongs to a bonded device. The bond check
        // runs only while addressOK is still true, so device is non-null there.
        Boolean addressOK = true;
        String address = myprefs.getMac();
        if (address != null && !address.equals(""))
        {
            try
            {
                device = mBluetoothAdapter.getRemoteDevice(address);
            } catch (IllegalArgumentException e)
            {
                addressOK = false;
            }
        } else
        {
            addressOK = false;
        }
        if (addressOK && device.getBondState() != BluetoothDevice.BOND_BONDED)
        {
            addressOK = false;
        }
        if (!addressOK)
        {
            // Address was invalid, unbonded or MAC had been cleared
            myprefs.setMac("");
            bluetoothAddress = "";
            device = null;
            Log.d(TAG, "Cleared bogus BT address");
        }


        // Gesture callbacks come back to this activity, and onFling turns them into help page
        // changes.
        mDetector = new GestureDetectorCompat(this, this);

        init();

        // Saved temperature unit. When nothing has been stored yet it reads false, which is
        // Fahrenheit; changeCF writes it.
        SharedPreferences tunit = getSharedPreferences("tempunit", MODE_PRIVATE);
        isC = tunit.getBoolean("isc", false);

        findView();
    }

    /**
     * Formats a temperature given in half degrees Celsius in the selected unit.
     */
    private String renderTemp(int semidegrees)
    {
        // Celsius uses integer division, so odd half-degree values round toward zero: 45 renders
        // as "22 °C". Fahrenheit conversion is left to ixnoraUtility.toF.
        return isC ? semidegrees / 2 + " \u00b0C" : ixnoraUtility.toF(semidegrees) + " \u00b0F";
    }

    // Watches bond state changes for the selected device only, and reports just the two endings of
    // an attempt in progress: BONDING to BONDED as MSG_BOND_OK and BONDING to NONE as
    // MSG_BOND_FAIL. Other transitions are ignored. onResume registers it right before createBond.
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action))
            {
                int state = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", BluetoothDevice.ERROR);
                BluetoothDevice target = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (target.equals(device))
                {
                    if ((state == BluetoothDevice.BOND_BONDED) && prevState == BluetoothDevice.BOND_BONDING)
                    {
                        Message cmsg = Message.obtain();
                        Log.d(TAG, device.getAddress() + " Bonded");
                        cmsg.obj = "Pairing OK";
                        cmsg.what = MSG_BOND_OK;
                        LinkDetectedHandler.sendMessage(cmsg);
                    } else if ((state == BluetoothDevice.BOND_NONE) && prevState == BluetoothDevice.BOND_BONDING)
                    {
                        Message cmsg = Message.obtain();
                        Log.d(TAG, device.getAddress() + " Bond fail");
                        cmsg.obj = "Pairing failed";
                        cmsg.what = MSG_BOND_FAIL;
                        LinkDetectedHandler.sendMessage(cmsg);
                    }
                }
            }
        }
    };


	// Current RFCOMM socket. connectThread replaces it, and closeSocket and MSG_CONNECT_FAIL set
	// it to null. shutdownClient compares it with the socket it captured so that it does not close
	// a newer one.
	private BluetoothSocket socket = null;// socket
	private BluetoothDevice device = null;// Remote devices
	// Set by readThread from the socket; until then sendMessageHandle skips writes without notice.
	OutputStream outputStream;// Output stream for sending data

    // Data objects

	// database

	@Override
	public synchronized void onPause() {
		super.onPause();
		// && binds tighter than ||, so the old protocol always disconnects here. The new protocol
		// keeps the link while stayConnected is set, a sequence step is running or an alarm is on.
		if (!newProtocol || !stayConnected && ixnoraUtility.getSequenceStep() == 0 && !alarmOn) {
			Log.d("IxnoRa", "Disconnecting from IxnoRa");
			shutdownClient();
		}
	}

	// Reconnects only when there is no working link: no socket, a disconnected socket, or no read
	// thread in the RUNNABLE state. With Bluetooth off nothing is attempted and the views keep
	// their state.
	@Override
	public synchronized void onResume() {
		super.onResume();
		if (socket == null || (!socket.isConnected())
				|| (mreadThread == null)
				|| (mreadThread.getState() != Thread.State.RUNNABLE)) {

			stayConnected = false;

			// Reloading before the MAC is read lets a selection stored since the last read take
			// effect.
			myprefs.reload();
			bluetoothAddress = myprefs.getMac();
			String address = bluetoothAddress;
			if (mBluetoothAdapter.isEnabled()) {
				Log.d("IxnoRa", String.format(Locale.ROOT,
						"Mac address from prefs object: \"%s\"",
						myprefs.getMac()));
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog = null;
				}
				// An empty or missing MAC means no IxnoRa has been chosen, so only the off icon is
				// shown.
				if (address != null && !address.equals("")) {
					// A malformed MAC is cleared from the prefs and nothing more is attempted.
					try {
						device = mBluetoothAdapter.getRemoteDevice(address);
					} catch (IllegalArgumentException e1) {
						myprefs.setMac("");
						img_sun.setImageResource(R.drawable.sun_shut);
						return;
					}
					// Unpaired device: the bond receiver and the 40 s bond timer are set up before
					// createBond, so the timeout covers the request. A refused request posts the
					// same MSG_BOND_FAIL message as the timeout.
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
							msg.what = MSG_BOND_FAIL;
							LinkDetectedHandler.sendMessage(msg);
						}
					} else {
						// Cancelling first follows the rule of startConnectTimer. connectThread
						// restarts the watchdog again right before it blocks in connect.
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
					// With an empty MAC there is nothing to connect to.
					img_sun.setImageResource(R.drawable.sun_shut);
				}
			}
		}
	}

	// Does nothing when no bond timer is running. Otherwise it stops the timer so that a late
	// MSG_BOND_FAIL is not posted after the handler has settled the outcome.
	private void cancelBondTimer() {
		if (bondTimer != null) {
			bondTimer.cancel();
			bondTimer = null;
		}
	}

	// Any earlier bond timer is cancelled first, so only one 40 s limit is pending.
	private void startBondtimer() {
		cancelBondTimer();
		bondTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				Message msg = Message.obtain();
				msg.obj = "Bond timeout";
				msg.what = MSG_BOND_FAIL;
				LinkDetectedHandler.sendMessage(msg);
			}
		};
		// One-shot 40 s pairing limit reported as MSG_BOND_FAIL.
		bondTimer.schedule(task, BOND_TIMEOUT);
	}

	// One-shot, fires after 40 s with MSG_CONNECT_FAIL. Callers must cancel any previous
	// connectTimer first or the old one still fires.
	private void startConnectTimer() {
		connectTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				Message msg = Message.obtain();
				Log.d("IxnoRa", "Connect timer expired");
				msg.obj = "Connect Failed";
				msg.what = MSG_CONNECT_FAIL;
				LinkDetectedHandler.sendMessage(msg);
			}
		};
		connectTimer.schedule(task, CONNECT_TIMEOUT);
	}

	private void cancelConnectTimer() {
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
	}

	// Every 5 s, starting 5 s from now, a Timer thread checks for a missing link. If no connect or
	// teardown is in progress, it tears down and starts a new connectThread. MSG_CONNECT_SUCCESS
	// and MSG_CONNECT_FAIL both cancel it.
	private void startReconnectTimer() {
		Log.d("IxnoRa", "Reconnect timer started");
		cancelReconnectTimer();
		reconnectTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				// This test runs on the timer thread and reads fields that the UI and worker
				// threads write.
				if ((isConnecting == false)
						&& ((socket == null) || (!socket.isConnected()))) {
					Log.d("IxnoRa", "Restarting connectThread");
					shutdownClient();
					// The new connectThread starts once teardown has cleared isConnecting, so that
					// clearing does not hide the new connect from the next check.
					while (isConnecting) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
					}
					clientConnectThread = new connectThread();
					clientConnectThread.start();
				}
			}
		};
		reconnectTimer.schedule(task, 5000L, 5000L);
	}

	private void cancelReconnectTimer() {
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
			reconnectTimer = null;
		}
	}

    // Same periodic test as the reconnect timer, but it starts the new connectThread straight
    // after shutdownClient without waiting for the teardown to clear isConnecting.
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
        deadlinkTimer.schedule(task, 5000L, 5000L);
    }

    private void cancelDeadlink() {
        if (deadlinkTimer != null) {
            deadlinkTimer.cancel();
            deadlinkTimer = null;
        }
    }

	// BIND_AUTO_CREATE creates the service if needed. mServiceConnection receives it
	// asynchronously, so myService is set only later.
	private void startTimerService() {
		alermService = new Intent(this, AlarmService.class); // 构建闹钟服务
		bindService(alermService, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/***
	 * Initializes variables
	 */

	private void init() {
		// ixnoraUtility must exist before loadSequence(0), which calls setSequenceChanged on it,
		// and currentSequence must exist before loadSequence clears it. loadSequence puts the idle
		// step first, so the working copy has at least one entry.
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
		if (currentSequence.size() == 0) {
			// create default sequence
			currentSequence.add(new SequenceStep(true, 0, 20, 0, 1, 0, 80));
		}
		// The freshly loaded sequence counts as unchanged, so the editor shows no unsaved-changes
		// warning at start.
		ixnoraUtility.setSequenceChanged(false);
		ixnoraUtility.setSequenceSteps(currentSequence, currentStatus);
		bjName = "Unset";
		helpDialog = null;

		// Half degrees Celsius, so the display reads 50 / 2 = 25 °C until the first status packet
		// arrives.
		currentStatus.currentTemp = 50;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {

	}

	// Command buttons fill packet.command and call sendData("command"). That sends one
	// COMMAND_BUTTON frame on the new protocol, or a 7-byte packet with the phone's clock on the
	// old. Setting sun_shut afterwards undoes the sun_open image set by onTouch.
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
            // Firmware below 48 gets the alarm dialog. Newer firmware gets the sequence editor,
            // but only when decodeStatic has enabled sequence mode.
            case R.id.img7:
                if (debugData.firmware_ver < 48) {
                    showAlarmDialog();
                } else if (sequenceMode) {
                    showSequenceDialog(); // Show sequence dialog
                }

                img_sun.setImageResource(R.drawable.sun_shut);
                break;
            // Nothing opens in mode 0.
            case R.id.img8:
                if (currentStatus.operatingMode != 0) {
                    /* Show extend layout */
                    showExtendDialog();
                }

                img_sun.setImageResource(R.drawable.sun_shut);
                break;
            // The link is torn down and the reconnect loop stopped before the scan screen opens,
            // so no retry reconnects behind it.
            case R.id.tv_link:
                isConnected = false;
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                isConnected = false;
                cancelReconnectTimer();
                shutdownClient();

                Intent i = new Intent(context, ScanActivity.class);
                startActivity(i);
                break;
            // Opens the save-to-memory dialog.
            case R.id.tv_save:
                showDialog();
                break;
            // The new protocol asks the unit to load its own memory slot; the old one rebuilds the
            // scene from the local database.
            case R.id.tv_mem1:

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

	// Fills scenePacket from memory slot deviceId and sends it. scene 1 is a user recall and sends
	// nothing for an empty slot (recordId -1). Any other scene value is the alarm path: an empty
	// slot falls back to the current temperature and fan, and memory_time picks the mode and
	// timer, 1 giving mode 1 for 4 minutes, 2 mode 2 for 1 hour, and anything else mode 3 for 1
	// hour. The alarm fields come from currentStatus on every path.
	void initScenePacket(int deviceId, int scene) {
		RunningStatus deviceInfo = dbHelper.findDevice(deviceId);
		if (scene == 1) {
			if (deviceInfo.recordId == -1) {
				return;
			}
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
		// fix22 logic: for a scene that starts mode 3, the slot's setpoint is remembered and
		// replaced by 67. fix22_waitcool tells checkData not to save the setpoint again when the
		// unit first reports mode 3.
		if (fix22_needed) {
			if (scenePacket.model == 3) {
				fix22_savedtemp = deviceInfo.customSetpoint;
				fix22_waitcool = true;
				deviceInfo.customSetpoint = 67;
			}
		}

		// Send the custom setpoint before the scene
		if (deviceInfo.customSetpoint != 0) {
			// A nonzero setpoint goes first as its own packet, and the 100 ms pause on the calling
			// thread separates it from the scene packet. A setpoint of 0 is not sent.
			newtemp = deviceInfo.customSetpoint;
			sendData("customSetpoint");
			try {
				Thread.sleep(100);  // Delay between commands
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// "scene" matches no named branch in sendData. It therefore becomes the 12-byte scene
		// packet on the old protocol and a COMMAND_SETMODE frame on the new one.
		sendData("scene");
	}

	// Stores a checksum in the last byte and sends the buffer. The sum adds signed bytes, but
	// masking with 0xFF gives the same low byte as an unsigned sum, and that byte is then
	// inverted. For X 02 01 03, 0x58 + 0x02 + 0x01 + 0x03 = 0x5E and 0x5E ^ 0xFF = 0xA1, so the
	// whole frame sums to 0xFF, the property that checkNewFormat checks on incoming packets.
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

    /** Writes raw data to the IxnoRa over the socket **/
	private void sendMessageHandle(byte[] msg) {
		// With no socket at all, a toast is posted to the UI thread, because this method is also
		// called from timer and flasher threads. With a socket but isConnected false, or before
		// readThread has set outputStream, the data is dropped without notice.
		if (socket == null) {
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "IxnoRa not connected!",
                            Toast.LENGTH_SHORT).show();
                }
            });
			return;
		}
		if (isConnected == true) {
			try {
				if (outputStream != null) {
					outputStream.write(msg);
					outputStream.flush();
				}
			} catch (IOException e) {
				// A failed write tears down the link and posts MSG_WRITE_EXCEPTION to the handler.
				shutdownClient();
				Log.e("IxnoRa", "Write exception", e);

				Message msg1 = Message.obtain();
				msg1.obj = "Send Failed！";
				msg1.what = MSG_WRITE_EXCEPTION;
				LinkDetectedHandler.sendMessage(msg1);
			}
		}
	}

	// Unbinds the alarm service, tears the link down and then ends the whole process with
	// System.exit, not just this activity.
	@Override
	public void onBackPressed() {
		if (alermService != null) {
			unbindService(mServiceConnection);
		}
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		isConnected = false;
		cancelReconnectTimer();
		shutdownClient();
		System.exit(0);
	}

	/*** Close your socket **/
	private void shutdownClient() {
		// Both flags are set at once, before the background thread runs, so the timer tasks that
		// check isConnecting skip restarting during teardown; the thread clears isConnecting when
		// the socket is closed.
		isConnecting = true;
		isConnected = false;
		// The watchdog is stopped so it cannot report MSG_CONNECT_FAIL for a link that is being
		// closed on purpose.
		cancelConnectTimer();
		// The threads and the socket are taken now, so a connectThread started right after this
		// call, and the socket it opens, are left alone by the teardown.
		final Thread oldConnectThread = clientConnectThread;
		final Thread oldReadThread = mreadThread;
		final BluetoothSocket oldSocket = socket;
		clientConnectThread = null;
		mreadThread = null;
		// Interrupting and closing run on a separate thread, so the caller, often the UI thread,
		// does not wait for the socket to close.
		new Thread() {
			public void run() {
				Log.d("IxnoRa", "shutdownClient called");
				if (oldConnectThread != null) {
					oldConnectThread.interrupt();
				}

				if (oldReadThread != null) {
					oldReadThread.interrupt();
				}
				// A newer connectThread has closed the old socket itself.
				if (socket == oldSocket) {
					closeSocket();
				}
				isConnecting = false;
			}
		}.start();
	}

	// Closes the output stream, the input stream and the socket in that order, then clears socket.
	// Any exception is logged, and socket then keeps its reference, since the null assignment
	// comes after the close calls.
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

				socket.close();
				socket = null;
			} catch (Exception e) {
				Log.d("IxnoRa", "closeSocket", e);
			}
		}
	}

	// The reconnect loop is stopped before teardown, so the timer cannot start a new connect for a
	// destroyed activity.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelReconnectTimer();
		shutdownClient();
	}


	// Builds and sends one packet named by type, in the format newProtocol selects. A new-protocol
	// frame is 'X', a length byte counting the bytes between it and the checksum, the command id
	// and its arguments, then the checksum from fixChecksumAndSend. Each such frame is length + 3
	// bytes, 2 + 3 = 5 for a button command. Old-protocol packets are sent as built, without a
	// computed checksum. Types with no branch of their own fall to the last branch of each
	// protocol.
	void sendData(String type) {
		// Debugging / Timestamp
		Calendar	now = Calendar.getInstance(Locale.ROOT);
		// Calendar.getInstance with Locale.ROOT still uses the default time zone, so these are
		// local wall-clock values. The setalarm frame and the old command and debug packets carry
		// them to the unit.
		int			currentHour = now.get(Calendar.HOUR_OF_DAY);
		int			currentMinute = now.get(Calendar.MINUTE);
		int			currentSecond = now.get(Calendar.SECOND);
		Log.d("IxnoRa",String.format("C=%s T=%s at %02d:%02d:%02d",type,
				 newProtocol?"new":"old",currentHour,currentMinute,currentSecond));
		if (newProtocol) {
			if (type.equals("command")) {
				// Make a command packet
				Log.d("IxnoRa",String.format("Sending command: %d",packet.command));
				byte [] data = new byte[5];
				data[0]=0x58; // 'X'
				data[1]=0x02;
				data[2]=COMMAND_BUTTON;
				data[3]=packet.command;
				fixChecksumAndSend(data);
			} else if (type.equals("savemem")) {
				// Make a save packet
				Log.d("IxnoRa",String.format("Saving in memory: %d",timerPacket.usedMemory));
				byte [] data = new byte[5];
				data[0]=0x58;
				data[1]=0x02;
				data[2]=COMMAND_SAVEMEM;
				data[3]=timerPacket.usedMemory;
				fixChecksumAndSend(data);
			} else if (type.equals("loadmem")) {
				// Load Memory
				Log.d("IxnoRa",String.format("Loading from memory: %d",timerPacket.usedMemory));
				byte [] data = new byte[5];
				data[0]=0x58;
				data[1]=0x02;
				data[2]=COMMAND_LOADMEM;
				data[3]=timerPacket.usedMemory;
				fixChecksumAndSend(data);
			} else if (type.equals("setname")) {
				// Set name
				String s1 = bjName + "                ";
				// Padding with 16 spaces and cutting at 16 characters yields exactly 16
				// characters, so "Den" becomes "Den" plus 13 spaces. Only the first 16 UTF-8 bytes
				// are copied, which for ASCII is the whole padded name.
				s1 = s1.substring(0, 16);
				byte [] bytename = s1.getBytes(Charset.forName("UTF-8"));
				byte [] data = new byte[22];
				data[0] = 0x58;
				// 0x13 = 19 payload bytes: command, parameter id 2, size 16 and the 16 name bytes.
				// The frame is 19 + 3 = 22 bytes.
				data[1] = 0x13;
				data[2] = COMMAND_SETPARAM;
				data[3] = 0x02;
				data[4] = 16;
				for (int i = 0;i < 16;i++)
					data[5 + i] = bytename[i];
				fixChecksumAndSend(data);
			} else if (type.equals("getname")) {
				// Get name
				byte [] data = new byte[6];
				// Parameter 2 with size 16 asks for the name; decodeParam handles the reply.
				data[0] = 0x58;
				data[1] = 0x03;
				data[2] = COMMAND_GETPARAM;
				data[3] = 0x02;
				data[4] = 16;
				fixChecksumAndSend(data);
			} else if (type.equals("setalarm")) {
				// Set alarm and current clock
				Log.d("IxnoRa",String.format("Alarm set: Mem=%d,  Alarm Time = %02d:%02d,"
						+ " Current Time = %02d:%02d:%02d",
						 timerPacket.usedMemory, timerPacket.alarmHour,
						 timerPacket.alarmMinute,currentHour,currentMinute,currentSecond));
				// Alarm memory (0 clears the alarm), alarm hour and minute, then the phone's
				// current time.
				byte [] data = new byte[10];
				data[0] = 0x58;
				data[1] = 0x07;
				data[2] = COMMAND_SETALARM;
				data[3] = timerPacket.usedMemory;
				data[4] = timerPacket.alarmHour;
				data[5] = timerPacket.alarmMinute;
				data[6] = (byte) currentHour;
				data[7] = (byte) currentMinute;
				data[8] = (byte) currentSecond;
				fixChecksumAndSend(data);
			} else if (type.equals("customSetpoint")) {
				// newtemp is in half degrees Celsius, so 80 sends a setpoint of 40 °C.
				Log.d("IxnoRa",String.format("Customtemp = %d semidegrees",newtemp));
				byte [] data = new byte[5];
				data[0] = 'X';
				data[1] = 2;
				data[2] = COMMAND_SETTEMP;
				data[3] = (byte) newtemp;
				fixChecksumAndSend(data);
			} else if (type.equals("debugon")) {
				byte [] data = new byte[5];
				data[0] = 'X';
				data[1] = 2;
				data[2] = COMMAND_DEBUGON;
				data[3] = 1;
				fixChecksumAndSend(data);
			} else if (type.equals("debugoff")) {
				// Same frame as debugon, with the argument byte left at 0.
				byte [] data = new byte[5];
				data[0] = 'X';
				data[1] = 2;
				data[2] = COMMAND_DEBUGON;
				fixChecksumAndSend(data);
			} else if (type.equals("getstatic")) {
				byte [] data = new byte[4];
				data[0] = 'X';
				data[1] = 1;
				data[2] = COMMAND_GETSTATIC;
				fixChecksumAndSend(data);
			} else if (type.equals("enterbl")) {
				byte [] data = new byte[4];
				data[0] = 'X';
				data[1] = 1;
				data[2] = COMMAND_ENTERBL;
				fixChecksumAndSend(data);
			} else if (type.equals("reboot")) {
				// Bootloader frame with a precomputed checksum: 0x42 + 0x01 + 0x01 = 0x44, and
				// 0x44 ^ 0xFF = 0xBB.
				byte [] data = {0x42,0x01,0x01,(byte)0xBB};
				sendMessageHandle(data);
			} else if (type.equals("v30ena")) {
				// Sent by decodeStatic for firmware 0x30 or 0x31 that reports no features; the two
				// argument bytes are fixed.
				byte [] data = new byte[7];
				data[0] = 'X';
				data[1] = 4;
				data[2] = COMMAND_SETFLAG;
				data[3] = 0x45;
				data[4] = 0x7D;
				fixChecksumAndSend(data);
			} else if (type.equals("clearseq")) {
				byte [] data = new byte[4];
				data[0] = 'X';
				data[1] = 1;
				data[2] = COMMAND_CLEARSEQ;
				fixChecksumAndSend(data);
			} else if (type.equals("runseq")) {
				byte [] data = new byte[4];
				data[0] = 'X';
				data[1] = 1;
				data[2] = COMMAND_RUNSEQ;
				fixChecksumAndSend(data);
			} else if (type.equals("addstep")) {
				// Parameter id 128 + step number, then 6 data bytes, so step 0 goes to id 0x80 and
				// step 1 to 0x81. The length byte 9 covers the command, id, size and the six
				// fields.
				byte [] data = new byte[12];
				data[0] = 'X';
				data[1] = 9;
				data[2] = COMMAND_SETPARAM;
				data[3] = (byte)(128+currentStepNum);
				data[4] = 6;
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
				data[0] = 'X';
				data[1] = 0x03;
				data[2] = COMMAND_GETPARAM;
				data[3] = (byte)(128+currentStepNum);
				data[4] = 6;
				fixChecksumAndSend(data);
			} else {
				// Model change time change
				byte [] data = new byte[10];
				data[0] = 'X';
				data[1] = 0x07;
				data[2] = COMMAND_SETMODE;
				data[3] = scenePacket.model;
				data[4] = (byte)(scenePacket.wind/5);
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
				// Old command packet: START and constValue come from ButtonDataPacket, and the
				// time from the phone's clock.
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
					// With an alarm set, this recalls the stored memory scene instead of sending
					// the timer packet.
					initScenePacket(memory_time, 0);
				} else {
					byte[] data = { timerPacket.START, timerPacket.usedMemory,
							timerPacket.alarmHour, timerPacket.alarmMinute,
							timerPacket.hour, timerPacket.minute,
							timerPacket.second, packet.constValue };
					sendMessageHandle(data);
				}
			} else if (type.equals("customSetpoint")) {
				// Old setpoint packet: first byte 4, the setpoint in byte 1, bytes 2 to 5 left at
				// 0, and 10 in the last byte.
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

	// Same checksum as fixChecksumAndSend, without sending; the flasher uses it for the bootloader
	// frames it sends itself.
	void fixChecksum(byte[] message) {
		int hash = 0;
		for (int i = 0; i < message.length - 1; i++) {
			hash = hash + message[i];
		}
		message[message.length - 1] = (byte) ((hash & 0xFF) ^ 0xFF);
	}

	// FIRMWARE UPDATE ZONE

	/**
	 * Erase an internal flash block
	 * @param blocknum - bootloader flash block to erase
	 * @return 1 on success, 0 on failure
	 */
	private int eraseFlashBlock(int blocknum) {
		// Blocks its thread. It must run off the UI thread, because decodeBootloader sets the OK
		// or FAILED answer on the UI thread while this loop sleeps. Each try sends B 02 02, the
		// block number and a checksum, then waits for an answer or the 2 s timeout. A timeout
		// resends without counting; only FAILED answers count, and 20 of them return 0.
		int errorcount = 0;
		byte [] eraseCommand = new byte[5];
		eraseCommand[0] = 0x42; // 'B'
		eraseCommand[1] = 2;
		eraseCommand[2] = 2;
		do {
			eraseCommand[3] = (byte)blocknum;
			fixChecksum(eraseCommand);
			// The reply must echo this block number in byte 3.
			flashtag = blocknum;
			flashstate = Flashstates.ERASING;
			sendMessageHandle(eraseCommand);
			startFlashTimer();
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
		// Erases the block, then writes its frags_erase fragments starting at fragnum, one frame
		// each: B, frag_stored + 2, command 3, the fragment number masked to 5 bits, the data and
		// a checksum, so the buffer is frag_stored + 5 bytes. Fragment data starts at header_size
		// + fragment * frag_stored in the image; with a 16-byte header and 64-byte fragments,
		// fragment 3 starts at 208. A timeout resends the same fragment, and a FAILED answer
		// returns 0 at once.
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
			// Only the low 5 bits are sent and echoed, so fragment 33 is tagged 1.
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
			// Decrementing here cancels the increment below, so the same fragment goes out again.
			if (flashstate == Flashstates.TIMEOUT) {
				// Backup and re-send
				current_frag--;
			}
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
		// Besides what the comment above says, resource 0 also turns newProtocol on.
		if (resourceid == 0) {
			flashid = R.raw.sku6002;
			newProtocol = true;
			debugData.firmware_ver = 48;
			return("Unknown");
		}

		// The version text is the 4 bytes at offsets 24 to 27 of the image. A short read returns
		// "Header bad" and clears flashid, so the reflash button then reports that no update
		// exists.
		byte [] readheader = new byte[5];
		InputStream updatestream = getResources().openRawResource(resourceid);
		int readsize;
		try {
			updatestream.skip(24);
			readsize = updatestream.read(readheader, 0, 4);
		} catch (IOException e) {
			Log.e("BJUP","Error reading raw resource file");
			e.printStackTrace();
			flashid = 0;
			return("Invalid");
		} finally {
			try {
				updatestream.close();
			} catch (IOException e) {
			}
		}
		if (readsize != 4) {
			flashid = 0;
			return("Header bad");
		}
		readheader[4] = 0;
		return(new String(readheader, 0, 4));
	}

	// Runs on the UI thread until the worker starts. It refuses a second flash or a missing link,
	// shows a non-cancelable progress dialog, and sends enterbl twice 500 ms apart, sleeping the
	// UI thread in between. The worker reads at most 0x8000 bytes of the image, parses its header,
	// erases block 15 first, programs each block in turn and finally sends the reboot frame twice.
	private void updateFlash(int resource) {
		if (nowFlashing) {
			Log.d("Flash","Rejected attempt to start second flasher thread.");
			return;
		}
		nowFlashing = true;
		recoveryWarn = true;
		Log.d("Flash","Flasher starting.");
		// This local shadows the flashid field, so the worker uses the resource passed in.
		final int flashid = resource;
		flashstate = Flashstates.IDLE;

		// Every early return clears nowFlashing so a later attempt is not rejected, and
		// recoveryWarn so the recovery prompt can still appear.
		if(isConnected == false){
			Toast.makeText(context, "Not Connected to IxnoRa", Toast.LENGTH_SHORT).show();
			nowFlashing = false;
			recoveryWarn = false;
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
				// A single read call takes at most 0x8000 bytes of the image.
				byte [] update = new byte[0x8000];
				int buffersize = 0;
				try {
					buffersize = updatestream.read(update, 0, update.length);
				} catch (IOException e) {
					Log.e("BJUP","Error reading raw resource file");
					e.printStackTrace();
				} finally {
					try {
						updatestream.close();
					} catch (IOException e) {
					}
				}
				Log.d("BJUP","Read "+buffersize+" bytes from stream");
				// The header holds five little-endian 16-bit values. makeushort takes the high
				// byte first, so bytes 0x10, 0x00 give a header_size of 16.
				int header_size = makeushort(update[1],update[0]);
				int num_frags = makeushort(update[3],update[2]);
				int frag_stored = makeushort(update[5],update[4]);
				int first_erase = makeushort(update[7],update[6]);
				int frags_erase = makeushort(update[9],update[8]);
				Log.d("BJUP","Header: header_size="+header_size +"  num_frags=" + num_frags);
				Log.d("BJUP","frag_stored="+frag_stored + "  first_erase="+first_erase + "  frags_erase=" + frags_erase);
				// Block 15 is erased before the program blocks, with the same erase handshake.
				eraseFlashBlock(15);
				int current_block = first_erase;
				// Each block holds frags_erase fragments. With num_frags 96 and frags_erase 8 the
				// loop covers 12 blocks; block first_erase + 5 holds fragments 40 to 47, and after
				// it the progress shows 5 * 100 / 12 = 41 %.
				while (current_block < first_erase + (num_frags/frags_erase)) {
					int fragnum = (current_block - first_erase)*frags_erase;
					if (programFlashBlock(current_block,fragnum,frags_erase,header_size,frag_stored,update) == 0) {
						errorcount++;
						// Failed blocks are counted across the whole update, and the 20th ends it
						// without a reboot. Each earlier failure retries the same block.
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
					flashProgressDialog.setProgress((current_block - first_erase) * 100 / (num_frags/frags_erase));
					current_block++;
				}
				if (flashProgressDialog != null) {
					flashProgressDialog.cancel();
				}
				if(settingsDialog != null){
					settingsDialog.dismiss();
				}
				// The image just written speaks the new protocol, so packets are framed that way
				// from here on.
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

	// Accepts a bootloader frame only if it is at least 4 bytes, its length byte plus 3 equals the
	// chunk length, and it passes the same inverted-sum checksum as new-format packets. A reply
	// moves flashstate only when byte 3 matches flashtag and the state still waits for that kind
	// of reply: 0x82 and 'B' answer an erase, 0x83 and 'C' a write. Command 0x80 frames are
	// counted, and the fifth with no recovery prompt shown yet offers to reinstall the default
	// image.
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
		// XOR before the mask gives the same low byte as masking first.
		check ^= 0xFF;
		check &= 0xFF;
		if (check != (data[datalen-1] & 0xFF))
			return;
		inBootloader = true;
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
		// These replies are only logged.
		if ((data[2] == (byte)0x84) || (data[2] == (byte)0x85) || (data[2] == (byte)0x86)) {
			String dump = new String(data);
			Log.d("BJUP","Returned "+Integer.toHexString(data[2])+dump);
		}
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

	// A reply that never arrives turns ERASING or FLASHING into TIMEOUT after 2 s, which ends the
	// flasher's polling loop. A reply that does arrive stops the timer first.
	private void startFlashTimer() {
		stopFlashTimer();
		flashTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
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
	// Static, so the value survives the activity restart done by the hidden sun-icon toggle.
    // Because this is static, the debug setting is shared by all instances.
	private static boolean isDebug = false;
	// Whether the static packet has been received on this link. renderNormal(true) clears it, so
	// decodeHome asks for static data again after a link timeout.
	private boolean gotStatic = false;

	// Looks up the views and wires their listeners. The turbo bar, custom temperature, help and
	// settings views exist only in the normal layout, hence the !isDebug guards.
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
			// This second listener on btn_help replaces the toast listener set above, so a tap
			// opens the help dialog.
			ImageView btn_help_btn = (ImageView) findViewById(R.id.btn_help);
			btn_help_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showHelpDialog();
				}
			});
			// Taps on the sequence button are consumed and do nothing; the sequence editor opens
			// from img7.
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

		// With the activity as touch listener, each button shows the pressed sun image and clears
		// magicKey through onTouch.
		img1.setOnTouchListener(this);
		img2.setOnTouchListener(this);
		img3.setOnTouchListener(this);
		img4.setOnTouchListener(this);
		img5.setOnTouchListener(this);
		img6.setOnTouchListener(this);
		img7.setOnTouchListener(this);
		img8.setOnTouchListener(this);

		ll_alarm = (LinearLayout) findViewById(R.id.ll_alarm);
		// Holding img2 repeats command 5 every 200 ms, but only with a socket. Returning false
		// lets the normal click fire on release as well.
		img2.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (socket == null)
					Toast.makeText(context, "IxnoRa not connected!",
							Toast.LENGTH_SHORT).show();
				else
					startTimer(0);
				return false;
			}
		});

		// This replaces the activity's touch listener set above for img2, so touches here do not
		// reset magicKey. Release or cancel stops the repeat timer.
		img2.setOnTouchListener(new OnTouchListener() {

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

		// Same as img2, repeating command 4.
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
					public void onClick(View v) {
						if (magicKey == 0) {
							magicKey = 1;
						} else {
							magicKey = 0;
						}
					}
				});
		((TextView) findViewById(R.id.tv_time))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (magicKey == 1) {
							magicKey = 2;
						} else {
							magicKey = 0;
						}
					}
				});
		img_sun.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// In debug mode a single tap leaves it; otherwise the air flow, time, sun tap
				// order is needed. The activity restarts with its original intent so that the
				// other layout loads, and the static isDebug carries the choice over.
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

	// Flips the unit, redraws the temperature at once and stores the choice synchronously with
	// commit.
	void changeCF() {
		isC = !isC;
		tv_temp.setText(renderTemp(currentStatus.currentTemp));
		SharedPreferences settings = getSharedPreferences("tempunit", 0);
		settings.edit().putBoolean("isc", isC).commit();
	}

	// Formats a half-degree byte with one decimal: 45 gives "22.5c" and 44 gives "22.0c".
	String makeTemp(byte codedtemp) {
		return new StringBuilder().append(((int) codedtemp / 2)).append(
				(((codedtemp & 1) != 0) ? ".5" : ".0")).append("c").toString();
	}

	// Combines two bytes into an unsigned 16-bit value, high byte first: 0x01, 0x2C gives 256 + 44
	// = 300. The & 0xff stops sign extension of bytes above 0x7F.
	int makeushort(byte hiByte, byte loByte) {
		int val1 = hiByte & 0xff;
		int val2 = loByte & 0xff;
		int rval = (val1 * 256) + val2;
		return (rval);
	}

	// Reads the static page: protocol version in byte 3, firmware version in byte 4, build flags
	// in byte 5, feature bits in byte 10 with bit 0 for sequence mode. Firmware 0x30 or 0x31
	// reporting no features at all is sent v30ena and treated as supporting sequences. Sequence
	// support shows img7 and enables the editor.
	void decodeStatic(byte[] data) {
		Log.d("IxnoRa", "Got static data packet");
		debugData.protocol_ver = data[3];
		debugData.firmware_ver = data[4];
		fwver = debugData.firmware_ver;
		debugData.build_flags = data[5];
		dbg_version = debugData.firmware_ver;
		dbg_buildflags = debugData.build_flags;
		boolean seq_enable = (data[10] & 0x01) != 0;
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
		// Firmware 0x30 and newer shows the preliminary notice on every static packet until the
		// user declines it.
		if (fwver >= 0x30) {
			showV2Nag();
		}
		// Shown at most once while updatenag stays false; any firmware other than embeddedUpdate
		// triggers it.
		if ((fwver != embeddedUpdate) && updatenag) {
			updatenag = false;
			displayFlashWarning(3, R.raw.sku6002);
		}
		gotStatic = true;
	}

	// Rejects a chunk unless it is at least 4 bytes, its length byte is nonzero and equals the
	// chunk length minus 3, and the inverted byte sum matches the last byte. A home packet with
	// length byte 10 is therefore 13 bytes: 'Y', 10, page 2, nine data bytes and the checksum.
	void checkNewFormat(byte[] data) {
		if ((data.length < 4) || (data[1] == 0)
				|| (data[1] != (data.length - 3)))
			return;
		int cs = 0;
		for (int i = 0; i < (data.length - 1); i++)
			cs += data[i];
		cs = (cs & 0xff) ^ 0xff;
		if (cs != (data[data.length - 1] & 0xff)) {
			return;
		}
		// A valid application packet means the unit has left its bootloader.
		inBootloader = false;
		switch (data[2]) {
		case PPAGE_STATIC:
			decodeStatic(data);
			break;

		case PPAGE_HOME:
			decodeHome(data);
			break;

		case PPAGE_VET:
			decodeVet(data);
			break;

		case PPAGE_DEBUG:
			decodeDebug(data);
			break;

		case PPAGE_PARAM:
			decodeParam(data);
			break;

		default:
			Log.d("IxnoRa", String.format("Bad packet type 0x%02x received.",
					data[2]));
			break;
		}
	}

	// Draws currentStatus on the main screen. With disc true it draws the disconnected state with
	// dashes and forgets the static data, which is what the link watchdog uses.
	void renderNormal(boolean disc) {
		if (disc)
			gotStatic = false;

		// | on booleans gives the same result as || here, since both sides are plain reads.
		if (timerPacket.usedMemory == 0 | disc) {
			tv_atimer.setText(disc ? "---" : "OFF");
			// Firmware below 0x30 shows the alarm state on img7; newer firmware uses img7 for the
			// sequence editor.
			if (debugData.firmware_ver < 0x30)
				img7.setImageResource(R.drawable.timer_background);
		} else {
			setTimer();
			if (debugData.firmware_ver < 0x30)
				img7.setImageResource(R.drawable.timer_hi_background);
		}
		// A running sequence step replaces the timer label with the step number.
		if (currentStatus.currentStep == 0) {
			tv_timelabel.setText(getString(R.string.off_timer));
		} else {
			tv_timelabel.setText(String.format(
					getString(R.string.time_step), currentStatus.currentStep));
		}
		// Hours are not padded, so the timer reads like 1:05:09.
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
			// hightimer counts used seconds of a 600 s budget. 135 used leaves 465 s, shown as
			// "07:45", with progress 465 / 4 = 116 on the same 150-step scale as the old protocol.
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
			// Modes 1, 3 and 4 show a fixed value or dashes and block the temperature dialog
			// through havecusttemp; 86 renders as 43 °C and 67 as 33 °C. Other modes show the
			// unit's own setpoint and allow editing.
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
		// Mute shows as pressed only while connected.
		if ((currentStatus.muteFlag == 0) | disc)
			img6.setImageResource(R.drawable.voice_background);
		else
			img6.setImageResource(R.drawable.voice_down_background);
	}

	// Restarts the 5 s watchdog. If no home packet re-arms it in time, the screen switches to the
	// disconnected view on the UI thread.
	private void armCommsTimer() {
		if (commsTimeout != null) {
			commsTimeout.cancel();
			commsTimeout = null;
		}

		final Timer timer = new Timer();
		commsTimeout = timer;
		TimerTask calldisconnect = new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						renderNormal(true);
					}
				});
				// Only this task's own timer ends; one armed since by a newer packet stays.
				timer.cancel();
				if (commsTimeout == timer) {
					commsTimeout = null;
				}
			}
		};
		commsTimeout.schedule(calldisconnect, 5000);

	}

	// A vet page on the new protocol means the unit needs another app: the link is dropped,
	// reconnects are stopped and the user is told.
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

	// "Yes" only closes the notice, so it returns on the next static packet. "No" stores
	// supressnag and hides it from then on.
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

	// Shows one of four texts, picked by mtype 1 to 4, and "Yes" starts updateFlash with resid.
	// Any other mtype leaves the dialog without a title or message but still with both buttons.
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

	// Builds and shows one pairing-step dialog that back presses and outside touches cannot close.
	// Outside PAIR_ZONEINFO it asks for the switch at HIGH when swState is true and at LOW
	// otherwise; in PAIR_ZONEINFO it shows the dual-zone text with an OK button.
	Dialog MakeDzDialog(boolean swState) {
		Dialog alert = new Dialog(this.context, R.style.dialog1);
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.setContentView(R.layout.dz_dialog);
		((TextView) alert.findViewById(R.id.btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In PAIR_ZONEINFO the button only advances pairPhase to PAIR_INFOREAD and
						// leaves the dialog open. Otherwise it dismisses pairDialog, not the local
						// alert, so the caller must store the returned dialog there.
						if (pairPhase == PAIR_ZONEINFO) {
							pairPhase = PAIR_INFOREAD;
						} else {
							pairDialog.dismiss();
							pairDialog = null;
						}
					}
				});
		if (pairPhase == PAIR_ZONEINFO) {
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

    /***************************************************************************
     *
     * Add dialog implementation so we can change name
     *
     * @param firsttime
     */
    void changeIxnoraName(boolean firsttime) {
        // The hint shows the current name. "Change" stores the new name locally, updates the
        // labels and sends it with setname; "Cancel" does nothing. show() returns at once, so the
        // 500 ms sleep below blocks the calling thread right after the dialog appears, not after
        // the user answers.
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
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /** Dual-zone state */
    private  boolean dzState;
    // Advanced by linkIxnora, which status packets drive while the unit is not bonded, and by the
    // dialog button in PAIR_ZONEINFO.
    private int pairPhase=PAIR_STARTED;
    /***************************************************************************
     *
     * Pairing buddy -- walks user through the steps needed to pair to a IxnoRa
     *
     * @param dualzone
     */
    void linkIxnora(boolean dualzone) {
        // Step machine driven by the dual-zone state in each status packet until the unit is
        // marked bonded. PAIR_FLIPSWITCH waits for the reported state to differ from the starting
        // state, PAIR_FLIPBACK for it to match again, and the zone info step then waits for its
        // OK. If the step dialog was closed early, the next packet resets the walk and closes the
        // socket.
        if (pairPhase!=PAIR_STARTED && pairDialog==null) {
            tv_link.setText(getString(R.string.pair_ixnora));
            closeSocket();
            pairPhase=PAIR_STARTED;
        }
        else {
            switch (pairPhase) {
            case PAIR_STARTED:
                dzState = dualzone;
                pairDialog = MakeDzDialog(dzState);
                pairPhase=PAIR_FLIPSWITCH;
                break;

            case PAIR_FLIPSWITCH: // wait for button change
                if (dzState != dualzone) {
                    pairDialog.dismiss();
                    pairDialog= MakeDzDialog(!dzState);
                    pairPhase = PAIR_FLIPBACK;
                }
                break;

            case PAIR_FLIPBACK:
                if (dzState == dualzone) {
                    pairDialog.dismiss();
                    pairPhase = PAIR_ZONEINFO;
                    pairDialog = MakeDzDialog(false);
                }
                break;

            // PAIR_ZONEINFO has no case, so status packets leave it as it is. The old protocol
            // bonds here, while the new one first asks for the name.
            case PAIR_INFOREAD:
                // The new protocol fetches the name first and bonds in PAIR_SETNAME; the old
                // protocol has no name and bonds at once.
                pairDialog.dismiss();
                if (newProtocol) {
                    sendData("getname");
                    pairPhase = PAIR_SETNAME;
                }
                else {
                    myprefs.setBonded();
                }
                break;

            case PAIR_SETNAME:
                // Once bonded, status packets take the bonded path and stop calling linkIxnora.
                if (gotname) {
                    changeIxnoraName(true);
                    myprefs.setBonded();
                }
            }
        }
    }


    /** New protocol decoder */
    private RunningStatus currentStatus;		// current object
    // Selects 24 half-hour extend options (12 h) instead of 16 (8 h) in modes 3 and 4. It is true
    // for the new protocol and for old firmware 35 and newer.
    private boolean cool12h = false;

    // Unpacks the bit-packed home page into currentStatus and timerPacket. Once bonded, it redraws
    // the screen and fetches static data and then the name, one request per packet. Receiving this
    // page marks the unit as new-protocol, turns fix22 off and resets the bootloader ping count.
    void decodeHome(byte[] data) {
        if (isDebug && !gotDebug)
            sendData("debugon");

        gotDebug = false;
        newProtocol = true;

        fix22_needed = false;   // turn off the fix for the new protocol
        cool12h = true;

        blPingCount = 0;

        // Byte 3, low 7 bits: temperature in half degrees. Byte 4: the low 5 bits are the fan in 5
        // % steps (12 gives 60 %), the top 3 bits the mode.
        currentStatus.currentTemp = data[3] & 0x7f;
        currentStatus.fanSpeed = (data[4] & 0x1f)*5;
        // >> on a negative byte keeps the sign, but the 0x7 mask removes it.
        currentStatus.operatingMode = (data[4]>>5) & 0x7;

        // The timer packs 4 bits of hours, 6 of minutes and 6 of seconds into bytes 5 and 6. Bytes
        // 0x12, 0x8A give hour 1; minute (0x12 << 2) & 0x3C = 8, or'ed with 2 from the top two
        // bits of 0x8A, is 10; second 0x0A is 10, so 1:10:10. The masks make the sign extension of
        // 0x8A harmless.
        int timerHour = (data[5]>>4) & 0xf;
        int timerMinute = ((data[5]<<2) & 0x3c) | ((data[6]>>6) & 0x3);
        int timerSecond = (data[6]) & 0x3f;

        currentStatus.timerHour = timerHour;
        currentStatus.timerMinute = timerMinute;
        currentStatus.timerSecond = timerSecond;

        currentStatus.customSetpoint = (data[7]) & 0x7f;
        custom_temp = (byte) currentStatus.customSetpoint;
        // Only the working copy is raised to 45; currentStatus keeps the raw value.
        if (!isC && custom_temp < 45) custom_temp = 45; // enforce limits depending on C/F setting
        // Bit 7 of byte 7 is the dual-zone flag, used by the pairing walk and the connect toast.
        currentStatus.dualzone = (data[7] & 0x80) != 0;

        newtemp = custom_temp;

        // Byte 8 holds the alarm hour in its low 5 bits and mute in bit 7. Byte 9 holds the alarm
        // minute in its low 6 bits and the alarm memory in its top 2, where 0 means no alarm.
        currentStatus.alarmHour = data[8] & 0x1f;
        currentStatus.alarmMinute = data[9] & 0x3f;

        timerPacket.alarmHour = (byte) currentStatus.alarmHour;
        timerPacket.alarmMinute = (byte) currentStatus.alarmMinute;
        timerPacket.usedMemory = (byte) ((data[9]>>6)&3);

        currentStatus.alarmMemoryNumber = timerPacket.usedMemory != 0 ? 1 : 0;

        currentStatus.muteFlag = (data[8] & 0x80) != 0 ? 1 : 0;
        // The 11-bit turbo counter takes its high bits from the low 3 bits of byte 10 and its low
        // byte from byte 11, and the top 5 bits of byte 10 are the sequence step. 0x0A, 0x58 gives
        // step 1 and 2 * 256 + 88 = 600 s.
        debugData.hightimer = makeushort((byte) (data[10]&7), data[11]);
        currentStatus.currentStep = (data[10]>>3)&0x1f;
        ixnoraUtility.setSequenceStep(currentStatus.currentStep);
        ixnoraUtility.setCurrentFanAndHeat(currentStatus.fanSpeed / 5, currentStatus.customSetpoint);

        if (!myprefs.getBonded()) {
            linkIxnora(currentStatus.dualzone);
        }
        else {
            // Re-armed on every packet, so the screen shows the disconnected state after 5 s
            // without one.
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
                String heatMode = (data[7] & 0x80) != 0 ? "Low power" : "High power";
                Toast.makeText(context, "Dual Zone: " + heatMode, Toast.LENGTH_LONG)
                        .show();
                justConnected =false;
                gotname = false;
            }
        }
    }

    /**
     * Render hours/mins
     */
    String renderTime(int hour, int min) {
        if (hour == -1)
            return "INVALID";

        String suffix="AM";
        // Hours 12 to 23 are PM and hour 0 reads 12, so (14, 5) gives "02:05 PM" and (0, 5)
        // gives "12:05 AM". Locale.ROOT keeps the digits ASCII.
        if (hour >= 12) {
            hour -= 12;
            suffix = "PM";
        }
        if (hour == 0)
            hour = 12;
        return String.format(Locale.ROOT, "%02d:%02d %s", hour, min, suffix);
    }

    // Debug page of the new protocol. Outside debug mode it tells the unit to stop. Otherwise it
    // fills debugData from bytes 3 to 21 and prints it; 16-bit values are cast to short, so
    // readings of 0x8000 and above show as negative.
    void decodeDebug(byte[] data) {
        if (!isDebug) {
            sendData("debugoff");
            Log.d("IxnoRa", "Got debug packet in non-debug mode.  Disabling debug");
        }
        else {
            gotDebug = true;

            // act_temp is the integer mean of the two sensors, in half degrees.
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
            tv_dbg_Fdrv.setText("Fan:" + debugData.fan_drive / 2 + "%");
            tv_dbg_Dem.setText("HDem:" + (int) debugData.temp_demand);
            tv_dbg_Act.setText("HAct:" + (int) debugData.temp_actual);
            tv_dbg_Htime.setText("H:" + debugData.hightimer + "s");
            tv_dbg_Int.setText("I:" + (int) debugData.i_error);
            tv_dbg_FDem.setText("FDem:" + (int) debugData.fan_demand);
            tv_dbg_Fact.setText("FAct:" + (int) debugData.fan_actual);
            tv_dbg_Hoff.setText("Hose:" + makeTemp(debugData.hose_offset));
            tv_dbg_SDown.setText("SD:" + ShutdownModes[debugData.ShutdownReason]);

            tv_dbg_rtc.setText("R:" + renderTime(debugData.rt_hour, debugData.rt_min));

            // fan_actual 0 shows as ERR, which also avoids dividing by zero, and 2000 as STOP.
            // Otherwise the speed is 480000 / fan_actual, so 400 gives 1200 RPM.
            if (debugData.fan_actual==0)
                tv_dbg_FSpeed.setText("Fan:ERR");
            else if (debugData.fan_actual==2000)
                tv_dbg_FSpeed.setText("Fan:STOP");
            else {
                tv_dbg_FSpeed.setText("Fan:" + 480000/debugData.fan_actual + " RPM");
            }

            // Absolute sensor difference, formatted like a temperature: readings 46 and 43 give 3,
            // shown as "1.5c".
            int delta = (debugData.NTC1 - debugData.NTC2);
            if (delta < 0)
                delta = -delta;
            tv_dbg_Delta.setText("Delta:" + makeTemp( (byte) delta ));
        }
    }

    /** Debug packet decoder for the original protocol */
    void checkDebug(byte[] data) {
        // Accepts only the 22-byte old debug packet that starts with 5 and ends with 0x0A. Outside
        // debug mode it sends button command 9. In debug mode the field order differs from
        // decodeDebug, the shutdown text comes from ShutdownReason of the status packet, and the
        // clock line reads ABSENT because this format has none.
        if (data.length == 22 && data[0] == 5 && data[21] == 0x0A) {
            if (!isDebug) {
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
        // Old-protocol vet packet: 17 bytes, first byte 6 as the handler checked, and 0x0A last.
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

    // Handles parameter replies, where byte 1 is the length and byte 3 the parameter id. A length
    // of 2 for id 2 is an empty name and stores "Unset". A longer reply for id 2 takes bytes 4 up
    // to the checksum, trimmed, so the space padding sent by setname is removed. Other ids are
    // ignored.
    void decodeParam(byte[] data) {
        if (data[3]==2 && data[1]==2) {
            Log.d("IxnoRa", "Got <null> name response");
            String name = "Unset";
            myprefs.setName(name);
            gotname = true;
            bjName = name;
            tv_link.setText("Paired: " + bjName);
        }

        if (data[1] > 2) {
            switch (data[3]&0xff) {
                case 2: /** Name response */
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

    // Old-protocol status packet: 17 bytes, starting with 4 and ending with 0x0A. Byte 1 is the
    // mode, 2 the temperature, 3 the fan, 4 to 6 the timer, 7 to 10 alarm and mute, 11 the
    // shutdown code, 12 the turbo steps used, 13 the firmware version, 14 dual zone and 15 the
    // custom setpoint. The screen is redrawn here directly rather than through renderNormal.
    void checkData(byte[] data) {
        if (data.length == 17 && data[0] == 4 && data[16]==0x0A) {    /* Normal packet */
            inBootloader = false;
            if (isDebug && !gotDebug) {
                packet.command = 8;
                packet.model = 0;
                sendData("command");
            }

            gotDebug = false;   // for new debug mode

            // Any old-format packet switches sending back to the old protocol.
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

            // The alarm fields from the packet are replaced by fixed values that reflect only
            // alarmOn: 0:01 when an alarm is set, 1:00 when not.
            if (alarmOn) {
                currentStatus.alarmHour = 0;
                currentStatus.alarmMinute = 1;
            }
            else {
                currentStatus.alarmHour = 1;
                currentStatus.alarmMinute = 0;
            }

            // The unit's setpoint becomes the working copy, so the next scene or temperature send
            // starts from it.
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
                    // 150 minus the used steps of 4 s each: 30 used leaves 120 steps, 120 / 15 = 8
                    // min and (120 % 15) * 4 = 0 s, shown as "08:00".
                    int remaintime = 150 - (data[12] & 0xFF);
                    // time available is 150 steps of 4 seconds each.
                    int remainmin = remaintime / 15;
                    int remainsecs = (remaintime % 15) * 4;
                    turboHeat.setVisibility(View.VISIBLE);
                    turboTime.setVisibility(View.VISIBLE);
                    turboLabel.setVisibility(View.VISIBLE);
                    turboHeat.setProgress(remaintime);
                    turboTime.setText(String.format("%02d:%02d", remainmin, remainsecs));
                    // A setpoint of 0 means the unit has none, so the control is hidden.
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
                    Toast.makeText(context, "Dual Zone: " + heatMode, Toast.LENGTH_LONG)
                            .show();

                    // Decided once per connection. Firmware 35 and newer gets the 12 h options,
                    // and firmware 34 with a custom setpoint turns on fix22, whose state starts
                    // clear.
                    cool12h = data[13] >= 35;
                    fwver = data[13];
                    fix22_needed = data[13] == 34 && data[15] != 0;
                    if (fix22_needed) {
                        fix22_savedtemp = 0;
                        fix22_waitcool = false;
                        fix22_wascool = false;
                    }

                    justConnected = false;
                }

                // fix22 loop: entering mode 3 saves the setpoint and sends 67, and leaving mode 3
                // sends the saved value back. After a recalled mode-3 scene (fix22_waitcool), the
                // first mode-3 report only records that mode 3 is active, because initScenePacket
                // has already saved and replaced the setpoint.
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
                        if (data[1] == 3) {
                            fix22_waitcool = false;
                            fix22_wascool = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a timer that repeats a command every 200 ms
     */
    private void startTimer(final int type) {

        // Fires at once, then every 200 ms, on the timer's own thread. Type 0 repeats command 5
        // and any other type command 4, both with model 1.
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

        timer.schedule(task, 0, 200);
    }

    /**
     * Cancels the repeat timer
     */
    private void cancelTimer() {
        // A cancelled Timer cannot be scheduled again, so startTimer builds a new one each time.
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
        // Builds the picker labels for the running mode and returns the last index. Mode 1 has 6
        // entries, 5 to 10 min. Mode 2 uses 20-minute steps up to getMaxRunTime hours, or 1 hour
        // for firmware older than 34 or with no setpoint; 2 hours gives 0h 20m, 0h 40m, 1h 00m, 1h
        // 20m, 1h 40m, 2h 00m. Modes 3 and 4 use 30-minute steps up to 8 or 12 hours. Any other
        // mode returns -1 and leaves extendValues as it was.
        int maxval = 0;

        switch (currentStatus.operatingMode) {
            case 1:
                maxval = 6;
                extendValues = new String[maxval];
                for (int i=0;i<maxval;i++)
                    extendValues[i] = String.format("%d min", i+5);
                break;

            case 2:
                int maxextend = (fwver >= 34 && custom_temp != 0)?
                        getMaxRunTime(currentStatus.fanSpeed, currentStatus.customSetpoint) : 1;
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
    // Set from the first old-protocol status packet after a connect; decodeHome clears it.
    private boolean fix22_needed = false;


    // Turns a picker index back into the duration its label shows and sends it as a scene with the
    // current settings. In mode 2, index 4 gives (4 + 1) / 3 = 1 h and ((4 + 1) % 3) * 20 = 40
    // min, the "1h 40m" label; in modes 3 and 4, index 3 gives 2h 00m. scenePacket.temp is not set
    // here, so an old-protocol packet carries the last temperature placed there, while the
    // new-protocol frame uses newtemp.
    private void sendExtendPacket(int spos) {
        scenePacket.model = (byte) currentStatus.operatingMode;
        scenePacket.wind = (byte) currentStatus.fanSpeed;
        scenePacket.alermHour = (byte) currentStatus.alarmHour;
        scenePacket.alermMinute = (byte) currentStatus.alarmMinute;
        scenePacket.isALerm = (byte) currentStatus.alarmMemoryNumber;
        scenePacket.isQuiet = (byte) currentStatus.muteFlag;
        scenePacket.timerHour = 0;
        scenePacket.timerMinute = 0;
        scenePacket.timerSecond = 0;
        switch (currentStatus.operatingMode) {
            case 1:
                scenePacket.timerMinute = (byte) (spos + 5);
                break;
            case 2:
                scenePacket.timerHour = (byte) ((spos + 1) / 3);
                scenePacket.timerMinute = (byte) (((spos + 1) % 3) * 20);
                break;
            case 3:
            case 4:
                scenePacket.timerHour = (byte) ((spos + 1) / 2);
                scenePacket.timerMinute = (byte) (((spos + 1) % 2) * 30);
                break;
            // For other modes, model 0 is sent with a zero timer.
            default:
                scenePacket.model = 0;
                break;
        }
        sendData("scene");
    }

    // The dialog is built once and refilled on every show, because the options depend on the
    // current mode. Setting the value to 0 before and after the range changes keeps it inside the
    // new range.
    private void showExtendDialog() {
        if (this.extendDialog == null) {
            this.extendDialog = new Dialog(this.context, R.style.dialog_holo);
            this.extendDialog.setCanceledOnTouchOutside(false);
            this.extendDialog.setContentView(R.layout.time_picker);
            this.extendPicker = (NumberPicker) this.extendDialog.findViewById(R.id.numberPicker1);
            this.extendPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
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
        this.extendPicker.setValue(0);
        this.extendPicker.setDisplayedValues(this.extendValues);
        this.extendPicker.setMaxValue(no);
        this.extendPicker.setWrapSelectorWheel(false);
        this.extendPicker.setValue(0);
        this.extendDialog.show();
    }

    // Built once, until its OK button clears the field; the unit details are refreshed on every
    // show. Rename needs a link and firmware 48 or newer. Reflash also needs an image for this
    // unit, and a unit already on embeddedUpdate gets the "not required" text.
    private void showSettingsDialog() {

        if (this.settingsDialog == null) {
            this.settingsDialog = new Dialog(this.context, R.style.dialog1);
            this.settingsDialog.setCanceledOnTouchOutside(false);
            this.settingsDialog.setContentView(R.layout.pref_dialog);
            ((TextView) this.settingsDialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RemoteMainActivity.this.settingsDialog.dismiss();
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
                    }else if(RemoteMainActivity.this.debugData.firmware_ver == embeddedUpdate){
                        // this firmware version gets the second warning type
                        displayFlashWarning(2,flashid);
                    }else {
                        displayFlashWarning(1,flashid);
                    }
                }
            });
        }

        // versionName stays empty if the package lookup fails.
        String versionName = "";
        try {
            PackageManager manager = this.context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            Log.e("IxnoRa","Error getting version");
        }

        Boolean ver2 = (debugData.firmware_ver >= 0x30) && sequenceMode;
        String bjname = "6002NA";
        // flashid is recomputed on every show, and the reflash button reads it when tapped.
        flashid=0;
        // the build flags select the SKU name and the matching embedded update image

        if (dbg_version > 0x23) {
            // Bits 1 and 2 of the build flags pick the unit type and its image. With dbg_version
            // 0x23 or lower, the default name stays and no image is set.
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
        if(ver2) bjname += "-V2";


        String fwtype = "Standard release";
        if ((debugData.build_flags & 1) == 0) fwtype = "Debug build";
        if (( debugData.build_flags & 0x80) != 0 ) fwtype = "Test only - DO NOT USE";

        // The version is shown as nibbles, so 0x31 reads "V3.1". With flashid 0, getUpdateVer also
        // turns newProtocol on and sets firmware_ver to 48. Without a link only the app version is
        // filled in.
        if(isConnected) {
            ((TextView) this.settingsDialog.findViewById(R.id.val_bjver)).setText(ver2 ? "V2" : "V1");
            ((TextView) this.settingsDialog.findViewById(R.id.val_fwver)).setText(String.format("V%d.%d", debugData.firmware_ver / 16, debugData.firmware_ver % 16));
            ((TextView) this.settingsDialog.findViewById(R.id.val_fwtype)).setText(fwtype);
            ((TextView) this.settingsDialog.findViewById(R.id.val_SKU)).setText(bjname);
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

    // Save-to-memory dialog, built once. The new protocol asks the unit to store its state in slot
    // 1 to 3; the old protocol writes currentStatus to the local database under that slot number.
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
                // Puts the saved setpoint back into currentStatus before it can be stored; this
                // runs only when the dialog is first built.
                if(this.currentStatus.operatingMode == 3){
                    this.currentStatus.customSetpoint = fix22_savedtemp;
                }
            }

            this.btn_m1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (newProtocol){
                        timerPacket.usedMemory = 1;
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
                        timerPacket.usedMemory = 2;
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
                        timerPacket.usedMemory = 3;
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

    // Writes the alarm time in 12-hour form, from timerPacket on the new protocol or the Alarm
    // singleton on the old. Hours 12 to 23 get PM and 13 and up lose 12, so 12:05 shows "12:05
    // PM", 14:05 "02:05 PM" and 0:30 "00:30 AM".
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
        if(h>=12){
            am = "PM";
        }
        if(h>=13){
            h = h-12;
        }
        tv_atimer.setText(String.format("%02d:%02d %s",h,m,am));
    }

    // Firmware details for the debug layout, from dbg_version and dbg_buildflags. Below 0x24 there
    // are no flags and every field shows "-". Bit 0 selects release or debug, bit 1 the line
    // voltage, bit 2 the user type, bit 3 the motor type, and bit 7 marks broken firmware.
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
        if(dbg_version < 0x24){
            tv_info_fwtype.setText("-");
            tv_info_line.setText("-");
            tv_info_user.setText("-");
            tv_info_motor.setText("-");
            tv_info_broke.setText("-");
        }else {
            if ((dbg_buildflags & 0x1) != 0) {
                tv_info_fwtype.setText("Release");
                tv_info_fwtype.setTextColor(Color.WHITE);
            } else {
                tv_info_fwtype.setText("Debug");
                tv_info_fwtype.setTextColor(Color.YELLOW);
            }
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

    // The memory buttons set the alarm in that slot. The new protocol sends setalarm with the
    // picker time and the phone's clock; the old one stores the time in Alarm, sets alarmOn and
    // memory_time, and rebinds AlarmService. Cancel sends memory 0 on the new protocol and clears
    // alarmOn on the old.
    private void showAlarmDialog() {

        if (this.alarmDialog == null) {
            this.alarmDialog = new Dialog(this.context, R.style.dialog1);
            this.alarmDialog.setCanceledOnTouchOutside(false);
            this.alarmDialog.setContentView(R.layout.dialog_timer);
            this.timePicker = (TimePicker) this.alarmDialog.findViewById(R.id.timePicker);
            this.timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
            this.timePicker.setIs24HourView(false);
            this.btn_mt1 = (Button) this.alarmDialog.findViewById(R.id.alerm_m1);
            this.btn_mt2 = (Button) this.alarmDialog.findViewById(R.id.alerm_m2);
            this.btn_mt3 = (Button) this.alarmDialog.findViewById(R.id.alerm_m3);

            this.btn_mt1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (newProtocol){
                        // TimePicker reports hours from 0 to 23 even in 12-hour view, so the
                        // stored hour is a 24-hour value.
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
                        // Unbinding first means only the new binding remains once
                        // startTimerService binds again.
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
                        timerPacket.usedMemory = 0;
                        sendData("setalarm");
                    }else {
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
            // A stored alarm of 0:00 counts as none, so the picker starts at the current time.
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
        // The slot in use is highlighted: timerPacket.usedMemory on the new protocol, memory_time
        // on the old.
        if (this.btn_mt1 != null && this.btn_mt2 != null && this.btn_mt3 != null) {
            int memno=0;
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


    // Looks up a run time in runtime_table. Fan 5 to 100 % picks rows 0 to 19, and temperatures in
    // half degrees from 60 up fill the columns two at a time; values below 60 are raised to 60.
    // Fan 50 at temperature 71 reads row 9, column (71 - 60) / 2 = 5, low nibble; 70 reads the
    // high nibble of the same entry.
    private int getMaxRunTime(int fan,int temp){
        int rv=0;
        if( temp < 60 )temp=60;
        // each table byte packs two temperatures: odd in the low nibble, even in the high nibble
        if((temp % 2) != 0){
            rv = runtime_table[fan/5 - 1][(temp-60) / 2] & 0xf;
        }else{
            rv = (runtime_table[fan/5 - 1][(temp-60) / 2] >> 4) &0xf;
        }
        return rv;
    }

	
	/* Private data */
	private Dialog tempDialog;									//The dialog containing all temperature controls
	// Half degrees Celsius, as renderTemp expects. Status packets, the temperature dialog and the
	// fix22 logic set it before each setpoint or scene send.
	private int newtemp;										//The temperature know the ixnora is set to or the custom temp that is being set
	// Last setpoint known for the unit, in half degrees; the temperature dialog starts from it.
	private byte custom_temp;									//The custom temperature
	private boolean isC;										//Whether the units are degrees C or F

	private TextView[] tv_fanspeeds = new TextView[10];			//The 10 TextViews in the dialog showing run times based on temperature
	private TextView tv_custtemp;								//The TextView showing the custom temperature
	private ImageView iv_thermometer;							//The image of the thermometer display
	private NumberPicker numberPicker;							//The cusom temperature number picker
	
	private Dialog dialog;										//The main pop-up dialog
	
	// Step read by sendData("addstep"); sendAndRunSequence sets it, with currentStepNum, before
	// each send.
	private SequenceStep currentStep;							//The single step being added/edited
	private ListView sequenceList;								//The main ListView in the sequence editor
	// Index 0 holds the idle step put there by loadSequence and setPresetSequence. saveSequence,
	// sendAndRunSequence and getSequenceTimes skip it.
	private List<SequenceStep> currentSequence;					//The list of steps that is the sequence currently being edited
	private BaseAdapter sequenceAdapter;						//The adapter for use with the sequence ListView
	private Dialog sequenceDialog;								//The sequence editor dialog
	private Dialog button3dlg = null;							//A generic 3-button dialog
	private boolean sequenceMode;								//Whether the sequence editor may be shown
	// sendMode is 0 for the clear and then the index of currentSequence being sent. sendStep is
	// the next step number for the unit, and currentStepNum the number used by addstep and
	// getstep.
	private int sendMode,sendStep,currentStepNum;				//Send modes for sending a sequence to the IxnoRa
	ProgressDialog sendProgressDialog;							//Progress dialog shown while a sequence is sent
	
	private IxnoRaUtility ixnoraUtility;						//A utility class containing a variety of data and functions for both IxnoRa types
	
	/**
	 * Update the temperature dialog's "Heat duration" numbers.
	 * This is based on the temperature and the fan speed
	 */
	private void showHeatDuration()
	{
		// Refreshes the ten run times, for fan 10 % to 100 % at newtemp, and the thermometer image
		// for the picker value. Each image array starts at the picker's minimum for that protocol
		// and unit, so the value minus the minimum is the index: 25 °C on the new protocol picks
		// extc25 at index 3.
		for( int i=0;i<10;i++ )
		{
			int nmax = getMaxRunTime((i+1) * 10,newtemp);
			tv_fanspeeds[i].setText(String.format("%dh",nmax));
		}
		if( newProtocol )
		{
			if( isC )
			{
				int ntemps[] = {R.drawable.extc22,R.drawable.extc23,R.drawable.extc24,R.drawable.extc25,R.drawable.extc26,
						R.drawable.extc27,R.drawable.extc28,R.drawable.extc29,R.drawable.extc30,R.drawable.extc31,R.drawable.extc32,R.drawable.extc33,
						R.drawable.extc34,R.drawable.extc35,R.drawable.extc36,R.drawable.extc37,R.drawable.extc38,R.drawable.extc39,R.drawable.extc40};
				iv_thermometer.setImageResource(ntemps[numberPicker.getValue()-22]);				
			}else
			{
				int ntemps[] = {R.drawable.expf72,R.drawable.expf73,R.drawable.expf74,R.drawable.expf75,R.drawable.expf76,
						R.drawable.expf77,R.drawable.expf78,R.drawable.expf79,R.drawable.expf80,R.drawable.expf81,
						R.drawable.expf82,R.drawable.expf83,R.drawable.expf84,R.drawable.expf85,R.drawable.expf86,
						R.drawable.expf87,R.drawable.expf88,R.drawable.expf89,R.drawable.expf90,R.drawable.expf91,
						R.drawable.expf92,R.drawable.expf93,R.drawable.expf94,R.drawable.expf95,R.drawable.expf96,
						R.drawable.expf97,R.drawable.expf98,R.drawable.expf99,R.drawable.expf100,R.drawable.expf101,
						R.drawable.expf102,R.drawable.expf103,R.drawable.expf104};
				iv_thermometer.setImageResource(ntemps[numberPicker.getValue()-72]);				
			}
		}else
		{
			if( isC )
			{
				int ntemps[] = {R.drawable.c30,R.drawable.c31,R.drawable.c32,R.drawable.c33,R.drawable.c34,R.drawable.c35,R.drawable.c36,R.drawable.c37,
						R.drawable.c38,R.drawable.c39,R.drawable.c40};
				iv_thermometer.setImageResource(ntemps[numberPicker.getValue()-30]);				
			}else
			{
				int ntemps[] = {R.drawable.f86,R.drawable.f87,R.drawable.f88,R.drawable.f89,R.drawable.f90,R.drawable.f91,R.drawable.f92,R.drawable.f93,
						R.drawable.f94,R.drawable.f95,R.drawable.f96,R.drawable.f97,R.drawable.f98,R.drawable.f99,R.drawable.f100,R.drawable.f101,
						R.drawable.f102,R.drawable.f103,R.drawable.f104};
				iv_thermometer.setImageResource(ntemps[numberPicker.getValue()-86]);
			}
		}
	}

	/**
	 * Set the new custom temperature value in the units specified (if on that screen)
	 * @param settemp New temperature in current units
	 * @param closedialog If true, also close the customize temperature dialog
	 */
	private void setCustomTemp(int settemp,boolean closedialog)
	{
		// settemp is in half degrees Celsius whatever the displayed unit; the preset buttons pass
		// 80, 71, 76 and 62, so 80 is 40 °C. The value is sent at once, and then the picker is
		// moved to match in the displayed unit.
		newtemp = settemp;
		custom_temp = (byte)newtemp;
		
		// in operating modes 0 and 2, show the new setpoint
		if( currentStatus.operatingMode == 0 || currentStatus.operatingMode == 2 )
			tv_custtemp.setText(renderTemp(newtemp));
		sendData("customSetpoint");
		
		// 80 shows as 80 / 2 = 40 in Celsius, or as ixnoraUtility.toF(80) in Fahrenheit.
		numberPicker.setValue(isC?custom_temp/2:ixnoraUtility.toF(custom_temp));		
		showHeatDuration();
		
		if( closedialog )
			tempDialog.dismiss();
	}
	
	/**
	 * Save current sequence object list into a sharedpreferences file for later use.
	 * @param seqnum The sequence number to save to (0 for the working copy)
	 */
	private void saveSequence(int seqnum)
	{
		// Stores currentSequence without its idle step, under keys built from the slot and step
		// number: the mode of step 0 in slot 1 is "seq01step00mode". The count key holds size - 1,
		// slot 0 is the working copy the editor saves on exit, and commit writes synchronously.
		SharedPreferences sharedPref = getSharedPreferences("sequence", MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putInt(String.format("seq%02dsteps",seqnum),currentSequence.size()-1);
      for( int i=0;i< currentSequence.size()-1;i++ )
      {
      	editor.putBoolean(String.format("seq%02dstep%02denab",seqnum,i),currentSequence.get(i+1).enabled);
      	editor.putInt(String.format("seq%02dstep%02dmode", seqnum, i), currentSequence.get(i+1).operatingMode);
      	editor.putInt(String.format("seq%02dstep%02dfan",seqnum,i),currentSequence.get(i+1).currentFan);
      	editor.putInt(String.format("seq%02dstep%02dhour",seqnum,i),currentSequence.get(i+1).remain_hour);
      	editor.putInt(String.format("seq%02dstep%02dmin",seqnum,i),currentSequence.get(i+1).remain_minute);
       	editor.putInt(String.format("seq%02dstep%02dsec",seqnum,i),currentSequence.get(i+1).remain_sec);
       	editor.putInt(String.format("seq%02dstep%02dheat",seqnum,i),currentSequence.get(i+1).heat_setpoint);
       	editor.putInt(String.format("seq%02dstep%02dfana",seqnum,i),currentSequence.get(i+1).fan_adjust);
       	editor.putInt(String.format("seq%02dstep%02dheata",seqnum,i),currentSequence.get(i+1).heat_adjust);
      }
      editor.commit();
      ixnoraUtility.setSequenceChanged(false);
      if( seqnum != 0 )				//if user used save button, show some info
      	Toast.makeText(context, String.format("Sequence %d Saved",seqnum), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Load a saved sequence and set the current sequence to the saved list of steps
	 * @param seqnum The sequence number that was previously saved using saveSequence
	 */
	private void loadSequence(int seqnum)
	{
		SharedPreferences sharedPref = getSharedPreferences("sequence", MODE_PRIVATE);
      // Rebuilds currentSequence with the idle step first and then the saved steps, so a missing
      // count leaves only the idle step. Missing step keys fall back to defaults, and the adjusted
      // fan and heat fall back to the step's own fan and heat.
      int numsteps = sharedPref.getInt(String.format("seq%02dsteps",seqnum),0);
      currentSequence.clear();
      currentSequence.add(new SequenceStep(false,0,20,0,1,0,80));			//first always put the idle step as the first one
      if( numsteps != 0 )
      {
	      for( int i=0;i<numsteps;i++ )
	      {
	     		boolean enab = sharedPref.getBoolean(String.format("seq%02dstep%02denab",seqnum,i),false);
	     		int mode = sharedPref.getInt(String.format("seq%02dstep%02dmode", seqnum, i), 0);
	     		int fan  = sharedPref.getInt(String.format("seq%02dstep%02dfan",seqnum,i),20);
	     		int hour = sharedPref.getInt(String.format("seq%02dstep%02dhour",seqnum,i),0);
	     		int min  = sharedPref.getInt(String.format("seq%02dstep%02dmin",seqnum,i),1);
	      	int sec  = sharedPref.getInt(String.format("seq%02dstep%02dsec",seqnum,i),0);
	      	int heat = sharedPref.getInt(String.format("seq%02dstep%02dheat",seqnum,i),80);
	      	int fana = sharedPref.getInt(String.format("seq%02dstep%02dfana",seqnum,i),fan);
	      	int heata = sharedPref.getInt(String.format("seq%02dstep%02dheata",seqnum,i),heat);
	      	currentSequence.add(new SequenceStep(enab,mode,fan,hour,min,sec,heat,fana,heata));
	      }
      }
      ixnoraUtility.setSequenceChanged(false);
      if( seqnum != 0 )				//if user used load button, show some info
      	Toast.makeText(context, String.format("Sequence %d Loaded",seqnum), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Send currentSequence object list to the IxnoRa
	 */
	private void sendAndRunSequence()
	{
		// The progress dialog stays up until the timer task sends runseq and dismisses it.
		sendProgressDialog = ProgressDialog.show(context, null, "Sending Sequence");
		sendProgressDialog.setIcon(null);
		// sendMode walks currentSequence indices: 0 clears the IxnoRa, 1 to size-1 add steps, and
		// the tick after the last index starts the run.
		sendMode = 0;
		sendStep = 0;
		// Each run gets a new local Timer, and its task cancels it after runseq, so nothing else
		// needs to stop it.
		Timer sendTimer = new Timer();
		TimerTask taskUpdate = new TimerTask() {
	        @Override
	        public void run() {
	        	if( sendMode == 0 )
	        	{
	        		sendData("clearseq");
	        		sendMode = 1;
	        	}else if( sendMode < currentSequence.size() )
	        	{
	        		if( currentSequence.get(sendMode).enabled )
	        		{
	        			// sendStep counts only enabled steps, so the IxnoRa gets contiguous step
	        			// numbers. For [idle, A on, B off, C on], A is sent as 0 and C as 1. That
	        			// takes five ticks, about one second, since the disabled B still uses a
	        			// tick.
	        			currentStepNum = sendStep++;
	        			currentStep = currentSequence.get(sendMode);
	        			sendData("addstep");
	        		}
	        		sendMode++;					//Added a regular step to the IxnoRa
	        	}else
	        	{
	        		sendData("runseq");			//Started the sequence
	        		sendTimer.cancel();
	        		sendProgressDialog.dismiss();
	        	}
	        }
		};
		sendTimer.schedule(taskUpdate,200,200);			//Start after 200 ms, then send one item every 200 ms
	}
	
	/**
	 * Build a list of the finish times for each of the sequence steps and return it
	 */
	List<Integer> getSequenceTimes()
	{
		// Returns the running end time of each real step in minutes, ignoring seconds: steps of
		// 0:10 and 1:30 give [10, 100].
		int nlen = currentSequence.size()-1;
		int total=0,i;
		List<Integer> sequenceTimes = new ArrayList<Integer>(nlen);
		for( i=0;i<nlen;i++ )
		{
			SequenceStep step = currentSequence.get(i+1);
			total = total+step.remain_hour*60;
			total = total+step.remain_minute;
			sequenceTimes.add(total);
		}
		return sequenceTimes;
	}

	/**
	 * Restore the master sequence from a file without sending to IxnoRa
	 * @param seqnum The sequence number to restore from
	 */
	void restoreSequence(int seqnum)
	{
		// Needs the editor to be open, since it refreshes the adapter of sequenceList.
		loadSequence(seqnum);									//First restore the sequence
		((BaseAdapter)sequenceList.getAdapter()).notifyDataSetChanged();
		ixnoraUtility.setGraph();										//Redraw the graph
		ixnoraUtility.setSequenceChanged(false);									//and reset the changed flag
	}

	/**
	 * If there's a pending change, show a warning dialog asking whether to continue
	 */
	void showChangeWarning( int mymode)
	{
		// Runs discardChanges(mymode) directly when nothing is unsaved; otherwise it runs only
		// after the user confirms.
		if( ixnoraUtility.getSequenceChanged())
		{
		    AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    builder.setTitle("Unsaved changes")
		    		 .setMessage("You have made changes to the current Biorhythm sequence in the editor "
		    		 		+ "since it was last saved.  Continuing will result in these changes being lost."
		    		 		+ "  Continue?");
		    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		    {
		    	public void onClick(DialogInterface dialog, int which) 
		    	{
		    		Log.d("IxnoRa","Discarding changes...");
		    		discardChanges(mymode);
		    		dialog.cancel();
		    	}
		    });
		    builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
		    {
		    	public void onClick(DialogInterface dialog, int which) 
		    	{
		    		dialog.cancel();
		    	}
			});
			AlertDialog alert = builder.create();
		   alert.show();
		}else
			discardChanges(mymode);
	}
	
	/**
	 * Discard current changes to the sequence being edited, either by restoring a prior sequence from a
	 * file or by loading a BioRhythm preset
	 * @param mode 0 for the preset dialog, 1-3 for a memory, 4 to choose a memory
	 */
	void discardChanges(int mode)
	{
		switch( mode )
		{
			case 0:		//Just pop up preset dialog
				showPresetDialog();
			break;
			case 1:		//Reload memory 1
				restoreSequence(1);
			break;
			case 2:		//Reload memory 2
				restoreSequence(2);
			break;
			case 3:		//Reload memory 3
				restoreSequence(3);
			break;
			case 4:		//Replace with some other sequence
				// The same listener handles the cancel button, whose text matches none of the
				// three names, so a cancel only closes the dialog.
				show3Buttons("Load Sequence","Memory 1","Memory 2","Memory 3",new View.OnClickListener() 
				{
					public void onClick(View view)
					{
						String btHr=((Button)view).getText().toString();
						if( btHr.equals("Memory 1") )
							restoreSequence(1);
						if( btHr.equals("Memory 2") )
							restoreSequence(2);
						if( btHr.equals("Memory 3") )
							restoreSequence(3);
						button3dlg.dismiss(); button3dlg = null;
					}
				});
			break;				
		}
	}
	
	/* SEQUENCE EDITOR */
	
	/**
	 * Display the sequence editor dialog
	 */
	private void showSequenceDialog()
	{
	    // only show sequence if in sequence operating mode
		if( sequenceMode )
		{
			// The dialog and its buttons are built once. The chart, adapter and list are rebuilt
			// on each show, so they use the current sequence and unit. Exit and cancel both save
			// the working copy to slot 0.
			if( sequenceDialog == null )
			{
	 			sequenceDialog = new Dialog(context,R.style.dialog1);
		 		sequenceDialog.setCanceledOnTouchOutside(false);
		       sequenceDialog.setContentView(R.layout.seq_edit);

		 			// "exit" button saves the working copy and closes
		 		sequenceDialog.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() 
		  			{
		  				public void onClick(View arg0) 
		  				{
		  					saveSequence(0);
		  					sequenceDialog.dismiss();
		  				}
				} );
		  		
		 		sequenceDialog.findViewById(R.id.btn_run).setOnClickListener(new View.OnClickListener() 
		  			{
		  				public void onClick(View arg0) 
		  				{
		  					sendAndRunSequence();
		  				}
				} );
		
		      sequenceDialog.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() 
		         {
			 				public void onClick(View arg0) 
			 				{
					         // The cancel button of this chooser also lands here and only closes
					         // it.
					         show3Buttons("Save Sequence","Memory 1","Memory 2","Memory 3",new View.OnClickListener() 
					         {
						 				public void onClick(View view)
						 				{
										String btHr=((Button)view).getText().toString();
										if( btHr.equals("Memory 1") )
											saveSequence(1);
										if( btHr.equals("Memory 2") )
											saveSequence(2);
										if( btHr.equals("Memory 3") )
											saveSequence(3);
										button3dlg.dismiss(); button3dlg = null;
										// saveSequence already clears the changed flag; this
										// repeats it for any Memory button.
										if( btHr.startsWith("Memory") )
											ixnoraUtility.setSequenceChanged(false);			//Save also resets changed flag
						 				}
					         });
				     		}
		         } );
		      
		      sequenceDialog.findViewById(R.id.btn_bmem1).setOnClickListener(new View.OnClickListener() 
		      {
		 				public void onClick(View view)
		 				{
		 					showChangeWarning(1);
		 				}
		      } );
		 
		   	sequenceDialog.findViewById(R.id.btn_bmem2).setOnClickListener(new View.OnClickListener() 
		   	{
		 				public void onClick(View view)
		 				{
		 					showChangeWarning(2);
		 				}
		   	} );
		 
		   	sequenceDialog.findViewById(R.id.btn_bmem3).setOnClickListener(new View.OnClickListener() 
		   	{
		 				public void onClick(View view)
		 				{
		 					showChangeWarning(3);
		 				}
		   	} );

		    	sequenceDialog.findViewById(R.id.btn_load).setOnClickListener(new View.OnClickListener() 
		    	{
		 				public void onClick(View view)
		 				{
		 					showChangeWarning(4);
		 				}
		    	} );
		    	
		    	sequenceDialog.findViewById(R.id.btn_preset).setOnClickListener(new View.OnClickListener() 
		    	{
		 				public void onClick(View view)
		 				{
		 					showChangeWarning(0);
		 				}
		    	} );
			}
		    
		 	ixnoraUtility.setDeleting(false);
	 		
	 		ixnoraUtility.initChart(sequenceDialog.findViewById(R.id.heatchart));
	 		//Bind currentSequence to the list through the step adapter
	 		sequenceAdapter = new SequenceStepAdapter(this,currentSequence,isC,ixnoraUtility);
	 		sequenceList = (ListView) sequenceDialog.findViewById(R.id.lv_steps); 
	 		//Assign adapter to ListView
	 		sequenceList.setAdapter(sequenceAdapter);
	 		sequenceList.setFastScrollEnabled(true);
		      
		 	sequenceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			        public void onCancel(DialogInterface arg0) 
					    {
					    		saveSequence(0);
			           }
		    });
		      
		 	sequenceDialog.show();
		}
	}

	private void show3Buttons(String dialogtitle,String b1,String b2,String b3,
		View.OnClickListener hr)
	{
 		// Builds a fresh three-choice dialog on each call and keeps it in button3dlg so the
 		// listener can dismiss it. One listener serves all four buttons, cancel included, so it
 		// must tell them apart by their text.
 		button3dlg = new Dialog(context,R.style.dialog1);
 		button3dlg.setCanceledOnTouchOutside(false);
       button3dlg.setContentView(R.layout.dialog_3btn);
       
       TextView dt = (TextView)button3dlg.findViewById(R.id.dialogtitle);
       dt.setText(dialogtitle);
       
       Button btn1 = (Button)button3dlg.findViewById(R.id.button1);
       btn1.setText(b1);
       Button btn2 = (Button)button3dlg.findViewById(R.id.button2);
       btn2.setText(b2);
       Button btn3 = (Button)button3dlg.findViewById(R.id.button3);
       btn3.setText(b3);
      
       (button3dlg.findViewById(R.id.button1)).setOnClickListener(hr);
       (button3dlg.findViewById(R.id.button2)).setOnClickListener(hr);
       (button3dlg.findViewById(R.id.button3)).setOnClickListener(hr);
       (button3dlg.findViewById(R.id.buttoncancel)).setOnClickListener(hr);
       
		button3dlg.show();
	}

	/* HELP VIEW */

	private void showHelpPage()
	{
		// Shows the position as "n/m", so the third of five pages reads "3/5".
		pn.setText(String.format("%d/%d",vf.getDisplayedChild()+1,vf.getChildCount()));
	}
	
	// A fling after the help dialog has closed finds vf null and does nothing.
	private void updateHelpPage(boolean nextpage)
	{
		if( vf != null )
		{
			if( nextpage )
			{
				vf.setInAnimation(this, R.anim.slide_in_left);
				vf.setOutAnimation(this, R.anim.slide_out_right);
				vf.showNext();
			}else
			{
				vf.setInAnimation(this, R.anim.slide_in_right);
				vf.setOutAnimation(this, R.anim.slide_out_left);
				vf.showPrevious();				
			}
			showHelpPage();
		}
	}

	/* BIORHYTHM PRESETS */

	private boolean buttons_enabled;					//Whether the two OK buttons are enabled
	private Dialog presetDialog;						//The BioRhythm selection dialog
	private Button btn_sleeponly, btn_sleepwake;		//Two main options, sleepOnly and sleepWake
	private RadioGroup rg_sex, rg_age, rg_heat;			//The 3 groups of radiogroups to select

	/**
	 * Display the preset selection screen dialog
	 */
	private void showPresetDialog()
	{
		// Built once. Every show clears the three choices and disables both result buttons until
		// testEnableButtons sees all three groups answered.
		if( presetDialog == null )
		{
			presetDialog = new Dialog(context,R.style.dialog1);
			presetDialog.setCanceledOnTouchOutside(false);
		  	presetDialog.setContentView(R.layout.bio_suggest);
          
		  	rg_sex = (RadioGroup)presetDialog.findViewById(R.id.rg_sex);
		  	rg_age = (RadioGroup)presetDialog.findViewById(R.id.rg_age);
		  	rg_heat = (RadioGroup)presetDialog.findViewById(R.id.rg_heat);
		  	btn_sleeponly = (Button)presetDialog.findViewById(R.id.btn_sleep);
		  	btn_sleepwake = (Button)presetDialog.findViewById(R.id.btn_sleepwake);
		  	
		  	//Call testEnableButtons() any time a radiogroup is changed
		  	rg_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { public void onCheckedChanged(RadioGroup group, int checkedId) { testEnableButtons(); } });
		  	rg_age.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { public void onCheckedChanged(RadioGroup group, int checkedId) { testEnableButtons(); } });
		  	rg_heat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { public void onCheckedChanged(RadioGroup group, int checkedId) { testEnableButtons(); } });
          
          //Exit using the exit button
          presetDialog.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() 
          {
  				public void onClick(View arg0) 
  				{
  	          	presetDialog.dismiss();
  				}
          } );
          
         	btn_sleeponly.setOnClickListener(new View.OnClickListener() 
         	{
 					public void onClick(View arg0) 
 					{
 						if( buttons_enabled )
 						{
 							setPresetSequence(true);			//Set just a sleeponly sequence
		          		presetDialog.dismiss();
 						}
 					}
        	} );
          
        	btn_sleepwake.setOnClickListener(new View.OnClickListener() 
        	{
					public void onClick(View arg0) 
					{
						if( buttons_enabled )
						{
	      				setPresetSequence(false);			//Set a sleep wake sequence
	      				presetDialog.dismiss();
						}
					}
       	} );
		}
      	rg_sex.clearCheck();
      	rg_age.clearCheck();
      	rg_heat.clearCheck();
		buttons_enabled = false;
		btn_sleeponly.setTextColor(Color.GRAY);			//Gray out the buttons
		btn_sleepwake.setTextColor(Color.GRAY);
		btn_sleeponly.setEnabled(false);
		btn_sleepwake.setEnabled(false);
		presetDialog.show();
	}
	// Evaluated when the activity object is created. BluetoothAdapter.getDefaultAdapter returns
	// null on hardware without Bluetooth.
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * 判断按键序列是否可用，通过三个
	 * 选项是否都被选中
	 */
	void testEnableButtons() {
		// Only enables, and only once per showing; showPresetDialog does the disabling.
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
		// Replaces currentSequence with a preset picked by the heat group and by whether the first
		// age button is chosen; the second and third age buttons give the same steps. Each step
		// reads (enabled, mode, fan, hours, minutes, seconds, heat), the same order loadSequence
		// uses. The new sequence is marked unchanged, so leaving it brings no unsaved-changes
		// warning.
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


		currentSequence.clear();
		currentSequence.add(new SequenceStep(false, 0, 20, 0, 10, 0, 80));

		switch (hot) {
		case 0:	// cold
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
		// Sleep and wake adds three mode-2 steps with setpoints 70, 76 and 80, that is 35 to 40
		// °C.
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
		// Back and cancel drop the dialog and its views, so the next open rebuilds them. Each show
		// starts at page 0 and passes touches on the pages to mDetector, returning true so the
		// pages take the whole gesture.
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
		vf = (ViewAnimator) helpDialog.findViewById(R.id.help_pages);
		vf.setDisplayedChild(0);
		vf.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mDetector.onTouchEvent(event);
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
		// Opens only while the reported mode allows a custom setpoint (havecusttemp). The picker
		// shows whole degrees in the displayed unit, from 22 or 30 up to 40 °C, or from 72 or 86
		// up to 104 °F, depending on the protocol.
		if (havecusttemp) {
			newtemp = custom_temp;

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
				// custom_temp / 2 drops a half degree, so 45 shows as 22.
				numberPicker.setValue(custom_temp / 2);
			}
			else{
				if (newProtocol)
					numberPicker.setMinValue(72); // F min for new protocol
				else
					numberPicker.setMinValue(86); // F min for old protocol
				numberPicker.setMaxValue(104); // F max
				numberPicker.setValue(ixnoraUtility.toF(custom_temp));
			}

			// Each change converts the picker value to half degrees, 30 °C to 60, and sends it at
			// once. custom_temp is not changed here, so until a status packet updates it the next
			// open starts from the earlier value.
			numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker arg0, int arg1, int arg2) {
					if (isC) {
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

	// Opens an insecure RFCOMM socket to the selected device on the well-known Serial Port Profile
	// UUID and reports the result through the handler. The watchdog is restarted right before the
	// blocking connect so its 40 s cover it. Any exception, a bad address included, counts as a
	// failed connect.
	private class connectThread extends Thread {

		@Override
		public void run() {

			Log.d("IxnoRa", "connectThread running");
			Boolean connectOK = true;

			try {
				// The thread closes the previous socket itself, which is why the teardown in
				// shutdownClient leaves a replaced socket alone.
				closeSocket();  //Close prior connection
				device = mBluetoothAdapter.getRemoteDevice(bluetoothAddress);
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					device.setPairingConfirmation(true);
				socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

				Message msg2 = Message.obtain();
				msg2.obj = "connect to:" + bluetoothAddress;
				msg2.what = MSG_DEBUG_MSG;
				LinkDetectedHandler.sendMessage(msg2);

				cancelConnectTimer();
				startConnectTimer();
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
				// UI through the handler as MSG_CONNECT_SUCCESS or MSG_CONNECT_FAIL.
				isConnected = true;
				Log.d("IxnoRa", "Connect completed OK");
				msg.obj = "Connect success!";
				msg.what = MSG_CONNECT_SUCCESS;
			} else {
				isConnected = false;
				Log.d("IxnoRa", "Connect failed");
				msg.obj = "Connect failed!";
				msg.what = MSG_CONNECT_FAIL;
			}
			LinkDetectedHandler.sendMessage(msg);
		}
	}

	// Takes the socket's streams, making outputStream available to writers, then blocks in read()
	// and posts each chunk as its own copy, so the next read cannot overwrite a message still
	// queued for the UI thread.
	private class readThread extends Thread {
		@Override
		public void run() {
			Log.d("IxnoRa", "readThread started");

			byte[] buffer = new byte[1024];
			InputStream mmInStream = null;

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
					// Reads of zero or fewer bytes are skipped.
					if (bytes <= 0) continue;
					byte[] buf_data = new byte[bytes];
					for (int i = 0; i < bytes; i++) {
						buf_data[i] = buffer[i];
					}
					Message msg = new Message();
					msg.obj = buf_data;
					msg.what = MSG_READ_DATA;
					LinkDetectedHandler.sendMessage(msg);

				} catch (IOException e) {
					// On a read error the client is shut down and MSG_RESTART_CLIENT is posted; a
					// read thread whose link was already shut down leaves the newer link alone.
					// The loop then ends, so this thread never reads again.
					if (mreadThread == this) {
						shutdownClient();
					}
					Log.d("IxnoRa", "IO exception in read");
					Message msg = new Message();
					msg.obj = "Read data failed!";
					msg.what = MSG_RESTART_CLIENT;
					LinkDetectedHandler.sendMessage(msg);
					break;
				}
			}
		}
	}

	// Pairs a message with a flag for a list row.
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

	// This flag selects the lower picker minimum in both units.
    // This selects whether alarms and memories are kept on the device through packets, or locally
    // through Alarm and DbHelper.
	private boolean newProtocol = false;  //True if the device uses the new protocol

	@Override
	protected void initView() {
	}

	// Touches that no view consumes also reach the gesture detector.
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
		// Returns false so the view's own click and long-click handling still run.
		img_sun.setImageResource(R.drawable.sun_open);
		magicKey = 0;
		return false;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	// A drag of more than 50 px to the left calls updateHelpPage(false), and one to the right
	// calls updateHelpPage(true). The detector reports flings whether or not the help dialog is
	// open, and updateHelpPage ignores them when it is closed.
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float sensitivity = 50;
		if ((e1.getX() - e2.getX()) > sensitivity) {
			updateHelpPage(false);
		}
		if ((e2.getX() - e1.getX()) > sensitivity) {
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
