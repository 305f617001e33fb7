/*
 * Calls the parsing, paging, wrapping, storage, XML and puzzle code directly rather than through
 * taps. Host.screen() starts the MIDlet first, so fonts, record stores and the sample book's
 * contents exist. Puzzle boards are set by reflection with deadline 0 so that moves apply at once,
 * and swipes and taps go straight to the game's touch methods.
 */
package iec.iecreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules under the jobs: contents, pages, wrapping, the saved layout and the puzzle. */
public class RulesTest {

	/**
	 * parseRecords is private, so it is reached by reflection and run on the live screen.
	 */
	private static String[][] parse(String text) throws Exception {
		Method m = ReaderScreen.class.getDeclaredMethod("parseRecords", new Class[] { String.class });
		m.setAccessible(true);
		return (String[][]) m.invoke(Host.screen(), new Object[] { text });
	}

	@Test
	public void contentsRecordsSplitIntoTitleAndAsset() throws Exception {
		// Records end at \e and split at \@ into title and asset, and the newline before "Two" is
		// not kept; a record with no \@ gets a null title, and text with no closing \e gives null.
		String[][] c = parse("One\\@a1\\e\nTwo\\@a2\\eThree\\e");
		assertEquals(3, c.length);
		assertArrayEquals(new String[] { "One", "a1" }, c[0]);
		assertArrayEquals(new String[] { "Two", "a2" }, c[1]);
		assertNull(c[2][0]);
		assertNull(parse("One\\@a1"));
		// The contents loaded at start are parsed the same way from the book.
		assertEquals("Chapter Three: Home", Host.screen().contents[2][0]);
		assertEquals("ch3", Host.screen().contents[2][1]);
	}

	@Test
	public void pagesEndAtMarkersOrEveryThreeHundredWords() {
		// Pages end at \np lines; what follows the marker on its line and the empty line after it
		// are not kept.
		Vector v = ReaderView.splitText("one\n\\np rest\n\ntwo\n\\np\nthree");
		assertEquals(3, v.size());
		assertEquals("one\n", v.elementAt(0));
		assertEquals("two\n", v.elementAt(1));
		assertEquals("three", v.elementAt(2));

		// 650 words split into 300, 300 and 50; empty text gives no page, and a trailing space is
		// kept.
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < 650; i++) b.append("w").append(i).append(' ');
		v = ReaderView.splitText(b.toString().trim());
		assertEquals(3, v.size());
		assertEquals(300, words(v.elementAt(0)));
		assertEquals(300, words(v.elementAt(1)));
		assertEquals(50, words(v.elementAt(2)));
		assertEquals(0, ReaderView.splitText("").size());
		v = ReaderView.splitText("one two ");
		assertEquals(1, v.size());
		assertEquals("one two ", v.elementAt(0));
		// Running totals of the sample book's chapter pages: 3 + 2 = 5 and 3 + 2 + 1 = 6.
		assertEquals(6, ReaderScreen.pageStarts[2]);
		assertEquals(5, ReaderScreen.pageStarts[1]);
	}

	private static int words(Object s) {
		return ((String) s).trim().split(" ").length;
	}

	@Test
	public void wrappingKeepsLinesInsideTheWidthAndBreaksAtSpacesAndNewlines() {
		Font f = Fonts.mediumFont;
		String text = "The keeper trimmed the lamp and wrote in his log.\nThe wind rose in the night";
		// Each trimmed line must fit in 100 pixels and end at a space or a full stop unless it is
		// last, and with spaces removed the lines join back to the text, so no word is lost.
		Vector v = Utils.wrapText(text, f, 100, " ");
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			String line = (String) v.elementAt(i);
			assertTrue(line, f.stringWidth(line.trim()) <= 100);
			assertTrue(line, i == v.size() - 1 || line.endsWith(" ") || line.endsWith("."));
			joined.append(line);
		}
		assertEquals(text.replace('\n', ' ').replaceAll(" ", ""), joined.toString().replaceAll(" ", ""));

		v = Utils.wrapTextKeepNewlines("short\nnext", f, 200, " ");
		assertEquals("short\n", v.elementAt(0));
		assertEquals("next", v.elementAt(1));
		// A 26-letter word with no space still breaks over several 60-pixel lines.
		v = Utils.wrapText("abcdefghijklmnopqrstuvwxyz", f, 60, " ");
		assertTrue(v.size() > 1);
	}

	@Test
	public void bookmarksAndLastChapterRoundTripThroughTheRecordStores() {
		// Starts the MIDlet so the record stores exist; the statics are kept and restored at the
		// end so JobsTest finds its saved state.
		Host.screen();
		int[][] saved = ReaderView.bookmarks;
		int last = ReaderView.lastPageId;
		ReaderView.bookmarks = new int[3][ReaderView.bookmarkSlots];
		ReaderView.bookmarks[1] = new int[] { 2, 1, 0, -1 };
		ReaderView v = new ReaderView("ch2", 1);
		// saveState(false) writes record 2, one bookmark slot per field from 1, and sets lastpos
		// to 2.
		v.saveState(false);
		PersistentStore janus = new PersistentStore("janus");
		assertEquals(3, janus.recordCount());
		assertEquals(2, janus.readRecordInt(2, 1));
		assertEquals(1, janus.readRecordInt(2, 2));
		assertEquals(-1, janus.readRecordInt(2, 4));
		assertEquals(2, new PersistentStore("lastpos").readHeaderInt(1));

		// Saving chapter 1 with an empty bookmark row leaves lastpos at 2.
		new ReaderView("ch1", 0).saveState(true);
		assertEquals(2, new PersistentStore("lastpos").readHeaderInt(1));

		ReaderView.bookmarks = new int[3][ReaderView.bookmarkSlots];
		// loadState refills every row; lastPageId is the header's 2 minus one.
		ReaderView.loadState();
		assertArrayEquals(new int[] { 2, 1, 0, -1 }, ReaderView.bookmarks[1]);
		assertArrayEquals(new int[4], ReaderView.bookmarks[0]);
		assertEquals(1, ReaderView.lastPageId);

		ReaderView.bookmarks = saved;
		v.saveState(true);
		ReaderView.lastPageId = last;
	}

	@Test
	public void replyXmlGivesStatusAndOneRowPerList() throws Exception {
		ListXmlHandler h = new ListXmlHandler();
		// Each List gives author, title and URL; a double space is collapsed, and a missing Author
		// or empty Url becomes "".
		Fetcher.parseXml("<Project-Response><Status>200</Status><Status-Description>OK</Status-Description>"
				+ "<List><Author>Ines  Harrow</Author><Title>The Salt Road</Title><Url>u1</Url></List>"
				+ "<List><Title>Late Light</Title><Url/></List></Project-Response>", h);
		assertEquals("200", h.status);
		assertEquals(2, h.results.size());
		assertArrayEquals(new String[] { "Ines Harrow", "The Salt Road", "u1" }, (String[]) h.results.elementAt(0));
		assertArrayEquals(new String[] { "", "Late Light", "" }, (String[]) h.results.elementAt(1));

		h = new ListXmlHandler();
		// A 400 reply carries no List, so results stays empty and only the description is kept.
		Fetcher.parseXml("<Project-Response><Status>400</Status><Status-Description>Not a Project-Request"
				+ "</Status-Description></Project-Response>", h);
		assertEquals("400", h.status);
		assertEquals("Not a Project-Request", Host.get(h, "statusDescription"));
		assertEquals(0, h.results.size());
	}

	@Test
	public void requestXmlNestsChildrenInOrder() {
		XmlElement e = new XmlElement("Project-Request");
		e.addChild("UserName", "Nell");
		e.addChild("Country", "");
		// Children appear in insertion order, and an empty value still gets both tags.
		assertEquals("<Project-Request><UserName>Nell</UserName><Country></Country></Project-Request>", e.toXmlString());
	}

	/**
	 * Level 1 is the 3 by 3 board; blankIndex is set to where the 0 is, since the moves start from
	 * it.
	 */
	private static PuzzleGame board(int[] tiles) {
		PuzzleGame p = new PuzzleGame(1);
		Host.set(p, "deadline", new Long(0));
		Host.set(p, "tiles", tiles);
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] == 0) Host.set(p, "blankIndex", new Integer(i));
		}
		return p;
	}

	private static void swipe(PuzzleGame p, int dx, int dy) {
		p.setTouchStart(160, 200);
		p.trackDrag(160 + dx, 200 + dy);
		p.handleRelease(160 + dx, 200 + dy);
	}

	private static void tap(PuzzleGame p, int x, int y) {
		p.setTouchStart(x, y);
		p.handleRelease(x, y);
	}

	private static int[] tiles(PuzzleGame p) {
		return (int[]) Host.get(p, "tiles");
	}

	private static boolean solved(PuzzleGame p) {
		return ((Boolean) Host.get(p, "solved")).booleanValue();
	}

	@Test
	public void puzzleMovesFollowSwipesAndTapsAndStopAtTheEdges() {
		PuzzleGame p = board(new int[] { 1, 2, 3, 4, 0, 5, 6, 7, 8 });
		// Left moves the tile right of the blank in (blank 4 to 5); at the right edge a second
		// left does nothing; down takes the tile above (5 to 2), then right (2 to 1) and up (1 to
		// 4).
		swipe(p, -60, 0);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 0, 6, 7, 8 }, tiles(p));
		swipe(p, -60, 0);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 0, 6, 7, 8 }, tiles(p));
		swipe(p, 0, 60);
		assertArrayEquals(new int[] { 1, 2, 0, 4, 5, 3, 6, 7, 8 }, tiles(p));
		swipe(p, 60, 0);
		swipe(p, 0, -60);
		assertArrayEquals(new int[] { 1, 5, 2, 4, 0, 3, 6, 7, 8 }, tiles(p));
		// a tap on the tile under the blank (row 2, column 1 of 80 px cells from 40, 40)
		tap(p, 160, 240);
		assertArrayEquals(new int[] { 1, 5, 2, 4, 7, 3, 6, 0, 8 }, tiles(p));
		// (60, 60) is cell 0, not next to the blank, so nothing moves.
		tap(p, 60, 60);
		assertArrayEquals(new int[] { 1, 5, 2, 4, 7, 3, 6, 0, 8 }, tiles(p));

		// While the deadline lies ahead, swipes are ignored.
		Host.set(p, "deadline", new Long(System.currentTimeMillis() + 5000));
		swipe(p, -60, 0);
		assertArrayEquals(new int[] { 1, 5, 2, 4, 7, 3, 6, 0, 8 }, tiles(p));
	}

	@Test
	public void lastMoveSolvesAndOnlyRetryStartsAgain() {
		PuzzleGame p = board(new int[] { 1, 2, 3, 4, 5, 6, 7, 0, 8 });
		// Before the board is solved, a tap at (40, 460) changes nothing; the last move fills the
		// blank with 9, and after that only this tap starts a new board with a deadline.
		tap(p, 40, 460);
		assertFalse(solved(p));
		assertEquals(0, tiles(p)[7]);
		swipe(p, -60, 0);
		assertTrue(solved(p));
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, tiles(p));
		swipe(p, 60, 0);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, tiles(p));
		tap(p, 40, 460);
		assertFalse(solved(p));
		assertTrue(((Long) Host.get(p, "deadline")).longValue() > 0);
	}

	@Test
	public void shuffledBoardsAreSolvable() {
		for (int level = 1; level <= 2; level++) {
			PuzzleGame p = new PuzzleGame(level);
			int columns = level == 1 ? 3 : 4;
			for (int n = 0; n < 300; n++) {
				Host.set(p, "deadline", new Long(System.currentTimeMillis() + 1000));
				// Each pass runs tick with the deadline ahead, then past it, and checks the board
				// left behind.
				p.tick();
				Host.set(p, "deadline", new Long(System.currentTimeMillis() - 1));
				p.tick();
				int[] t = tiles(p);
				// Counts pairs of non-blank tiles out of order; for 3 by 3, {1,2,3,4,5,6,8,7,0}
				// has one inversion, which is odd, so it would fail.
				int inversions = 0, blankRow = 0;
				for (int i = 0; i < t.length; i++) {
					if (t[i] == 0) blankRow = i / columns;
					for (int j = i + 1; j < t.length; j++) {
						if (t[i] > 0 && t[j] > 0 && t[i] > t[j]) inversions++;
					}
				}
				// solved has the blank last: odd widths need even inversions, even widths
				// inversions plus the blank's row odd
				int need = columns % 2 == 1 ? 0 : 1;
				int got = (columns % 2 == 1 ? inversions : inversions + blankRow) % 2;
				assertEquals(java.util.Arrays.toString(t), need, got);
			}
		}
	}
}
