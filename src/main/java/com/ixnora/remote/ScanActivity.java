package com.ixnora.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ixnora.remote.adapter.ChatListAdapter;

import java.util.ArrayList;
import java.util.Set;

// Activity Klasse
public class ScanActivity extends Activity {
	
	/**
	 * Lists BedJets on this screen. Paired devices named exactly "IXNORA" come first. Unpaired
	 * ones found by a discovery run started from the search button are added after them. Picking
	 * one stores its MAC through StoredPrefs and closes the screen.
	 */
	private static final String TAG = "IxnoRa_Scan";

    // Member fields
	
	private BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();  		// Bluetooth Adapter wird gebraucht um vorhandene und gekoppelte GerŠte zu erkennen

    private ArrayList<BluetoothDevice> detectedDevices; 	// Wird zum zwischenspeichern benutzt

    ChatListAdapter mAdapter;    
    Context mContext;
    private StoredPrefs myprefs;
	
	/**
	 * True while the list holds only a placeholder line. Clicks are ignored then, and the first
	 * discovered IxnoRa clears the list.
	 */
	private boolean noDevices;
	
    public class SiriListItem {
        public String message;
        public boolean isSiri;
        public SiriListItem(String msg, boolean siri) {
        	message = msg;
            isSiri = siri;
        }
    }
    
    private ArrayList<SiriListItem> list;
    private ListView mListView;
    private Button seachButton;
    
    
    // Akvititš wird aktiviert wenn bluetooth noch nicht an ist
    public void onStart() {
        super.onStart();
        // Only asks the user to turn Bluetooth on. onCreate has already built the paired list, so
        // with Bluetooth off it stays a placeholder until the search button rebuilds it.
        if(!mBtAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 3);
          }
    }
    
    // Android function
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // installiere das layout
    		setContentView(R.layout.devices);
    		myprefs = new StoredPrefs( this );  // Get Preferences
            mContext = this;
            init(); // starte initialisierung
    }
    
	@Override
    public void onResume() {
		super.onResume();
		// Re-reads the preferences so names or a MAC saved elsewhere are used by getListName.
		myprefs.reload();
    }
    
    /**
     * The label is the saved name for this MAC if there is one, else the radio name, then a
     * newline and the MAC. The MAC must stay last: the click handler cuts the last 17 characters
     * (six hex pairs plus five colons) as the address.
     */
    String getListName( BluetoothDevice device ) 
    {
	    String theMac = device.getAddress();
	    String theName = myprefs.getNameForMac(theMac);
	    if ( theName.equals("") ) {
	    	return device.getName() + "\n" + theMac;
	    } else {
	    	return theName + "\n" + theMac;
	    }
    }

    // Initialisierungsfunction
    private void init() {
    	
        list = new ArrayList<SiriListItem>();
        detectedDevices = new ArrayList<BluetoothDevice>();
        
        detectedDevices.clear();
        
        mAdapter = new ChatListAdapter(this, list);
        
        mListView = (ListView) findViewById(R.id.list);

        mListView.setAdapter(mAdapter);
        mListView.setFastScrollEnabled(true);
        // Listener fŸr aktivitš in der liste
        mListView.setOnItemClickListener(mDeviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Both actions go to the same receiver; the single unregisterReceiver in onDestroy drops
        // both filters.
        this.registerReceiver(mReceiver, discoveryFilter);

        // Register for broadcasts when discovery has finished
        IntentFilter foundFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, foundFilter);

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        noDevices = true;
        
        // wenn es paired devices gibt dann wird in einer feld   
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
            	if(device != null) {
            		String bjname = device.getName();
            		// Only names equal to "IXNORA" are listed, and a null name is skipped. Paired
            		// entries carry true, discovered ones false.
            		if (bjname != null && bjname.equals("IXNORA"))
            		{
            			list.add( new SiriListItem( getListName( device ), true ));
            			mAdapter.notifyDataSetChanged();
            			mListView.setSelection( list.size() - 1 );
                		noDevices = false;
            		}
            	}
            }
        }
        // Placeholder line. noDevices stays true, so clicking it opens no dialog.
        if ( noDevices ) {
			list.add( new SiriListItem( "No paired devices\n", true ));
			mAdapter.notifyDataSetChanged();
			mListView.setSelection( list.size() - 1 );
        }
                
        // search button
        seachButton = (Button) findViewById(R.id.start_seach);
        seachButton.setOnClickListener(seachButtonClickListener);
        
    }

    // search button Listner
    private View.OnClickListener seachButtonClickListener = new View.OnClickListener() {
    	public void onClick(View v){
    		// The button toggles. While discovery runs it cancels; otherwise it rebuilds the
    		// paired list and starts a new discovery.
    		if( mBtAdapter.isDiscovering() )
    		{
                mBtAdapter.cancelDiscovery();
                seachButton.setText("Search again");
    		} else {
    			list.clear();
			mAdapter.notifyDataSetChanged();
			noDevices = true;
			// Get a set of currently paired devices
	        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

	        // If there are paired devices, add each IxnoRa to the list
	        if (pairedDevices.size() > 0) {
	            for (BluetoothDevice device : pairedDevices) {
	                    if(device != null) {
	            			String bjname = device.getName();
	            			if (bjname != null && bjname.equals("IXNORA"))
	            			{
	            				list.add( new SiriListItem( getListName( device ), true ));
	                			mListView.setSelection( list.size() - 1 );
	                			mAdapter.notifyDataSetChanged();
	                    		noDevices = false;
	            			}
	            		}
	            }
	        }
	        if ( noDevices ) {
				list.add( new SiriListItem( "No paired devices\n", true ));
		        mListView.setSelection( list.size() - 1 );
			mAdapter.notifyDataSetChanged();
	        }
    			
    			// Forget the devices from the last run so they can be listed again after the clear
    			// above.
    			detectedDevices.clear();

    	        // Request discover from BluetoothAdapter
                mBtAdapter.startDiscovery();
                seachButton.setText("Stop Search");
    		}
    	}
    };

    // Listener fŸr ein Objekt der liste
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            SiriListItem item = list.get(position);
            final String info = item.message;
            // Relies on getListName putting the 17-character MAC at the end of every real entry.
            final String address = info.substring(info.length() - 17); 

            // Placeholder lines carry no MAC, so no dialog is offered for them.
            if ( !noDevices )
            {
	            AlertDialog.Builder StopDialog = new AlertDialog.Builder(mContext);
	            StopDialog.setTitle("Connect");
	            StopDialog.setMessage (item.message);
	            StopDialog.setPositiveButton( "Connect",   new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            		mBtAdapter.cancelDiscovery(); // wird gestoppt 
	                    seachButton.setText("Search again");
	                	// Stores the pick through StoredPrefs, which makes it the current entry of
	                	// the recent list, then leaves the screen.
	                	myprefs.setMac (address);
	            		onBackPressed();
	                }
	            });
	            StopDialog.setNegativeButton("Cancel",       new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            		// Cancel makes the empty string the current MAC.
	            		myprefs.setMac ("");
	            		dialog.dismiss();
	                            
	                }
	            });
	            StopDialog.show();
            }
        }
        
    };
    
    // wenn was gefunden wurde
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
    
                try {
	                // When discovery finds a device
	                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	                    // Get the BluetoothDevice object from the Intent
	                    BluetoothDevice device =
	                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                    // wenn das device schon gekoppelt ist dann wird das nicht zur ListView hinzugefŸgt
	                    if(device.getBondState() != BluetoothDevice.BOND_BONDED) {
	                		if("IXNORA".equals(device.getName()))
	                		{
	                			// Discovery can report the same device more than once; only the
	                			// first report is listed.
	                			if ( !(detectedDevices.contains(device)) ) {
					    			detectedDevices.add(device);
					    			// Drops the "No paired devices" line before the first real
					    			// entry.
					    			if ( noDevices ) {
					    				list.clear();
					    			}
				        			list.add( new SiriListItem(  getListName( device ), false ));
				                    mAdapter.notifyDataSetChanged();
				        			mListView.setSelection( list.size() - 1 );
				                    noDevices = false;
	                			}
	                		}
	                		else
	                		{
		                		Log.d( TAG, "Found non-IxnoRa device " + device.getName() + "(" + device.getAddress()+")");
	                		}
	                    }
	                // When discovery is finished
	                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	                    setProgressBarIndeterminateVisibility(false);
	            		// Nothing paired and nothing found: the list becomes a single "No devices
	            		// found" line.
	            		if ( noDevices ) {
		    			list.clear();
		            	list.add( new SiriListItem("No devices found\n", false) );
		            	mAdapter.notifyDataSetChanged();
	                    mListView.setSelection( list.size() - 1 );
		    		}
	                seachButton.setText("Search again");
                 }
                } catch( Exception e ) {
                    // Any failure while handling a broadcast ends discovery and resets the button,
                    // so a search can be started again.
                    mBtAdapter.cancelDiscovery(); // wird gestoppt 
                    seachButton.setText("Search again");
                }
            }
    };
            
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }
}
