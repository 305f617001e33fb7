/*
 * Drives the running MIDlet with Host's taps, swipes and paints, then checks its state, reading
 * private fields by reflection. All tests share one MIDlet, one canvas and the record stores, and
 * they run in name order, so they build on each other: job04 saves and clears a bookmark, job06
 * leaves chapter index 1 bookmarked at book page 5, job07 resumes there, and job11 ends the MIDlet
 * last. Taps and swipes start changes that finish later, so the helpers poll with Host.waitFor
 * before a check.
 */
package iec.iecreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * One test for each job of shared/jobs.md, through the MIDlet as MicroEmulator runs it. The
 * sample book has three chapters of 3, 2 and 1 pages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	/**
	 * Returns only once the canvas is in state 1 and no pendingLine or scrollDelta is left, so a
	 * check made just after a swipe sees where the page came to rest.
	 */
	private static ReaderView reader() {
		final ReaderCanvas c = Host.canvas();
		Host.waitFor(new Host.Check() { public boolean ok() { return c.state == 1 && c.readerView.pendingLine < 0 && c.readerView.scrollDelta == 0; } });
		return c.readerView;
	}

	/**
	 * Page number across the whole book: with chapters of 3, 2 and 1 pages, the second chapter's
	 * first page counts as 4, as job03 sees after three forward swipes.
	 */
	private static int page(ReaderView v) {
		return v.currentLine + Host.intField(v, "lineOffset");
	}

	/** Opens the reader at chapter n from the contents. */
	private static ReaderView open(int n) {
		// contents() leaves the list slid in and the canvas in state 0, so row(n) lands on chapter
		// n.
		Host.contents();
		Host.row(n);
		return reader();
	}

	/**
	 * Top right corner of the 320 by 480 screen; in the reader a tap there adds a bookmark on the
	 * current page, or removes it if the page already has one, as job04 shows.
	 */
	private static void tapCorner() {
		Host.tap(300, 20);
	}

	/** Shows the reader's bottom bar and taps its fifth number s. */
	private static void bar(int s) {
		// A tap in the middle of the page shows the bar, and the wait on barVisible keeps the next
		// tap from landing on the page instead of the bar.
		final ReaderView v = reader();
		Host.tap(150, 240);
		Host.waitFor(new Host.Check() { public boolean ok() { return ((Boolean) Host.get(v, "barVisible")).booleanValue(); } });
		// The bar is five 64-pixel cells across 320 pixels, so s = 3 taps the centre of the fourth
		// cell at x 224.
		Host.tap(s * 64 + 32, 460);
	}

	/**
	 * Waits for the save thread to write slot 0 of the chapter, and the chapter as the last one
	 * when a bookmark was added.
	 */
	private static void saved(final int chapter, final int slot0) {
		// Polls the stores rather than the static arrays because the save runs on its own thread;
		// for saved(0, 2) it waits for record 1, field 1, to hold 2 and for the lastpos header to
		// hold 1.
		Host.waitFor(new Host.Check() { public boolean ok() {
			return new PersistentStore("janus").readRecordInt(chapter + 1, 1) == slot0
					&& (slot0 <= 0 || new PersistentStore("lastpos").readHeaderInt(1) == chapter + 1);
		} });
	}

	@Test
	public void job01StartShowsThreeLogosThenTheCover() {
		// Host.states holds each screenState change from the start on, so this checks the order
		// the start went through its screens.
		Host.contents();
		assertEquals("[21, 22, 23, 24]", Host.states.toString().substring(0, 16));
		// Sets the first state again only to paint it and sample the centre pixel, then restores
		// 24 so the next test finds the contents screen.
		Host.screen().screenState = 21;
		assertEquals(0xC83C3C, Host.pixel(Host.paint(), 160, 240));
		Host.screen().screenState = 24;
	}

	@Test
	public void job02ContentsSlidesScrollsAndListsRows() {
		Host.contents();
		ReaderScreen s = Host.screen();
		// One row for each of the sample book's three chapters.
		assertEquals(3, s.contents.length);
		// A 100-pixel upward drag scrolls the list; the two 60-pixel downward swipes below bring
		// listScroll back to 0.
		Host.canvas().pointerPressed(150, 300);
		Host.canvas().pointerDragged(150, 200);
		Host.canvas().pointerReleased(150, 200);
		assertTrue(Host.intField(s, "listScroll") > 0);
		// scrolled to the end, the line under the last row, Exit, is in sight
		int[] rgb = Host.paint();
		// Counts pixels of that grey in column 150 between y 440 and 464.
		int lines = 0;
		for (int y = 440; y < 465; y++) if (Host.pixel(rgb, 150, y) == 0xA0A0A0) lines++;
		assertEquals(2, lines);
		Host.swipe(150, 420, 150, 480);
		Host.swipe(150, 420, 150, 480);
		assertEquals(0, Host.intField(s, "listScroll"));
		// A rightward swipe slides the list out, and the wait ends at slideOffset 0;
		// Host.contents() then swipes it back, because the offset is below 320.
		Host.swipe(60, 200, 250, 200);
		final ReaderScreen f = s;
		Host.waitFor(new Host.Check() { public boolean ok() { return Host.intField(f, "slideOffset") == 0; } });
		// slid in again by the animation, the title scrolls
		Host.contents();
		// titleOffset grows over 100 ms with no input, so the title moves by itself.
		int offset = Host.intField(s, "titleOffset");
		Utils.sleep(100);
		assertTrue(Host.intField(s, "titleOffset") > offset);
		// Rows past the three chapters are menu entries; row 3 + 3 opens state 28, the form job10
		// fills in.
		Host.row(3 + 3);
		assertEquals(28, s.screenState);
		s.screenState = 24;
	}

	@Test
	public void job03ReadTurnsPagesAcrossChapters() {
		// pageCount 6 is the book's total, 3 + 2 + 1.
		ReaderView v = open(0);
		assertEquals(1, page(v));
		assertEquals(6, ReaderView.pageCount);
		// A right-to-left swipe turns forward; the third one crosses into chapter index 1
		// (pageIndex 1, page 4), and one left-to-right swipe goes back to page 3 in chapter index
		// 0.
		Host.swipe(280, 240, 40, 240);
		v = reader();
		assertEquals(2, page(v));
		Host.swipe(280, 240, 40, 240);
		reader();
		Host.swipe(280, 240, 40, 240);
		v = reader();
		assertEquals(1, v.pageIndex);
		assertEquals(4, page(v));
		Host.swipe(40, 240, 280, 240);
		v = reader();
		assertEquals(0, v.pageIndex);
		assertEquals(3, page(v));
		// The array is kept by reference, so the later asserts see the scrolls made on it while
		// page 3 is shown.
		int[] offsets = (int[]) Host.get(v, "scrollOffsets");
		// A 200-pixel upward drag in the text scrolls page 3, and a drag up the strip at x 305
		// returns its offset to 0.
		Host.swipe(150, 400, 150, 200);
		assertTrue(offsets[2] > 0);
		Host.swipe(305, 240, 305, 60);
		assertEquals(0, offsets[2]);
		// Painting in this state must not throw.
		Host.paint();
	}

	@Test
	public void job04BookmarkInTheReaderIsSavedAndListed() {
		// One forward swipe reaches page 2, which the corner tap bookmarks.
		ReaderView v = open(0);
		Host.swipe(280, 240, 40, 240);
		v = reader();
		tapCorner();
		saved(0, 2);
		assertEquals(2, ReaderView.bookmarks[0][0]);
		// Clears the static copies, then loadState refills them from the stores: slot 0 becomes 2
		// again and lastPageId 0, the header's 1 minus one.
		ReaderView.bookmarks[0][0] = 0;
		ReaderView.lastPageId = -1;
		ReaderView.loadState();
		assertEquals(2, ReaderView.bookmarks[0][0]);
		assertEquals(0, ReaderView.lastPageId);

		Host.swipe(40, 240, 280, 240);
		v = reader();
		// Pressing the corner for 600 ms before releasing, not a quick tap, sets viewMode 2, the
		// bookmark list.
		Host.canvas().pointerPressed(300, 20);
		Utils.sleep(600);
		Host.canvas().pointerDragged(301, 20);
		Host.canvas().pointerReleased(301, 20);
		assertEquals(2, Host.intField(v, "viewMode"));
		// on the first entry's closing line: entries are three small-font rows each
		int row = Fonts.smallFont.getHeight();
		// With small-font row height h the twelve rows are centred, so the tap is at (480 - 12h) /
		// 2 + 2.5h; for h = 14 that is 156 + 35 = 191, inside the first entry's third row.
		Host.tap(100, (480 - 12 * row) / 2 + 5 * row / 2);
		v = reader();
		assertEquals(2, page(v));
		assertEquals(0, Host.intField(v, "viewMode"));

		// A corner tap on the bookmarked page removes the bookmark; saved(0, 0) waits for slot 0
		// to be written as 0.
		tapCorner();
		saved(0, 0);
		assertEquals(-1, ReaderView.bookmarks[0][3]);
		assertTrue(ReaderView.bookmarks[0][0] <= 0);
		// Cleared so a leftover toast cannot take the tap on the bar; with no bookmarks, bar(3)
		// sets viewMode 2, and the next paint sets it back to 0 and shows a toast.
		ReaderScreen.toastUntil = 0;
		bar(3);
		assertEquals(2, Host.intField(v, "viewMode"));
		Host.paint();
		assertEquals(0, Host.intField(v, "viewMode"));
		assertTrue(ReaderScreen.toastUntil > 0);
	}

	@Test
	public void job05ReaderBarFontLockAndBack() {
		ReaderView v = open(0);
		// Kept to compare the line count after the font change.
		Vector before = (Vector) Host.get(v, "curDisplayLines");
		bar(1);
		assertEquals(1, Host.intField(v, "viewMode"));
		// In viewMode 1 a tap at y 334 picks the small font, which lays the page out again; a tap
		// at y 100 closes the panel.
		Host.tap(100, 334);
		assertEquals(Font.SIZE_SMALL, ((Font) Host.get(ReaderView.class, "textFont")).getSize());
		assertTrue(((Vector) Host.get(v, "curDisplayLines")).size() < before.size());
		Host.tap(150, 100);
		assertEquals(0, Host.intField(v, "viewMode"));

		// The first bar(4) locks page turns, so a swipe leaves currentLine at 1; the second bar(4)
		// unlocks, and the next swipe reaches 2.
		bar(4);
		Host.swipe(280, 240, 40, 240);
		assertEquals(1, reader().currentLine);
		bar(4);
		Host.swipe(280, 240, 40, 240);
		assertEquals(2, reader().currentLine);
		// in the small font page 3 is under twice the text area, and the scroll strip moves it
		Host.swipe(280, 240, 40, 240);
		v = reader();
		// A downward drag on the strip scrolls page 3, which in the small font is taller than the
		// text area.
		Host.swipe(305, 100, 305, 400);
		assertTrue(((int[]) Host.get(v, "scrollOffsets"))[2] > 0);

		// bar(0) returns to the contents (state 0), and the font choice is stored as its height in
		// the font store's header.
		bar(0);
		assertEquals(0, Host.canvas().state);
		assertEquals(Fonts.smallFont.getHeight(), new PersistentStore("font").readHeaderInt(1));
	}

	@Test
	public void job06AllBookmarksFromTheContents() {
		// No bookmark is saved at this point, so tapping (300, 40) stays on 24 and only shows a
		// toast.
		Host.contents();
		ReaderScreen s = Host.screen();
		ReaderScreen.toastUntil = 0;
		Host.tap(300, 40);
		assertEquals(24, s.screenState);
		assertTrue(ReaderScreen.toastUntil > 0);
		ReaderScreen.toastUntil = 0;

		// Page 2 of chapter index 1 is book page 5; saved(1, 2) waits for record 2 to hold 2 and
		// lastpos to hold 2.
		open(1);
		Host.swipe(280, 240, 40, 240);
		reader();
		tapCorner();
		saved(1, 2);
		bar(0);
		Host.contents();
		Host.tap(300, 40);
		// With a bookmark, the same tap opens state 26, and a tap at (20, 460) goes back to 24.
		assertEquals(26, s.screenState);
		Host.tap(20, 460);
		assertEquals(24, s.screenState);
		Host.tap(300, 40);
		// a row below the only bookmark opens nothing
		Host.tap(100, 70 + ReaderScreen.bodyFont.getHeight() * 3 * 2);
		assertEquals(26, s.screenState);
		assertEquals(0, Host.canvas().state);
		Host.tap(100, 70);
		ReaderView v = reader();
		assertEquals(1, v.pageIndex);
		assertEquals(5, page(v));
	}

	@Test
	public void job07ResumeOpensTheLastChapterAtItsBookmark() {
		// Runs the start-up pair that the stub VservManager calls; lastpos names chapter index 1
		// from job06, so the reader opens at its bookmark, book page 5.
		janusApp app = Host.app();
		app.constructorMainApp();
		app.startMainApp();
		ReaderView v = reader();
		assertEquals(1, v.pageIndex);
		assertEquals(5, page(v));
		Host.canvas().state = 0;
	}

	@Test
	public void job08PuzzlesShuffleMoveAndTime() throws Exception {
		Host.contents();
		// Row 3, the first past the chapters, opens the 3 by 3 puzzle in canvas state 2; moves are
		// checked only once deadline is 0, since RulesTest shows that moves made while the
		// deadline lies ahead are ignored.
		Host.row(3);
		final ReaderCanvas c = Host.canvas();
		assertEquals(2, c.state);
		final PuzzleGame p = c.puzzleGame;
		Host.waitFor(new Host.Check() { public boolean ok() { return ((Long) Host.get(p, "deadline")).longValue() == 0; } });
		int[] tiles = (int[]) Host.get(p, "tiles");
		assertEquals(9, tiles.length);
		int blank = Host.intField(p, "blankIndex");
		assertEquals(0, tiles[blank]);
		// A leftward swipe moves the tile right of the blank into it, so a blank in column 0 or 1
		// goes up by one (4 becomes 5); a blank in the last column needs a rightward swipe.
		if (blank % 3 < 2) {
			Host.swipe(200, 200, 100, 200);
			assertEquals(blank + 1, Host.intField(p, "blankIndex"));
		} else {
			Host.swipe(100, 200, 200, 200);
			assertEquals(blank - 1, Host.intField(p, "blankIndex"));
		}
		// The tap at (300, 450) leaves the puzzle for canvas state 0.
		Host.tap(300, 450);
		assertEquals(0, c.state);

		Host.row(4);
		final PuzzleGame g = c.puzzleGame;
		Host.waitFor(new Host.Check() { public boolean ok() { return ((Long) Host.get(g, "deadline")).longValue() == 0; } });
		assertEquals(16, ((int[]) Host.get(g, "tiles")).length);
		Utils.sleep(1100);
		int elapsed = Host.intField(g, "elapsedSeconds");
		assertTrue(elapsed >= 1);
		// startApp after a pause starts one more canvas thread, so this comes last
		Host.app().pauseApp();
		Utils.sleep(2500);
		Host.app().startApp();
		Utils.sleep(100);
		assertTrue(Host.intField(g, "elapsedSeconds") <= elapsed + 1);
		Host.tap(300, 450);
	}

	private static int popup(ReaderScreen s) {
		return Host.intField(s, "popupType");
	}

	/** The host's repaints show the popup, then run its action. */
	private static void runPopup(final ReaderScreen s, final int type) {
		// Waits until popupType is no longer type, which happens once the action behind the popup
		// has run, for example 2 becoming 3 when the fetch fails.
		Host.waitFor(new Host.Check() { public boolean ok() { return popup(s) != type; } });
	}

	@Test
	public void job09OtherBooksGoesOnlineAndPages() throws Exception {
		Host.contents();
		final ReaderScreen s = Host.screen();
		final Vector messages = new Vector();
		// Collects MicroEmulator's messages; opening a book reports its .jad URL through one of
		// them.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				messages.addElement(text);
			}
		});
		Host.row(3 + 2);
		assertEquals(27, s.screenState);
		Host.paint();
		// With the proxy on a dead port the fetch fails: popup 3, books keeps its 4 entries, and
		// another tap dismisses the popup (-1).
		Host.serverDown();
		Host.tap(150, 280);
		runPopup(s, 2);
		assertEquals(3, popup(s));
		assertEquals(4, s.books.length);
		Host.tap(150, 280);
		assertEquals(-1, popup(s));

		Host.serverUp();
		Host.tap(150, 280);
		runPopup(s, 2);
		// The new list can land after the popup closes, so the length is polled.
		Host.waitFor(new Host.Check() { public boolean ok() { return s.books.length == 13; } });
		assertEquals(-1, popup(s));
		assertFalse(ReaderScreen.hasOnlineList);
		Host.paint();
		// Scrolls to the bottom, where (240, 400) moves to page 2; (150, 75) opens that page's
		// first book, and (80, 230) goes back to page 1.
		Host.swipe(150, 420, 150, 60);
		Host.tap(240, 400);
		assertEquals(2, Host.intField(s, "currentPage"));
		Host.paint();
		Host.tap(150, 75);
		Host.waitFor(new Host.Check() { public boolean ok() { return !messages.isEmpty(); } });
		assertTrue(((String) messages.elementAt(0)).endsWith("reader_AMapOfSmallTowns_a_en_1_0_0.jad"));
		Host.tap(80, 230);
		assertEquals(1, Host.intField(s, "currentPage"));
		Host.tap(20, 460);
		assertEquals(24, s.screenState);
	}

	private static void shown(final Object d) {
		Host.waitFor(new Host.Check() { public boolean ok() { return Host.app().display.getCurrent() == d; } });
	}

	/**
	 * Taps a field, waits for its TextBox, sets the text and runs the named command directly, as a
	 * key press would, then waits for the canvas to be shown again.
	 */
	private static void type(ReaderScreen s, int x, int y, String text, String command) {
		Host.tap(x, y);
		TextBox box = (TextBox) Host.get(s, "textBox");
		shown(box);
		box.setString(text);
		s.commandAction((Command) Host.get(s, command), box);
		shown(Host.canvas());
	}

	@Test
	public void job10FeedbackIsTypedAndSent() throws Exception {
		Host.contents();
		final ReaderScreen s = Host.screen();
		Host.row(3 + 3);
		assertEquals(28, s.screenState);
		Host.paint();
		int x = Host.intField(s, "fieldX") + 20;
		int y = Host.intField(s, "fieldY");
		int h = Host.intField(s, "fieldHeight");
		int bx = Host.intField(s, "boxX") + 20;
		int by = Host.intField(s, "boxY") + 20;
		// The three fields share one box of height h, so y + h / 6, h / 2 and 5h / 6 hit its
		// first, second and third parts; for h = 90 that is 15, 45 and 75.
		type(s, x, y + h / 6, "Nell", "okCommand");
		type(s, x, y + h / 2, "nell@harbour.example", "okCommand");
		// Text confirmed with backCommand is dropped, so emailValue keeps the first address.
		type(s, x, y + h / 2, "dropped", "backCommand");
		type(s, x, y + h * 5 / 6, "5551234", "okCommand");
		type(s, bx, by, "The lantern chapter made me cry. More books like this one, please, and soon.", "okCommand");
		assertEquals("nell@harbour.example", Host.get(s, "emailValue"));
		Host.swipe(bx, by + 60, bx, by);
		Host.paint();
		assertTrue(Host.intField(s, "formScroll") > 0);

		// With no server the send fails (popup 3), and the tap that closes the popup stays on the
		// form.
		Host.serverDown();
		Host.tap(80, 450);
		runPopup(s, 1);
		assertEquals(3, popup(s));
		Host.tap(80, 450);
		assertEquals(28, s.screenState);

		Host.serverUp();
		Host.tap(80, 450);
		runPopup(s, 1);
		assertEquals(4, popup(s));
		// The stub server writes the five fields in its own order, one per line, so an empty
		// Country shows as "Country: " with nothing after it.
		String sent = new String(Files.readAllBytes(Host.feedback.toPath()), "UTF-8");
		assertTrue(sent, sent.contains("UserName: Nell\nHPNumber: 5551234\nFeedBack: The lantern chapter"));
		assertTrue(sent, sent.contains("Email: nell@harbour.example\nCountry: \n"));
		Host.tap(80, 450);
		assertEquals(24, s.screenState);
		assertEquals(-1, popup(s));
	}

	@Test
	public void job11ExitAsksThenEnds() {
		Host.contents();
		ReaderScreen s = Host.screen();
		// Row 3 + 4 opens state 5; a tap at (200, 240) goes back to 24, and one at (100, 240) ends
		// the MIDlet, so MIDletBridge stops returning this app.
		Host.row(3 + 4);
		assertEquals(5, s.screenState);
		Host.tap(200, 240);
		assertEquals(24, s.screenState);
		Host.row(3 + 4);
		janusApp app = Host.app();
		Host.tap(100, 240);
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}
}
