package com.ixnora.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.ixnora.remote.adapter.SequenceStepAdapter;
import com.ixnora.remote.entity.RunningStatus;
import com.ixnora.remote.entity.SequenceStep;
import com.ixnora.remote.parent.AActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"ClickableViewAccessibility", "NewApi"})
public class RemoteMainActivity extends AActivity  implements AdapterView.OnItemClickListener,
	View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {
	
	/* Private data */
	private Dialog tempDialog;									//The dialog containing all temperature controls
	private int newtemp;										//The temperature know the ixnora is set to or the custom temp that is being set
	private byte custom_temp;									//The custom temperature
	private boolean isC;										//Whether the units are degrees C or F

	private TextView[] tv_fanspeeds = new TextView[10];			//The 10 TextViews in the dialog showing run times based on temperature
	private TextView tv_custtemp;								//The TextView showing the custom temperature
	private ImageView iv_thermometer;							//The image of the thermometer display
	private NumberPicker numberPicker;							//The cusom temperature number picker
	
	private Dialog dialog;										//The main pop-up dialog
	
	private SequenceStep currentStep;							//The single step being added/edited
	private ListView sequenceList;								//The main ListView in the sequence editor
	private List<SequenceStep> currentSequence;					//The list of steps that is the sequence currently being edited
	private BaseAdapter sequenceAdapter;						//The adapter for use with the sequence ListView
	private Dialog sequenceDialog;								//The sequence editor dialog
	private Dialog button3dlg = null;							//A generic 3-button dialog
	private boolean sequenceMode;								//Whether the sequence editor may be shown
	
	private RunningStatus currentStatus;						//The most recent data received from the IxnoRa 
	private int sendMode,sendStep,currentStepNum;				//Send modes for sending a sequence to the IxnoRa
	ProgressDialog sendProgressDialog;							//Progress dialog shown while a sequence is sent
	
	private IxnoRaUtility ixnoraUtility;						//A utility class containing a variety of data and functions for both IxnoRa types
	
	private boolean newProtocol = false;						//Boolean representing which protocol the IxnoRa is running (v1 or v2)
	
	/**
	 * Update the temperature dialog's "Heat duration" numbers.
	 * This is based on the temperature and the fan speed
	 */
	private void showHeatDuration()
	{
		// Fan speeds run 10 to 100 in steps of 10, one per TextView: i=0 gives 10, i=9 gives 100.
		for( int i=0;i<10;i++ )
		{
			byte b = (byte)((i+1) * 10);
			int nmax = getMaxRunTime(b,newtemp);
			tv_fanspeeds[i].setText(String.format("%dh",nmax));
		}
		if( newProtocol )
		{
			if( isC )
			{
				int ntemps[] = {R.drawable.extc22,R.drawable.extc23,R.drawable.extc24,R.drawable.extc25,R.drawable.extc26,
						R.drawable.extc27,R.drawable.extc28,R.drawable.extc29,R.drawable.extc30,R.drawable.extc31,R.drawable.extc32,R.drawable.extc33,
						R.drawable.extc34,R.drawable.extc35,R.drawable.extc36,R.drawable.extc37,R.drawable.extc38,R.drawable.extc39,R.drawable.extc40};
				// Each table starts at the lowest value the picker may show, so the picker value
				// minus that offset is the index. Here 22 to 40 gives 19 images; a value outside
				// that range throws ArrayIndexOutOfBoundsException.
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
				// 72 to 104 gives 33 images; the offset and the table length must change together.
				iv_thermometer.setImageResource(ntemps[numberPicker.getValue()-72]);				
			}
		}else
		{
			if( isC )
			{
				int ntemps[] = {R.drawable.c30,R.drawable.c31,R.drawable.c32,R.drawable.c33,R.drawable.c34,R.drawable.c35,R.drawable.c36,R.drawable.c37,
						R.drawable.c38,R.drawable.c39,R.drawable.c40};
				// 30 to 40 gives 11 images.
				iv_thermometer.setImageResource(ntemps[numberPicker.getValue()-30]);				
			}else
			{
				int ntemps[] = {R.drawable.f86,R.drawable.f87,R.drawable.f88,R.drawable.f89,R.drawable.f90,R.drawable.f91,R.drawable.f92,R.drawable.f93,
						R.drawable.f94,R.drawable.f95,R.drawable.f96,R.drawable.f97,R.drawable.f98,R.drawable.f99,R.drawable.f100,R.drawable.f101,
						R.drawable.f102,R.drawable.f103,R.drawable.f104};
				// 86 to 104 gives 19 images.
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
		newtemp = settemp;
		// The byte cast keeps only the low 8 bits, so a settemp above 127 is stored as a negative
		// value.
		custom_temp = (byte)newtemp;
		
		// in operating modes 0 and 2, show the new setpoint
		if( currentStatus.operatingMode == 0 || currentStatus.operatingMode == 2 )
			tv_custtemp.setText(renderTemp(newtemp));
		// currentStatus must already hold received data, or the mode check above throws.
		sendData("customSetpoint");
		
		// In Celsius the picker shows custom_temp halved, so 60 shows as 30; Fahrenheit goes
		// through toF. This must come before showHeatDuration, which picks the thermometer image
		// from the picker value.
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
		SharedPreferences sharedPref = getSharedPreferences("sequence", MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPref.edit();
      // Index 0 of currentSequence is the idle step and is never saved, so the stored count is
      // size-1. An empty list stores -1, and loading -1 adds no steps.
      editor.putInt(String.format("seq%02dsteps",seqnum),currentSequence.size()-1);
      for( int i=0;i< currentSequence.size()-1;i++ )
      {
      	// Key i holds list entry i+1, e.g. memory 1, list entry 4 is saved under
      	// "seq01step03mode".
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
      // commit writes synchronously, so the changed flag is cleared only once the data is stored.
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
      int numsteps = sharedPref.getInt(String.format("seq%02dsteps",seqnum),0);
      currentSequence.clear();
      // The idle step always takes index 0, which keeps stored step i at list index i+1 as
      // saveSequence expects.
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
	      	// Missing adjust keys default to the step's own fan and heat values, so entries saved
	      	// without them load with no adjustment.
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
		sendProgressDialog = ProgressDialog.show(context, null, "Sending Sequence");
		sendProgressDialog.setIcon(null);
		// sendMode walks currentSequence indices: 0 clears the IxnoRa, 1 to size-1 add steps, and
		// the tick after the last index starts the run.
		sendMode = 0;
		sendStep = 0;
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
	        			// sendData receives only the command name, so the step and its number are
	        			// placed in fields first.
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
		// Sends run on the Timer's own thread, one command per tick. The timer is cancelled only
		// after "runseq" is sent.
		sendTimer.schedule(taskUpdate,200,200);			//Start after 200 ms, then send one item every 200 ms
	}
	
	/**
	 * Build a list of the finish times for each of the sequence steps and return it
	 */
	List<Integer> getSequenceTimes()
	{
		// Skips the idle step at index 0. Totals are cumulative minutes and seconds are dropped:
		// steps of 1h30m and 0h45m give [90, 135]. Disabled steps are still counted.
		Integer nlen = currentSequence.size()-1;
		Integer xx=0,i;
		List<Integer> sequenceTimes = new ArrayList<Integer>(nlen);
		for( i=0;i<nlen;i++ )
		{
			SequenceStep step = currentSequence.get(i+1);
			xx = xx+step.remain_hour*60;
			xx = xx+step.remain_minute;
			sequenceTimes.add(new Integer(xx));
		}
		return sequenceTimes;
	}

	/**
	 * Restore the master sequence from a file without sending to IxnoRa
	 * @param seqnum The sequence number to restore from
	 */
	void restoreSequence(int seqnum)
	{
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
		// With no unsaved changes the action runs at once. Otherwise it runs only on "Yes".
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
		// Any mode other than 0 to 4 does nothing.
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
				show3Buttons("Load Sequence","Memory 1","Memory 2","Memory 3",new View.OnClickListener() 
				{
					public void onClick(View view)
					{
						// Buttons are told apart by their text, so these strings must match the
						// labels passed to show3Buttons. The cancel button shares this handler,
						// matches none of them, and only closes the dialog.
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
			// Buttons are wired only when the dialog is first created. The chart and the adapter
			// below are rebuilt on every show, so a change of units takes effect.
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
		      
		 	// Back or cancel saves the working copy, the same as the exit button.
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
 		// Each call replaces button3dlg. All four buttons, cancel included, share one handler, so
 		// that handler must dismiss the dialog and null the field.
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
	
	private ViewAnimator vf;
	private Button pn;

	private void showHelpPage()
	{
		// Shows a 1-based page count, e.g. "3/7" for child index 2 of 7.
		pn.setText(String.format("%d/%d",vf.getDisplayedChild()+1,vf.getChildCount()));
	}
	
	private void updateHelpPage(boolean nextpage)
	{
		// vf is null until the help view is set up, and then paging does nothing.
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
		// The dialog is built once. The resets below run on every show so that no choice carries
		// over.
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
 						// Clicks are checked against buttons_enabled as well as the disabled
 						// state.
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
      	// clearCheck can fire the change listeners, which call testEnableButtons.
      	rg_sex.clearCheck();
      	rg_age.clearCheck();
      	rg_heat.clearCheck();
		// The reset comes after clearCheck, so the buttons end up disabled whatever
		// testEnableButtons decided while the groups were cleared.
		buttons_enabled = false;
		// -7829368 is the value of Color.GRAY.
		btn_sleeponly.setTextColor(-7829368);			//Gray out the buttons
		btn_sleepwake.setTextColor(-7829368);
		btn_sleeponly.setEnabled(false);
		btn_sleepwake.setEnabled(false);
		presetDialog.show();
	}
}
