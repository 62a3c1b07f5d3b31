/*
 * Plays the unit's side of a Bluetooth link for the activity tests. The constructor turns the
 * shadow adapter on and bonds the device at MAC. Then start, open or connect builds
 * RemoteMainActivity, whose socket is reached by reflection. send feeds bytes into that socket's
 * input feeder and returns only after the app's read thread has taken them and the main looper has
 * run; sent drains what the app wrote. A connect must come before send, sent, text and click, and
 * close ends the activity.
 */
package com.ixnora.remote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/**
 * Plays the unit for a test: the main screen connects to it through Robolectric's Bluetooth
 * shadows, the test writes the unit's frames and reads the frames the app writes.
 */
class Unit {
    static final String MAC = "00:11:22:33:A4:5B";

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice device;
    ActivityController<RemoteMainActivity> controller;
    RemoteMainActivity activity;

    Unit() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        // The remote device for MAC is marked bonded, so the main screen finds it when start
        // stores that MAC.
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** Stores the unit's MAC as the scan screen does, then starts the main screen. */
    RemoteMainActivity start(boolean bonded) {
        StoredPrefs prefs = new StoredPrefs(RuntimeEnvironment.getApplication());
        prefs.setMac(MAC);
        if (bonded) {
            prefs.setBonded();
        }
        return open();
    }

    /** Starts the main screen on what is stored. */
    RemoteMainActivity open() {
        controller = Robolectric.buildActivity(RemoteMainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the main screen and waits until its read thread runs on the connected socket. */
    RemoteMainActivity connect(boolean bonded) {
        start(bonded);
        // Waits up to 10 s through waitFor.
        waitFor(this::connected);
        return activity;
    }

    boolean connected() {
        BluetoothSocket s = socket();
        // Connected means the private socket is connected, the private outputStream is set and the
        // link label reads Paired.
        return s != null && s.isConnected() && ReflectionHelpers.getField(activity, "outputStream") != null
                && text(R.id.tv_link).startsWith("Paired");
    }

    BluetoothSocket socket() {
        return ReflectionHelpers.getField(activity, "socket");
    }

    /** Writes what the unit sends, waits until the read thread took it, and runs the handler. */
    void send(byte[] frame) {
        try {
            BluetoothSocket s = socket();
            shadowOf(s).getInputStreamFeeder().write(frame);
            InputStream in = s.getInputStream();
            // The read thread has taken the bytes once available() is 0. This is polled every 5 ms
            // and gives up after 1000 polls, about 5 s.
            for (int i = 0; in.available() > 0; i++) {
                if (i == 1000) {
                    fail("the app does not read");
                }
                Thread.sleep(5);
            }
            // 50 ms more for the read thread to handle the bytes; idle then runs any main-thread
            // work that results.
            Thread.sleep(50);
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Ends the link as a read error: the read end fails once the thread that wrote to it ended. */
    void breakLink() {
        BluetoothSocket s = socket();
        // The write happens on a thread that then ends; join makes sure it has ended before
        // returning.
        Thread writer = new Thread(() -> {
            try {
                shadowOf(s).getInputStreamFeeder().write(status(0, 9, 60, 0));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        writer.start();
        try {
            writer.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** All the bytes the app has written since the last call. */
    byte[] sent() {
        // Idles first so that writes still pending on the main thread are made before draining.
        idle();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream sink = shadowOf(socket()).getOutputStreamSink();
            int n;
            // Reads in chunks of whatever is available until nothing is left; bytes written later
            // are left for the next call.
            while ((n = sink.available()) > 0) {
                byte[] b = new byte[n];
                out.write(b, 0, sink.read(b));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /** A frame of the new protocol: start byte, length, type, payload, checksum. */
    static byte[] frame(char start, int type, int... payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) start;
        // The length byte counts the type plus the payload: frame('X', 9) is X, 1, 9 and a
        // checksum, and frame('Y', 5, 2, 'D', 'e', 'n') has length 5.
        f[1] = (byte) (payload.length + 1);
        f[2] = (byte) type;
        for (int i = 0; i < payload.length; i++) {
            f[3 + i] = (byte) payload[i];
        }
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i];
        }
        // The checksum is the bitwise NOT of the sum of all earlier bytes, truncated to one byte.
        f[f.length - 1] = (byte) ~sum;
        return f;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** A new-protocol status frame with temperature 50 (77 °F), the mode and the fan step. */
    static byte[] status(int mode, int fanStep, int setpoint, int step) {
        // The mode sits above the low 5 fan bits and the step is shifted left 3; e.g. mode 2 with
        // fan step 10 gives 74.
        return frame('Y', 2, 50, (mode << 5) | fanStep, 0x2B, 0x5E, setpoint, 0x87, 0x5E, step << 3, 135);
    }

    /** A static frame: firmware version, build flags and the sequence-mode bit. */
    static byte[] statics(int firmware, int flags, int seqmode) {
        return frame('Y', 1, 2, firmware, flags, 0, 0, 0, 0, seqmode);
    }

    /** An old-protocol 17-byte status frame. */
    static byte[] oldStatus(int mode, int temp, int fan, int turbo, int firmware, int setpoint) {
        return bytes(4, mode, temp, fan, 1, 2, 3, 0, 0, 0, 1, 0, turbo, firmware, 0, setpoint, 0x0A);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        View v = activity.findViewById(id);
        v.performClick();
        idle();
    }

    /** Turns a picker to a value as the user's scroll does, so its listener hears of it. */
    static void pick(NumberPicker picker, int value) {
        // Calls the private setValueInternal with notify true, since setValue does not notify the
        // value change listener.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // 500 tries 20 ms apart, idling before each check, give the 10 s that the failure message
        // names.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Idles after the sleep so that main-thread work queued by background threads in the
        // meantime runs.
        idle();
    }

    void close() {
        if (controller != null) {
            // Runs the lifecycle down in order; clearing controller makes a second close do
            // nothing, as when tearDown follows a test's own close.
            controller.pause().stop().destroy();
            controller = null;
        }
    }
}
