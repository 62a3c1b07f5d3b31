/*
 * Tests the sequence editor dialog of the main screen against a simulated unit. Before each test,
 * steps are written straight into the sequence preferences. The unit then connects and reports
 * sequence mode on firmware 0x33, and the timer button opens the editor. Rows are checked on fresh
 * views from the list adapter, and pickers are driven by setting NumberPicker values and tapping
 * OK. Results are read from the SequenceStep items, the HeatChartView arrays and the frames the
 * app writes.
 */
package com.ixnora.remote;

import static com.ixnora.remote.Unit.concat;
import static com.ixnora.remote.Unit.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixnora.remote.entity.SequenceStep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SequenceTest {

    /**
     * A fresh unit per test; tearDown closes its activity, and editSteps also closes it midway so
     * it can reopen on saved state.
     */
    private final Unit unit = new Unit();
    private Dialog editor;

    // The working copy: Turbo 5 min, Heat 3 h at fan 10 and setpoint 60, Cool 2 h disabled.
    @Before
    public void storeSteps() {
        storeSteps(new int[][] {{1, 1, 20, 0, 5, 80}, {1, 2, 10, 3, 0, 60}, {0, 3, 6, 2, 0, 80}});
    }

    /** Each step as enabled, mode, fan, hours, minutes, setpoint. */
    private static void storeSteps(int[][] steps) {
        // Keys are seq00steps for the count and seq00stepNN plus a field suffix per step, e.g.
        // step 1's mode under seq00step01mode; commit writes at once, before any activity reads
        // them.
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("sequence", 0).edit();
        e.putInt("seq00steps", steps.length);
        for (int i = 0; i < steps.length; i++) {
            String k = String.format("seq00step%02d", i);
            e.putBoolean(k + "enab", steps[i][0] == 1).putInt(k + "mode", steps[i][1]).putInt(k + "fan", steps[i][2])
                    .putInt(k + "hour", steps[i][3]).putInt(k + "min", steps[i][4]).putInt(k + "heat", steps[i][5]);
        }
        e.commit();
    }

    @After
    public void tearDown() {
        unit.close();
    }

    // A unit in sequence mode on firmware 48 or more; the timer button opens the editor.
    private void openEditor() {
        unit.connect(true);
        // Mode 0, fan step 9, setpoint 60, step 0; then firmware 0x33, which is 51 and so at least
        // 48, with the sequence-mode bit set.
        unit.send(Unit.status(0, 9, 60, 0));
        unit.send(Unit.statics(0x33, 0x03, 1));
        // Drains what the app wrote on connecting, so a later sent() sees only what the test
        // causes.
        unit.sent();
        unit.click(R.id.img7);
        editor = ShadowDialog.getLatestDialog();
    }

    private Adapter steps() {
        return ((ListView) editor.findViewById(R.id.lv_steps)).getAdapter();
    }

    private SequenceStep step(int pos) {
        return (SequenceStep) steps().getItem(pos);
    }

    private View row(int pos) {
        // With a null convertView the adapter builds a new row on each call, so rows are fetched
        // again after every change rather than kept.
        return steps().getView(pos, null, editor.findViewById(R.id.lv_steps));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void tap(View v, int id) {
        v.findViewById(id).performClick();
        Unit.idle();
    }

    private void pickAndOk(int... values) {
        Dialog picker = ShadowDialog.getLatestDialog();
        // One value means the single numberPicker1 dialog; two mean the mode picker and then the
        // fan picker.
        int[] ids = values.length == 1 ? new int[] {R.id.numberPicker1} : new int[] {R.id.modePicker, R.id.fanPicker};
        for (int i = 0; i < values.length; i++) {
            ((NumberPicker) picker.findViewById(ids[i])).setValue(values[i]);
        }
        tap(picker.getWindow().getDecorView(), R.id.btn_ok);
    }

    // The editor lists the steps, adds, deletes, enables and edits them within each mode's
    // limits, draws them, and Exit saves the working copy.
    @Test
    public void editSteps() {
        openEditor();
        // Three stored steps give four rows, with stored step i at position i + 1; the disabled
        // Cool step at row 3 is numbered - and drawn gray.
        assertEquals(4, steps().getCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.tv_steponoff).getVisibility());
        assertEquals("Turbo", text(row(1), R.id.tv_stepmode));
        assertEquals("2", text(row(2), R.id.tv_stepnum));
        assertEquals("-", text(row(3), R.id.tv_stepnum));
        assertEquals(Color.GRAY, ((TextView) row(3).findViewById(R.id.tv_stepmode)).getCurrentTextColor());

        // Adding after row 1 puts a mode 0 step at position 2; deleting it lowers the count only
        // after later main-looper work, so the count is polled.
        tap(row(1), R.id.iv_addstep);
        assertEquals(5, steps().getCount());
        assertEquals(0, step(2).operatingMode);
        tap(row(2), R.id.iv_delstep);
        Unit.waitFor(() -> steps().getCount() == 4);
        assertEquals(2, step(2).operatingMode);

        tap(row(3), R.id.ll_steponoff);
        assertEquals("3", text(row(3), R.id.tv_stepnum));
        tap(row(2), R.id.ll_steptime);
        // Backing out of row 2's time dialog must leave the Heat step at 3 h, which is checked
        // below.
        ShadowDialog.getLatestDialog().onBackPressed();
        tap(row(3), R.id.ll_steptime);
        Dialog hhmm = ShadowDialog.getLatestDialog();
        assertEquals("Cool", text(hhmm.getWindow().getDecorView(), R.id.pickerTitle));
        ((NumberPicker) hhmm.findViewById(R.id.hourPicker)).setValue(4);
        tap(hhmm.getWindow().getDecorView(), R.id.btn_ok);
        assertEquals(4, step(3).remain_hour);
        assertEquals(3, step(2).remain_hour);
        tap(row(1), R.id.ll_steptime);
        assertEquals("Turbo", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.pickerTitle));
        // On the Turbo step, the single picker's value 7 is stored as 8 minutes.
        pickAndOk(7);
        assertEquals(8, step(1).remain_minute);
        tap(row(2), R.id.tv_steptemp);
        // Value 32, written as 104 - 72, gives setpoint 80, and this edit also cuts the Heat step
        // from 3 h to 1 h.
        pickAndOk(104 - 72);
        assertEquals(80, step(2).heat_setpoint);
        assertEquals(1, step(2).remain_hour);
        // A row's view recycled for another row edits and numbers that other row.
        View recycled = steps().getView(3, row(1), editor.findViewById(R.id.lv_steps));
        tap(recycled, R.id.ll_modefan);
        pickAndOk(1, 9);
        assertEquals("3", text(recycled, R.id.tv_stepnum));
        assertEquals(1, step(3).operatingMode);
        assertEquals(10, step(3).currentFan);
        assertEquals(10, step(3).remain_minute);

        HeatChartView chart = editor.findViewById(R.id.heatchart);
        // The chart's private arrays are read by reflection: bar 0 has paint 1 and height 100, and
        // bar 4 has paint 2.
        int[] paints = ReflectionHelpers.getField(chart, "barpaints");
        int[] heights = ReflectionHelpers.getField(chart, "heatbars");
        assertEquals(1, paints[0]);
        assertEquals(100, heights[0]);
        assertEquals(2, paints[4]);

        // Exit saves; reopening on a new activity reads the steps back from preferences.
        tap(editor.getWindow().getDecorView(), R.id.btn_exit);
        unit.close();
        openEditor();
        assertEquals(8, step(1).remain_minute);
        assertEquals(80, step(2).heat_setpoint);
        assertEquals(1, step(3).operatingMode);
    }

    // A memory saved then reloaded through the unsaved-changes warning brings its steps back,
    // and a cancelled save still warns; the Biorhythm preset builds sleep and wake steps.
    @Test
    public void memoriesAndPresets() {
        openEditor();
        View buttons = editor.getWindow().getDecorView();
        // Saving through button2 stores the four-row list; loading btn_bmem2 below brings back
        // those four rows.
        tap(buttons, R.id.btn_save);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.button2);
        tap(row(1), R.id.iv_addstep);
        assertEquals(5, steps().getCount());
        // This save is cancelled, so the step added above is still unsaved and loading gives a
        // warning.
        tap(buttons, R.id.btn_save);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.buttoncancel);
        tap(buttons, R.id.btn_bmem2);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unsaved changes", shadowOf(warning).getTitle());
        // Confirming drops the added step and loads the saved four rows.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Unit.idle();
        assertEquals(4, steps().getCount());
        assertEquals(2, step(2).operatingMode);

        tap(buttons, R.id.btn_preset);
        Dialog preset = ShadowDialog.getLatestDialog();
        ((RadioGroup) preset.findViewById(R.id.rg_sex)).check(R.id.btn_woman);
        ((RadioGroup) preset.findViewById(R.id.rg_age)).check(R.id.btn_age2);
        ((RadioGroup) preset.findViewById(R.id.rg_heat)).check(R.id.btn_cold);
        // Woman, age2 and cold give nine rows, with step 5 at setpoint 49 for 6 h and step 8 at
        // 80, and they close the dialog.
        tap(preset.getWindow().getDecorView(), R.id.btn_sleepwake);
        assertFalse(preset.isShowing());
        assertEquals(9, steps().getCount());
        assertEquals(49, step(5).heat_setpoint);
        assertEquals(6, step(5).remain_hour);
        assertEquals(80, step(8).heat_setpoint);
    }

    // Run sends clearseq, one addstep per enabled step and runseq; a running step is marked,
    // its fan trim shown, and a tap adopts it.
    @Test
    public void runSequence() {
        openEditor();
        tap(editor.getWindow().getDecorView(), R.id.btn_run);
        // Run's frames go out over time; 1400 ms lets all of them be written before they are
        // drained.
        Unit.sleep(1400);
        // Type 12 comes first, then a type 5 frame for each enabled step, then type 13. Each type
        // 5 frame carries 128 or 129 in order, then mode, fan, hours, minutes, a zero and the
        // setpoint. The disabled Cool step is not sent.
        assertArrayEquals(concat(frame('X', 12), frame('X', 5, 128, 6, 1, 20, 0, 5, 0, 80),
                frame('X', 5, 129, 6, 2, 10, 3, 0, 0, 60), frame('X', 13)), unit.sent());

        // Status now reports step 2, so row 2 turns red and row 1 before it turns yellow.
        unit.send(Unit.status(2, 9, 80, 2));
        View running = row(2);
        assertEquals(0xFFFF0000, ((ColorDrawable) running.findViewById(R.id.ll_steponoff).getBackground()).getColor());
        assertEquals(0xFFFFFF00, ((ColorDrawable) row(1).findViewById(R.id.ll_steponoff).getBackground()).getColor());
        assertEquals("45%", text(running, R.id.tv_steptrim1));
        IxnoRaUtility utility = ReflectionHelpers.getField(unit.activity, "ixnoraUtility");
        // Adopting the running step takes its fan 9 and 2 h and flags the sequence as changed.
        assertFalse(utility.getSequenceChanged());
        tap(running, R.id.ll_steptrim);
        assertEquals(9, step(2).currentFan);
        assertEquals(2, step(2).remain_hour);
        assertTrue(utility.getSequenceChanged());
    }

    // While a sequence runs, each step shows its clock time, counted back from the running
    // step's time left over the enabled steps before it.
    @Test
    public void stepTimesWhileRunning() {
        // Steps of 30 min, a disabled 1 h, 30 min and a 3 h Heat step, shown at rows 1 to 4.
        storeSteps(new int[][] {{1, 3, 6, 0, 30, 80}, {0, 3, 6, 1, 0, 80}, {1, 3, 6, 0, 30, 80}, {1, 2, 10, 3, 0, 60}});
        unit.connect(true);
        unit.send(Unit.statics(0x33, 0x03, 1));
        // Clock strings are taken on both sides of the frame, so if a minute boundary passes
        // during setup, the shown times still match one of the two sets.
        String[] before = {clock(-121), clock(-61)};
        // Step 3, the Heat step, runs with 1:59 left of its 3 h.
        unit.send(frame('Y', 2, 50, (2 << 5) | 10, 0x1E, 0xC0, 60, 0x87, 0x5E, 3 << 3, 135));
        unit.click(R.id.img7);
        editor = ShadowDialog.getLatestDialog();
        // Heat has run 61 min of its 3 h, so row 4 started 61 min ago. Counting back over the
        // enabled 30 min steps at rows 3 and 1, and skipping disabled row 2, row 1 started 121 min
        // ago.
        String[] shown = {text(row(1), R.id.tv_stepitime), text(row(4), R.id.tv_stepitime)};
        String[] after = {clock(-121), clock(-61)};
        assertArrayEquals(Arrays.equals(after, shown) ? after : before, shown);
    }

    /** The clock this many minutes from now, as the editor shows it. */
    private static String clock(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Hour 0 shows as 12: 13:05 becomes 1:05 PM and 0:07 becomes 12:07 AM.
        return String.format("%d:%02d %s", hour % 12 == 0 ? 12 : hour % 12, c.get(Calendar.MINUTE), hour < 12 ? "AM" : "PM");
    }
}
