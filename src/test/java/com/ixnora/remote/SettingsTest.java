/*
 * Drives the main screen's settings, rename, reflash, recovery prompt, help pages and debug screen
 * against a simulated unit. Each test connects through Unit and feeds it status, static and name
 * frames. It then checks dialog text, toasts and the frames the app writes back. The reflash test
 * plays the bootloader side in a polling loop, answering each frame the app writes until the
 * reboot frames arrive.
 */
package com.ixnora.remote;

import static com.ixnora.remote.Unit.bytes;
import static com.ixnora.remote.Unit.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Unit unit = new Unit();

    @After
    public void tearDown() {
        unit.close();
        // isDebug is static and outlives the activity, so it is reset for the next test.
        ReflectionHelpers.setStaticField(RemoteMainActivity.class, "isDebug", false);
    }

    private Dialog settings() {
        unit.click(R.id.btn_settings);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    // A connected unit of SKU 7002 on firmware V3.3, in sequence mode, named Den.
    private void connectV33() {
        // Firmware byte 0x33 shows as V3.3; the type 5 frame with payload 2, D, e, n gives the
        // name Den.
        unit.connect(true);
        unit.send(Unit.status(0, 9, 60, 0));
        unit.send(Unit.statics(0x33, 0x03, 1));
        unit.send(frame('Y', 5, 2, 'D', 'e', 'n'));
        unit.sent();
    }

    // Settings show the app, unit and firmware, or that no unit is connected.
    @Test
    public void settingsShowTheUnit() {
        // No MAC is stored at this point, so the screen opens without a unit.
        unit.open();
        Dialog d = settings();
        assertEquals("IxnoRa not connected", text(d, R.id.prefs_bjinfo));
        assertEquals("N/A", text(d, R.id.val_updver));
        assertEquals("V1.0", text(d, R.id.val_appver));
        // The dialog is closed before this activity is torn down and a connected one is started.
        d.findViewById(R.id.btn_ok).performClick();
        unit.close();

        connectV33();
        d = settings();
        assertEquals("V2", text(d, R.id.val_bjver));
        assertEquals("V3.3", text(d, R.id.val_fwver));
        assertEquals("Standard release", text(d, R.id.val_fwtype));
        assertEquals("7002xx-V2", text(d, R.id.val_SKU));
        assertEquals("Den", text(d, R.id.val_name));
        assertEquals("3.31", text(d, R.id.val_updver));
    }

    // Rename sends setname and names the link; it needs a link and firmware 48.
    @Test
    public void renameTheUnit() {
        unit.open();
        settings().findViewById(R.id.btn_rename).performClick();
        assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
        unit.close();

        connectV33();
        Dialog d = settings();
        d.findViewById(R.id.btn_rename).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("Attic");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Unit.idle();
        // The name is padded with spaces to 16 bytes, e.g. Attic plus 11 spaces. The payload is 2,
        // the length 16, and then those bytes.
        byte[] name = "Attic           ".getBytes();
        int[] payload = new int[18];
        payload[0] = 2;
        payload[1] = 16;
        for (int i = 0; i < 16; i++) {
            payload[2 + i] = name[i];
        }
        assertArrayEquals(frame('X', 5, payload), unit.sent());
        assertEquals("Paired: Attic", unit.text(R.id.tv_link));
        assertEquals("Attic", text(d, R.id.val_name));

        // Firmware 0x2F is 47, below 48, so the same button now refuses.
        unit.send(Unit.statics(0x2F, 0x03, 1));
        d.findViewById(R.id.btn_rename).performClick();
        assertEquals("Not supported", ShadowToast.getTextOfLatestToast());
    }

    // Reads the app's frames: each is its length byte plus 3 long.
    private static byte[][] split(byte[] out) {
        byte[][] frames = new byte[0][];
        // The length byte at index 1 counts type and payload, so a frame is that plus its start,
        // length and checksum bytes; frame('X', 9) is 4 bytes. out must hold whole frames only.
        for (int i = 0; i < out.length; i += out[i + 1] + 3) {
            frames = Arrays.copyOf(frames, frames.length + 1);
            frames[frames.length - 1] = Arrays.copyOfRange(out, i, i + out[i + 1] + 3);
        }
        return frames;
    }

    // Reflash enters the bootloader, erases and programs each block of the image, answered
    // as a bootloader answers, retries a refused fragment, and reboots the unit.
    @Test
    public void reflashProgramsTheImage() throws Exception {
        connectV33();
        settings().findViewById(R.id.btn_reflash).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Unit.idle();

        ByteArrayOutputStream programmed = new ByteArrayOutputStream();
        int erases = 0;
        int reboots = 0;
        boolean refused = false;
        // Runs for up to 60 s. Each pass drains what the app wrote, answers every frame as the
        // bootloader would, and then gives the app 20 ms. The loop ends on the second reboot
        // frame.
        long end = System.currentTimeMillis() + 60000;
        while (reboots < 2 && System.currentTimeMillis() < end) {
            for (byte[] f : split(unit.sent())) {
                // Among X frames, only the type 9 frame may appear.
                if (f[0] == 'X') {
                    assertArrayEquals(frame('X', 9), f);
                } else if (f[2] == 2) {
                    erases++;
                    unit.send(frame('S', 0x82, f[3]));
                } else if (f[2] == 3 && !refused) {
                    // The first program fragment is answered with C instead of 0x83; the test
                    // expects the app to send it again.
                    refused = true;
                    unit.send(frame('S', 'C', f[3]));
                } else if (f[2] == 3) {
                    // An accepted fragment holds 16 image bytes, starting at index 4.
                    programmed.write(f, 4, 16);
                    unit.send(frame('S', 0x83, f[3]));
                } else {
                    // Anything else must be the 4-byte reboot frame, which is expected twice.
                    assertArrayEquals(bytes(0x42, 1, 1, 0xBB), f);
                    reboots++;
                }
            }
            Thread.sleep(20);
        }
        assertEquals(2, reboots);
        // block 15, then blocks 1 and 2, block 1 twice for the refused fragment
        assertEquals(4, erases);
        // Eight accepted fragments of 16 bytes give 128 bytes, which must match the image after
        // its first 32 bytes.
        InputStream image = unit.activity.getResources().openRawResource(R.raw.sku7002);
        image.skip(32);
        byte[] expected = new byte[128];
        assertEquals(128, image.read(expected));
        assertArrayEquals(expected, programmed.toByteArray());
    }

    // Five bootloader pings outside an update open the recovery prompt, once.
    @Test
    public void bootloaderPingsOpenRecoveryOnce() {
        connectV33();
        // Six pings: the fifth opens the prompt and the sixth must not open another, so every
        // shown dialog titled Recovery Mode is counted.
        for (int i = 0; i < 6; i++) {
            unit.send(frame('S', 0x80, 0));
        }
        int prompts = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "Recovery Mode".equals(shadowOf((AlertDialog) d).getTitle())) {
                prompts++;
            }
        }
        assertEquals(1, prompts);
    }

    // Help pages count "n/m", turn with the arrows and a fling, and Back closes them.
    @Test
    public void helpPages() {
        unit.open();
        unit.click(R.id.btn_help);
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals("1/13", text(help, R.id.btn_step));
        help.findViewById(R.id.btn_right).performClick();
        assertEquals("2/13", text(help, R.id.btn_step));
        help.findViewById(R.id.btn_left).performClick();
        assertEquals("1/13", text(help, R.id.btn_step));
        View pages = help.findViewById(R.id.help_pages);
        // A 200 px drag to the right within 20 ms, with all events sharing one down time, counts
        // as a fling and turns from page 1 to page 2.
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 100, 0));
        assertEquals("2/13", text(help, R.id.btn_step));
        help.findViewById(R.id.btn_back).performClick();
        assertFalse(help.isShowing());
    }

    private void tapSun() {
        // The sun finishes this activity and starts the next one; the test builds that next
        // activity from the captured intent and waits for it to connect again.
        unit.click(R.id.img_sun);
        Intent next = shadowOf(unit.activity).getNextStartedActivity();
        assertTrue(unit.activity.isFinishing());
        unit.close();
        unit.controller = Robolectric.buildActivity(RemoteMainActivity.class, next).setup();
        unit.activity = unit.controller.get();
        Unit.waitFor(unit::connected);
    }

    // Fan text, timer text and the sun open the debug screen, debug frames fill it, info
    // decodes the build flags, and the sun goes back.
    @Test
    public void debugScreen() {
        connectV33();
        // Fan text, then timer text, then the sun is the order that opens the debug screen.
        unit.click(R.id.tv_air_flow);
        unit.click(R.id.tv_time);
        tapSun();
        assertNotNull(unit.activity.findViewById(R.id.ValTemp));
        unit.send(Unit.status(0, 9, 60, 0));
        // A type 4 debug frame fills the readouts.
        unit.send(frame('Y', 4, 60, 50, 44, 3, 0, 100, 0, 90, 0, 5, 40, 1, 0, 200, 0, 180, 150, 22, 30));
        assertEquals("Temp:27.5c", unit.text(R.id.ValTemp));
        assertEquals("Amb:22.0c", unit.text(R.id.ValAmb));
        assertEquals("Delta:5.0c", unit.text(R.id.ValDelta));
        assertEquals("Fan:2400 RPM", unit.text(R.id.ValFSpeed));
        assertEquals("Fan:75%", unit.text(R.id.ValFdrv));
        assertEquals("SD:ADC", unit.text(R.id.ValSdown));
        assertEquals("R:10:30 PM", unit.text(R.id.tv_dbg_rtc));

        // A bare record with no start byte or checksum, sent through bytes() rather than frame(),
        // also updates them, here with a failed fan reading and no clock.
        unit.send(bytes(5, 40, 30, 40, 0, 90, 0, 80, 25, 0, 3, 2, 0, 0, 0, 120, 100, 0, 30, 0x33, 0x0F, 0x0A));
        assertEquals("Temp:17.5c", unit.text(R.id.ValTemp));
        assertEquals("Fan:ERR", unit.text(R.id.ValFSpeed));
        assertEquals("R:ABSENT", unit.text(R.id.tv_dbg_rtc));
        // The info dialog spells out the version and build flags from the static frame sent in
        // connectV33.
        unit.click(R.id.getinfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("V3.3", text(info, R.id.fwinfo_fwver));
        assertEquals("Release", text(info, R.id.fwinfo_fwtype));
        assertEquals("220V", text(info, R.id.fwinfo_fwline));
        assertEquals("Veterinary", text(info, R.id.fwinfo_fwuse));
        assertEquals("3 pole (ZhaoLi)", text(info, R.id.fwinfo_fwmotor));
        info.findViewById(R.id.btn_fwok).performClick();

        // A second tap on the sun returns to the main screen.
        tapSun();
        assertNotNull(unit.activity.findViewById(R.id.turboheat));
    }
}
