/*
 * Runs a one-screen setup tool for an alarm box attached over USB serial: it polls for the device,
 * connects, reads 32 alarm slots and a volume level through AisInterface, lets the user edit them,
 * and writes back only what changed. A Handler on the UI thread runs a loop of MESSAGE_REFRESH,
 * CONNECT_TO_DEVICE and PROCESS_CONNECTIONS messages, and a background AsyncTask probes for
 * drivers between refreshes. Each slot is an MMSI string plus a flag word: the low two bits pick
 * the normal alarm type and the higher bits hold the relay, light, tone and auto-cancel options.
 * The working arrays are compared against hold copies taken at the last read or successful write.
 * The changed array marks what still needs writing and gates the Update and Undo buttons.
 */
package com.peldario.aisalarmconfiguration;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.peldario.aisalarmconfiguration.util.driver.UsbSerialDriver;
import com.peldario.aisalarmconfiguration.util.driver.UsbSerialPort;
import com.peldario.aisalarmconfiguration.util.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

public class MainActivity extends AppCompatActivity 
{
    /**
     * Values 0 to 3 fill the low two bits of a slot's flag word and are selected through the
     * OTHER_ALARM mask; the single-bit constants from 0x4 upward are independent options that the
     * buttons toggle.
     */
    private static final int NO_ALARM           = 0x0;
    private static final int SWEEP_UP           = 0x1;
    private static final int SWEEP_DN           = 0x2;
    private static final int OTHER_ALARM        = 0x3;
    private static final int NORMAL_RELAY       = 0x4;
    private static final int NORMAL_LIGHT       = 0x8;
    private static final int TEST_AUTO_CANCEL   = 0x10;
    private static final int TEST_RELAY         = 0x20;
    private static final int TEST_LIGHT         = 0x40;
    private static final int TEST_TONE          = 0x80;

    /**
     * Flag words that setToDefaults gives the two fixed slots, and that updateMmsi gives any slot
     * after a new MMSI is entered.
     */
    private static final int DEFAULT_SART       = 0x49;
    private static final int DEFAULT_MOB        = 0x6E;
    private static final int DEFAULT_NEW        = 0x09;

    /**
     * Message codes for mHandler; each handler case removes its own pending duplicates before
     * acting, so at most one of each is queued after it runs.
     */
    private static final int MESSAGE_REFRESH        = 101;
    private static final int PROCESS_CONNECTIONS    = 102;
    private static final int CONNECT_TO_DEVICE      = 103;

    /**
     * Delay between device probes, and before the next probe after a connection attempt ends.
     */
    private static final long REFRESH_TIMEOUT_MILLISECONDS  = 1000;

    /**
     * Action string of the broadcast PendingIntent that is passed with the USB permission request.
     */
    private static final String ACTION_USB_PERMISSION = "com.peldario.aisalarmconfiguration";

    // App Indexing API client
    private GoogleApiClient client;

    // Defaults
    public static final int DEFAULT_VOLUME      = 12;

    // Global data
    private Spinner   serialCombo, normalAlarmCombo;

    private Button    normalRelayButton, normalVisualButton, testAudioButton, testVisualButton, testRelayButton,
                        autoCancelButton, updateButton, undoButton;

    private EditText  mmsiTextBox;
    /**
     * Spinner labels, one per slot; updateCombo rebuilds every entry before it builds a new
     * adapter.
     */
    private String[]  mobItems = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                                    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };

    /**
     * volumeLevel is the working volume and holdVolumeLevel its last read or written value;
     * holdIndex keeps the spinner position while processUndo resets the selection.
     */
    private int       holdVolumeLevel,
                      volumeLevel,
                      holdIndex;

    /**
     * While true, the button, alarm and serial handlers ignore events, so programmatic widget
     * updates are not taken as user edits; onVolumeChanged does not check it.
     */
    private boolean   loading       = false;
    /**
     * Re-entry guard for the MMSI TextWatcher, because checkMmsiText calls setText, which fires
     * onTextChanged again.
     */
    private boolean   textChanging  = false;

    /**
     * Working copy of the 32 slots, indexed by spinner position; an MMSI of "FFFFFFFFF" marks an
     * empty slot.
     */
    private String[]  mmsi          = new String[32];
    private int[]     flags         = new int[32];

    /**
     * Baseline for change detection, set when entries are read from a new box and updated per slot
     * after each successful write.
     */
    private String[]  holdMmsi      = new String[32];
    private int[]     holdFlags     = new int[32];

    /**
     * Indices 0 to 31 flag slots with unwritten edits and index 32 flags the volume; checkChanged
     * reads all 33.
     */
    private Boolean[] changed       = new Boolean[33];

    private SeekBar   alarmVolumeBar;

    private LinearLayout recordLayout;

    private TextView  searchingMessage;
    private TextView  serialNumberLabel;

    private AisInterface aisInterface;

    /**
     * Serial number of the box whose entries are held in memory, used to decide whether a
     * reconnect rereads the slots.
     */
    private String    lastSerialNumber = "";

    private UsbSerialPort serialPort;
    private UsbDeviceConnection connection = null;

    /**
     * portAvailable is written by the background probe; havePort records that the UI loop has
     * started handling that port, and the pair tells a new device apart from a removed one.
     */
    private boolean portAvailable = false;
    private boolean havePort      = false;
    private UsbManager mUsbManager;

    // Handles refresh and connection messages on the UI thread
    private final Handler mHandler = new Handler(new IncomingHandlerCallback());

    /**
     * Set once a permission request is sent so retries do not request again; it is cleared on a
     * successful open or when the device is removed.
     */
    private boolean pendingPermission = false;
    private boolean connected         = false;
    /**
     * True from the moment a port is seen until the connection succeeds or fails; while true,
     * MESSAGE_REFRESH does not start another probe.
     */
    private boolean connecting        = false;

    //========================================
    // connectToDevice
    //========================================
    private boolean connectToDevice( )
    {
        // Tries to open the port up to three times, with no pause between tries. openDevice
        // returns null while USB permission is not granted, so without permission all three tries
        // fail and the caller returns to polling.
        int retry  = 3;
        boolean connectionSuccess = false;

        while( retry-- > 0 )
        {
            if( serialPort == null ) continue;

            // The permission dialog is asynchronous, so this call only starts the request; a later
            // CONNECT_TO_DEVICE cycle can open the device once permission has been given.
            if( !pendingPermission )
            {
                pendingPermission = true;

                PendingIntent mPermissionIntent = PendingIntent.getBroadcast( this, 0, new Intent( ACTION_USB_PERMISSION ), 0 );

                mUsbManager.requestPermission( serialPort.getDriver().getDevice( ), mPermissionIntent );
            }

            connection = mUsbManager.openDevice( serialPort.getDriver( ).getDevice( ) );

            if( connection == null ) continue;

            if( connected ) continue;

            try
            {
                pendingPermission = false;

                serialPort.open( connection );
                // 38400 baud, 8 data bits, 1 stop bit and parity setting 0; the box is expected to
                // use these line settings.
                serialPort.setParameters( 38400, 8, 1, 0 );

                connectionSuccess = true;

                connected = true;

                break;
            }
            catch( IOException e )
            {
                try
                {
                    serialPort.close( );
                }
                catch( IOException e1 ) { }

                Context context = getApplicationContext( );
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText( context, "Connection Failed!", duration );
                toast.show( );
                // Nulling the port makes any remaining attempts skip at the null check above, and
                // clearing portAvailable makes the next refresh probe again.
                serialPort = null;
                portAvailable = false;
            }
        }

        return connectionSuccess;
    }

    //========================================
    // onCreate
    //========================================
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // Starts on the searching panel; content_main is loaded only after a connection is made
        // and the box has been read.
        setContentView( R.layout.searching_panel );

        searchingMessage = ( TextView )findViewById(R.id.SearchingMessage );

        // Client for the App Indexing API
        client = new GoogleApiClient.Builder( this )
            .addApi( AppIndex.API ).build( );

        mUsbManager = ( UsbManager )getSystemService( Context.USB_SERVICE );
    }

    //========================================
    // On ProcessPeldaRioClick
    //========================================
    public void processPeldaRioClick( View v )
    {
        Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://www.marine-vendor.example" ) );

        startActivity( browserIntent );
    }

    //========================================
    // CheckChanged
    //========================================
    private void checkChanged( )
    {
        // Both buttons are disabled first and enabled again if any of the 33 changed entries is
        // true, so they reflect the current state after every edit.
        updateButton.setEnabled( false );
        undoButton.setEnabled( false );

        for( int i = 0; i < 33; i++ )
        {
            if( changed[ i ] )
            {
                updateButton.setEnabled( true );
                undoButton.setEnabled( true );
                break;
            }
        }
    }

    //========================================
    // TestAudioButtonClicked
    //========================================
    public void testAudioButtonClicked( View v )
    {
        if( loading ) return;

        int index = ( int ) ( serialCombo.getSelectedItemId( ) );

        // Toggles one option bit in the selected slot and shows "X" when it is set or a blank when
        // it is clear; the other option buttons below follow the same pattern, each with its own
        // bit.
        if( ( flags[ index ] & TEST_TONE ) == TEST_TONE )
        {
            testAudioButton.setText( " " );
            flags[ index ] &= ~TEST_TONE;
        }
        else
        {
            testAudioButton.setText( "X" );
            flags[ index ] |= TEST_TONE;
        }

        // Marks the slot before checkChanged refreshes the Update and Undo buttons.
        setChangedFlags( index );
        checkChanged( );
    }

    //========================================
    // TestVisualButtonClicked
    //========================================
    public void testVisualButtonClicked( View v )
    {
        if( loading ) return;

        int index = ( int )( serialCombo.getSelectedItemId( ) );

        if( ( flags[ index ] & TEST_LIGHT ) == TEST_LIGHT )
        {
            testVisualButton.setText( " " );
            flags[ index ] &= ~TEST_LIGHT;
        }
        else
        {
            testVisualButton.setText( "X" );
            flags[ index ] |= TEST_LIGHT;
        }

        setChangedFlags( index );
        checkChanged( );
    }

    //========================================
    // AutoCancelButtonClicked
    //========================================
    public void autoCancelButtonClicked( View v )
    {
        if( loading ) return;

        int index = ( int ) ( serialCombo.getSelectedItemId( ) );

        if( ( flags[ index ] & TEST_AUTO_CANCEL ) == TEST_AUTO_CANCEL )
        {
            autoCancelButton.setText( " " );
            flags[ index ] &= ~TEST_AUTO_CANCEL;
        }
        else
        {
            autoCancelButton.setText( "X" );
            flags[ index ] |= TEST_AUTO_CANCEL;
        }

        setChangedFlags( index );
        checkChanged( );
    }

    //========================================
    // TestRelayButtonClicked
    //========================================
    public void testRelayButtonClicked( View v )
    {
        if( loading ) return;

        int index = ( int ) ( serialCombo.getSelectedItemId( ) );

        if( ( flags[ index ] & TEST_RELAY ) == TEST_RELAY )
        {
            testRelayButton.setText( " " );
            flags[ index ] &= ~TEST_RELAY;
        }
        else
        {
            testRelayButton.setText( "X" );
            flags[ index ] |= TEST_RELAY;
        }

        setChangedFlags( index );
        checkChanged( );
    }

    //========================================
    // NormalRelayButtonClicked
    //========================================
    public void normalRelayButtonClicked( View v )
    {
        if( loading ) return;

        int index = ( int ) ( serialCombo.getSelectedItemId( ) );

        if( ( flags[ index ] & NORMAL_RELAY ) == NORMAL_RELAY )
        {
            normalRelayButton.setText( " " );
            flags[ index ] &= ~NORMAL_RELAY;
        }
        else
        {
            normalRelayButton.setText( "X" );
            flags[ index ] |= NORMAL_RELAY;
        }

        setChangedFlags( index );
        checkChanged( );
    }

    //========================================
    // NormalVisualButtonClicked
    //========================================
    public void normalVisualButtonClicked( View v )
    {
        if( loading ) return;

        int index = ( int ) ( serialCombo.getSelectedItemId( ) );

        if( ( flags[ index ] & NORMAL_LIGHT ) == NORMAL_LIGHT )
        {
            normalVisualButton.setText( " " );
            flags[ index ] &= ~NORMAL_LIGHT;
        }
        else
        {
            normalVisualButton.setText( "X" );
            flags[ index ] |= NORMAL_LIGHT;
        }

        setChangedFlags( index );
        checkChanged( );
    }

    //========================================
    // SetChangedFlags
    //========================================
    private void setChangedFlags( int index )
    {
        // Only ever sets the flag. Toggling a bit back to its original value leaves the slot
        // marked until a successful write, an undo or a reread of a new box clears it.
        if( flags[ index ] != holdFlags[ index ] || !mmsi[ index ].equals( holdMmsi[ index ] ) )
        {
            changed[ index ] = true;
        }
    }

    //========================================
    // OnVolumeChanged
    //========================================
    public void onVolumeChanged( int progress )
    {
        volumeLevel = progress;

        // Unlike the per-slot flags, this one is recomputed, so dragging the volume back to its
        // stored level clears it.
        changed[32] = volumeLevel != holdVolumeLevel;

        checkChanged( );
    }

    //========================================
    // OnAlarmSelected
    //========================================
    public void onAlarmSelected( int id )
    {
        if( !loading )
        {
            int index = ( int )( serialCombo.getSelectedItemId( ) );

            // Replaces only the low two bits with the spinner id and keeps the option bits. For
            // example, flags 0x46 with id 1 gives (0x46 & ~0x3) | 1 = 0x45.
            flags[ index ] = ( flags[ index ] & ~OTHER_ALARM ) | id;

            setChangedFlags( index );
            checkChanged( );
        }
    }

    //========================================
    // OnSerialSelected
    //========================================
    public void onSerialSelected( int id )
    {
        if( !loading )
        {
            InputMethodManager imm = ( InputMethodManager )getSystemService( INPUT_METHOD_SERVICE );

            // An empty slot shows a row of nine X placeholders, hides the record fields and forces
            // the keyboard open so an MMSI can be typed.
            if( mmsi[ id ].equals( "FFFFFFFFF" ) )
            {
                mmsiTextBox.setText( "XXXXXXXXX" );

                disableRecordLayout( );

                mmsiTextBox.setEnabled( true );
                mmsiTextBox.setSelection( 0 );

                mmsiTextBox.requestFocus( );

                if( imm != null )
                {
                    imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0 );
                }
            }
            else
            {
                mmsiTextBox.setText( mmsi[ id ] );
                mmsiTextBox.setSelection( 0 );

                // Slots 0 and 1 are the fixed group entries, so their MMSI text cannot be edited.
                if( id < 2 )
                    mmsiTextBox.setEnabled( false );
                else
                    mmsiTextBox.setEnabled( true );

                setFields( id );
                enableRecordLayout( );

                if( imm != null )
                {
                    View view = this.getCurrentFocus( );
                    if( view != null )
                    {
                        imm.hideSoftInputFromWindow( view.getWindowToken( ), 0 );
                    }
                }
            }
        }
    }

    //========================================
    // UndoButtonClicked
    //========================================
    public void undoButtonClicked( View v )
    {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder( this );

        dlgAlert.setTitle( "AIS Alarm Box" );
        dlgAlert.setMessage( "This will undo all changes made since the last upload. Are you sure you want to do that?" );
        // Only the "Yes" choice calls processUndo; "No" closes the dialog with nothing changed.
        dlgAlert.setNegativeButton( "Yes",
            new DialogInterface.OnClickListener( )
            {
                public void onClick( DialogInterface dialog, int whichButton )
                {
                    processUndo( );
                }
            });
        dlgAlert.setPositiveButton( "No", new DialogInterface.OnClickListener( )
        {
            public void onClick( DialogInterface dialog, int which ) { return; }
        } );
        dlgAlert.setCancelable( false );
        dlgAlert.create( ).show( );
    }

    //========================================
    // WriteButtonClicked
    //========================================
    public void writeButtonClicked( View v )
    {
        boolean result = true;

        Context context = getApplicationContext( );
        int duration = Toast.LENGTH_SHORT;

        // Writes only the slots marked as changed. A failed slot keeps its flag and its old
        // baseline, so the next Update tries it again.
        for( int i = 0; i < 32; i++ )
        {
            if( changed[ i ] )
            {
                AisAlarmRecord aisAlarmRecord = new AisAlarmRecord( mmsi[ i ], flags[ i ] );

                if( aisInterface.writeEntry( aisAlarmRecord, i ) )
                {
                    changed[ i ] = false;
                    holdMmsi[ i ] = mmsi[ i ];
                    holdFlags[ i ] = flags[ i ];
                }
                else
                {
                    result = false;
                }
            }
        }

        // The volume is written separately from the slots and follows the same success-or-retry
        // rule.
        if( changed[ 32 ] )
        {
            if( aisInterface.writeVolume( volumeLevel ) )
            {
                holdVolumeLevel = volumeLevel;
                changed[ 32 ] = false;
            }
            else
            {
                result = false;
            }
        }
        if( result )
        {
            Toast toast = Toast.makeText( context, "AIS Alarm Box updated successfully", duration );
            toast.show( );
        }
        else
        {
            Toast toast = Toast.makeText( context, "Not all entries were updated!", duration );
            toast.show( );
        }

        checkChanged( );
    }

    //========================================
    // ResetButtonClicked
    //========================================
    public void resetButtonClicked( View v )
    {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder( this );

        dlgAlert.setTitle( "AIS Alarm Box" );
        dlgAlert.setMessage( "This will set all values back to the Factory defaults. Are you sure you want to do that?" );
        dlgAlert.setNegativeButton( "Yes",
            new DialogInterface.OnClickListener( )
            {
                public void onClick( DialogInterface dialog, int whichButton )
                {
                    setToDefaults( );
                    checkChanged( );
                }
            });
        dlgAlert.setPositiveButton( "No", new DialogInterface.OnClickListener( )
        {
            public void onClick( DialogInterface dialog, int which ) { return; }
        } );
        dlgAlert.setCancelable( false );
        dlgAlert.create( ).show( );
    }

    //========================================
    // ProcessUndo
    //========================================
    private void processUndo( )
    {
        for( int i = 0; i < 32; i++ )
        {
            flags[ i ] = holdFlags[ i ];
            mmsi[ i ]  = holdMmsi[ i ];
            changed[ i ] = false;
        }

        volumeLevel = holdVolumeLevel;

        changed[ 32 ] = false;

        // Holding loading true here stops onSerialSelected and onAlarmSelected from treating the
        // reset selection and rebuilt adapter as edits.
        loading = true;

        holdIndex = serialCombo.getSelectedItemPosition( );

        // The spinner is moved to position 0 first and only put back at holdIndex after loading is
        // cleared, so the final selection is handled as a normal selection and can refresh the
        // fields.
        serialCombo.setSelection( 0 );

        updateCombo( );

        alarmVolumeBar.setProgress( volumeLevel );

        loading = false;

        serialCombo.setSelection( holdIndex );

        checkChanged( );
    }

    //========================================
    // SwitchToMainView
    //========================================
    private void switchToMainView( )
    {
        // Runs after content_main is loaded: it fills the spinner and installs the listeners, with
        // loading held true throughout.
        loading = true;

        updateCombo( );

        alarmVolumeBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener( )
        {
            public void onStopTrackingTouch( SeekBar seekBar )
            {
            }

            public void onStartTrackingTouch( SeekBar seekBar )
            {
            }

            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
            {
                onVolumeChanged( progress );
            }
        } );

        serialCombo.setOnItemSelectedListener( new android.widget.AdapterView.OnItemSelectedListener( )
        {
            @Override
            public void onItemSelected( AdapterView< ? > adapterView, View view, int position, long id )
            {
                onSerialSelected( ( int ) id );
            }

            @Override
            public void onNothingSelected( AdapterView< ? > adapterView ) { }
        } );

        normalAlarmCombo.setOnItemSelectedListener( new android.widget.AdapterView.OnItemSelectedListener( )
        {
            @Override
            public void onItemSelected( AdapterView< ? > adapterView, View view, int position, long id )
            {
                onAlarmSelected( ( int ) id );
            }

            @Override
            public void onNothingSelected( AdapterView< ? > adapterView ) { }
        } );

        mmsiTextBox.setOnEditorActionListener( new TextView.OnEditorActionListener( )
        {
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                // Only the Done action commits the typed MMSI; returning false leaves the event
                // unconsumed, so the editor's own Done handling still runs.
                if( ( actionId & EditorInfo.IME_MASK_ACTION ) == EditorInfo.IME_ACTION_DONE )
                {
                    updateMmsi( );

                    return false;
                }
                return false;
            }
        } );

        mmsiTextBox.addTextChangedListener( new TextWatcher( ) {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
                if( !textChanging )
                {
                    textChanging = true;

                    // start + count is the cursor position just after the inserted text, which
                    // checkMmsiText uses to put the cursor back after it rewrites the text.
                    checkMmsiText( s.toString( ), start + count );

                    textChanging = false;
                }
            }

            @Override
            public void afterTextChanged( Editable s )
            {
            }
        } );

        mmsiTextBox.setWidth( serialCombo.getWidth( ) );

        // Record fields stay hidden until a slot holding an MMSI is selected.
        disableRecordLayout( );

        loading = false;
    }

    //========================================
    // UpdateMMSI
    //========================================
    private void updateMmsi( )
    {
        int index = ( int )( serialCombo.getSelectedItemId( ) );

        // Committing the untouched placeholder marks the slot empty; committing any other text
        // stores it as the MMSI and resets the slot's flags to DEFAULT_NEW.
        if( mmsiTextBox.getText( ).toString( ).equals( "XXXXXXXXX" ) )
        {
            mmsi[ index ] = "FFFFFFFFF";
            disableRecordLayout( );
        }
        else
        {
            mmsi[ index ] = mmsiTextBox.getText( ).toString( );

            flags[ index ] = DEFAULT_NEW;
        }

        setChangedFlags( index );

        updateCombo( );

        checkChanged( );
    }

    //========================================
    // CheckMmsiText
    //========================================
    private void checkMmsiText( String string, int start )
    {
        String s = string.toUpperCase( );

        // Makes the text exactly nine characters in overwrite style. For example, typing "2" at
        // the start of "XXXXXXXXX" gives "2XXXXXXXXX", which is cut back to "2XXXXXXXX" with the
        // cursor at 1.
        if( s.length( ) > 9 ) s = s.substring( 0, 9 );

        while( s.length( ) < 9 ) s += "X";

        if( s.equals( "XXXXXXXXX" ) )
        {
            disableRecordLayout( );
        }

        mmsiTextBox.setText( s );

        // Caps the cursor at the text length, because the insertion point can lie past the
        // truncated ninth character.
        if( start < s.length( ) )
            mmsiTextBox.setSelection( start );
        else
            mmsiTextBox.setSelection( s.length( ) );
    }

    //========================================
    // MapWidgets
    //========================================
    private void mapWidgets( )
    {
        recordLayout       = ( LinearLayout )findViewById(R.id.RecordLayout );

        serialCombo        = ( Spinner ) findViewById(R.id.SerialCombo );
        mmsiTextBox        = ( EditText ) findViewById(R.id.MmsiTextBox );

        normalAlarmCombo   = ( Spinner )findViewById( R.id.NormalAlarmCombo );

        normalRelayButton  = ( Button )findViewById( R.id.NormalRelayButton );
        normalVisualButton = ( Button )findViewById( R.id.NormalVisualButton );
        testAudioButton    = ( Button )findViewById( R.id.TestAudioButton );
        testVisualButton   = ( Button )findViewById( R.id.TestVisualButton );
        testRelayButton    = ( Button )findViewById( R.id.TestRelayButton );
        autoCancelButton   = ( Button )findViewById( R.id.AutoCancelButton );

        alarmVolumeBar     = ( SeekBar )findViewById( R.id.AlarmVolumeBar );

        updateButton       = ( Button )findViewById(R.id.UpdateButton );
        undoButton         = ( Button )findViewById(R.id.UndoButton );

        serialNumberLabel  = ( TextView ) findViewById( R.id.SerialNumberLabel );
    }

    //========================================
    // DisableRecordLayout
    //========================================
    private void disableRecordLayout( )
    {
        for( int index = 0; index < recordLayout.getChildCount( ); index++ )
        {
            View child = recordLayout.getChildAt( index );
            // INVISIBLE keeps the children's space in the layout, so the screen does not shift
            // when a slot is selected.
            child.setVisibility( View.INVISIBLE );
        }
    }

    //========================================
    // EnableRecordLayout
    //========================================
    private void enableRecordLayout( )
    {
        for( int index = 0; index < recordLayout.getChildCount( ); index++ )
        {
            View child = recordLayout.getChildAt( index );
            child.setVisibility( View.VISIBLE );
        }
    }

    //========================================
    // UpdateCombo
    //========================================
    private void updateCombo( )
    {
        // Setting a new adapter can reset the spinner, so the current position is saved here and
        // restored after the rebuild.
        int holdComboIndex = serialCombo.getSelectedItemPosition( );

        mobItems[ 0 ] = "ALL AIS SART's";
        mobItems[ 1 ] = "ALL MOBS's";

        // Slots 2 to 31 show their MMSI, or "<Empty Slot>" when the MMSI is "FFFFFFFFF" in any
        // letter case.
        for( int i = 2; i < 32; i++ )
        {
            if( !mmsi[ i ].toUpperCase( ).equals( "FFFFFFFFF" ) )
                mobItems[ i ] = mmsi[ i ];
            else
                mobItems[ i ] = "<Empty Slot>";
        }

        ArrayAdapter< String > adapter = new ArrayAdapter< String >( this, android.R.layout.simple_spinner_dropdown_item, mobItems );

        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

        serialCombo.setAdapter( adapter );

        serialCombo.setSelection( holdComboIndex );

        // setProgress also fires onVolumeChanged, which recomputes changed[32] from volumeLevel.
        alarmVolumeBar.setProgress( volumeLevel );
    }

    //========================================
    // SetToDefaults
    //========================================
    private void setToDefaults( )
    {
        // Gives the two fixed slots their defaults and empties every other slot; nothing is
        // written to the box until Update is pressed.
        flags[ 0 ] = DEFAULT_SART;
        mmsi [ 0 ] = "970XXXXXX";

        flags[ 1 ] = DEFAULT_MOB;
        mmsi [ 1 ] = "972XXXXXX";

        // Each slot is flagged only if its default differs from the stored baseline.
        setChangedFlags( 0 );
        setChangedFlags( 1 );

        for( int i = 2; i < 32; i++ )
        {
            flags[ i ] = 0;
            mmsi[ i ] = "FFFFFFFFF";

            setChangedFlags( i );
        }
        // setProgress triggers onVolumeChanged with the same value; the next line sets changed[32]
        // explicitly as well.
        volumeLevel = DEFAULT_VOLUME;
        alarmVolumeBar.setProgress( volumeLevel );

        changed[ 32 ] = volumeLevel != holdVolumeLevel;

        serialCombo.setSelection( 0 );

        updateCombo( );
    }

    //========================================
    // SetFields
    //========================================
    private void setFields( int index )
    {
        // The low two bits of the flag word are used directly as the alarm spinner position, from
        // 0 to 3.
        normalAlarmCombo.setSelection( flags[ index ] & OTHER_ALARM );

        if( ( flags[ index ] & NORMAL_RELAY ) == NORMAL_RELAY )
        {
            normalRelayButton.setText( "X" );
        }
        else
        {
            normalRelayButton.setText( " " );
        }
        if( ( flags[ index ] & NORMAL_LIGHT ) == NORMAL_LIGHT )
        {
            normalVisualButton.setText( "X" );
        }
        else
        {
            normalVisualButton.setText( " " );
        }

        if( ( flags[ index ] & TEST_TONE ) == TEST_TONE )
        {
            testAudioButton.setText( "X" );
        }
        else
        {
            testAudioButton.setText( " " );
        }

        if( ( flags[ index ] & TEST_LIGHT ) == TEST_LIGHT )
        {
            testVisualButton.setText( "X" );
        }
        else
        {
            testVisualButton.setText( " " );
        }

        if( ( flags[ index ] & TEST_RELAY ) == TEST_RELAY )
        {
            testRelayButton.setText( "X" );
        }
        else
        {
            testRelayButton.setText( " " );
        }

        if( ( flags[ index ] & TEST_AUTO_CANCEL ) == TEST_AUTO_CANCEL )
        {
            autoCancelButton.setText( "X" );
        }
        else
        {
            autoCancelButton.setText( " " );
        }
    }

    //========================================
    // On Start
    //========================================
    @Override
    public void onStart( )
    {
        super.onStart( );
        client.connect( );

        Action viewAction = Action.newAction( Action.TYPE_VIEW, "Main Page", Uri.parse( "http://host/path" ),
                Uri.parse( "android-app://com.peldario.aisalarmconfiguration/http/host/path" ) );

        AppIndex.AppIndexApi.start( client, viewAction );
    }

    //========================================
    // On Stop
    //========================================
    @Override
    public void  onStop( )
    {
        super.onStop( );

        Action viewAction = Action.newAction( Action.TYPE_VIEW, "Main Page", Uri.parse( "http://host/path" ),
                Uri.parse( "android-app://com.peldario.aisalarmconfiguration/http/host/path" ) );

        AppIndex.AppIndexApi.end( client, viewAction );

        client.disconnect( );
    }

    //========================================
    // On Resume
    //========================================
    @Override
    protected void onResume( )
    {
        super.onResume( );

        // Starts the polling loop; each refresh either starts a probe that posts the next refresh,
        // or hands off to the connection messages.
        mHandler.sendEmptyMessage( MESSAGE_REFRESH );
    }

    //========================================
    // On Pause
    //========================================
    @Override
    protected void onPause( )
    {
        super.onPause( );

        // Stops queued refreshes while the activity is paused; onResume starts the loop again.
        mHandler.removeMessages( MESSAGE_REFRESH );
    }

    //========================================
    // On Back Pressed
    //========================================
    @Override
    public void onBackPressed( )
    {
        // Ends the whole process instead of only finishing the activity, so the next launch starts
        // with empty slot data.
        System.exit( 0 );
    }

    //========================================
    // checkForDevice
    //========================================
    private void checkForDevice( )
    {
        new AsyncTask< Void, Void, Void >( )
        {

            @Override
            protected Void doInBackground( Void... params )
            {
                // Runs on a background thread, so the USB driver scan does not block the UI; only
                // the first port of the first driver found is used.
                final List< UsbSerialDriver > drivers = UsbSerialProber.getDefaultProber( ).
                        findAllDrivers( mUsbManager );

                if( !drivers.isEmpty( ) )
                {
                    serialPort = drivers.get( 0 ).getPorts( ).get( 0 );

                    portAvailable = true;
                }
                else
                {
                    serialPort = null;
                    portAvailable = false;
                }
                // Each probe schedules the next refresh, which keeps the loop going while nothing
                // is connected.
                mHandler.sendEmptyMessageDelayed( MESSAGE_REFRESH, REFRESH_TIMEOUT_MILLISECONDS );
                return null;
            }
        }.execute( ( Void ) null );
    }

    //========================================
    // Incoming message handler
    //========================================
    class IncomingHandlerCallback implements android.os.Handler.Callback {
        @Override
        public boolean handleMessage( Message msg )
        {
            switch( msg.what )
            {
                case MESSAGE_REFRESH:
                {
                    // Drops queued refreshes so that a single refresh is acted on at a time.
                    mHandler.removeMessages( MESSAGE_REFRESH );

                    // A port that has just appeared starts a connection attempt after one second.
                    if( portAvailable && !havePort )
                    {
                        havePort = true;
                        connecting = true;

                        searchingMessage.setText( "Attempting to connect..." );
                        mHandler.sendEmptyMessageDelayed( CONNECT_TO_DEVICE, 1000 );
                    }
                    else if (havePort && !portAvailable )
                    {
                        // The port has gone since it was handled: the UI returns to the searching
                        // panel and the connection state is reset, so a plugged-in device is
                        // treated as new.
                        setContentView( R.layout.searching_panel );
                        searchingMessage = ( TextView )findViewById(R.id.SearchingMessage );
                        searchingMessage.setText( "Please plug your AIS Alarm Box into the USB port" );
                        if( connection != null ) connection.close( );
                        havePort = false;
                        pendingPermission = false;
                        connected = false;
                    }
                    // No probe is started while a connection is in progress, which pauses the
                    // refresh loop until CONNECT_TO_DEVICE or PROCESS_CONNECTIONS schedules the
                    // next refresh.
                    if( !connecting ) checkForDevice( );
                    break;
                }
                case PROCESS_CONNECTIONS:
                {
                    mHandler.removeMessages( PROCESS_CONNECTIONS );

                    // A new AisInterface is built on the port that connectToDevice opened; the
                    // serial number is read before the main layout replaces the searching panel.
                    aisInterface = new AisInterface( serialPort );

                    String serialNumber = aisInterface.getSerialNumber( );

                    // mapWidgets must run after this setContentView, because the widget fields
                    // refer to views in content_main.
                    setContentView( R.layout.content_main );

                    mapWidgets( );

                    if( serialNumber != null ) serialNumberLabel.setText( "Serial Number: " + serialNumber );

                    // Entries are reread only when the box reports a different serial number, or
                    // none. If the same box is plugged back in, the slots already in memory are
                    // kept with their baseline and changed flags, so edits not yet written are
                    // still sent by Update.
                    boolean newBox = serialNumber == null || !serialNumber.equals( lastSerialNumber );
                    if( newBox )
                    {
                        for( int i = 0; i < 32; i++ )
                        {
                            AisAlarmRecord aisAlarmRecord = aisInterface.readEntry( i );

                            mmsi[ i ] = aisAlarmRecord.getMmsi( );
                            flags[ i ] = aisAlarmRecord.getFlags( );
                        }
                        lastSerialNumber = serialNumber;
                    }

                    // The volume is always reread, and its baseline and changed flag are reset,
                    // even when the slots are kept.
                    volumeLevel = aisInterface.readVolume( );

                    for( int i = 0; i < 32 && newBox; i++ )
                    {
                        holdFlags[ i ] = flags[ i ];
                        holdMmsi[ i ] = mmsi[ i ];
                    }

                    holdVolumeLevel = volumeLevel;

                    // Slot flags are cleared only for a new box; index 32 is always cleared
                    // because the volume baseline was just reset.
                    for( int j = 0; j < 33; j++ )
                    {
                        if( newBox || j == 32 ) changed[ j ] = false;
                    }

                    checkChanged( );

                    switchToMainView( );

                    connecting = false;
                    mHandler.sendEmptyMessageDelayed( MESSAGE_REFRESH, REFRESH_TIMEOUT_MILLISECONDS );
                    break;
                }
                case CONNECT_TO_DEVICE:
                {
                    mHandler.removeMessages( CONNECT_TO_DEVICE );

                    // On failure, havePort and connecting are cleared so the next refresh can
                    // detect the port and try again.
                    if( !connectToDevice( ) )
                    {
                        havePort = false;
                        connecting = false;
                        mHandler.sendEmptyMessageDelayed( MESSAGE_REFRESH, REFRESH_TIMEOUT_MILLISECONDS );
                    }
                    else
                    {
                        searchingMessage.setText( "Reading AIS Alarm Box..." );
                        // The short delay lets the searching panel show the new message before the
                        // blocking reads in PROCESS_CONNECTIONS begin.
                        mHandler.sendEmptyMessageDelayed( PROCESS_CONNECTIONS, 100 );
                    }
                    break;
                }
            }
            return true;
        }
    }
}
