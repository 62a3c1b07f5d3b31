/*
 * Holds the state behind the sequence screen: the step list, where 0 is not used, the running
 * step's index, and a bar chart built from the steps. setSequenceSteps must run before the chart,
 * step-time and step-number methods, because they all read the list, and initChart must run before
 * setGraph. The running index comes from setSequenceStep, which maps a 1-based count of enabled
 * steps to a list index and refreshes the adapter on change. A background Timer flags a refresh
 * once per clock minute while idle, which setSequenceStep consumes. getStepTime works out the
 * clock time at which each step starts.
 */
package com.ixnora.remote;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import com.ixnora.remote.entity.RunningStatus;
import com.ixnora.remote.entity.SequenceStep;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IxnoRaUtility {
    // Runtime lookup: rows by fan speed (fanspeed/5-1), columns by custom temperature ((temp-60)/2).
    // Each entry packs two 4-bit values: high nibble for even temperatures, low nibble for odd ones.
    private static final int[][] runtime_table = {
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xc6, 0x66, 0x66, 0x41 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xc6, 0x66, 0x66, 0x41 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xc6, 0x66, 0x66, 0x41 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xc6, 0x66, 0x66, 0x41 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xc6, 0x66, 0x66, 0x41 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xc6, 0x66, 0x64, 0x44, 0x21 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xc6, 0x64, 0x44, 0x44, 0x21 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xc6, 0x64, 0x42, 0x22, 0x21 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xc4, 0x44, 0x42, 0x22, 0x21 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xc4, 0x44, 0x42, 0x11, 0x11 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0xc4, 0x44, 0x44, 0x42, 0x11, 0x11 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xcc, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xc4, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0xc4, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0x44, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0x44, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0x44, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0x44, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0x44, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11 },
        { 0xcc, 0xcc, 0xcc, 0xcc, 0x44, 0x44, 0x44, 0x42, 0x21, 0x11, 0x11 },
    };


    private Activity ixnoraActivity;
    private List<SequenceStep> sequenceSteps;// NOTE: starts at 1, not zero!
    private BaseAdapter         adapter;

    private HeatChartView gView;
    /**
     * These three parallel arrays are all sized to the view's bar count by initChart, and each
     * index is one bar.
     */
    private int[] heatbars;
    private int[] coolbars;
    private int[] barpaints;
    private int numBars;
    /**
     * Shared with the timer thread: it records the last minute seen, and needupdate tells
     * setSequenceStep to refresh the list.
     */
    private int clock_minute;
    private boolean needupdate;

    /**
     * Index into sequenceSteps, not a step number; 0 means no sequence is running.
     */
    private int         current_step;
    /**
     * The index seen by the last getStepChanged call, used only to detect a change.
     */
    private int         last_step;
    /**
     * -1 makes getStepTime work out the start time backwards from the running step; otherwise it
     * holds the last computed start.
     */
    private int         start_hour;
    private int         start_minute;
    private boolean     lenOnlyMode;
    private boolean     sequenceChanged;
    private int         stepadded;
    private boolean     deleting;

    private RunningStatus currentStatus;

    public IxnoRaUtility() {
        super();

        current_step = 0;
        last_step = 0;
        start_hour = -1;
        start_minute = 0;
        adapter = null;

        // The timer thread runs for the life of this object; after a 1 s delay it ticks every
        // second.
        Timer timer = new Timer();
        TimerTask timertask = new TimerTask() {
            @Override
            public void run() {
                // It only flags idle minutes, since idle step times are measured from the wall
                // clock and go stale each minute.
                if (adapter != null && !getSequenceRunning()) {
                    Calendar calendar = Calendar.getInstance(Locale.ROOT);
                    int nowmin = calendar.get(Calendar.MINUTE);
                    if (nowmin != clock_minute) {
                        clock_minute = nowmin;
                        needupdate = true;
                    }
                }
            }
        };

        timer.schedule(timertask, 1000, 1000);  // 1-second timer for updating step times

        lenOnlyMode = false;
        stepadded = -1;
        deleting = false;
    }

    public void setDeleting(boolean value) {
        deleting = value;
    }
    public boolean getDeleting() {
        return deleting;
    }

    public void setActivity(Activity activity) {
        ixnoraActivity = activity;
    }
    public Activity getActivity() { return ixnoraActivity; }

    public void setStepAdded(int step) {
        stepadded = step;
    }
    public int getStepAdded() { return stepadded; }

    public boolean getLenOnlyMode() {
        return lenOnlyMode;
    }
    public void setLenOnlyMode(boolean mode) {
        lenOnlyMode = mode;
    }
    public  boolean getSequenceChanged() {
        return sequenceChanged;
    }
    public void setSequenceChanged(boolean value) { sequenceChanged = value; }

    public void resetSeqStep () {
        current_step = 0;
        last_step = 0;
    }

    /**
     * The step is a 1-based count of enabled steps, so 0 stays 0, which means stopped.
     */
    public void setSequenceStep(int step) {
        current_step = getIndexVal(step);

        // getStepChanged updates last_step as a side effect and runs first, so a pending
        // needupdate is cleared on the same refresh.
        if (getStepChanged() || needupdate) {
            needupdate = false;
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes the live fan and heat values into the running step's own object, so the list shows
     * them. Nothing happens while stopped.
     */
    public void setCurrentFanAndHeat(int fan, int heat) {
        if (getSequenceRunning()) {
            // Guards against an index past the end if the list shrank.
            if (current_step < sequenceSteps.size()) {
                SequenceStep step = sequenceSteps.get(current_step);
                boolean datachanged = false;

                if (step.fan_adjust != fan) {
                    step.fan_adjust = fan;
                    datachanged = true;
                }
                if (step.heat_adjust != heat) {
                    step.heat_adjust = heat;
                    datachanged = true;
                }
                // The adapter exists only once the sequence editor has been opened.
                if (datachanged && adapter != null) {
                    // The current step changed, update UI
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the enabled steps into bars: each bar covers a fixed number of minutes, and each
     * enabled step fills bars until the running total reaches its end time.
     */
    public void setGraph() {
        int totalminutes;
        int i;
        SequenceStep step;
        int graphbars_per_hour = 24;
        int tenths_per_bar;
        int timer_tick;
        int current_end_time;
        int current_bar;

        // First we need to scan the populated sequence steps to see how many hours this chart will represent.
        totalminutes = 0;
        // The loop starts at list index 1, so entry 0 never counts.
        for(i=0; i < sequenceSteps.size()-1; i++) {
            step = sequenceSteps.get(i+1);
            if (step.enabled)
                totalminutes += step.remain_minute + step.remain_hour*60;
        }

        // Use fewer bars per hour as the total time grows.
        graphbars_per_hour = 24;
        if (totalminutes > 3*60)
            graphbars_per_hour = 12;
        if (totalminutes > 6*60)
            graphbars_per_hour = 8;
        if (totalminutes > 9*60)
            graphbars_per_hour = 6;

        // This gives 25, 50, 75 or 100 tenths: 2.5, 5, 7.5 or 10 minutes per bar.
        tenths_per_bar = 600 / graphbars_per_hour;   // Minutes per bar, times 10.

        // Now we can scan the steps again for graph display.
        timer_tick = 0;                         // Elapsed time in tenths of minutes
        current_end_time = 0;                   // End time of the current step in minutes
        current_bar = 0;
        for(i=0; i < sequenceSteps.size()-1; i++) {
            step = sequenceSteps.get(i+1);
            if (step.enabled) {
                int heatbar;
                int coolbar;
                int heatpaint;
                current_end_time += step.remain_minute + step.remain_hour*60;
                switch (step.operatingMode) {
                    case 1:
                        heatbar = 80 + step.currentFan;
                        coolbar = 0;
                        heatpaint = 1;
                        break;
                    case 2:
                        // Example: fan 5 with setpoint 86 gives 20 + 4·1.58 = 26.32, times (1 +
                        // 22/22.22) ≈ 52.38, so the bar is 52. At setpoint 64 the bar is 20 +
                        // (fan−1)·1.58 before the floor of 10.
                        if (step.heat_setpoint >= 52) {
                            float heattemp;
                            // Compute heating bar from fan speed
                            heattemp = 20.0f + (step.currentFan-1) * 1.58f;

                            // Adjust heating based on target temperature
                            heattemp = (float) (heattemp * (1.0 + (float)(step.heat_setpoint - 64)/22.22));

                            // Minimum heat bar is 10
                            if (heattemp < 10.0f) heattemp = 10.0f;

                            heatbar = (int) heattemp;
                            coolbar = 0;
                            heatpaint = 2;
                            break;
                        } else {
                            // Below the heat threshold, draw the bar like fan-only mode
                            heatbar = 10 + (int)((step.currentFan-1) * 4.73f);
                            coolbar = 0;
                            heatpaint = 0;
                            break;
                        }
                    // Example: fan 10 gives 10 + (int)42.57 = 52.
                    case 3:
                        // Compute bar from fan speed
                        heatbar = 10 + (int)((step.currentFan-1) * 4.73f);
                        coolbar = 0;
                        heatpaint = 3;
                        break;
                    // Other modes draw an empty bar but still use up time.
                    default:
                        heatbar = 0;
                        coolbar = 0;
                        heatpaint = 0;
                        break;
                }

                // Data point(s) for executing this step
                while(true) {
                    // Fill bars up to the end of this step
                    if (current_bar < numBars) {
                        // Bars past numBars are still counted, so time keeps moving, but they are
                        // not stored.
                        heatbars[current_bar] = heatbar;
                        coolbars[current_bar] = coolbar;
                        barpaints[current_bar] = heatpaint;
                    }
                    // The loop checks only after filling, so even a zero-length enabled step takes
                    // one bar.
                    current_bar++;
                    timer_tick += tenths_per_bar;
                    // timer_tick runs on across steps, so rounding carries into the next step.
                    // Example: at 2.5 min per bar, a 10-minute first step ends when the tick
                    // reaches 100, after 4 bars.
                    if (timer_tick/10 >= current_end_time) {
                        break;
                    }
                }
            }
        }
        // Add blank bars for the rest of the graph
        for(;current_bar < numBars; current_bar++) {
            // Clears bars left over from a longer earlier sequence.
            heatbars[current_bar] = 0;
            coolbars[current_bar] = 0;
            barpaints[current_bar] = 0;
        }

        gView.setChart(graphbars_per_hour, heatbars, coolbars, barpaints);
    }

    public int getSequenceStep() {
        return current_step;
    }

    /**
     * Calling this consumes the change, so a second call right after returns false.
     */
    public boolean getStepChanged() {
        if (current_step != last_step) {
            last_step = current_step;
            return true;
        }
        return false;
    }

    /**
     * Turns a list index back into an enabled-step number: 1 plus the enabled entries from index 1
     * up to step−1. For [unused, A on, B off, C on], index 3 gives 2.
     */
    public int getStepNum(int step) {
        int stepno = 1;
        int index = 1;

        while(index < step) {
            // If the index is past the list, it returns size−1, the count of all entries, enabled
            // or not.
            if (index >= sequenceSteps.size()) {
                stepno = sequenceSteps.size() - 1;
                break;
            }
            if (sequenceSteps.get(index).enabled)
                stepno++;
            index++;
        }
        return stepno;
    }
    /**
     * Returns the list index of the step-th enabled entry. With [unused, A on, B off, C on], step
     * 2 skips B and returns 3.
     */
    public int getIndexVal(int step) {
        int index;

        // 0 means not running and maps to index 0.
        if (step == 0)
            return 0;

        // A list with only entry 0 has no real steps.
        if (sequenceSteps.size() < 2)
            return 0;

        // If fewer enabled steps remain than asked for, the loop ends at the last index.
        index = 1;
        while(true) {
            // If the step is not disabled, count it
            if (sequenceSteps.get(index).enabled) {
                index++;
                step--;
                if (step <= 0)
                    return index-1;
            } else
                // step is disabled, skip it
                index++;

            // If we hit the end, return previous index.
            if (index >= sequenceSteps.size())
                return index-1;
        }
    }

    public boolean getSequenceRunning() {
        return (current_step != 0);
    }

    /**
     * The list and status are held by reference, so edits made elsewhere show up here and in
     * setCurrentFanAndHeat.
     */
    void setSequenceSteps(List<SequenceStep> steps, RunningStatus status) {
        sequenceSteps = steps;
        currentStatus = status;
    }
    public void setAdapter(BaseAdapter adap) {
        adapter = adap;
    }

    /**
     * The view must be a HeatChartView. A first chart at 12 bars per hour is drawn before setGraph
     * replaces it.
     */
    public void initChart(View graphview) {
        gView = (HeatChartView) graphview;
        numBars = gView.getNbars();
        heatbars = new int[numBars];
        coolbars = new int[numBars];
        barpaints = new int[numBars];
        for(int i=0; i<numBars; i++) {
            heatbars[i] = 0;
            coolbars[i] = 0;
            barpaints[i] = 0;
        }
        gView.setChart(12, heatbars, coolbars, barpaints);
        setGraph();
    }

    /**
     * Subtracts a duration from the stored start time with at most one borrow or carry per field.
     * Example: 9:10 less 0:30 gives 8:40, and 0:10 less 1:00 gives 23:10.
     */
    private void adjustTime(int hour, int minute) {

        start_hour -= hour;
        start_minute -= minute;
        if (start_minute < 0) {
            start_minute += 60;
            start_hour--;
        } else if (start_minute > 59) {
            // A negative minute, as in 1 h less 30 min, carries into the hour.
            start_minute -= 60;
            start_hour++;
        }
        // The hour is wrapped only once, which assumes differences under a day.
        if (start_hour < 0) {
            start_hour += 24;
        }
        Log.d("SEQ", String.format("Adjust start time by %02d:%02d - now is %02d:%02d", hour, minute, start_hour, start_minute));
    }

    /**
     * Returns the 12-hour clock time at which the given 1-based list index starts.
     */
    public String getStepTime(int step) {
        int hour, minute;

        Calendar calendar = Calendar.getInstance();
        int nowhour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowmin = calendar.get(Calendar.MINUTE);

        // If we aren't running, always use the current system clock time.
        if (!getSequenceRunning()) {
            // While stopped, step 1 starts now.
            start_hour = nowhour;
            start_minute = nowmin;
        } else {
            // Otherwise, we can compute the start time by subtracting time from the running step onward
            if (start_hour == -1) {
                // Initialize start time
                int i;
                // Counts back from now over the enabled steps before the running one. After the
                // loop, i is the running index, so only its elapsed part, total less the timer, is
                // taken off. Example: now 10:00, step 1 of 0:30, step 2 of 0:20 with 0:05 left,
                // gives 9:15.
                start_hour = nowhour;
                start_minute = nowmin;

                // Remove time until current step
                for (i = 1; i < getSequenceStep(); i++) {
                    // Disabled steps don't run, as in the loop below.
                    if (sequenceSteps.get(i).enabled)
                        adjustTime(sequenceSteps.get(i).remain_hour, sequenceSteps.get(i).remain_minute);
                }
                // Remove the time that has elapsed (total less what's left)
                adjustTime(sequenceSteps.get(i).remain_hour - currentStatus.timerHour, sequenceSteps.get(i).remain_minute - currentStatus.timerMinute);
            }
            // Otherwise, we are already running and we have the correct start time already.
        }

        hour = start_hour;
        minute = start_minute;
        // Adds the lengths of the enabled steps before this one. From 9:15, step 3 starts at
        // 10:05.
        if (step > 1) {
            // Get the time at which step should execute.
            for (int i = 1; i < step; i++) {
                if (sequenceSteps.get(i).enabled) {
                    hour += sequenceSteps.get(i).remain_hour;
                    minute += sequenceSteps.get(i).remain_minute;
                }
                if (minute>59) {
                    hour++;
                    minute -= 60;
                }
                if (hour>23) hour-= 24;
            }
        }

        String ampm = "AM";
        if (hour >= 12) {
            hour -= 12;
            ampm = "PM";
        }
        // Hour 0 becomes 12 AM and 12 stays 12 PM.
        if (hour == 0) hour = 12;

        return String.format(Locale.ROOT, "%d:%02d %s", hour, minute, ampm);
    }

    /**
     * Reads a 4-bit value, 0–15, from row fanspeed/5−1 and column (customtemp−60)/2. Only fan
     * speeds 5–104 and temperatures 60–81 stay inside the 20×11 table.
     */
    public int getRunTime(int fanspeed, int customtemp) {
        int runtime;
        // Temperatures below 60 skip the table and return 12.
        if (customtemp < 60)
            return 12;
        if (customtemp % 2 != 0)
            runtime = (runtime_table[fanspeed/5-1][(customtemp-60)/2] & 0x0f);
        else
            runtime = (runtime_table[fanspeed/5-1][(customtemp-60)/2] >> 4) & 0x0f;

        return runtime;
    }

    /**
     * Integer math truncates: toF(100) = 900/10 + 32 = 122, and toF(101) is also 122.
     */
    public int toF(int val) {
        return val * 9/10 + 32;
    }
    /**
     * Rounds up: toC(122) = 100 exactly, while toC(123) = 101.1, which gives 102.
     */
    public int toC(int temp) {
        double val = (temp-32.0)*10.0/9.0;
        return (int) Math.ceil(val);
    }
}
