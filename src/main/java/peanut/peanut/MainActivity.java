/*
 * Main screen of a push-to-talk voice client that talks to a server over UDP. It loads saved
 * settings, fills a country spinner and a room spinner, and opens or closes the link through a
 * switch. While linked, it transmits microphone audio through an on-screen button or a configured
 * hardware key. Timers, the UDP link and callsign lookups report back through four Handler
 * subclasses, which update the widgets on the main thread. The methods share pttActive, audio and
 * the static PeanutConfig fields. connect must run before startPtt can transmit, because
 * transmitting needs the CONNECTED state and a live PcmAudio.
 */
package peanut.peanut;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import peanut.peanut.PeanutConfig.ChannelState;
import peanut.peanut.PeanutConfig.ConnectionState;
import peanut.peanut.UdpConnection.LinkStatus;

import app.radio.MasterLoader;
import app.radio.PcmAudio;
import app.radio.RecentCalls;
import app.radio.RoomLoader;
import app.radio.Settings;

import java.util.Iterator;
import java.util.List;

public class MainActivity extends AppCompatActivity {
	//MainActivity Variables
	private final Handler rxTxHandler = new RxTxHandler();
	/**
	 * Given to CountdownTimer.start each time startPtt begins a transmission; what 1 ends the
	 * transmission and what 2 carries the remaining time to display.
	 */
	private final Handler killTimerHandler = new KillTimerHandler();
	/**
	 * Given to UdpConnection.init in connect; it receives the server text (what 1) and the heard
	 * callsign (what 2).
	 */
	private final Handler statusHandler = new StatusHandler();
	/**
	 * Registered with CallsignLookupTask in onCreate; it receives the looked-up name under what
	 * 10.
	 */
	private final Handler infoHandler = new InfoHandler();
	/**
	 * Points to the most recently created activity; set in onCreate.
	 */
	private static MainActivity instance;
	/**
	 * Set by startPtt, togglePtt and the PTT key, and cleared by releasePtt, the key release and
	 * the connection switch turning off.
	 */
	private boolean pttActive = false;
	Settings settings;
	/**
	 * True for 2000 ms after the first BACK press; a second press within that window exits.
	 */
	private boolean backPressed = false;
	Button pttButton;
	SwitchCompat pttSwitch;
	PcmAudio audio;
    /**
     * Stays null until the first onResume and is replaced by a fresh loader on every resume.
     */
    RoomLoader roomLoader = null;
	private int counter = 0;
	/**
	 * Volume percent held in 0..100 and stepped by 10 with the D-pad.
	 */
	int volume = 0;


	/**
	 * Asks for RECORD_AUDIO with request code 0, but only when it is not granted and Android says
	 * no rationale is needed; otherwise it does nothing.
	 */
	private void requestRecordPermission(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			Log.d("PCM", "Geen permissie voor recording audio");
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
					Manifest.permission.RECORD_AUDIO)) {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.RECORD_AUDIO},
						0);
			}
		}
	}

	private boolean hasRecordPermission() {

		return ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	//Main Activity Lifecycle
	@Override
	public void onBackPressed() {
		// A second BACK within the window stops recording and closes the link before the activity
		// finishes.
		if (backPressed) {
			super.onBackPressed();
			Log.d("ja","killme WERKT NIET HIER");
			releasePtt();
			disconnect();
			finish();
			return;
		}
		backPressed = true;
		Toast.makeText(this, "Please click BACK again to exit BlueDV", Toast.LENGTH_SHORT).show();

		// The Handler is built on the main thread, so the reset runs there 2000 ms later and
		// closes the exit window.
		new Handler().postDelayed(() -> {
			backPressed = false;
			Log.d("ja","killme 2");
		}, 2000);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("life","onConfigurationChanged");
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// permitAll turns off StrictMode thread-policy detection for this thread, so blocking disk
		// or network calls made on it are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Settings are loaded before anything below reads the volume, orientation or PTT key from
		// them.
		settings = new Settings(this);
		settings.loadIntoGlobals();
		volume = settings.getVolume();
		//Permisssie voor microfoon vragen
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// Request code 123; requestRecordPermission below checks the permission again on its
			// own.
			ActivityCompat.requestPermissions(this,	new String[]{Manifest.permission.RECORD_AUDIO},123);
		}

		Log.d("life","onCreate");
		instance = this;
		requestRecordPermission(this);
        // Started with no arguments.
        MasterLoader masterLoader=new MasterLoader();
        masterLoader.execute(new String[]{});

		// Orientation value 0 selects landscape and any other value selects portrait; onResume
		// repeats this so a change made in setup applies on return.
		if (settings.getScreenOrientation() == 0) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		try {
			// Stored for the version label set further down.
			PeanutConfig.versionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Registered before any lookup can be started by StatusHandler.
		CallsignLookupTask.setHandler(infoHandler);
		pttButton = (Button) findViewById(R.id.pttButton);
		final Spinner roomSpinner = (Spinner) findViewById(R.id.roomSpinner);
		final Spinner countrySpinner = (Spinner) findViewById(R.id.CountrySpinner);
		pttSwitch = (SwitchCompat) findViewById(R.id.pttSwitch);
		final Button setupButton = (Button) findViewById(R.id.setupButton);

		TextView versionText = (TextView) findViewById(R.id.infoTextView);

		final ImageView lastHeardIcon = (ImageView)findViewById(R.id.lastHeardIcon);

		versionText.setText("Ver " + PeanutConfig.versionName);
		// Starting state is disconnected: setup is usable and PTT stays disabled until the switch
		// turns on.
		pttSwitch.setChecked(false);
		setupButton.setEnabled(true);
		pttButton.setEnabled(false);
		pttButton.setBackgroundResource(R.drawable.button_selector);

		// The timer posts its channel-state strings to rxTxHandler, which drives the PTT button
		// look in RxTxHandler.
		RxTxTimer.start(rxTxHandler);

		pttButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// With PTT key 0 the on-screen button is used: with holdToTalk, down starts and up
				// releases. Returning false lets the click listener below still fire.
				if (settings.getPttKey() == 0) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Log.d("touch", "jaaaaaa start setOnTouchListener: " + event.getButtonState());
						if (PeanutConfig.holdToTalk) {
							startPtt();
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						Log.d("touch", "jaaaaaa stop setOnTouchListener : " + event.getButtonState());
						if (PeanutConfig.holdToTalk) {
							releasePtt();
						}
					}
				}
				return false;
			}

		});

		pttButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (settings.getPttKey() == 0) {
					Log.d("ptt", "jaaaaaa start onClick: ptt = " + pttActive);
					// If holdToTalk is false, each click toggles PTT instead.
					if (!PeanutConfig.holdToTalk) {
						togglePtt();
					}
				}
			}
		});

		// Each country choice rebuilds the room adapter from roomLoader.filterRooms, reselects the
		// saved room if the new list holds it, and saves the country.
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			int selectionCount = 1;

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String selectedCountry = String.format("%s", countrySpinner.getItemAtPosition(position));
				Log.d("spin", "Spinner Country selected : " + selectedCountry);
				Spinner roomSpinner = (Spinner) findViewById(R.id.roomSpinner);
				List<String> roomList;
				roomList = roomLoader.filterRooms(selectedCountry);
                ArrayAdapter<String> spinner = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, roomList);

                roomSpinner.setAdapter(spinner);
                // ArrayAdapter.getPosition matches by equals, so the saved room must equal an
                // item's text exactly to be found.
                roomSpinner.setSelection(spinner.getPosition(settings.getRoom()));
				if (selectionCount > 0) {
					settings.setCountry(selectedCountry);
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});



		roomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String selectedRoom = String.format("%s", roomSpinner.getItemAtPosition(position));
				Log.d("spin", "Spinner ROOM selected : [" + roomSpinner.getItemAtPosition(position) + "] Position :" + position);
				// The trimmed name goes into PeanutConfig.room, while settings receive the
				// untrimmed text.
				PeanutConfig.room = selectedRoom.trim();
				// Position 0 is never saved as the room, but it still sets PeanutConfig.room.
				if (position!=0) {
					settings.setRoom(selectedRoom);
					}
				TextView callText = (TextView) findViewById(R.id.callTextView);
				TextView nameText = (TextView) findViewById(R.id.nameTextView);
				// Clears the caller shown for the previous room, then sends a pong on the link.
				callText.setText("");
				nameText.setText("");
				UdpConnection.sendPong();
				// Prevent evaluation of CONFIG_ROOM = 0
				if (position!=0) {
					settings.setRoom(selectedRoom);
				}



				TextView roomDescription = findViewById(R.id.roomDescription);
				// The description is looked up by the item text as shown, not the trimmed name.
				String desc = roomLoader.getRoomDescription(String.format("%s", roomSpinner.getItemAtPosition(position)));
				roomDescription.setText(desc);

			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Shows the recent-calls list in a dialog, one entry per line; an empty list gives an
		// empty view.
		lastHeardIcon.setOnClickListener(new View.OnClickListener() {
			              public void onClick(View v)                 {

				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MainActivity.this);
				dlgAlert.setTitle("Lastheard");
				String calls="";
				List<String> callsmodel= RecentCalls.getRecent();
				Iterator<String> it= callsmodel.iterator();
				while(it.hasNext()){
					calls=calls+it.next()+"\n";
				}

				TextView callsTextView = new TextView(MainActivity.this);
				callsTextView.setTextSize(30);
				callsTextView.setText(calls);
				dlgAlert.setView(callsTextView);
				dlgAlert.setNegativeButton("Cancel",new DialogInterface.OnClickListener()			
			{
				@Override
				      public void onClick(DialogInterface dialog, int which)     
				{
						dialog.cancel();
				    }
			});

				dlgAlert.show();
				     }
		 });



		// The switch drives the link: on connects, locks setup and unlocks PTT, and off reverses
		// all three and clears pttActive.
		pttSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					connect();
					setupButton.setEnabled(false);
					pttButton.setEnabled(true);
				} else {
					disconnect();
					setupButton.setEnabled(true);
					pttButton.setEnabled(false);
					pttActive = false;
				}
			}
		});

		setupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSetup();
			}
		});


	}

	@Override
	public boolean onKeyDown(int keypadCode, KeyEvent event)
	{
		// Repeated key-down events while the key is held do not restart PTT, because pttActive is
		// already true. pttActive is set even if startPtt returned without transmitting (for
		// example when not connected), and the key release clears it.
		if (keypadCode == settings.getPttKey()) {
			if (PeanutConfig.channelState != ChannelState.RX && !pttActive) {
				startPtt();
				pttActive = true;
			}
			return true;
		}else
		if (keypadCode == KeyEvent.KEYCODE_DPAD_LEFT) { // Decrement volume by 10% and save it
			// Example: 5 becomes -5, which is clamped to 0; the new value is applied to audio and
			// saved.
			volume-=10;
            if (volume <= 0) {
                volume = 0;
            }
            PcmAudio.setVolumePercent(this, volume);
            settings.setVolume(volume);
        }
        // Left and right are different key codes, so at most one of these volume branches runs per
        // event.
        if (keypadCode == KeyEvent.KEYCODE_DPAD_RIGHT) { // Increment volume by 10% and save it
            // Example: 95 becomes 105, which is clamped to 100.
            volume+=10;
            if (volume >= 100) {
                volume = 100;
            }
            PcmAudio.setVolumePercent(this, volume);
            settings.setVolume(volume);
        }

        // Hardware BACK gets the same double-press exit as onBackPressed.
        if (keypadCode == KeyEvent.KEYCODE_BACK) {
			if (backPressed) {
				super.onBackPressed();
				Log.d("ja","killme3");
				releasePtt();
				disconnect();

				this.finish();
				return true;
			}
			backPressed = true;
			Toast.makeText(this, "Please click BACK again to exit Peanut", Toast.LENGTH_SHORT).show();



			new Handler().postDelayed(() -> {
                backPressed = false;
				Log.d("ja","killme 2");
            }, 2000);
        }
        // Volume keys and a first BACK press fall through to the default handling.
        return super.onKeyDown(keypadCode, event);
	}


	@Override
	public boolean onKeyUp(int keypadCode, KeyEvent event) {
		// Releasing the configured PTT key always ends transmission, whichever path started it.
		if (keypadCode == settings.getPttKey()) {
			releasePtt();
			pttActive = false;
			return true;
		} else
			return super.onKeyDown(keypadCode, event);

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("life","onPause");
		// Unchecking the switch fires its listener, which already disconnects. disconnect skips
		// audio restore when audio is null and skips link stop when the link is already
		// DISCONNECTED.
		releasePtt();
		pttSwitch.setChecked(false);
		disconnect();
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.d("life","onResume");
        // A new loader on every resume reloads the room list after returning from setup.
        roomLoader=new RoomLoader(this);
        roomLoader.execute(new String[]{});

		if (settings.getScreenOrientation() == 0) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("life","onStop");
	}

	/**
	 * audio is created first because UdpConnection.init receives it. onQueueEmpty runs before the
	 * link opens, and playback starts after connect has been called.
	 */
	public void connect()
	{
		Log.d("status", "Connect ");
		audio = new PcmAudio(this);
		UdpConnection.init(this, statusHandler, audio);
		audio.onQueueEmpty();
		UdpConnection.connect(PeanutConfig.server, PeanutConfig.port);
		audio.start();
	}

	/**
	 * Stops the countdown, marks the state DISCONNECTED, restores audio and stops the link if it
	 * is open. Setting audio to null makes startPtt and releasePtt skip recording.
	 */
	public void disconnect()
	{
		Log.d("status", "Disconnect ");
		CountdownTimer.stop();
		PeanutConfig.connectionState = ConnectionState.DISCONNECTED;
		if (audio != null) {
			audio.restoreAudio(this);
		}
		if (UdpConnection.status != LinkStatus.DISCONNECTED) {
			UdpConnection.stop();
		}
		audio = null;
	}

	/**
	 * Transmits only when the channel is not RX, the microphone permission is held and the state
	 * is CONNECTED. If the permission is missing it only asks for it; in the other failing cases
	 * it changes nothing.
	 */
	public void startPtt()
	{
		// Do not start PTT when you are receiving
		if (PeanutConfig.channelState == ChannelState.RX) {
			return;
		}

		if (hasRecordPermission()) {
			if (PeanutConfig.connectionState == ConnectionState.CONNECTED) {
				pttActive = true;
				CountdownTimer.start(killTimerHandler);
				pttButton.setBackgroundResource(R.drawable.button_onair);
				pttButton.setText("On AIR");
				// Start audiocapturing
				if (audio != null) {
					audio.startRecording();
				}
			}
		} else {
			requestRecordPermission(this);
		}
	}

	/**
	 * Always stops recording and the countdown, but sends the end frame only while the channel is
	 * in TX.
	 */
	public void releasePtt()
	{
		Log.d("ptt", "releasePTT()");
		// Stop audio capturing
		if (audio != null) {
			audio.stopRecording();
		}
		if (PeanutConfig.channelState == ChannelState.TX) {
			UdpConnection.sendEndFrame();
		}
		CountdownTimer.stop();
		pttActive = false;
	}

	/**
	 * pttActive is flipped before the call, so if startPtt returns without transmitting, the next
	 * click still calls releasePtt.
	 */
	public void togglePtt()
	{
		Log.d("ptt", "shortPTT()");
		if (pttActive == false) {
			pttActive = true;
		} else {
			pttActive = false;
		}
		if (pttActive)
			startPtt();
		else
			releasePtt();
	}

	public void openSetup()
	{
        Intent i = new Intent(this, setup.class);
        startActivity(i);
	}

	/**
	 * Every what 1 message text is shown on rxtxTime. "RX" locks the PTT button, and "IDLE"
	 * restores it and clears the caller; any other text only updates the label.
	 */
	class RxTxHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 1) {
				Log.d("rxtxHandeler", msg.obj.toString());
				Button rxtxTime = (Button) findViewById(R.id.rxtxTime);
				rxtxTime.setText(msg.obj.toString());
				switch (msg.obj.toString()) {
					case "RX" -> {
                        MainActivity.this.pttButton.setEnabled(false);
                        MainActivity.this.pttButton.setBackgroundResource(R.drawable.onair);
                    }
					case "IDLE" -> {
                            MainActivity.this.pttButton.setText("PTT");

                            MainActivity.this.pttButton.setBackgroundResource(R.drawable.button_selector);

                            if (PeanutConfig.connectionState == ConnectionState.CONNECTED) {
                                // In IDLE the button is re-enabled only when connected and the
                                // settings do not disable PTT presses.
                                if (settings.isPttPressDisabled()) {
								MainActivity.this.pttButton.setEnabled(false);
							} else {
								MainActivity.this.pttButton.setEnabled(true);
							}
						}
                            TextView callText = (TextView) findViewById(R.id.callTextView);
                            TextView nameText = (TextView) findViewById(R.id.nameTextView);
                            callText.setText("");
                            nameText.setText("");
						}
				}
			}
		}
	}

	/**
	 * What 1 is the countdown running out: it ends transmission only if PTT is still active. What
	 * 2 shows the remaining time on the button.
	 */
	class KillTimerHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 1:
					Log.d("KillTimerHandlerStatus", msg.obj.toString());
					if (pttActive) {
						releasePtt();
					}
					break;
				case 2:
					Log.d("KillTimerHandlerTimer", msg.obj.toString());
					Button pttButton = (Button) findViewById(R.id.pttButton);
					pttButton.setText("ON AIR " + msg.obj.toString());
                    break;
			}
		}
	}

	/**
	 * What 1 shows the server text. What 2 shows the heard callsign and, unless it is empty,
	 * starts a lookup whose result comes back to InfoHandler.
	 */
	class StatusHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 1:
					TextView serverText = (TextView) findViewById(R.id.serverTextView);
					serverText.setText(msg.obj.toString());

					break;
				case 2:
						Log.d("stat", "myPeanutStatusHandler call : [" + (msg.obj.toString()) + "]");
						TextView callText = (TextView) findViewById(R.id.callTextView);
						callText.setText(msg.obj.toString());
						if (!msg.obj.toString().equals("")) {
							(new CallsignLookupTask()).execute(new String[]{msg.obj.toString().trim()});
						}
					break;
			}
		}
	}

	/**
	 * The callsign comes from PeanutConfig.lastCall and the name from the message. The pair is
	 * added to the recent calls as "call name", which the last-heard dialog lists.
	 */
	class InfoHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 10 -> {
					TextView callText = (TextView) findViewById(R.id.callTextView);
					TextView nameText = (TextView) findViewById(R.id.nameTextView);
					callText.setText(PeanutConfig.lastCall);
					nameText.setText(msg.obj.toString());
					RecentCalls.addRecent(PeanutConfig.lastCall + " " + msg.obj.toString());

				}
			}
		}
	}

}
