package de.zenlevan.bluetoothtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import de.zenlevan.bluetoothtest.VerticalSeekBar.ChangeRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConnectActivity extends AppCompatActivity implements OptionsFragment.OptionsDialogListener
{
	// Button to connect to bluetooth device
	private ImageView buttonGetDevices;
	
	// Bluetooth stuff

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	private BluetoothChatService mChatService = null;
	// Keep screen on
	PowerManager.WakeLock wakeLock;
	// Device orientation
	int mOrientation;
	OrientationEventListener mOrientationListener;
	// Data of actual camera settings;
	String actualDeviceName;
	String actualBluetoothAdress;
	CamActualParams actualParams;
	
	/// GUI stuff
	// Main layout of Connect page
	RelativeLayout connectLayout;
	// Preview picture of the camera
	ImageView cameraPic;
	// Button to trigger a photo
	ImageButton buttonTrigger;
	// Button for options
	ImageView buttonOptions;
	// Spinner for pic size setup
	Spinner picSizeSpinner;
	// Spinner for flash mode setup
	Spinner flashModeSpinner;
	// Flash mode (index into FLASH_MODI) at each spinner position
	ArrayList<Short> flashModePositions = new ArrayList<Short>();
	// Slider for exposureCompensation
	VerticalSeekBar exposureCompensationSlider;
	// Slider for zoom
	VerticalSeekBar zoomSlider;
	// View to paint the focus area marker
	FocusAreaMarkerView focusAreaMarkerView;
	

	private ScaleGestureDetector mScaleDetector;

	
	// Options stuff
	private static final String FILE_NAME_BLUETOOTH_ADRESSES = "adresses.dat";
	private static final String FILE_NAME_DEVICE_NAMES = "names.dat";
	private static final String FILE_NAME_PARAMS = "params.dat";
	private static final String FILE_AUTO_CONNECT_INDEX = "auto.dat";
	private static final String FILE_TRIGGER_ACK = "triggerAck.dat";
	private static final String FILE_SHUTTER_DELAY = "shutterDelay.dat";
	
    /// Flags to save the input from the user
	// zoom (pinch) is a double
	double zoomChangeRequested;
	// zoom controlled by zoomSlider
	int zoomChangeRequestedSeekBar;
	// if center focus (tap on screen) 
	int[] centerFocusAreaSet;
	// picture size to be set
	short picSizeChangeRequested;
	// flash mode to be set
	short flashModeChangeRequested;
	// exposure compensation changed by exposureCompensationSlider
	int[] exposureCompensationChangeRequested;
    // button trigger pushed
	boolean triggerButtonPushed;
	
	// Picture size number and flash mode in use
	short actualPicSizeNumber;
	short actualFlashMode;
	int actualExposureCompensation;
	int actualZoom;
	// index of device to connect automatically
	int autoConnectDeviceIndex;

	MediaPlayer triggerAckSound;
	// options from GUI
	byte triggerAck;
	/**
	 * Bit flags that can be combined. For example, 5 means play sound and show a toast.
	 */
	private static final int PLAY_SOUND_TRIGGER_ACK = 1;
	private static final int VIBRATE_TRIGGER_ACK = 2;
	private static final int TOAST_TRIGGER_ACK = 4;
	int shutterDelay;
	
	private static final int[] FLASH_ICONS = new int[] {
		R.drawable.flash_icon_off,
		R.drawable.flash_icon_auto,
		R.drawable.flash_icon_on,
		R.drawable.flash_icon_torch,
		R.drawable.flash_icon_redeye
	};
	private static String[] FLASH_LABELS;
	
	// all individual entries to be collected
	ByteArrayOutputStream previewByteCollection;

	// History of connected devices
	ArrayList<String> historicBluetoothAdresses;
	ArrayList<String> historicDeviceNames;
	ArrayList<CamHistoricParams> historicParams;
	int indexConnectionHistoryEntry;
	
	// min value for exposureCompensation
	int minExposureCompensation;
	// max value for zoom
	int maxZoom;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);
		

		// Filled in onCreate because getString needs a Context. The order must match FLASH_ICONS.
		FLASH_LABELS = new String[] {
				getString(R.string.flash_off),
				getString(R.string.flash_auto),
				getString(R.string.flash_on),
				getString(R.string.flash_torch),
				getString(R.string.flash_redeye)
			};
		
		// No camera operation requested yet
		triggerButtonPushed = false;
		centerFocusAreaSet = null;
		// -1 marks "no change pending" for the short, int and double request flags. Spinner
		// positions, slider progress and pinch factors are never -1.
		picSizeChangeRequested = -1;
		zoomChangeRequested = -1;
		zoomChangeRequestedSeekBar  = -1;
		flashModeChangeRequested  = -1;
		// Null means no exposure change is pending. The value is wrapped in an array so that any
		// int, including -1, can still be requested.
		exposureCompensationChangeRequested = null;
		// Get media player to play trigger sound if option is activated
		triggerAckSound = MediaPlayer.create(this, R.raw.camera_shutter);
		
		mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
		{
			@Override
			public void onOrientationChanged(int orientation) 
			{
				mOrientation = orientation;
			}
		};

		mOrientationListener.enable();
		
		mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		
		
		// connect to bluetooth device
		buttonGetDevices = (ImageView) findViewById(R.id.buttonTest);        
		buttonGetDevices.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Launch the DeviceListActivity to see devices and do scan
	            Intent serverIntent = new Intent(ConnectActivity.this, DeviceListActivity.class);
	            startActivityForResult(serverIntent, Constants.REQUEST_CONNECT_DEVICE);
			}  
		}); 

		
		// settings options
		buttonOptions = (ImageView) findViewById(R.id.buttonOptions);
		buttonOptions.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Bundle bundle = new Bundle();
				// The dialog edits copies of the lists, so that Cancel leaves the history as it is
				bundle.putParcelable("Options", new OptionsSetting(new ArrayList<String>(historicDeviceNames), new ArrayList<String>(historicBluetoothAdresses), autoConnectDeviceIndex, triggerAck, shutterDelay));
				OptionsFragment optionsDialog = new OptionsFragment();
				optionsDialog.setArguments(bundle);
				optionsDialog.show(getFragmentManager(), "OptionsDialog");
			}
		});
		findViewById(R.id.buttonInfo).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				new PrivacyPolicyDialogFragment().show(getFragmentManager(), "PrivacyPolicyDialog");
			}
		});
		
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) 
		{
			Toast.makeText(this, getString(R.string.bt_not_available), Toast.LENGTH_LONG).show();
			finish();
		}

        // Byte collection for preview pictures
		previewByteCollection = new ByteArrayOutputStream();
		
		cameraPic = (ImageView) findViewById(R.id.cameraPicture);
		buttonTrigger = (ImageButton) findViewById(R.id.buttonTrigger);
		buttonTrigger.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				triggerButtonPushed = true;
			}
		});
		

		cameraPic.setOnTouchListener(new OnTouchListener()
		{
			private final static int MAX_CLICK_DURATION = 200;
			
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				
				mScaleDetector.onTouchEvent(event);
				// A tap is a release within 200 ms of the press. Longer touches are left to the
				// pinch detector only.
				if ((event.getAction() == MotionEvent.ACTION_UP) && ((event.getEventTime() - event.getDownTime()) < MAX_CLICK_DURATION))
				{
					centerFocusAreaSet = getCenterFocusAreaSet(view, (int) event.getX(), (int) event.getY());

					// Draw marker on focus area.
					focusAreaMarkerView.setLocation(centerFocusAreaSet, cameraPic, getDeviceOrientation());
					Handler handler = new Handler();
					// The focus marker is removed 1.5 s after the tap.
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run() 
						{
							focusAreaMarkerView.revoke();
						}
					}, Constants.FOCUS_AREA_MARKER_LIFETIME);
				}
				// Returning true keeps the rest of the gesture coming to this listener, which both
				// the tap check and the scale detector need.
				return true;
			}
		});
		
		connectLayout = (RelativeLayout) findViewById(R.id.activity_connect_layout);
		picSizeSpinner = (Spinner) findViewById(R.id.picSizeSpinner);
		picSizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			// Fires for user choices and for selections set in code. Only a position different
			// from the camera's current value becomes a request.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// Check only if new setting is different
				if (actualPicSizeNumber != position)
				{
					picSizeChangeRequested = (short) position;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				
			}
		});
		flashModeSpinner = (Spinner) findViewById(R.id.flashModeSpinner);
		flashModeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// Check only if new setting is different
				if (actualFlashMode != flashModePositions.get(position))
				{
					flashModeChangeRequested = flashModePositions.get(position);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				
			}
		});
		exposureCompensationSlider = (VerticalSeekBar) findViewById(R.id.exposureCompensationSlider);
		exposureCompensationSlider.setChangeListener(new ChangeRequestListener()
		{
			@Override
			public void onChangeRequest(int exposureCompensation) 
			{
				// Slider progress runs from 0 to max - min, so the camera's minimum is added back.
				// For example, with min -12 and max 12 the slider max is 24, and progress 5
				// requests -7.
				exposureCompensationChangeRequested = new int[] {exposureCompensation + minExposureCompensation};
			}
		});
		
		zoomSlider = (VerticalSeekBar) findViewById(R.id.zoomSlider);
		zoomSlider.setChangeListener(new ChangeRequestListener()
		{
			@Override
			public void onChangeRequest(int zoom)
			{
				zoomChangeRequestedSeekBar = zoom;
			}
		});
		
		// paint the focus area marker

		focusAreaMarkerView = new FocusAreaMarkerView(this);
		connectLayout.addView(focusAreaMarkerView);
		
		// Set flag to avoid display sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Create wake lock to avoid device sleep
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the screen flag keeps the display on.
        // It is released in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:MyWakelockTag");
        wakeLock.acquire();
        
        // get Options data
        GetOptions();
        
	}

	private void performTriggerAck(byte triggerAck)
	{
		// Show toast
		if ((triggerAck & TOAST_TRIGGER_ACK) != 0)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.photo_taken_toast), Toast.LENGTH_LONG).show();
		}
		
		// Play sound
		if ((triggerAck & PLAY_SOUND_TRIGGER_ACK ) != 0)
		{
			triggerAckSound.start();
		}

		// Vibrate device
		if ((triggerAck & VIBRATE_TRIGGER_ACK) != 0)
		{
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(500);
		}
	}
	
	@Override
	public void onFinishOptionsDialog(OptionsSetting optionsSetting)
	{
		// Handover was set by OK button
		if (optionsSetting.isChangeSettings() == true)
		{
			this.autoConnectDeviceIndex = optionsSetting.getAutoConnectDeviceIndex();
			this.triggerAck = optionsSetting.getTriggerAcknowl();
			this.shutterDelay = optionsSetting.getShutterDelay();
			// Take over the edited device lists and keep the params of the devices that are left
			ArrayList<CamHistoricParams> keptParams = new ArrayList<CamHistoricParams>();
			for (String adress : optionsSetting.getBluetoothAdressesList())
				keptParams.add(historicParams.get(historicBluetoothAdresses.indexOf(adress)));
			historicParams = keptParams;
			historicBluetoothAdresses = optionsSetting.getBluetoothAdressesList();
			historicDeviceNames = optionsSetting.getKnownDevicesList();
			indexConnectionHistoryEntry = historicBluetoothAdresses.indexOf(actualBluetoothAdress);
		}
	}
	
	
	private void connectDevice(Intent data, boolean secure) 
	{
		// Get the device MAC address
		String address = data.getExtras()
				.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		connectDevice(address, secure);
	}
	// get the BluetoothDevice object and attempt to connect with it.
	private void connectDevice(String bluetoothAdress, boolean secure) 
	{
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bluetoothAdress);
		// Attempt to connect to the device
		mChatService.connect(device, secure);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		if (!mBluetoothAdapter.isEnabled()) 
		{
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, Constants.REQUEST_ENABLE_BT);
			// Otherwise, setup the session
		}
		else if (mChatService == null) 
		{
			setupChat();
	
		}
		
		// -1 means no automatic connection. Any other value must be a valid index into the address
		// history. Without Bluetooth there is no chat service yet, and a connection in use is kept.
		if ( autoConnectDeviceIndex != -1 && mChatService != null && mChatService.getState() != BluetoothChatService.STATE_CONNECTED )
		{
			connectDevice(historicBluetoothAdresses.get(autoConnectDeviceIndex), false);
		}
	}


	private void setupChat() 
	{
		// Initialize the BluetoothChatService
		mChatService = new BluetoothChatService(this, mHandler);
	}

	

	private short readActualPicSizeNumber(byte[] betweenByteCollection) 
	{
		// A payload that is too short keeps the current value. Values are read big-endian,
		// ByteBuffer's default.
		if (betweenByteCollection.length < 2)
			return actualPicSizeNumber;
		ByteBuffer buffer = ByteBuffer.wrap(betweenByteCollection);
		return buffer.getShort();
	}

	private int readActualZoom(byte[] betweenByteCollection) 
	{
		if (betweenByteCollection.length < 4)
			return actualZoom;
		ByteBuffer buffer = ByteBuffer.wrap(betweenByteCollection);
		return buffer.getInt();
	}
	private int readActualExposureCompensation(byte[] betweenByteCollection) 
	{
		if (betweenByteCollection.length < 4)
			return actualExposureCompensation;
		ByteBuffer buffer = ByteBuffer.wrap(betweenByteCollection);
		return buffer.getInt();
	}

	private short readActualFlashMode(byte[] betweenByteCollection) 
	{
		if (betweenByteCollection.length < 2)
			return actualFlashMode;
		ByteBuffer buffer = ByteBuffer.wrap(betweenByteCollection);
		return buffer.getShort();
	}

	// Select a spinner entry only if the position exists in the spinner
	private void selectSpinnerItem(Spinner spinner, int position)
	{
		if (position >= 0 && position < spinner.getCount())
			spinner.setSelection(position);
	}

	// Prepare commando bytes to send for changing exposureCompensation.
	private byte[] getExposureCompensationChangeRequestBytes(int [] safedExposureCompensation) 
	{
		// 10 bytes are a 6-byte header plus one int. The flash and picture-size requests use 8
		// bytes, a 6-byte header plus one short.
		ByteBuffer buffer = ByteBuffer.allocate(10);
		buffer.put(Constants.ACTUAL_EXPOSURE_COMPENSATION_CHANGE_REQ);
		buffer.putInt(safedExposureCompensation[0]);
		return buffer.array();
	}
	
	// Prepare commando bytes to send for changing flash mode.
	private byte[] getFlashModeChangeRequestBytes(short safedFlashMode) 
	{
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.put(Constants.ACTUAL_FLASH_MODE_CHANGE_REQ);
		buffer.putShort(safedFlashMode);
		return buffer.array();
	}

	// Prepare commando bytes to send for changing pic size number.
	private byte[] getActualPicSizeChangeRequestBytes(short numberOfSetPicSize) 
	{
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.put(Constants.ACTUAL_PIC_SIZE_CHANGE_REQ);
		buffer.putShort(numberOfSetPicSize);
		return buffer.array();
	}	
	
	// Prepare commando bytes to send for changing zoom.
	private byte[] getZoomChangeRequestBytes(double additionalZoom) 
	{
		int deltaZoom;
		// The pinch factor's change from 1 is scaled against maxZoom and added to the current zoom,
		// then clamped to 0..maxZoom. With maxZoom 60, a factor of 2.0 gives +19, and a factor of
		// 0.5 gives -(60 * (1 / 0.5 - 1) * 0.33) = -19.
		if (additionalZoom <= 1)
				deltaZoom =  -(int) (maxZoom * (1 / additionalZoom - 1) * Constants.ZOOM_SWIPE_ATTENUATION);
		else
				deltaZoom = (int) (maxZoom * (additionalZoom - 1) * Constants.ZOOM_SWIPE_ATTENUATION);
		
		// Zoom change uses factor 0.33; zoom is limited to range 0 to maxZoom
		int zoom = actualZoom + deltaZoom;
		if (zoom < 0)
			zoom = 0;
		if (zoom > maxZoom)
			zoom = maxZoom;
		ByteBuffer buffer = ByteBuffer.allocate(10);
		buffer.put(Constants.ACTUAL_ZOOM_CHANGE_REQ);
		buffer.putInt(zoom);
		return buffer.array();
	}
	
	// Prepare commando bytes to send for changing zoom.
	private byte[] getZoomChangeRequestBytes(int zoom) 
	{
		if (zoom < 0)
			zoom = 0;
		if (zoom > maxZoom)
			zoom = maxZoom;
		ByteBuffer buffer = ByteBuffer.allocate(10);
		buffer.put(Constants.ACTUAL_ZOOM_CHANGE_REQ);
		buffer.putInt(zoom);
		return buffer.array();
	}
	
	// Compose a list of view entries containing pic size and megapixel number of the camera
	private void populatePicSizeSpinner(List<int[]> availableSizes)
	{
		// fill sizes in the spinner
		ArrayList<PicSizeSpinnerEntry> nameList = new ArrayList<PicSizeSpinnerEntry>();
		for (int i=0; i< availableSizes.size(); i++) 
		{
			PicSizeSpinnerEntry name = new PicSizeSpinnerEntry(availableSizes.get(i));
			nameList.add(name);
		}
		PicSizespinnerAdapter adapter = new PicSizespinnerAdapter(this, R.layout.picsize_row, nameList);
		picSizeSpinner.setAdapter(adapter);
	}
	
	// Compose a list of view entries containing the available flash modes and their icons
	private void populateFlashModeSpinner(short[] availableFlashModes) 
	{
		// fill flash modes in the spinner
		ArrayList<FlashModeSpinnerEntry> flashList = new ArrayList<FlashModeSpinnerEntry>();
		flashModePositions = new ArrayList<Short>();
		for (int i = 0; i< availableFlashModes.length; i++) 
		{
			// Modes reported as -1 are left out, so every later mode moves up one spinner
			// position; flashModePositions keeps the mode of each position.
			if (availableFlashModes[i] >= 0 && availableFlashModes[i] < FLASH_LABELS.length && availableFlashModes[i] < FLASH_ICONS.length)
			{
				FlashModeSpinnerEntry flashModeSpinnerEntry = new FlashModeSpinnerEntry(FLASH_LABELS[availableFlashModes[i]], FLASH_ICONS[availableFlashModes[i]]);		
				flashList.add(flashModeSpinnerEntry);
				flashModePositions.add(availableFlashModes[i]);
			}
		}
		FlashSpinnerAdapter adapter = new FlashSpinnerAdapter(this, R.layout.flash_spinner_row, flashList);
		flashModeSpinner.setAdapter(adapter); 
	}
		


	/**
	 * Maps the touch point linearly onto -1000..1000 on each axis and then rotates it to the
	 * device orientation. For a 1080 px wide view, x = 0 gives -1000, x = 540 gives 0 and x = 1080
	 * gives 1000.
	 */
	private int[] getCenterFocusAreaSet(View view, int touchX, int touchY) 
	{
		// Map the touch position to a range of -1000 to 1000. 
		int x = ((int) (((double) touchX)/view.getWidth() * 2000) - 1000);
		int y = ((int) (((double) touchY)/view.getHeight()* 2000) - 1000);
		int[] centerFocusAreaSet = new int[] {x, y};
		int[] centerFocusAreaSetDeviceOrientationCorrected = deviceOrientationRotationalTransformation(centerFocusAreaSet);
		return centerFocusAreaSetDeviceOrientationCorrected;
	}

	// Rotate the focus area coordinates according to the device orientation
	private int[] deviceOrientationRotationalTransformation(int[] centerFocusArea)
	{
		int x = centerFocusArea[0];
		int y = centerFocusArea[1];
		int[] afterRotation90 = centerFocusArea;
		
		// Each stage passes the previous result through. Because getDeviceOrientation returns a
		// single value, at most one rotation is applied. At 90 degrees, (300, -200) becomes (-200,
		// -300).
		if (getDeviceOrientation() == 90)
			afterRotation90 = new int[] {y, - x};
		int[] afterRotation180 = afterRotation90;
		if (getDeviceOrientation() == 180)
		{
			afterRotation180 = new int[] {-x, -y};
		}
		int[] afterRotation270 = afterRotation180;
		if (getDeviceOrientation() == 270)
		{
			afterRotation270 = new int[] {-y, x};
		}
		return afterRotation270;
	}

	/// Handler for Bluetooth communication messages.
	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{

			switch (msg.what) 
			{
			case Constants.MESSAGE_STATE_CHANGE:
				switch (msg.arg1) 
				{
				case BluetoothChatService.STATE_CONNECTED:
					buttonGetDevices.setImageResource(R.drawable.button_get_devices_connected);
					// Get the characteristics of the camera
					mChatService.write(Constants.CAMERA_PARAMS_REQ);
					break;
				case BluetoothChatService.STATE_CONNECTING:
					buttonGetDevices.setImageResource(R.drawable.button_get_devices_connecting);
					AnimationDrawable frameAnimation = (AnimationDrawable) buttonGetDevices.getDrawable();
					frameAnimation.start();
					break;
				case BluetoothChatService.STATE_LISTEN:
					buttonGetDevices.setImageResource(R.drawable.button_get_devices_connecting_5);
					break;
				case BluetoothChatService.STATE_NONE:
					buttonGetDevices.setImageResource(R.drawable.button_get_devices_notconnected);
					break;
				}
				break;
			case Constants.MESSAGE_WRITE:
				break;
			case Constants.MESSAGE_READ:
				// Only the first arg1 bytes of the read buffer hold data from this message.
				byte[] sentByteCollection = (byte[]) msg.obj;
				// construct a byte array of the length of actual data in message
				byte[] betweenByteCollection = Arrays.copyOfRange(sentByteCollection, 0, msg.arg1);
				handleIncomingBytes(betweenByteCollection);
				break;
			case Constants.MESSAGE_DEVICE_INFO:
				// save the connected device's name
				String name = msg.getData().getString(Constants.DEVICE_NAME);
				String adress = msg.getData().getString(Constants.DEVICE_ADDRESS);
				// Set actual device adress. This is the key in the historic connection table
				actualDeviceName = name;
				actualBluetoothAdress = adress;
				break;
			case Constants.MESSAGE_TOAST:
				Toast.makeText(ConnectActivity.this, 
						msg.getData().getString(Constants.TOAST), 
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Bytes 0 to 5 name the message type and the rest is its payload. A message shorter than 6
	 * bytes is zero-padded by copyOfRange, matches no indicator, and goes to the preview
	 * collection.
	 */
	private void handleIncomingBytes(byte [] betweenByteCollection)
	{
		// The first 6 bytes indicate the type of the message
		byte[] indicator = Arrays.copyOfRange(betweenByteCollection, 0, Constants.MARKER_BYTE_SIZE);
				// params received
		if (Arrays.equals(indicator, Constants.CAMERA_PARAMS))
		{
			CamParams params = new CamParams(Arrays.copyOfRange(betweenByteCollection, Constants.MARKER_BYTE_SIZE, betweenByteCollection.length));
			List<int[]> availableSizes = params.getAvailableSizes();
			maxZoom = params.getMaxZoom();
			short[] availableFlashModes = params.getAvailableFlashModes();
			int maxExposureCompensation = params.getMaxExposureCompensation();
			minExposureCompensation = params.getMinExposureCompensation();
			// Fill the spinner of available pic size numbers
			for (int[] picSize: availableSizes)
			{
				populatePicSizeSpinner(availableSizes);
			}
			populateFlashModeSpinner(availableFlashModes);
			exposureCompensationSlider.setMax(maxExposureCompensation - minExposureCompensation);
			zoomSlider.setMax(maxZoom);
			// After receiving camera params, ask for the actual settings
			mChatService.write(Constants.ACTUAL_PARAMS_REQ);
		}
		// Actual params received
		else if (Arrays.equals(indicator, Constants.ACTUAL_PARAMS))
		{
			actualParams = new CamActualParams(Arrays.copyOfRange(betweenByteCollection, Constants.MARKER_BYTE_SIZE, betweenByteCollection.length));
			// Set actual picture size
			actualPicSizeNumber = actualParams.getPicSizeNumber();
			// The actual value is assigned before the spinner is set. The selection callback then
			// sees no difference and sends no change request back.
			selectSpinnerItem(picSizeSpinner, actualPicSizeNumber);
			// Set actual zoom factor
			actualZoom = actualParams.getZoom();
			// Set actual flash mode
			actualFlashMode = actualParams.getFlashMode();
			selectSpinnerItem(flashModeSpinner, flashModePositions.indexOf(actualFlashMode));
			// Set actual exposure compensation and zoom
			actualExposureCompensation = actualParams.getExposureCompensation();
			exposureCompensationSlider.setProgress(actualExposureCompensation - minExposureCompensation);
			zoomSlider.setProgress(actualZoom);
			
			// Check if actual device is in connection history
			indexConnectionHistoryEntry = historicBluetoothAdresses.indexOf(actualBluetoothAdress);
			// The three history lists are parallel and share one index per device, keyed by
			// Bluetooth address. A new entry must be added to all three.
			if (indexConnectionHistoryEntry == -1)
			{
				// If not in history, create new entry in history
				indexConnectionHistoryEntry = historicBluetoothAdresses.size();
				// A new device keeps its current camera settings and goes straight to preview. A
				// known device first gets its stored settings, and their acknowledge then requests
				// the preview.
				historicBluetoothAdresses.add(actualBluetoothAdress);
				historicDeviceNames.add(actualDeviceName);
				historicParams.add(actualParams.getHistoricParamsPart());
				mChatService.write(Constants.PREVIEW_REQ);
			}
			else
			{
				//  Get historic params and send them to the camera
				CamHistoricParams actualHistoricParams = historicParams.get(indexConnectionHistoryEntry);
				mChatService.write(actualHistoricParams.getHistoricParamsBytesRequest());
			}
		}
		// historic actual params received
		else if (Arrays.equals(indicator, Constants.HISTORIC_PARAMS_SET_ACK))
		{
			
			CamHistoricParams actualHistoricParams = 
					new CamHistoricParams(Arrays.copyOfRange(betweenByteCollection, Constants.MARKER_BYTE_SIZE, betweenByteCollection.length));
			// Take over flash mode and picture size from the historic params
			actualFlashMode = actualHistoricParams.getFlashMode();
			actualPicSizeNumber = actualHistoricParams.getPicSizeNumber();
			selectSpinnerItem(flashModeSpinner, flashModePositions.indexOf(actualFlashMode));
			selectSpinnerItem(picSizeSpinner, actualPicSizeNumber);
			// Keep actual params equal to the ones shown in the spinners
			actualParams.setFlashMode(actualFlashMode);
			actualParams.setPicSizeNumber(actualPicSizeNumber);
			mChatService.write(Constants.PREVIEW_REQ);
		}
		else if (Arrays.equals(indicator, Constants.TRIGGER_ACK))
		{
			// Acknowledge of camera that a picture was taken
			performTriggerAck(triggerAck);
			restartCommunication();
		}
		else if (Arrays.equals(indicator, Constants.FOCUS_AREA_SET_ACK))
		{
			// Acknowledge of camera focus set camera
			restartCommunication();
		}
		else if (Arrays.equals(indicator, Constants.ACTUAL_PIC_SIZE_SET_ACK))
		{
			actualPicSizeNumber = readActualPicSizeNumber(Arrays.copyOfRange(betweenByteCollection, Constants.MARKER_BYTE_SIZE, betweenByteCollection.length));
			selectSpinnerItem(picSizeSpinner, actualPicSizeNumber);
			actualParams.setPicSizeNumber(actualPicSizeNumber);
			restartCommunication();
		}
		else if (Arrays.equals(indicator, Constants.ACTUAL_ZOOM_SET_ACK))
		{
			actualZoom = readActualZoom(Arrays.copyOfRange(betweenByteCollection, Constants.MARKER_BYTE_SIZE, betweenByteCollection.length));
			zoomSlider.setProgress(actualZoom);
			actualParams.setZoom(actualZoom);
			restartCommunication();
		}
		else if (Arrays.equals(indicator, Constants.ACTUAL_EXPOSURE_COMPENSATION_SET_ACK))
		{
			actualExposureCompensation = readActualExposureCompensation(Arrays.copyOfRange(betweenByteCollection, Constants.MARKER_BYTE_SIZE, betweenByteCollection.length));
			exposureCompensationSlider.setProgress(actualExposureCompensation - minExposureCompensation);
			actualParams.setExposureCompensation(actualExposureCompensation);
			restartCommunication();
		}
		else if (Arrays.equals(indicator, Constants.ACTUAL_FLASH_MODE_SET_ACK))
		{
			actualFlashMode = readActualFlashMode(Arrays.copyOfRange(betweenByteCollection, Constants.MARKER_BYTE_SIZE, betweenByteCollection.length));
			selectSpinnerItem(flashModeSpinner, flashModePositions.indexOf(actualFlashMode));
			actualParams.setFlashMode(actualFlashMode);
			restartCommunication();
		}
		else
		{
			addBundleToPreviewBytes(betweenByteCollection);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
		// activity for selection of Bluetooth device
		case Constants.REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) 
			{
				connectDevice(data, false);
			}
			break;
			// If activity enableBT returns from connection request. 
		case Constants.REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) 
			{
				setupChat();
			} 
			else 
			{
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	 
		//
		// Bluetooth
		//
		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (mChatService != null) 
		{
			// Only if the state is STATE_NONE, do we know that we haven't started already
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) 
			{
				// Start the Bluetooth chat services
				mChatService.start();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Release wakelock
		wakeLock.release();
		triggerAckSound.release();
		// Disable Sensor Listener
		mOrientationListener.disable();
		// Options are saved while the history and actualParams are still intact, before the chat
		// service is stopped.
		SaveOptions();
		super.onDestroy();
		// Bluetooth stuff to destroy
        if (mChatService != null) mChatService.stop();
 		
	}
	
    private void SaveOptions()
    {
        try
        {
            FileOutputStream outputStream = openFileOutput(FILE_NAME_BLUETOOTH_ADRESSES, 0);
            ObjectOutputStream oos = new ObjectOutputStream(outputStream);
            oos.writeObject(historicBluetoothAdresses);
            oos.close();
 
            outputStream = openFileOutput(FILE_NAME_DEVICE_NAMES, 0);
            oos = new ObjectOutputStream(outputStream);
            oos.writeObject(historicDeviceNames);
            oos.close();
 
            outputStream = openFileOutput(FILE_AUTO_CONNECT_INDEX, 0);
            oos = new ObjectOutputStream(outputStream);
            // int, byte and int are stored boxed. GetOptions casts them back to the same primitive
            // types.
            oos.writeObject(autoConnectDeviceIndex);
            oos.close();
 
            outputStream = openFileOutput(FILE_TRIGGER_ACK, 0);
            oos = new ObjectOutputStream(outputStream);
            oos.writeObject(triggerAck);
            oos.close();

            outputStream = openFileOutput(FILE_SHUTTER_DELAY, 0);
            oos = new ObjectOutputStream(outputStream);
            oos.writeObject(shutterDelay);
            oos.close();

            // actualParams is null as long as no camera params were received; a connected device
            // deleted in the options has no entry left
            if (actualParams != null && indexConnectionHistoryEntry != -1)
            {
	            // Stores the current camera settings into the entry of the connected device before
	            // writing the parameter file.
	            historicParams.set(indexConnectionHistoryEntry, actualParams.getHistoricParamsPart());
            }
            // Written each time, so that it always matches the address and name lists
            outputStream = openFileOutput(FILE_NAME_PARAMS, 0);
            oos = new ObjectOutputStream(outputStream);
            oos.writeObject(historicParams); 
            oos.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    private void GetOptions()
    {
        try
        {
            FileInputStream inputStream = openFileInput(FILE_NAME_BLUETOOTH_ADRESSES);
            ObjectInputStream ois = new ObjectInputStream(inputStream);
            historicBluetoothAdresses = (ArrayList<String>) ois.readObject();
            ois.close();
 
            inputStream = openFileInput(FILE_NAME_DEVICE_NAMES);
            ois = new ObjectInputStream(inputStream);
            historicDeviceNames = (ArrayList<String>) ois.readObject();
            ois.close();
 
            inputStream = openFileInput(FILE_NAME_PARAMS);
            ois = new ObjectInputStream(inputStream);

            @SuppressWarnings("unchecked")
            ArrayList<CamHistoricParams>historicParamsUnknownCast = (ArrayList<CamHistoricParams>) ois.readObject();
            ois.close();
            historicParams = historicParamsUnknownCast;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
 
        try 
        {
            FileInputStream inputStream = openFileInput(FILE_AUTO_CONNECT_INDEX);
            ObjectInputStream ois = new ObjectInputStream(inputStream);
            // The stored object is a boxed Integer. Writing a different type would make this cast
            // fail at runtime.
            autoConnectDeviceIndex = (int) ois.readObject();
            ois.close();
        } 
        catch (FileNotFoundException e) 
        {
        	autoConnectDeviceIndex = -1;
        } 
        catch (IOException e) 
        {
        	autoConnectDeviceIndex = -1;
        } 
        catch (ClassNotFoundException e) 
        {
        	autoConnectDeviceIndex = -1;
        }



        // If any list failed to load or the lengths differ, the whole history is dropped. Auto
        // connect is disabled too, since its index would point into the dropped lists.
        if (historicBluetoothAdresses == null || historicDeviceNames == null || historicParams == null || 
        		historicBluetoothAdresses.size() != historicParams.size() || historicBluetoothAdresses.size() != historicDeviceNames.size())
        { 
            historicBluetoothAdresses = new ArrayList<String>();
            historicDeviceNames = new ArrayList<String>(); 
            historicParams = new ArrayList<CamHistoricParams>();       
            autoConnectDeviceIndex = -1;
        }

        try 
        {
            FileInputStream inputStream = openFileInput(FILE_TRIGGER_ACK);
            ObjectInputStream ois = new ObjectInputStream(inputStream);
            triggerAck = (byte) ois.readObject();
            ois.close();
        } 
        catch (FileNotFoundException e) 
        {
        	triggerAck = (byte) PLAY_SOUND_TRIGGER_ACK;
        } 
        catch (IOException e) 
        {
        	triggerAck = (byte) PLAY_SOUND_TRIGGER_ACK;
        } 
        catch (ClassNotFoundException e) 
        {
        	triggerAck = (byte) PLAY_SOUND_TRIGGER_ACK;
        }

        try 
        {
            FileInputStream inputStream = openFileInput(FILE_SHUTTER_DELAY);
            ObjectInputStream ois = new ObjectInputStream(inputStream);
            shutterDelay = (int) ois.readObject();
            ois.close();
        } 
        catch (FileNotFoundException e) 
        {
        	shutterDelay = Constants.DEFAULT_SHUTTER_DELAY;
        } 
        catch (IOException e) 
        {
        	shutterDelay = Constants.DEFAULT_SHUTTER_DELAY;
        } 
        catch (ClassNotFoundException e) 
        {
        	shutterDelay = Constants.DEFAULT_SHUTTER_DELAY;
        }
    }
	
    private void handlePreviewBytes(byte[] betweenByteCollection) 
	{
    	// Add the actual block of bytes to the byte collection.
		try 
		{
			previewByteCollection.write(betweenByteCollection);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// Check if last block is sent. If yes, we have the preview
		int length = previewByteCollection.size();
		// Requires at least 6 collected bytes. With fewer, the start index is negative and
		// copyOfRange throws.
		byte[] last = Arrays.copyOfRange(previewByteCollection.toByteArray(), length - Constants.MARKER_BYTE_SIZE, length);
		if (Arrays.equals(last, Constants.PREVIEW_DONE))
		{
			displayPreviewFrame();
			// Check if user has changed something in GUI
			restartCommunication();
		}
	}

	private boolean addBundleToPreviewBytes(byte[] betweenByteCollection) 
	{
    	// Add the actual block of bytes to the byte collection.
		int length = betweenByteCollection.length;
		try 
		{
			previewByteCollection.write(betweenByteCollection);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// Check if last block is sent. If yes, we have the preview
		byte[] last;
		// The end marker is only looked for in the tail of the current chunk. A marker split
		// across two chunks is not detected.
		if (length >= Constants.MARKER_BYTE_SIZE)
			last = Arrays.copyOfRange(betweenByteCollection, length - Constants.MARKER_BYTE_SIZE, length);
		else
			last = null;
		boolean previewDone = Arrays.equals(last, Constants.PREVIEW_DONE);
		// A chunk shorter than 6 bytes also ends the frame. Arrays.equals with a null array is
		// false, so that case relies on the length test.
		if (previewDone | (length < Constants.MARKER_BYTE_SIZE))
		{
			displayPreviewFrame();
			// Check if user has changed something in GUI
			restartCommunication();
		}
		return false;
	}

	/**
	 * Sends exactly one request per call, chosen in this priority: trigger, focus tap, picture
	 * size, pinch zoom, slider zoom, flash mode, exposure compensation, and otherwise the next
	 * preview. Every acknowledge and every finished preview frame leads back here, so only one
	 * request is outstanding at a time. A pending change that loses the priority check stays set
	 * and goes out on a later round.
	 */
	private void restartCommunication() 
	{
		// Check if trigger button was pushed; if yes a photo should be triggered
		if (triggerButtonPushed)
		{
			// The trigger request is posted after shutterDelay milliseconds, and nothing else is
			// sent in this round. The exchange therefore waits until the camera answers with
			// TRIGGER_ACK.
			Handler handler = new Handler();
		    handler.postDelayed(new Runnable()
		    {
		        public void run()
		        {
		        	mChatService.write(Constants.TRIGGER_REQ);
		        }
		    }, shutterDelay);
		    // The flag is cleared right away, not when the delayed write runs, so a second round
		    // cannot queue the trigger twice.
		    triggerButtonPushed = false;
		}
		else
		// Check if user touched preview
		if (centerFocusAreaSet != null)
		{
			// 14 bytes are a 6-byte request header plus two ints for x and y. This matches the
			// 6-byte indicators parsed in handleIncomingBytes. A longer header constant would
			// overflow the buffer.
			ByteBuffer buffer = ByteBuffer.allocate(14);
			buffer.put(Constants.FOCUS_AREA_SET_REQ);
			buffer.putInt(centerFocusAreaSet[0]);
			buffer.putInt(centerFocusAreaSet[1]);
			mChatService.write(buffer.array());
			centerFocusAreaSet = null;
		}
		else
		// Check if user has changed resolution of picture
		if (picSizeChangeRequested != -1)
		{
			mChatService.write(getActualPicSizeChangeRequestBytes(picSizeChangeRequested));
			picSizeChangeRequested = -1;
		}
		else
		// Check if user has changed zoom setting
		if (zoomChangeRequested != -1)
		{
			mChatService.write(getZoomChangeRequestBytes(zoomChangeRequested));
			zoomChangeRequested = -1;
		}
		else
		// Check if user has changed zoom setting
		if (zoomChangeRequestedSeekBar != -1)
		{
			mChatService.write(getZoomChangeRequestBytes(zoomChangeRequestedSeekBar));
			zoomChangeRequestedSeekBar = -1;
		}
		else
		// Check if user has changed flash mode
		if (flashModeChangeRequested != -1)
		{
			mChatService.write(getFlashModeChangeRequestBytes(flashModeChangeRequested));
			flashModeChangeRequested = -1;
		}
		else
		// Check if user has changed exposure compensation
		if (exposureCompensationChangeRequested != null)
		{
			mChatService.write(getExposureCompensationChangeRequestBytes(exposureCompensationChangeRequested));
			exposureCompensationChangeRequested = null;
		}
		else
		// Communication is restarted by requesting the next package of preview bytes
			mChatService.write(Constants.PREVIEW_REQ);
	}

	private void displayPreviewFrame() 
	{
		// The last 6 bytes of a collected frame are the end marker and are cut off before
		// decoding. Math.max keeps the range valid for a frame shorter than 6 bytes.
		byte[] sentByteArray = previewByteCollection.toByteArray();
    		// Create a byte array without length indicator.
		byte[] outputByteArray = Arrays.copyOfRange(sentByteArray, 0, Math.max(0, sentByteArray.length - Constants.MARKER_BYTE_SIZE));
		// get the image size
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(outputByteArray, 0, outputByteArray.length, options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		
		Bitmap rotatedBitmap = null;
		// If the bytes do not decode to an image, the result is null and the old picture stays on
		// screen.
		Bitmap originalBitmap = decodeSampledBitmapFromResource(outputByteArray, imageWidth, imageHeight);
		if (originalBitmap != null)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(getDeviceOrientation());
			rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, false);
		
			Drawable picture = new BitmapDrawable(getResources(), rotatedBitmap);
			int imageHeightRotated = picture.getIntrinsicHeight();
			int imageWidthRotated = picture.getIntrinsicWidth();
			// resize layout to match layout of received image.
			// round error is unavoidable
			int width = cameraPic.getWidth();
			// The view height is set to keep the aspect ratio of the rotated image. For example, a
			// view 1080 px wide showing a 480x640 image gets a height of 1440.
			ViewGroup.LayoutParams params = cameraPic.getLayoutParams();
			// Draw image in view
			params.height = (int) ((double) (width * imageHeightRotated) / (double) imageWidthRotated);
			cameraPic.requestLayout();
			cameraPic.setImageDrawable(picture);
		}
		// The collection is always cleared, even when decoding failed, so the next frame starts
		// empty.
		previewByteCollection.reset();
	}

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener 
    {
    	float cumulativeScaleFactor;
        @Override
        public boolean onScale(ScaleGestureDetector detector) 
        {
        	float scaleFactor = detector.getScaleFactor();
        	
        	// The per-event factors are multiplied into one factor for the whole pinch. For
        	// example, 1.1 then 1.2 gives 1.32.
        	cumulativeScaleFactor *= scaleFactor;
            return true;
        }
        
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) 
        {
        	cumulativeScaleFactor = 1;
            return super.onScaleBegin(detector);
        }
        
		@Override
        public void onScaleEnd(ScaleGestureDetector detector) 
		{
			super.onScaleEnd(detector);
			// Only the finished pinch is queued as a zoom request, never intermediate steps.
			zoomChangeRequested = cumulativeScaleFactor;
		
		}
    }
	
    private int getDeviceOrientation() 
    {
    	// Map the sensor orientation to the nearest multiple of 90 degrees
    	if ((mOrientation > 315) || (mOrientation <= 45))
    		return 0;
    	// A raw sensor value of 300 maps to 90, and a value of 100 maps to 270. An unknown
    	// orientation (-1) falls into the first branch and counts as 0.
    	if ((mOrientation <= 315) && (mOrientation > 225))
    		return 90;
    	if ((mOrientation <= 225) && (mOrientation > 135))
    		return 180;
    	if ((mOrientation <= 135) && (mOrientation > 45))
    		return 270;
    	return 0;
	}

	/**
	 * Decodes the bounds first so that the sample size can be chosen before the full decode.
	 */
	public static Bitmap decodeSampledBitmapFromResource(byte[] data,
            int reqWidth, int reqHeight) 
    {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
    		BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth,
                    reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
        int reqWidth, int reqHeight)
    {
    	// Raw height and width of image
    	final int height = options.outHeight;
    	final int width = options.outWidth;
    	int inSampleSize = 1;

    	// The sample size doubles while both halved dimensions stay at or above the request. For
    	// 4000x3000 with a request of 1000x750 the result is 4. When the request equals the
    	// image's own size, as in displayPreviewFrame, the condition is false and the result is 1.
    	if (height > reqHeight || width > reqWidth) 
    	{
    		// Half of the height and width
    		final int heightRatio = height / 2;
    		final int widthRatio = width / 2;
    		
    		// Largest power of 2 that keeps both halved dimensions larger than or equal to
    		// the requested height and width.
    		while ((heightRatio / inSampleSize) >= reqHeight && (widthRatio / inSampleSize) >= reqWidth) 
    			inSampleSize *= 2;
    	}
    	return inSampleSize;
    }    
}
