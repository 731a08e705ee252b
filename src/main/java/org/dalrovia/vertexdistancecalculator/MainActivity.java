/*
 * Converts a spectacle prescription (sphere and cylinder) into the matching contact lens
 * prescription, and back, for a chosen vertex distance. Each seek bar or its plus/minus buttons
 * edits one value, and every change lands in updateOthers. That method reads the side named by
 * src, computes the other side, moves that side's bars and refreshes both text displays.
 * Touch-start and button handlers set src before the change, so the side the user edits drives the
 * other. A lock toggle disables every input, and reset restores zero powers and a vertex distance
 * of 12.
 */
package org.dalrovia.vertexdistancecalculator;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;

public class MainActivity extends ActionBarActivity {
	/**
	 * Which side is the input for updateOthers: RX for the spectacle bars, CL for the contact lens
	 * bars. The vertex bar never sets it, so moving that bar recomputes the other side from
	 * whichever side was last edited.
	 */
	enum SRC { RX, CL };
	SRC src = SRC.RX;
	private SeekBar rxSphereSeek, rxCylSeek;
	private SeekBar clSphereSeek, clCylSeek;
	private SeekBar vertexDistance;
	private Button rxSphereMore, rxSphereLess, rxCylMore, rxCylLess;
	private Button clSphereMore, clSphereLess, clCylMore, clCylLess;
	private Button reset;
	
	/**
	 * Power limits in diopters. A bar maps progress p to p/4 minus the limit, so a max of 8 times
	 * the limit gives quarter steps from -limit to +limit: sphere 0..160 is -20..+20 and cylinder
	 * 0..80 is -10..+10.
	 */
	int MAX_S = 20, MAX_C = 10;

	private TextView rxPowerDisplay, clPowerDisplay; 
	/**
	 * Last computed sphere and cylinder powers for spectacles (rx) and contacts (cl), in diopters;
	 * the output side is already rounded to quarter steps.
	 */
	double Srx = 0;
	double Scl = 0;
	double Crx = 0;
	double Ccl = 0;
	private static final String TAG = "MainActivity";
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Displays
		rxPowerDisplay = (TextView) findViewById(R.id.textView1);
		final TextView vertexDisplay = (TextView) findViewById(R.id.textView2);
		clPowerDisplay = (TextView) findViewById(R.id.textView3);
		
		// Reset Button & Lock
		reset = (Button) findViewById(R.id.button1);
		reset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			reset();
			}
		});
		ToggleButton lock = (ToggleButton) findViewById(R.id.lock);
		// This callback only runs after the fields below are assigned, so it can reference them.
		// It disables all bars, step buttons and reset, and leaves the toggle itself usable.
		lock.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean lock) {
				rxSphereSeek.setEnabled(!lock);
			    rxSphereLess.setEnabled(!lock);
				rxSphereMore.setEnabled(!lock);
				rxCylSeek.setEnabled(!lock);
			    rxCylLess.setEnabled(!lock);
			    rxCylMore.setEnabled(!lock);
				vertexDistance.setEnabled(!lock);
				clSphereSeek.setEnabled(!lock);
				clSphereLess.setEnabled(!lock);
				clSphereMore.setEnabled(!lock);
				clCylSeek.setEnabled(!lock);
				clCylLess.setEnabled(!lock);
				clCylMore.setEnabled(!lock);
			    reset.setEnabled(!lock);
			}			
		});
		
		// Spheres
		rxSphereSeek = (SeekBar) findViewById(R.id.seekBar2);
		rxSphereSeek.setMax(MAX_S*8);
		rxSphereSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Set when a drag begins, so the progress changes that follow are treated as
				// spectacle input.
				MainActivity.this.src = SRC.RX;
			}
			@Override		
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				updateOthers();
			}
		});
		rxSphereLess = (Button) findViewById(R.id.rxSphereLess);
		rxSphereLess.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.src = SRC.RX;
			    // SeekBar clamps a step past 0 or max. The resulting onProgressChanged runs
			    // updateOthers with src already set.
			    rxSphereSeek.setProgress(rxSphereSeek.getProgress() - 1);
			}
		});
		rxSphereMore = (Button) findViewById(R.id.rxSphereMore);
		rxSphereMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.src = SRC.RX;
				rxSphereSeek.setProgress(rxSphereSeek.getProgress() + 1);
			}
		});
	
		// Cylinders
		rxCylSeek = (SeekBar) findViewById(R.id.rxCylseekBar);
		rxCylSeek.setMax(MAX_C*8);
		rxCylSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				MainActivity.this.src = SRC.RX;
			}
			@Override		
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				updateOthers();
			}
		});
		rxCylLess = (Button) findViewById(R.id.rxCylLess);
		rxCylLess.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.src = SRC.RX;
			    rxCylSeek.setProgress(rxCylSeek.getProgress() - 1);
			}
		});
		rxCylMore = (Button) findViewById(R.id.rxCylMore);
		rxCylMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.src = SRC.RX;
				rxCylSeek.setProgress(rxCylSeek.getProgress() + 1);
			}
		});
		
		// Vertex Distance
		vertexDistance = (SeekBar) findViewById(R.id.seekBar1);
		// Progress 0..20 is read by updateOthers divided by 1000, i.e. as millimetres turned into
		// metres.
		vertexDistance.setMax(20);
		vertexDistance.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override		
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				vertexDisplay.setText("Vertex Distance: " + Integer.toString(progress));
				updateOthers();
			}
		});
		
		// Spheres
		clSphereSeek = (SeekBar) findViewById(R.id.seekBar3);
		clSphereSeek.setMax(MAX_S*8);
		clSphereSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				MainActivity.this.src = SRC.CL;
			}
			@Override		
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				updateOthers();
			}
		});
		clSphereLess = (Button) findViewById(R.id.clSphereLess);
		clSphereLess.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.src = SRC.CL;
			    clSphereSeek.setProgress(clSphereSeek.getProgress() - 1);
			}
		});
		clSphereMore = (Button) findViewById(R.id.clSphereMore);
		clSphereMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.src = SRC.CL;
				clSphereSeek.setProgress(clSphereSeek.getProgress() + 1);
			}
		});
		
		// Cylinders
		clCylSeek = (SeekBar) findViewById(R.id.clCylseekBar);
		clCylSeek.setMax(MAX_C*8);
		clCylSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				MainActivity.this.src = SRC.CL;
			}
			@Override		
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				updateOthers();
			}
		});
		clCylLess = (Button) findViewById(R.id.clCylLess);
		clCylLess.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.src = SRC.CL;
			    clCylSeek.setProgress(clCylSeek.getProgress() - 1);
			}
		});
		clCylMore = (Button) findViewById(R.id.clCylMore);
		clCylMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.src = SRC.CL;
				clCylSeek.setProgress(clCylSeek.getProgress() + 1);
			}
		});
		
		// clickable links
		TextView tv = (TextView) findViewById(R.id.textView4);
		Linkify.addLinks(tv, Linkify.ALL);
			
		// Runs after every listener is attached, so the setProgress calls reach updateOthers and
		// fill both displays. updateOthers touches every bar, so all of them must be assigned
		// first.
		reset();
	}
	
	protected void reset() {
		// RX comes first so the zero spectacle power (progress 80 and 40) drives the contact side.
		src = SRC.RX;
		rxSphereSeek.setProgress(MAX_S*4);
		rxCylSeek.setProgress(MAX_C*4);
		vertexDistance.setProgress(12);
	}

	// change values of other objects
	protected void updateOthers() {
		double v = vertexDistance.getProgress()/1000.0;
						
	    switch (src) {
		case RX:			
			// update contact lens
			Srx = rxSphereSeek.getProgress()/4.0 - MAX_S;
			Crx = rxCylSeek.getProgress()/4.0 - MAX_C;
			// Power effective at the eye is F / (1 - F*d). For example, Srx -5.00 at 12 mm gives
			// -5 / 1.06 = -4.717.
			Scl = Srx / (1 - Srx*v);
			// Cylinder is converted through the second meridian (sphere plus cylinder), then
			// expressed again as its difference from the converted sphere.
			double clMeridian = (Srx+Crx) / (1-(Srx+Crx)*v); 
			Ccl =  clMeridian - Scl;
			// round
			Scl = Math.round(Scl*4)/4.0;
			Ccl = Math.round(Ccl*4)/4.0;
			int progress = (int) Math.round(4*(Scl + MAX_S));
			// Setting the CL bar fires its listener, which calls updateOthers again. Because src
			// is still RX, the same progress is recomputed, this check finds no difference, and
			// the recursion stops.
			if (clSphereSeek.getProgress() != progress) {
				clSphereSeek.setProgress(progress);
			}
			progress = (int) Math.round(4*(Ccl + MAX_C));
			if (clCylSeek.getProgress() != progress) {			
				clCylSeek.setProgress(progress);
			}
			break;
		case CL:
			// update specs
			Scl = clSphereSeek.getProgress()/4.0 - MAX_S;
			Ccl = clCylSeek.getProgress()/4.0 - MAX_C;
			// Inverse of the RX case, F / (1 + F*d). For example, contacts -4.75 at 12 mm gives
			// -4.75 / 0.943 = -5.037, which rounds to -5.00.
			Srx = Scl / (1 + Scl*v);			
			double rxMeridian = (Scl+Ccl) / (1+(Scl+Ccl)*v); 
			Crx =  rxMeridian - Srx;
			// round
			Srx = Math.round(Srx*4)/4.0;
			Crx = Math.round(Crx*4)/4.0;
			progress = (int) Math.round(4*(Srx + MAX_S));
			// Same guard as the RX case: the RX listener reruns updateOthers with src CL, finds
			// the bar already at this progress, and stops.
			if (rxSphereSeek.getProgress() != progress) {
				rxSphereSeek.setProgress(progress);
			}
			progress = (int) Math.round(4*(Crx + MAX_C));
			if (rxCylSeek.getProgress() != progress) {			
				rxCylSeek.setProgress(progress);
			}
			break;
	    }
	    // Verbose log of both prescriptions as signed values with two decimals.
	    Log.v(TAG,String.format("%+.2f",Srx) + " " + String.format("%+.2f",Crx) + " & " 
		    +String.format("%+.2f",Scl) + " " + String.format("%+.2f",Ccl));
	    
	    // update displays    
	    rxPowerDisplay.setText("Specs Rx: " + String.format("%+.2f",Srx) + " " + String.format("%+.2f",Crx));
		clPowerDisplay.setText("Contacts Rx: " + String.format("%+.2f",Scl) + " " + String.format("%+.2f",Ccl));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items to the menu.
		return true;
	}	
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Starts and stops Google Analytics activity tracking in step with the activity's visible
	  // lifetime.
	  EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
}
