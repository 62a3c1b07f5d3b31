package com.ixnora.remote;

import static com.ixnora.remote.Unit.bytes;
import static com.ixnora.remote.Unit.concat;
import static com.ixnora.remote.Unit.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixnora.service.AlarmService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final Unit unit = new Unit();

    @After
    public void tearDown() {
        unit.close();
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void tapInDialog(int id) {
        dialog().findViewById(id).performClick();
        Unit.idle();
    }

    // The dialog waits for a custom setpoint; presets and the picker send it, and the heat
    // durations and thermometer follow.
    @Test
    public void customTemperatureDialog() {
        unit.connect(true);
        unit.click(R.id.customtemp);
        assertNull(dialog().findViewById(R.id.tempPicker));
        unit.send(Unit.status(2, 9, 60, 0));
        unit.sent();
        unit.click(R.id.customtemp);
        NumberPicker picker = dialog().findViewById(R.id.tempPicker);
        assertEquals(72, picker.getMinValue());
        assertEquals(86, picker.getValue());

        tapInDialog(R.id.btn_cust2);
        assertArrayEquals(frame('X', 7, 76), unit.sent());
        assertEquals(100, picker.getValue());
        String[] hours = new String[10];
        int[] ids = {R.id.fan10, R.id.fan20, R.id.fan30, R.id.fan40, R.id.fan50, R.id.fan60, R.id.fan70, R.id.fan80, R.id.fan90, R.id.fan100};
        for (int i = 0; i < 10; i++) {
            hours[i] = ((TextView) dialog().findViewById(ids[i])).getText().toString();
        }
        assertEquals(Arrays.asList("6h", "6h", "6h", "4h", "4h", "2h", "2h", "2h", "2h", "2h"), Arrays.asList(hours));
        ImageView thermometer = dialog().findViewById(R.id.thermometer);
        assertEquals(R.drawable.expf100, shadowOf(thermometer.getDrawable()).getCreatedFromResId());

        Unit.pick(picker, 90);
        assertArrayEquals(frame('X', 7, 65), unit.sent());
        assertEquals(R.drawable.expf90, shadowOf(thermometer.getDrawable()).getCreatedFromResId());
    }

    // The new protocol saves and recalls on the unit.
    @Test
    public void memoriesOnTheUnit() {
        unit.connect(true);
        unit.send(Unit.status(2, 9, 60, 0));
        unit.sent();
        unit.click(R.id.tv_save);
        tapInDialog(R.id.btn_m2);
        assertArrayEquals(frame('X', 2, 2), unit.sent());
        unit.click(R.id.tv_mem2);
        assertArrayEquals(frame('X', 3, 2), unit.sent());
    }

    // The old protocol stores the status and recalls it as a scene, setpoint first; an
    // empty memory sends nothing.
    @Test
    public void memoriesInTheTable() {
        unit.connect(true);
        unit.send(Unit.oldStatus(2, 50, 45, 0, 35, 60));
        unit.click(R.id.tv_save);
        tapInDialog(R.id.btn_m2);
        assertEquals(0, unit.sent().length);
        unit.click(R.id.tv_mem3);
        assertEquals(0, unit.sent().length);
        unit.click(R.id.tv_mem2);
        assertArrayEquals(concat(bytes(4, 60, 0, 0, 0, 0, 10), bytes(3, 2, 50, 45, 1, 2, 3, 1, 0, 0, 1, 0x0A)), unit.sent());
    }

    private TimePicker alarmPicker(int hour, int minute) {
        unit.click(R.id.ll_alarm);
        TimePicker picker = dialog().findViewById(R.id.timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        return picker;
    }

    private static int minuteOfDay(Calendar c) {
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    // The new protocol sends setalarm with the phone's clock; Cancel sends slot 0 and OFF.
    @Test
    public void alarmOnTheUnit() {
        unit.connect(true);
        unit.send(Unit.status(0, 9, 60, 0));
        unit.sent();
        alarmPicker(6, 45);
        Calendar before = Calendar.getInstance();
        tapInDialog(R.id.alerm_m1);
        Calendar after = Calendar.getInstance();
        byte[] out = unit.sent();
        assertArrayEquals(bytes('X', 7, 4, 1, 6, 45), Arrays.copyOf(out, 6));
        int clock = out[6] * 60 + out[7];
        assertTrue(clock == minuteOfDay(before) || clock == minuteOfDay(after));
        assertEquals("06:45 AM", unit.text(R.id.tv_alert_time));
        unit.click(R.id.ll_alarm);
        tapInDialog(R.id.alerm_btn_cancel);
        assertEquals(0, unit.sent()[3]);
        assertEquals("OFF", unit.text(R.id.tv_alert_time));
    }

    // The bound AlarmService, made before it is created so that its first check, at its creation,
    // finds the activity's handler.
    private ServiceController<AlarmService> alarmService() {
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlarmService.class),
                service.get().onBind(null));
        return service;
    }

    // The old protocol's alarm binds AlarmService; at the alarm minute the screen sends the
    // preset for an empty memory, else the memory's scene.
    @Test
    public void alarmThroughTheService() {
        unit.connect(true);
        unit.send(Unit.oldStatus(2, 50, 45, 0, 35, 60));
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.SECOND) > 55) {
            Unit.sleep(6000);
            now = Calendar.getInstance();
        }
        ServiceController<AlarmService> service = alarmService();
        alarmPicker(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        tapInDialog(R.id.alerm_m1);
        service.create();
        Unit.sleep(300);
        assertArrayEquals(bytes(3, 1, 50, 45, 0, 4, 0, 1, 0, 0, 1, 0x0A), unit.sent());
        service.get().onUnbind(null);

        unit.click(R.id.tv_save);
        tapInDialog(R.id.btn_m2);
        service = alarmService();
        alarmPicker(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        tapInDialog(R.id.alerm_m2);
        service.create();
        Unit.sleep(300);
        assertArrayEquals(concat(bytes(4, 60, 0, 0, 0, 0, 10), bytes(3, 2, 50, 45, 1, 2, 3, 1, 0, 0, 1, 0x0A)), unit.sent());
        service.get().onUnbind(null);
    }

    private String[] extendList() {
        unit.click(R.id.img8);
        NumberPicker picker = dialog().findViewById(R.id.numberPicker1);
        return Arrays.copyOf(picker.getDisplayedValues(), picker.getMaxValue() + 1);
    }

    // The extend list follows mode, firmware and setpoint; the choice goes out as a preset or
    // a scene.
    @Test
    public void extendRunTime() {
        unit.connect(true);
        unit.send(Unit.statics(0x33, 1, 1));
        unit.send(Unit.status(2, 9, 76, 0));
        assertEquals(12, extendList().length);
        unit.send(Unit.status(3, 9, 76, 0));
        assertEquals("12h 00m", extendList()[23]);
        unit.send(Unit.status(1, 9, 76, 0));
        assertEquals(Arrays.asList("5 min", "6 min", "7 min", "8 min", "9 min", "10 min"), Arrays.asList(extendList()));
        unit.sent();
        ((NumberPicker) dialog().findViewById(R.id.numberPicker1)).setValue(2);
        tapInDialog(R.id.btn_ok);
        assertArrayEquals(frame('X', 14, 1, 9, 76 + 0x80, 0, 7, 0), unit.sent());

        unit.send(Unit.oldStatus(3, 50, 45, 0, 34, 0));
        extendList();
        ((NumberPicker) dialog().findViewById(R.id.numberPicker1)).setValue(2);
        tapInDialog(R.id.btn_ok);
        assertArrayEquals(bytes(3, 3, 0, 45, 1, 30, 0, 1, 0, 0, 1, 0x0A), unit.sent());
    }
}
