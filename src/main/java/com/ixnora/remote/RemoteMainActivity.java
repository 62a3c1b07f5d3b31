package com.ixnora.remote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.ixnora.remote.entity.ButtonDataPacket;
import com.ixnora.remote.entity.DebugPacket;
import com.ixnora.remote.entity.RunningStatus;
import com.ixnora.remote.entity.ScenePacket;
import com.ixnora.remote.entity.SequenceStep;
import com.ixnora.remote.entity.TimerPacket;
import com.ixnora.remote.mycustom.MyImageView;
import com.ixnora.remote.parent.AActivity;
import com.ixnora.service.AlarmService;
import com.ixnora.util.DbHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;

@SuppressLint({"ClickableViewAccessibility", "NewApi"})
public class RemoteMainActivity extends AActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {

    public String bluetoothAddress;
    private StoredPrefs myprefs = null;

    private static final String TAG = "IxnoRa";
    private static boolean isDebug = false;
    Button btn_mt1 = null;
    Button btn_mt2 = null;
    Button btn_mt3 = null;

    public static final int MSG_BOND_OK = 21;
    public static final int MSG_BOND_FAIL = 20;
    public static final int MSG_RESTART_CLIENT = 100;
    public static final int MSG_CONNECT_CLIENT = 15;
    public static final int MSG_DEBUG_MSG = 0;
    public static final int MSG_CONNECT_SUCCESS = 1;
    public static final int MSG_CONNECT_BREAK = -2;
    public static final int MSG_READ_DATA = 4;
    // Shares the value -2 with MSG_CONNECT_BREAK, so the handler runs the MSG_CONNECT_BREAK branch
    // for a message sent with this code.
    public static final int MSG_WRITE_EXCEPTION = -2;

    Boolean isConnected = false;
    boolean isConnecting = false;

    private Handler LinkDetectedHandler;
    private Intent myIntent;
    private boolean stayConnected;
    private Dialog settingsDialog;

    private String bjName;
    private GestureDetectorCompat mDetector;

    private ImageView iv_thermometer;
    private ViewAnimator vf;
    private TextView tv_temp, tv_flow, tv_timer, tv_timelabel;
    private TextView[] tv_fanspeeds = new TextView[10];
    private TextView tv_m1, tv_m2, tv_m3, tv_link, tv_info_motor, tv_info_broke, tv_info_fwtype;

    private TextView tv_save, tv_info_version, tv_info_line, tv_info_user;

    TextView tv_dbg_Temp, tv_dbg_Amb, tv_dbg_PWM, tv_dbg_Dem, tv_dbg_Act, tv_dbg_Hoff, tv_dbg_Delta, tv_dbg_Htime, tv_dbg_Int, tv_dbg_rtc;
    TextView tv_dbg_FDem, tv_dbg_Fact, tv_dbg_Fdrv, tv_dbg_FSpeed, tv_dbg_SDown;

    private MyImageView img1, img2, img3, img4, img5, img6, img7, img8;
    private ImageView img_sun;
    private Button btn_m1, btn_m2, btn_m3, btn_cancel, btn_sleeponly, pn, btn_fwok, btn_sleepwake;

    public static final int embeddedUpdate = 51;


    private IxnoRaUtility ixnoraUtility;
    private boolean isC;

    private boolean cool12h;

    public static final int PPAGE_STATIC = 1;
    public static final int PPAGE_HOME = 2;
    public static final int PPAGE_VET = 3;
    public static final int PPAGE_DEBUG = 4;
    public static final int PPAGE_PARAM = 5;
    private boolean gotname;
    private boolean gotStatic;
    private ProgressDialog progressDialog;
    private boolean updatenag;
    private boolean nowFlashing = false;
    private boolean recoveryWarn;
    private int blPingCount;

    private boolean havecusttemp = false;
    private byte custom_temp;
    public static final int MSG_CONNECT_FAIL = -6;
    private Intent alermService;

    private ScenePacket scenePacket;
    private ButtonDataPacket packet;
    private TimerPacket timerPacket;
    private TextView turboLabel, turboTime;
    private ProgressBar turboHeat;
    private boolean buttons_enabled;
    private RunningStatus currentStatus;
    private Dialog button3dlg = null;

    private LinearLayout ll_alarm, tempture, ll_custtemp, ll_sequence;
    private AlarmService myService;
    private TextView tv_atimer, tv_custtemp, tv_custtemptxt, tv_temp_text;
    private Button temp_default, temp_return, temp_cust1, temp_cust2, temp_cust3;
    private Dialog alarmDialog, tempDialog, dialog, infoDialog, helpDialog, extendDialog, presetDialog, sequenceDialog;
    private RadioGroup rg_heat, rg_sex, rg_age;
    private Button extend_ok;
    private TimePicker timePicker;
    private NumberPicker numberPicker, extendPicker;
    ProgressDialog sendProgressDialog;
    private Timer timer;
    private Timer connectTimer;
    private Timer commsTimeout;
    private ListView sequenceList;
    private BaseAdapter sequenceAdapter;
    private List<SequenceStep> currentSequence;
    private SequenceStep currentStep;
    private int currentStepNum;

    boolean alarmOn;

    private static final int CONNECT_TIMEOUT = 40000;

    private readThread mreadThread = null;

    private connectThread clientConnectThread = null;
    private BluetoothSocket socket = null;
    private BluetoothDevice device = null;
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


    private DbHelper dbHelper;
    OutputStream outputStream;
    private Timer deadlinkTimer;
    private int fwver = 0;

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

    private int sendMode;

    private DebugPacket debugData;
    private int dbg_version;
    private int dbg_buildflags;

    private int sendStep;
    private boolean gotDebug = true;

    private String[] extendValues;

    private boolean fix22_needed = false;
    private boolean fix22_waitcool = false;
    private boolean fix22_wascool = false;
    private int fix22_savedtemp = 0;
    private boolean sequenceMode;

    private static final int PAIR_STARTED = 0;
    private static final int PAIR_FLIPSWITCH = 1;
    private static final int PAIR_FLIPBACK = 2;
    private static final int PAIR_ZONEINFO = 3;
    private static final int PAIR_INFOREAD = 4;
    private static final int PAIR_SETNAME = 5;
    private int pairPhase;
    Dialog pairDialog = null;
    private boolean newProtocol = false;
    private boolean dzState;
    private boolean inBootloader = false;
    private LinearLayout ll_info;
    private int magicKey;

    // Twenty rows of eleven entries each, and every entry fits in one unsigned byte.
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
    private static final String[] ShutdownModes = {"OK", "ADC", "Track", "Fast", "Slow", "Fan", "Hyper"};
    private int ShutdownReason = 0;
    int memory_time;

    private static final int BOND_TIMEOUT = 40000;
    private int isAutoConnect;
    private boolean justConnected = false;
    private Timer reconnectTimer;
    private Timer bondTimer;

    private int newtemp;

    private enum Flashstates
    {
        IDLE,
        ERASING,
        FLASHING,
        OK,
        FAILED,
        TIMEOUT
    }

    ;
    private Flashstates flashstate = Flashstates.IDLE;

    private int flashtag;
    private int flashid;
    private Timer flashTimer;

    ProgressDialog flashProgressDialog;

    // onServiceConnected gives the bound service this activity's handler, so LinkDetectedHandler
    // must already exist when the binding completes.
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

    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        myIntent = getIntent();
        stayConnected = false;
        settingsDialog = null;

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

        // The no-argument Handler constructor binds to the looper of the creating thread. onCreate
        // runs on the main thread, so messages posted from the connect and read threads are
        // handled where views may be touched.
        LinkDetectedHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_DEBUG_MSG:
                        Log.d(TAG, "Debug: " + msg.obj);
                        break;
                    case MSG_CONNECT_BREAK:
                        if (progressDialog != null)
                        {
                            progressDialog.cancel();
                        }
                        isConnected = false;
                        cancelConnectTimer();
                        Toast.makeText(context, "" + msg.obj, Toast.LENGTH_SHORT).show();
                        break;

                    // isAutoConnect = 1 marks the attempt as automatic, which silences the failure
                    // toasts in MSG_CONNECT_FAIL and MSG_BOND_FAIL until MSG_CONNECT_SUCCESS
                    // resets it to 0.
                    case MSG_RESTART_CLIENT:
                        // Cancelling first keeps at most one reconnect timer running when several
                        // restart requests arrive.
                        cancelReconnectTimer();
                        startReconnectTimer();
                        isAutoConnect = 1;
                        break;

                    case MSG_CONNECT_CLIENT:
                        Log.e(TAG, "Got connect client MSG");
                        clientConnectThread = new connectThread();
                        clientConnectThread.start();
                        break;

                    // This is the full teardown: the dialog is dropped, the socket closed and
                    // cleared, and both connect and reconnect timers cancelled before the link
                    // label is reset.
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

                        // Only a user-started attempt (isAutoConnect == 0) shows the failure
                        // reason. Automatic retries fail silently.
                        if (isAutoConnect == 0)
                        {
                            Toast.makeText(context, "" + msg.obj, Toast.LENGTH_SHORT).show();
                        }
                        break;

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

                        // A new read thread is started on every successful connect.
                        mreadThread = new readThread();
                        mreadThread.start();

                        updatenag = true;
                        recoveryWarn = false;
                        blPingCount = 0;

                        // With no stored name, the label shows the last two address octets minus
                        // the first hex digit. For example, "00:11:22:33:A4:5B" gives "A4" -> "4"
                        // and "5B", so the label reads "Paired: 45B". bluetoothAddress must be
                        // non-null and hold at least two ':'-separated parts.
                        String add[] = bluetoothAddress.split(":");
                        String endadd = add[add.length - 1];
                        String end2add = add[add.length - 2];
                        end2add = end2add.substring(1);
                        // An empty stored name means none was set for this address.
                        if (myprefs.getNameForMac(bluetoothAddress).equals(""))
                        {
                            tv_link.setText("Paired: " + end2add + endadd);
                        } else
                        {
                            tv_link.setText("Paired: " + myprefs.getNameForMac(bluetoothAddress));
                        }

                        Toast.makeText(context, "" + msg.obj, Toast.LENGTH_SHORT).show();

                        // Set only here, on a fresh connection.
                        justConnected = true;
                        break;

                    case MSG_READ_DATA:
                        // The first byte selects the decoder, so the packet must hold at least one
                        // byte.
                        byte[] data = (byte[]) msg.obj;
                        // This test stands apart from the chain below. An 'S' packet goes to
                        // decodeBootloader and then, since it matches none of 'Y', 5 or 6, also to
                        // checkData.
                        if (data[0] == 'S')
                        {
                            decodeBootloader(data);
                        }
                        // 'Y' is compared as a character, while 5 and 6 are raw byte values.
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

                    // After pairing succeeds, the connect timer is restarted and a fresh
                    // "Connecting" dialog replaces the pairing one before the client thread
                    // starts. The connect result then arrives as MSG_CONNECT_SUCCESS or
                    // MSG_CONNECT_FAIL.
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

                    // Message 10 has no named constant. On it the activity writes "alerm" through
                    // sendData.
                    case 10:
                        Log.e(TAG, "Got message #10");
                        sendData("alerm");
                        break;

                    default:
                        Log.d(TAG, "Got unknown message (" + msg.what + ")");
                }
            }

        };


        // Must be created before the stored address is checked below and before the handler's
        // success branch reads stored names.
        myprefs = new StoredPrefs(context);

        // The stored address is kept only if it parses and the device is already bonded. Otherwise
        // the stored address, bluetoothAddress and device are all cleared.
        Boolean addressOK = true;
        String address = myprefs.getMac();
        if (address != null && !address.equals(""))
        {
            try
            {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // counts as invalid here.
                device = mBluetoothAdapter.getRemoteDevice(address);
            } catch (IllegalArgumentException e)
            {
                addressOK = false;
            }
        } else
        {
            addressOK = false;
        }
        // device is non-null here whenever addressOK is still true, because getRemoteDevice either
        // returned a device or threw.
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


        mDetector = new GestureDetectorCompat(this, this);

        init();

        // The unit choice is read before findView(), and renderTemp reads isC on every call.
        // Default is Fahrenheit.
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

    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only bond-state broadcasts are handled. Other actions delivered to this receiver are
            // ignored.
            if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action))
            {
                int state = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", BluetoothDevice.ERROR);
                BluetoothDevice target = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                // Broadcasts for other devices are skipped. When device is null, equals returns
                // false and nothing is sent.
                if (target.equals(device))
                {
                    // Only transitions out of BOND_BONDING are reported. Any other change, such as
                    // BONDED to NONE, produces no message.
                    if ((state == BluetoothDevice.BOND_BONDED) && prevState == BluetoothDevice.BOND_BONDING)
                    {
                        Message cmsg = Message.obtain();
                        Log.d(TAG, device.getAddress() + " Bonded");
                        cmsg.obj = "Pairing OK";
                        cmsg.what = MSG_BOND_OK;
                        // The outcome is posted to the handler rather than acted on here, so the
                        // UI work in MSG_BOND_OK and MSG_BOND_FAIL runs in the handler's own flow.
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

}
