/*
 * Drives MainActivity under Robolectric against an AlarmBox object whose plugIn, unplug,
 * refuseOpen and public mmsi, flags and volume arrays let each test set what the activity will
 * find and then check what it wrote back. Each test builds the box in setUp, then either starts
 * the activity and advances the main looper by whole seconds to let its polling find, open and
 * read the box, or uses connect to do all three. Views are reached by id through small helpers
 * that also idle the looper after each UI action. Assertions check on-screen text, enabled states,
 * toasts and the box's own fields after Update.
 */
package com.peldario.aisalarmconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.peldario.aisalarmconfiguration.alarmbox.AlarmBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * The app's jobs, and the error paths they rest on, run on MainActivity as Robolectric starts
 * it, against the alarm box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SEARCHING = "Please plug your AIS Alarm Box into the USB port";
    private static final int[] FLAG_BUTTONS = {R.id.NormalRelayButton, R.id.NormalVisualButton,
            R.id.TestAudioButton, R.id.TestVisualButton, R.id.TestRelayButton, R.id.AutoCancelButton};

    private AlarmBox box;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Paused-looper AsyncTasks run inline on the calling thread, so the activity's background
        // work finishes inside the looper idles the tests already perform rather than on a
        // separate executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        box = newBox("AB123456", "235012345");
    }

    /**
     * Slots 0 and 1 always get the same MMSI and flags as the factory defaults checked later, so
     * only slot 2 and the serial number differ between boxes built here.
     */
    private static AlarmBox newBox(String serialNumber, String slot2) {
        AlarmBox box = new AlarmBox(serialNumber);
        box.mmsi[0] = "970XXXXXX";
        box.flags[0] = 0x49;
        box.mmsi[1] = "972XXXXXX";
        box.flags[1] = 0x6E;
        box.mmsi[2] = slot2;
        box.flags[2] = 0x8D;
        box.volume = 20;
        return box;
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so the searching panel and
        // the app-indexing client are already live when the test reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void connect() {
        box.plugIn();
        start();
        // As findsTheBoxAndConnects shows, one second reaches the connecting message and a second
        // reaches reading; the third lets the read results land on screen.
        idle(3);
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Idling after setSelection lets the spinner's selection callback run, which is what fills the
     * MMSI box and flag buttons for that slot.
     */
    private void select(int slot) {
        ((Spinner) view(R.id.SerialCombo)).setSelection(slot);
        ShadowLooper.idleMainLooper();
    }

    private void type(String mmsi) {
        EditText mmsiTextBox = view(R.id.MmsiTextBox);
        mmsiTextBox.setText(mmsi);
        // The IME_ACTION_DONE editor action commits the typed MMSI; without it the text box
        // changes but the slot label and Update state would not be checked against the commit.
        mmsiTextBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    private void clickYes() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirm answer of these dialogs sits on the negative button, so pressing
        // BUTTON_NEGATIVE accepts the prompt.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String slotLabel(int slot) {
        return ((Spinner) view(R.id.SerialCombo)).getItemAtPosition(slot).toString();
    }

    @Test
    public void startShowsTheSearchingPanelAndPollsForTheBox() {
        start();
        assertEquals(SEARCHING, text(R.id.SearchingMessage));

        box.plugIn();
        idle(2);
        assertEquals("Attempting to connect...", text(R.id.SearchingMessage));
    }

    @Test
    public void findsTheBoxAndConnects() {
        box.plugIn();
        start();
        idle(1);
        assertEquals("Attempting to connect...", text(R.id.SearchingMessage));
        idle(1);
        assertEquals("Reading AIS Alarm Box...", text(R.id.SearchingMessage));
    }

    @Test
    public void readsTheBox() {
        connect();
        assertEquals("Serial Number: AB123456", text(R.id.SerialNumberLabel));
        assertEquals("ALL AIS SART's", slotLabel(0));
        assertEquals("ALL MOBS's", slotLabel(1));
        assertEquals("235012345", slotLabel(2));
        // Reading position 31 shows the slot list holds at least 32 entries, with unused slots
        // labelled as empty.
        assertEquals("<Empty Slot>", slotLabel(31));
        assertEquals(20, ((SeekBar) view(R.id.AlarmVolumeBar)).getProgress());
        assertFalse(view(R.id.UpdateButton).isEnabled());
        assertFalse(view(R.id.UndoButton).isEnabled());
    }

    @Test
    public void showsASlot() {
        connect();
        assertFalse(view(R.id.MmsiTextBox).isEnabled());

        select(2);
        assertEquals("235012345", text(R.id.MmsiTextBox));
        assertTrue(view(R.id.MmsiTextBox).isEnabled());
        // 0x8D: test tone, normal light, normal relay, sweep up.
        String[] marks = {"X", "X", "X", " ", " ", " "};
        for (int i = 0; i < FLAG_BUTTONS.length; i++) {
            assertEquals(marks[i], text(FLAG_BUTTONS[i]));
        }
        // The low two bits of 0x8D are 1, and the normal-alarm spinner shows that value as its
        // position.
        assertEquals(1, ((Spinner) view(R.id.NormalAlarmCombo)).getSelectedItemPosition());

        // Slot 3 is empty: its text shows nine X's and every control in the record layout is
        // hidden.
        select(3);
        assertEquals("XXXXXXXXX", text(R.id.MmsiTextBox));
        LinearLayout recordLayout = view(R.id.RecordLayout);
        for (int i = 0; i < recordLayout.getChildCount(); i++) {
            assertEquals(View.INVISIBLE, recordLayout.getChildAt(i).getVisibility());
        }
    }

    @Test
    public void editsAnMmsi() {
        connect();
        select(3);
        type("235099x");
        // The short entry "235099x" is upper-cased and padded with X to nine characters, giving
        // "235099XXX".
        assertEquals("235099XXX", slotLabel(3));
        // A newly filled slot starts with only the normal visual mark set, matching the 0x09
        // written in updateWritesWhatChanged.
        assertEquals("X", text(R.id.NormalVisualButton));
        assertEquals(" ", text(R.id.NormalRelayButton));
        assertTrue(view(R.id.UpdateButton).isEnabled());

        select(2);
        type("");
        assertEquals("<Empty Slot>", slotLabel(2));
    }

    @Test
    public void editsFlags() {
        connect();
        select(2);
        // Each flag button flips its own mark, so the loop expects X to become a blank and a blank
        // to become X.
        for (int id : FLAG_BUTTONS) {
            String before = text(id);
            view(id).performClick();
            assertEquals(before.equals("X") ? " " : "X", text(id));
        }
        ((Spinner) view(R.id.NormalAlarmCombo)).setSelection(2);
        ShadowLooper.idleMainLooper();

        view(R.id.UpdateButton).performClick();
        // Worked through: the six buttons toggle the bits in 0xFC, so 0x8D ^ 0xFC = 0x71; clearing
        // the low two bits gives 0x70; spinner position 2 sets them to 0x2, giving 0x72.
        assertEquals((0x8D ^ 0xFC) & ~0x3 | 0x2, box.flags[2]);
    }

    @Test
    public void theVolumeBarMarksAChangeUntilMovedBack() {
        connect();
        SeekBar volume = view(R.id.AlarmVolumeBar);
        volume.setProgress(15);
        assertTrue(view(R.id.UpdateButton).isEnabled());
        // Update is enabled only while some value differs from the box's, so returning the bar to
        // the read value 20 disables it again.
        volume.setProgress(20);
        assertFalse(view(R.id.UpdateButton).isEnabled());
    }

    @Test
    public void updateWritesWhatChanged() {
        connect();
        select(3);
        type("235099000");
        ((SeekBar) view(R.id.AlarmVolumeBar)).setProgress(15);

        view(R.id.UpdateButton).performClick();
        assertEquals("AIS Alarm Box updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("235099000", box.mmsi[3]);
        assertEquals(0x09, box.flags[3]);
        assertEquals(15, box.volume);
        // After a successful write the written values become the baseline, so neither Update nor
        // Undo has anything left to act on.
        assertFalse(view(R.id.UpdateButton).isEnabled());
        assertFalse(view(R.id.UndoButton).isEnabled());
    }

    @Test
    public void undoRestoresWhatTheBoxConfirmed() {
        connect();
        select(2);
        view(R.id.NormalRelayButton).performClick();
        ((SeekBar) view(R.id.AlarmVolumeBar)).setProgress(15);

        view(R.id.UndoButton).performClick();
        clickYes();
        assertEquals(20, ((SeekBar) view(R.id.AlarmVolumeBar)).getProgress());
        assertFalse(view(R.id.UpdateButton).isEnabled());
        // Reselecting slot 2 reloads its flag marks, proving Undo reverted the relay toggle and
        // not just the volume bar.
        select(2);
        assertEquals("X", text(R.id.NormalRelayButton));
    }

    @Test
    public void factoryDefaultsAreWrittenByUpdate() {
        // Slots 0 and 1 are read with flags that differ from the defaults, so the assertions below
        // can only pass if the defaults were actually written.
        box.flags[0] = 0x41;
        box.flags[1] = 0x60;
        connect();

        ((ViewGroup) view(R.id.UpdateButton).getParent()).getChildAt(2).performClick();
        clickYes();
        view(R.id.UpdateButton).performClick();
        assertEquals("970XXXXXX", box.mmsi[0]);
        assertEquals(0x49, box.flags[0]);
        assertEquals("972XXXXXX", box.mmsi[1]);
        assertEquals(0x6E, box.flags[1]);
        assertEquals(AlarmBox.EMPTY_SLOT, box.mmsi[2]);
        // Factory defaults set the volume to 12 and clear every slot beyond the first two.
        assertEquals(12, box.volume);
    }

    @Test
    public void unplugAndReplugKeepsTheSameBoxAndReadsAnother() {
        connect();
        select(3);
        type("235099000");
        box.unplug();
        idle(2);
        assertEquals(SEARCHING, text(R.id.SearchingMessage));

        box.mmsi[2] = "235077777";
        box.plugIn();
        idle(2);
        assertEquals("Attempting to connect...", text(R.id.SearchingMessage));
        idle(2);
        // The same serial number plugged back in is not read again: slot 2 still shows the old
        // value rather than the 235077777 now on the box.
        assertEquals("235012345", slotLabel(2));
        // The edit not yet written is still sent by Update.
        view(R.id.UpdateButton).performClick();
        assertEquals("235099000", box.mmsi[3]);

        box.unplug();
        idle(2);
        box = newBox("CD654321", "235088888");
        box.plugIn();
        // A box with a new serial number is read from scratch after four seconds, replacing the
        // earlier box's labels.
        idle(4);
        assertEquals("Serial Number: CD654321", text(R.id.SerialNumberLabel));
        assertEquals("235088888", slotLabel(2));
    }

    @Test
    public void websiteButtonOpensTheBrowser() {
        start();
        ((ViewGroup) view(R.id.SearchingMessage).getParent()).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.marine-vendor.example", intent.getDataString());
    }

    @Test
    public void appIndexingViewFollowsStartAndStop() {
        start();
        // The app-indexing client is a private field, so it is fetched by reflection to check its
        // state across start and stop.
        GoogleApiClient client = ReflectionHelpers.getField(activity, "client");
        assertTrue(client.isConnected());
        assertEquals("Main Page", AppIndex.AppIndexApi.getViewAction(client).getTitle());

        // Stopping the activity disconnects the client and ends the recorded view action.
        controller.pause().stop();
        assertFalse(client.isConnected());
        assertNull(AppIndex.AppIndexApi.getViewAction(client));
    }

    @Test
    public void aBoxThatCannotBeOpenedIsConnectedOnALaterTry() {
        // With refuseOpen set, the first connection attempt fails with a toast, but polling
        // continues and connects once refuseOpen is cleared.
        box.refuseOpen = true;
        box.plugIn();
        start();
        idle(2);
        assertEquals("Connection Failed!", ShadowToast.getTextOfLatestToast());

        box.refuseOpen = false;
        idle(4);
        assertEquals("Serial Number: AB123456", text(R.id.SerialNumberLabel));
    }

    @Test
    public void aRefusedWriteStaysFlagged() {
        connect();
        select(2);
        // The box refuses an MMSI containing a letter, so its slot keeps the old value and the
        // edit stays pending.
        type("23501234A");

        view(R.id.UpdateButton).performClick();
        assertEquals("Not all entries were updated!", ShadowToast.getTextOfLatestToast());
        assertEquals("235012345", box.mmsi[2]);
        assertTrue(view(R.id.UpdateButton).isEnabled());
    }
}
