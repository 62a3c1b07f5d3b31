package com.ixnora.remote;

import static com.ixnora.remote.Unit.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private final Unit unit = new Unit();

    @After
    public void tearDown() {
        unit.close();
    }

    private StoredPrefs prefs() {
        return new StoredPrefs(RuntimeEnvironment.getApplication());
    }

    // Back on the main screen after the scan screen stored the MAC of an unbonded unit.
    private void chooseUnbondedUnit() {
        shadowOf(unit.device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(unit.device).setCreatedBond(true);
        unit.start(false);
        prefs().setMac(Unit.MAC);
        unit.controller.pause().resume();
        Unit.idle();
    }

    private void bondBroadcast(int state) {
        unit.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, unit.device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        Unit.idle();
    }

    // A bonded unit connects and is named by its saved name, else by its address tail.
    @Test
    public void bondedUnitConnectsUnderItsName() {
        unit.connect(true);
        assertEquals("Paired: 45B", unit.text(R.id.tv_link));
        unit.close();
        prefs().setName("Den");
        unit.connect(true);
        assertEquals("Paired: Den", unit.text(R.id.tv_link));
    }

    // An unbonded unit is paired first; the bond broadcast then connects it.
    @Test
    public void pairingThenConnect() {
        chooseUnbondedUnit();
        assertEquals("Pairing", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        bondBroadcast(BluetoothDevice.BOND_BONDED);
        assertTrue(ShadowToast.showedToast("Paired OK"));
        Unit.waitFor(unit::connected);
    }

    // A refused bond says "Pairing failed"; a failed reconnect puts the label back.
    @Test
    public void refusedBondAndFailedConnect() {
        chooseUnbondedUnit();
        bondBroadcast(BluetoothDevice.BOND_NONE);
        assertEquals("Pairing failed", ShadowToast.getTextOfLatestToast());
        assertEquals("Pair IxnoRa", unit.text(R.id.tv_link));
        unit.close();

        unit.connect(true);
        shadowOf(unit.adapter).setState(BluetoothAdapter.STATE_OFF);
        unit.breakLink();
        Unit.waitFor(() -> "Pair IxnoRa".equals(unit.text(R.id.tv_link)));
    }

    private String prompt() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dzprompt)).getText().toString();
    }

    // A unit not yet marked bonded walks the dual-zone dialog, then asks and takes a name.
    @Test
    public void firstTimeSetupWalksTheSwitchAndNamesTheUnit() {
        unit.connect(false);
        unit.send(Unit.status(0, 9, 60, 0));
        assertEquals("Please set switch to LOW", prompt());
        unit.send(Unit.status(0, 9, 60 | 0x80, 0));
        assertEquals("Please set switch to HIGH", prompt());
        unit.send(Unit.status(0, 9, 60, 0));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Dual Zone Switch Setting", ((TextView) info.findViewById(R.id.dzheader)).getText().toString());
        info.findViewById(R.id.btn_cancel).performClick();
        unit.sent();
        unit.send(Unit.status(0, 9, 60, 0));
        assertFalse(info.isShowing());
        assertArrayEquals(frame('X', 6, 2, 16), unit.sent());
        assertFalse(prefs().getBonded());

        unit.send(frame('Y', 5, 2, 'I', 'X', 'N', 'O', 'R', 'A'));
        unit.send(Unit.status(0, 9, 60, 0));
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Give your IxnoRa a name!", shadowOf(name).getTitle());
        assertTrue(prefs().getBonded());
        ((EditText) shadowOf(name).getView()).setText("Den");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Unit.idle();
        assertEquals("Paired: Den", unit.text(R.id.tv_link));
        assertEquals("Den", prefs().getName());
    }
}
