/*
 * Drives MainActivity under Robolectric by dragging bars through their listeners and clicking
 * buttons, then reads the three result texts and the paired bars. The tests pin the two-way link
 * between spectacle and contact prescriptions: the side edited last is kept, and the other is
 * derived across the vertex distance and rounded to a quarter dioptre. A fresh activity is built
 * for each test, so no state carries over between them. Only the tracker test reaches past the
 * screen, into the stub tracker's private counter.
 */
package org.dalrovia.vertexdistancecalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class MainActivityTest {
	/**
	 * These are the fourteen inputs the lock must disable; the visibility test also checks each of
	 * them.
	 */
	private static final int[] CONTROLS = { R.id.seekBar2, R.id.rxSphereLess, R.id.rxSphereMore,
			R.id.rxCylseekBar, R.id.rxCylLess, R.id.rxCylMore, R.id.seekBar1, R.id.seekBar3,
			R.id.clSphereLess, R.id.clSphereMore, R.id.clCylseekBar, R.id.clCylLess, R.id.clCylMore,
			R.id.button1 };
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// setup() carries the activity through create, start and resume and makes it visible, so
		// the views have measured sizes and the tracker has already counted one start.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int progress(int id) {
		return ((SeekBar) activity.findViewById(id)).getProgress();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** Moves a bar as a finger does: the touch starts, the progress changes, the touch ends. */
	private void drag(int id, int progress) {
		SeekBar bar = (SeekBar) activity.findViewById(id);
		OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
	}

	private void assertScreen(String specs, String vertex, String contacts) {
		assertEquals(specs, text(R.id.textView1));
		assertEquals(vertex, text(R.id.textView2));
		assertEquals(contacts, text(R.id.textView3));
	}

	@Test
	public void opensWithEveryControlInView() {
		assertTrue(activity.getSupportActionBar().isShowing());
		assertScreen("Specs Rx: +0.00 +0.00", "Vertex Distance: 12", "Contacts Rx: +0.00 +0.00");
		int[] others = { R.id.lock, R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4 };
		for (int[] ids : new int[][] { CONTROLS, others }) {
			for (int id : ids) {
				View view = activity.findViewById(id);
				Rect visible = new Rect();
				// A visible rectangle equal to the view's own size means the view is neither
				// hidden, off screen nor clipped by its parent.
				assertTrue(view.isShown() && view.getGlobalVisibleRect(visible));
				assertEquals(view.getHeight(), visible.height());
				assertEquals(view.getWidth(), visible.width());
			}
		}
	}

	@Test
	public void spectaclesGiveContactsToTheNearestQuarter() {
		// The expectations imply sphere = -20 + 0.25·progress (60 gives -5.00) and cylinder =
		// 0.25·(progress − 40) (32 gives -2.00). With d = 0.012 m, -5/(1 + 0.06) ≈ -4.72 rounds to
		// -4.75. The meridian -7 gives -6.46, which rounds to -6.50, leaving a cylinder of -1.75.
		drag(R.id.seekBar2, 60);
		drag(R.id.rxCylseekBar, 32);
		assertScreen("Specs Rx: -5.00 -2.00", "Vertex Distance: 12", "Contacts Rx: -4.75 -1.75");
		assertEquals(61, progress(R.id.seekBar3));
		assertEquals(33, progress(R.id.clCylseekBar));
		click(R.id.rxSphereMore);
		click(R.id.rxCylLess);
		assertScreen("Specs Rx: -4.75 -2.25", "Vertex Distance: 12", "Contacts Rx: -4.50 -2.00");
	}

	@Test
	public void contactsGiveSpectaclesBack() {
		// At zero sphere a +0.25 cylinder stays +0.25, since 0.25/(1 − 0.003) ≈ 0.2508.
		click(R.id.clCylMore);
		assertScreen("Specs Rx: +0.00 +0.25", "Vertex Distance: 12", "Contacts Rx: +0.00 +0.25");
		// The inverse direction applies here: -4.75/(1 − 0.012·4.75) ≈ -5.04 rounds back to -5.00.
		drag(R.id.seekBar3, 61);
		drag(R.id.clCylseekBar, 33);
		assertScreen("Specs Rx: -5.00 -2.00", "Vertex Distance: 12", "Contacts Rx: -4.75 -1.75");
		assertEquals(60, progress(R.id.seekBar2));
		assertEquals(32, progress(R.id.rxCylseekBar));
		click(R.id.clSphereMore);
		assertScreen("Specs Rx: -4.75 -2.00", "Vertex Distance: 12", "Contacts Rx: -4.50 -1.75");
	}

	@Test
	public void vertexDistanceRecomputesContacts() {
		drag(R.id.seekBar2, 60);
		// At 20 mm, -5/(1 + 0.1) ≈ -4.55 rounds to -4.50.
		drag(R.id.seekBar1, 20);
		assertScreen("Specs Rx: -5.00 +0.00", "Vertex Distance: 20", "Contacts Rx: -4.50 +0.00");
	}

	@Test
	public void resetBringsBothSidesBack() {
		drag(R.id.seekBar3, 30);
		drag(R.id.clCylseekBar, 10);
		drag(R.id.seekBar1, 3);
		click(R.id.button1);
		assertScreen("Specs Rx: +0.00 +0.00", "Vertex Distance: 12", "Contacts Rx: +0.00 +0.00");
		// Reset must also return the contact bars to their zero positions: 80 for sphere and 40
		// for cylinder.
		assertEquals(80, progress(R.id.seekBar3));
		assertEquals(40, progress(R.id.clCylseekBar));
	}

	@Test
	public void lockDisablesEveryControlAndUnlockEnablesThem() {
		click(R.id.lock);
		for (int id : CONTROLS) {
			assertFalse(activity.findViewById(id).isEnabled());
		}
		click(R.id.lock);
		for (int id : CONTROLS) {
			assertTrue(activity.findViewById(id).isEnabled());
		}
	}

	@Test
	public void addressesBecomeLinks() {
		URLSpan[] links = ((TextView) activity.findViewById(R.id.textView4)).getUrls();
		assertEquals(2, links.length);
		assertEquals("http://www.dalrovia.org", links[0].getURL());
		assertEquals("mailto:info@dalrovia.org", links[1].getURL());
	}

	@Test
	public void startAndStopGoThroughTheTracker() throws Exception {
		// The stub exposes no getter, so reflection reads its private counter.
		Field inView = EasyTracker.class.getDeclaredField("activitiesInView");
		inView.setAccessible(true);
		EasyTracker tracker = EasyTracker.getInstance(activity);
		int started = inView.getInt(tracker);
		// Pause plus stop must lower the count by exactly one, and the following start must
		// restore it.
		controller.pause().stop();
		assertEquals(started - 1, inView.getInt(tracker));
		controller.start();
		assertEquals(started, inView.getInt(tracker));
	}

	@Test
	public void vertexAfterContactsEditRecomputesSpectacles() {
		// The contacts were edited last, so they stay at -4.75 and the spectacles follow: -4.75/(1
		// − 0.02·4.75) ≈ -5.25.
		drag(R.id.seekBar3, 61);
		drag(R.id.seekBar1, 20);
		assertScreen("Specs Rx: -5.25 +0.00", "Vertex Distance: 20", "Contacts Rx: -4.75 +0.00");
	}

	@Test
	public void lessAtTheMinimumChangesNothing() {
		// Progress 0 is the -20.00 floor, and Less must not move below it. Here -20/(1 + 0.24) ≈
		// -16.13, which rounds to -16.25.
		drag(R.id.seekBar2, 0);
		click(R.id.rxSphereLess);
		assertEquals(0, progress(R.id.seekBar2));
		assertScreen("Specs Rx: -20.00 +0.00", "Vertex Distance: 12", "Contacts Rx: -16.25 +0.00");
	}
}
