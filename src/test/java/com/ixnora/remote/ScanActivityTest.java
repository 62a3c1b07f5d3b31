/*
 * Checks the scan screen against Robolectric's Bluetooth shadows. Bonded devices are set on the
 * shadow adapter before the activity is built, and discovery results arrive as ACTION_FOUND
 * broadcasts sent through the activity. The list is read back as the message of each SiriListItem
 * in the ListView adapter, and row taps go through performItemClick. The chosen MAC is read back
 * from StoredPrefs, and each helper idles the main looper so posted work has run before the test
 * asserts.
 */
package com.ixnora.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * The screen uses this same adapter, so each test configures the shadow before building the
     * activity.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ScanActivity scan;

    private static BluetoothDevice device(String mac, String name, int bond) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bond);
        return d;
    }

    /**
     * Each message is the name, a newline and the MAC, e.g. IXNORA\n00:11:22:33:44:01; the
     * placeholders have an empty MAC part.
     */
    private List<String> rows() {
        Adapter a = ((ListView) scan.findViewById(R.id.list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            rows.add(((ScanActivity.SiriListItem) a.getItem(i)).message);
        }
        return rows;
    }

    /**
     * No row view is needed: position and id are both the row index, and idling runs the click so
     * its dialog can be looked up.
     */
    private void tap(int row) {
        ListView list = scan.findViewById(R.id.list);
        list.performItemClick(null, row, row);
        Unit.idle();
    }

    private void found(BluetoothDevice d) {
        scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        Unit.idle();
    }

    // Paired IXNORA units are listed by saved or radio name; search adds a found one once;
    // Connect stores the chosen MAC and closes the screen.
    @Test
    public void listsUnitsSearchesAndStoresTheChosenMac() {
        StoredPrefs prefs = new StoredPrefs(RuntimeEnvironment.getApplication());
        // The name Den is saved while :02 is the stored MAC, and that row still reads Den below
        // after the MAC is emptied.
        prefs.setMac("00:11:22:33:44:02");
        prefs.setName("Den");
        prefs.setMac("");
        shadowOf(adapter).setEnabled(true);
        // The Headset entry is bonded but not named IXNORA, and the test expects it to be left
        // out.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:11:22:33:44:01", "IXNORA", BluetoothDevice.BOND_BONDED),
                device("00:11:22:33:44:02", "IXNORA", BluetoothDevice.BOND_BONDED),
                device("00:11:22:33:44:03", "Headset", BluetoothDevice.BOND_BONDED))));
        scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Compared as sets because the bonded devices come from a HashSet in no fixed order.
        assertEquals(new HashSet<>(Arrays.asList("IXNORA\n00:11:22:33:44:01", "Den\n00:11:22:33:44:02")),
                new HashSet<>(rows()));

        scan.findViewById(R.id.start_seach).performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice fresh = device("00:11:22:33:44:04", "IXNORA", BluetoothDevice.BOND_NONE);
        found(fresh);
        // The same device found twice, plus a Phone, must leave three rows: the two paired units
        // and :04 appended at index 2.
        found(fresh);
        found(device("00:11:22:33:44:05", "Phone", BluetoothDevice.BOND_NONE));
        assertEquals(3, rows().size());
        assertEquals("IXNORA\n00:11:22:33:44:04", rows().get(2));

        tap(2);
        AlertDialog connect = ShadowAlertDialog.getLatestAlertDialog();
        connect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Unit.idle();
        assertEquals("00:11:22:33:44:04", new StoredPrefs(scan).getMac());
        assertTrue(scan.isFinishing());
    }

    // With no unit the placeholders show and a tap on them opens nothing; Cancel clears the MAC.
    @Test
    public void placeholdersOpenNothingAndCancelClearsTheMac() {
        // No bonded devices are set, so the list starts with only the placeholder row.
        shadowOf(adapter).setEnabled(true);
        scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertEquals(Arrays.asList("No paired devices\n"), rows());
        tap(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        scan.findViewById(R.id.start_seach).performClick();
        // Ending discovery with nothing found swaps in the second placeholder.
        scan.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Unit.idle();
        assertEquals(Arrays.asList("No devices found\n"), rows());

        // A MAC is stored first so that Cancel emptying it can be observed; the found unit takes
        // the placeholder's row 0.
        new StoredPrefs(scan).setMac("00:11:22:33:44:04");
        found(device("00:11:22:33:44:04", "IXNORA", BluetoothDevice.BOND_NONE));
        tap(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Unit.idle();
        assertEquals("", new StoredPrefs(scan).getMac());
    }
}
