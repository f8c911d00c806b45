/*
 * Robolectric tests of the List screen reached from VoiceChanger's list button. The screen shows
 * the files in the recorder directory, highlights a tapped row, and can hand the chosen name back,
 * delete it after a dialog, or rename it. openList runs before each test: it creates two empty
 * files, presses the list button, checks the started intent, and builds List from it. Row names
 * are read through the adapter, and checks that must not depend on directory order compare sets.
 */
package com.gallanex;

import static com.gallanex.VoiceChangerTest.click;
import static com.gallanex.VoiceChangerTest.clickable;
import static com.gallanex.VoiceChangerTest.confirm;
import static com.gallanex.VoiceChangerTest.dir;
import static com.gallanex.VoiceChangerTest.launch;
import static com.gallanex.VoiceChangerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

	VoiceChanger main;
	List list;
	ListView rows;

	/** Two recordings, and List opened from the main screen's list button. */
	@Before
	public void openList() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = launch();
		new File(dir(), "first").createNewFile();
		new File(dir(), "second").createNewFile();
		click(main, R.id.bt_list);
		// The main screen starts List for a result with request code 10. Later tests hand the
		// result back under that same code.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(10, started.requestCode);
		assertEquals(List.class.getName(), started.intent.getComponent().getClassName());
		list = Robolectric.buildActivity(List.class, started.intent).setup().get();
		rows = (ListView) list.findViewById(R.id.list);
	}

	/**
	 * A set, because the tests never rely on the order in which the directory lists its files.
	 */
	Set<String> shown() {
		Set<String> names = new HashSet<>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			names.add(name(i));
		return names;
	}

	String name(int row) {
		return ((TextView) rows.getAdapter().getView(row, null, rows)).getText().toString();
	}

	void tap(int row) {
		shadowOf(rows).performItemClick(row);
	}

	@Test
	public void listShowsTheRecordingsAndMarkHandsTheChoiceToTheMainScreen() {
		assertEquals(Set.of("first", "second"), shown());
		tap(1);
		// The selected row is told apart only by the background resource it was created from.
		assertEquals(R.drawable.popup_edit_hl, shadowOf(rows.getChildAt(1).getBackground()).getCreatedFromResId());
		click(list, R.id.mark_list);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(name(1), result.getStringExtra("filepath"));
		assertTrue(list.isFinishing());

		// This delivers List's result to the main screen by hand, as the system would for request
		// code 10. After it, the main screen shows the name, enables play and makes both dials
		// visible.
		main.onActivityResult(10, Activity.RESULT_OK, result);
		assertEquals(name(1), text(main, R.id.FileName));
		assertTrue(clickable(main, R.id.bt_play));
		assertEquals(View.VISIBLE, main.findViewById(R.id.change_left).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.change_right).getVisibility());
	}

	@Test
	public void secondTapClearsTheSelectionAndMarkFallsBackToTheTopRow() {
		tap(1);
		tap(1);
		// A second tap on the same row clears the selection, and the background goes back to
		// background_listitem.
		assertEquals(R.drawable.background_listitem, shadowOf(rows.getChildAt(1).getBackground()).getCreatedFromResId());
		click(list, R.id.delete_list);
		assertEquals("请选中一个文件", ShadowToast.getTextOfLatestToast());
		// The reset makes the rename check see a toast of its own, since it carries the same text
		// as the delete toast.
		ShadowToast.reset();
		click(list, R.id.rename_list);
		assertEquals("请选中一个文件", ShadowToast.getTextOfLatestToast());
		click(list, R.id.mark_list);
		// With nothing selected, mark still returns a name, that of row 0.
		assertEquals(name(0), shadowOf(list).getResultIntent().getStringExtra("filepath"));
	}

	@Test
	public void deleteRemovesTheFileAfterConfirming() {
		String doomed = name(0);
		tap(0);
		click(list, R.id.delete_list);
		// Confirming in the delete dialog removes the file, drops its row from the adapter and
		// dismisses the dialog.
		MyDialog d = (MyDialog) ShadowDialog.getLatestDialog();
		d.findViewById(R.id.delete_confirm).performClick();
		assertFalse(new File(dir(), doomed).exists());
		assertEquals(1, rows.getAdapter().getCount());
		assertFalse(d.isShowing());
	}

	@Test
	public void renameKeepsTheSameNameRefusesEmptyAndTakenNamesAndRenames() {
		String old = name(0), other = name(1);
		tap(0);
		click(list, R.id.rename_list);
		MyDialog d = (MyDialog) ShadowDialog.getLatestDialog();
		// The rename dialog opens holding the current name. Pressing ok with it unchanged only
		// closes the dialog and leaves the file in place.
		assertEquals(old, d.getEditText());
		d.findViewById(R.id.ok).performClick();
		assertFalse(d.isShowing());
		assertTrue(new File(dir(), old).exists());

		click(list, R.id.rename_list);
		d = (MyDialog) ShadowDialog.getLatestDialog();
		// The same dialog object takes all three attempts. An empty name and a taken name each
		// toast, and only the new name renames the file, passes its new path to the media scanner
		// and updates the list.
		confirm(d, R.id.title, R.id.ok, "");
		assertEquals("请输入名字", ShadowToast.getTextOfLatestToast());
		confirm(d, R.id.title, R.id.ok, other);
		assertEquals("文件已存在", ShadowToast.getTextOfLatestToast());
		confirm(d, R.id.title, R.id.ok, "third");
		assertFalse(new File(dir(), old).exists());
		assertTrue(new File(dir(), "third").exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(dir() + "/third"));
		assertEquals(Set.of(other, "third"), shown());
	}

	@Test
	public void backIsIgnored() {
		// A full down-and-up press of back is sent, and the screen must stay open.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(list.isFinishing());
	}

	@Test
	public void bSubstringCountsAWideCharacterAsTwo() throws Exception {
		// bSubstring cuts at a byte limit in which 中 counts as two. A limit of 3 stops before it,
		// and 4 includes it whole.
		assertEquals("ab", MyDialog.bSubstring("ab中", 3));
		assertEquals("ab中", MyDialog.bSubstring("ab中", 4));
	}
}
