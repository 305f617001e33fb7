/*
 * Runs the reader's non-reading screens from one integer, screenState: three timed splash logos, a
 * contents page that slides from a cover image to a scrollable chapter list, a bookmark list, a
 * paged list of other books, a feedback form and an exit prompt. The owning canvas calls update()
 * each tick, paint() to draw, and pressed, dragged and released for touch. The three touch
 * handlers share pressX/pressY, dragX/dragY and the dragged, draggedY and scrolling flags, so a
 * gesture must arrive as one press, any drags, then one release, which clears them. Choosing a
 * chapter, puzzle or bookmark hands control back by setting owner.readerView or owner.puzzleGame
 * and owner.state. Network work runs behind a popup whose action fires on the second paint after
 * showPopup, and form fields are edited in a TextBox whose commands return through commandAction.
 */
package iec.iecreader;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import org.xml.sax.SAXException;

/**
 * Implements CommandListener so that the feedback-form TextBox reports its OK and BACK commands to
 * commandAction.
 */
public final class ReaderScreen implements CommandListener {
	/**
	 * Builds the chapter table and cumulative page starts before the saved reader state is loaded,
	 * then loads the images; screenState starts at 0.
	 */
	ReaderScreen(ReaderCanvas c) {
		this.owner = c;
		screenWidth = ScreenSize.WIDTH;
		screenHeight = ScreenSize.HEIGHT;
		// Fills gridValues cell by cell with Utils.randomUpTo(0, 15), walking columns and rows
		// from the last index down.
		for (int i = gridCols - 1; i >= 0; i--) {
			for (int j = gridRows - 1; j >= 0; j--) {
				gridValues[j][i] = Utils.randomUpTo(0, 15);
			}
		}
		
		// Each parsed record is a pair: slot 0 holds the chapter title shown in the lists, and
		// slot 1 holds the asset name passed to readAsset and to ReaderView.
		contents = parseRecords(PersistentStore.readAsset("contents"));
		pageStarts = new int[contents.length];
		// The value returned is the last cumulative start, which is the page count of the whole
		// book.
		ReaderView.pageCount = computePageStarts();
		bookTitle = PersistentStore.readAsset("name");
		// One row per chapter with bookmarkSlots entries; throughout this class an entry greater
		// than 0 counts as a bookmark and holds a page number within its chapter.
		ReaderView.bookmarks = new int[contents.length][ReaderView.bookmarkSlots];
		ReaderView.loadState();
		loadImages();
		// Three body-font lines per row, the same stride that pressed and released divide by when
		// they turn a y coordinate into a row index.
		rowHeight = bodyFont.getHeight() * 3;
		screenState = 0;
	}

	/**
	 * Makes pageStarts cumulative: pageStarts[i] is the page total of chapters 0..i, so chapter i
	 * begins on page pageStarts[i-1] + 1. Chapters of 12, 18 and 9 pages give {12, 30, 39}, and
	 * the method returns 39. Each chapter's text is read and split again here only to count its
	 * pages.
	 */
	private int computePageStarts() {
		for (int i=0; i<contents.length; i++) {
			if (i == 0) {
				pageStarts[i] = ReaderView
						.splitText(PersistentStore
								.readAsset(contents[i][1])).size();
			} else {
				pageStarts[i] = pageStarts[i - 1]
						+ ReaderView.splitText(PersistentStore
								.readAsset(contents[i][1])).size();
			}
		}

		return pageStarts[pageStarts.length - 1];
	}

	/**
	 * Paints a white panel the width of the screen starting at x0 and borders it with tiled edge
	 * images, then draws the corners last so they cover the tile joins. The top and bottom edges
	 * are always drawn at y 0 and at screenHeight; the caller's colour is restored at the end.
	 */
	static void drawFrame(Graphics g, int x0,int y0, int backcolor) {				
		int c = g.getColor();
		g.setColor(0xFFFFFF);
		// The fill begins at x0 rather than 0, so the contents page can draw its frame partly off
		// the right edge while it slides in.
		g.fillRect(x0, 0, screenWidth, screenHeight);

		// top edge
		for (int i = x0; i < x0 + screenWidth; i += edgeTop.getWidth()) {
			g.drawImage(edgeTop, i, 0, 0);
		}
		// bottom edge
		for (int i = x0; i < x0 + screenWidth; i += edgeBottom.getWidth()) {
			g.drawImage(edgeBottom, i, 0 + screenHeight - edgeBottom.getHeight(), 0);
		}
		// left edge
		for (int i = 0; i < 0 + screenHeight; i += edgeLeft.getHeight()) {
			g.drawImage(edgeLeft, x0, i, 0);
		}
		// right edge
		for (int i = 0; i < 0 + screenHeight; i += edgeRight.getHeight()) {
			g.drawImage(edgeRight, x0 + screenWidth - edgeRight.getWidth(), i, 0);
		}

		// top left corner
		g.drawImage(cornerTopLeft, x0, 0, 0);
		// top right
		g.drawImage(cornerTopRight, x0 + screenWidth - cornerTopRight.getWidth(), 0, 0);
		// bottom left
		g.drawImage(cornerBottomLeft, x0, 0 + screenHeight - cornerBottomLeft.getHeight(), 0);
		// bottom right
		g.drawImage(cornerBottomRight, x0 + screenWidth - cornerBottomRight.getWidth(), 0 + screenHeight - cornerBottomRight.getHeight(), 0);
		g.setColor(c);
	}

	/**
	 * Loads every image this screen and its static users draw, most of them through
	 * Utils.loadScaledImage.
	 */
	private void loadImages() {		
		arrowIcon = Utils.loadScaledImage("/arrow.png");
		logoImage1 = Utils.loadScaledImage("/logo1.png");
		logoImage2 = Utils.loadScaledImage("/logo2.png");
		logoImage3 = Utils.loadScaledImage("/logo3.png");
		dogearIcon = Utils.loadScaledImage("/dogear.png");
		Utils.loadScaledImage("/softbar.png");
		barPickImage = Utils.loadScaledImage("/barpick.png");
		lockIcon = Utils.loadScaledImage("/lock.png");
		unlockIcon = Utils.loadScaledImage("/unlock.png");
		bookmarkIcon = Utils.loadScaledImage("/bookmark.png");
		settingIcon = Utils.loadScaledImage("/setting.png");
		setBackImage = Utils.loadScaledImage("/setback.png");
		// The toast background is not a separate file; it is the settings panel image turned 180
		// degrees with Sprite.TRANS_ROT180.
		toastBox = Image.createImage(setBackImage, 0, 0, setBackImage.getWidth(), setBackImage.getHeight(), Sprite.TRANS_ROT180);
		fontPanel = Utils.loadScaledImage("/setback.png");
		selectedMarker = Utils.loadScaledImage("/setpick.png");
		sizeButton = Utils.loadScaledImage("/setline.png");
		againIcon = Utils.loadScaledImage("/again.png");
		exitIcon = Utils.loadScaledImage("/exit.png");		
		barImage = Utils.loadScaledImage("/bar.png");
		lineImage = Utils.loadScaledImage("/line.png");
		coverImage = Utils.loadScaledImage("/cover.png");
		cornerTopLeft = Utils.loadScaledImage("/back1.png");
		cornerTopRight = Utils.loadScaledImage("/back2.png");
		cornerBottomLeft = Utils.loadScaledImage("/back3.png"); 
		cornerBottomRight = Utils.loadScaledImage("/back4.png"); 
		edgeTop = Utils.loadScaledImage("/back12.png");
		edgeLeft = Utils.loadScaledImage("/back13.png");
		edgeRight = Utils.loadScaledImage("/back24.png");
		edgeBottom = Utils.loadScaledImage("/back34.png");
		try {
			// The underbar is loaded unscaled with Image.createImage; on IOException the stack
			// trace is printed and underbarImage keeps whatever value it already had.
			underbarImage = Image.createImage("/underbar.png");
		} catch (final IOException e) {
			e.printStackTrace();
		}
		frameTopLeft = Utils.loadScaledImage("/1.png");
		frameTopRight = Utils.loadScaledImage("/2.png");
		frameBottomLeft = Utils.loadScaledImage("/3.png");
		frameBottomRight = Utils.loadScaledImage("/4.png");
		frameEdgeTop = Utils.loadScaledImage("/12.png");
		frameEdgeLeft = Utils.loadScaledImage("/13.png");
		frameEdgeRight = Utils.loadScaledImage("/24.png");
		frameEdgeBottom = Utils.loadScaledImage("/34.png");
		sendButtonImage = Utils.loadScaledImage("/b1.png");
		backButtonImage = Utils.loadScaledImage("/b2.png");		
		// toastLines is static, so the tip text is wrapped only the first time any instance loads,
		// at four fifths of the panel width so it fits inside the toast box.
		if (toastLines == null) {
			toastLines = Utils.wrapText(tipText, bodyFont, setBackImage.getWidth() * 4/5, " ");
		}		
	}

	/**
	 * Resets the clip before filling, so the white fill covers the whole screen even if an earlier
	 * draw left a smaller clip.
	 */
	static void clearScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the screen for the current screenState, then any popup on top; the popup step also
	 * starts that popup's network action, so paint changes state as well as drawing.
	 */
	final void paint(Graphics g) {
		switch (screenState) {
		// Splash logos: each is centred on a white screen, and update moves from 21 to 22 to 23 to
		// 24.
		case FIRST_LOGO: {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			final int sx = (screenWidth - logoImage1.getWidth()) / 2;
			final int sy = (screenHeight - logoImage1.getHeight()) / 2;
			g.drawImage(logoImage1, sx, sy, 0);
			break;
		}
		case 22: {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			final int sx = (screenWidth - logoImage2.getWidth()) / 2;
			final int sy = (screenHeight - logoImage2.getHeight()) / 2;
			g.drawImage(logoImage2, sx, sy, 0);
			break;
		}
		case 23: {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			final int sx = (screenWidth - logoImage3.getWidth()) / 2;
			final int sy = (screenHeight - logoImage3.getHeight()) / 2;
			g.drawImage(logoImage3, sx, sy, 0);
			break;
		}
		// Bookmark list. The x position adds screenWidth - slideOffset so that it lines up with
		// the contents list, which is fully shown when slideOffset equals screenWidth.
		case 26: {
			g.setClip(0, 0, screenWidth, screenHeight);
			drawFrame(g,0,0,0);
			final int listItemWidth = screenWidth - (sideMargin << 1);
			final int listHeadingHeight = bodyFont.getHeight() * 3;
			final int x = (screenWidth - listItemWidth) / 2 + screenWidth
					- slideOffset;
			int y = (topMargin + bottomMargin)/2;
			g.setFont(bodyFont);
			g.setColor(0);
			// line
			final int backlineY = y - listScrollY;
			// Shifts bind more loosely than +, so topMargin + bottomMargin >> 1 is half the sum of
			// both margins; the clip is the list band from that y down to screenHeight minus the
			// same amount.
			g.setClip(x, topMargin + bottomMargin>>1,
					listItemWidth, screenHeight
							- topMargin - bottomMargin);
			g.drawImage(lineImage, 0, backlineY, 0);
			final int arrowW = arrowIcon.getWidth() / 2;
			final int arrowH = arrowIcon.getHeight();
			final int arrowX = x + listItemWidth - arrowW;
			int arrowY = backlineY + (listHeadingHeight - arrowH) / 2;
			int textY = backlineY + bodyFont.getHeight() / 2;
			final int listTextWidth = listItemWidth - arrowW;
			int bookmarkNumber = 1;
			// Walks every chapter's slots in order, giving each positive entry one row numbered
			// from 1; released walks the same order to map a tapped row back to a chapter and
			// slot.
			for (int m = 0; m < ReaderView.bookmarks.length; m++) {
				for (int n = 0; n < ReaderView.bookmarks[m].length; n++) {
					int pageNum = ReaderView.bookmarks[m][n];
					if (pageNum > 0) {
						// Shrinks the arrow's clip where the row crosses the top or bottom of the
						// band, so an arrow never spills into the header or the underbar.
						if (arrowY < topMargin + bottomMargin >> 1) {
							g.setClip(arrowX, topMargin + bottomMargin >> 1,
									arrowW, arrowH - (topMargin + bottomMargin >> 1)
											+ arrowY);
						} else if (arrowY + arrowH > screenHeight- (topMargin + bottomMargin >> 1)) {
							g.setClip(arrowX, arrowY, arrowW,
									screenHeight-  (topMargin + bottomMargin>> 1) - arrowY);
						} else {
							g.setClip(arrowX, arrowY, arrowW, arrowH);
						}
						// The image starts arrowW left of the clip, so only the right half of
						// arrowIcon shows on each row.
						g.drawImage(arrowIcon, arrowX - arrowW, arrowY, 0);
						arrowY += rowHeight;
						// the text
						g.setClip(x, topMargin + bottomMargin>>1, listTextWidth
								+ arrowW, screenHeight - topMargin - bottomMargin);
						final String bookString = "Bookmark " + bookmarkNumber;
						drawFittedText(g, bookString, x, textY, listTextWidth);
						bookmarkNumber++;
						textY += bodyFont.getHeight();
						// The second line is the chapter title up to its first newline, plus the
						// book-wide page. With pageStarts {12, 30}, page 5 of the second chapter
						// shows as Page 17.
						String tocString = null;
						if (contents[m][0].indexOf("\n") > 0)
							tocString = contents[m][0].substring(0,
									contents[m][0].indexOf("\n"))
									+ " "
									+ "Page "
									+ (m > 0 ? (pageNum + pageStarts[m - 1])
											: pageNum);
						else
							tocString = contents[m][0]
									+ " "
									+ "Page "
									+ (m > 0 ? (pageNum + pageStarts[m - 1])
											: pageNum);
						drawFittedText(g, tocString, x, textY, listTextWidth);
						textY += bodyFont.getHeight();
						textY += bodyFont.getHeight() / 2;
						g.setColor(0);
						g.drawImage(lineImage, 0, textY, 0);
						textY += bodyFont.getHeight() / 2;
					}
				}
				// Stops once every counted bookmark is drawn or the text has passed the bottom of
				// the screen.
				if (textY > screenHeight || bookmarkNumber > bookmarkTotal) {
					break;
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			// The scroll bar shows only while a finger is down on the list (selectedRow is -1
			// after each release) and the rows are taller than the band; the thumb position is
			// listScrollY over the maximum scroll plus one.
			if (selectedRow >= 0) {
				if (bookmarkTotal * bodyFont.getHeight() * 3 > screenHeight
						- bottomMargin - topMargin) {
					drawScrollBar(screenWidth - sideMargin / 2,
							(float) listScrollY
									/ (bookmarkTotal
											* bodyFont.getHeight() * 3
											- screenHeight + topMargin
											+ bottomMargin + 1), g);
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			// The underbar and back arrow sit in the bottom strip; this clip shows the left half
			// of arrowIcon, and released tests the same bottom-left corner to go back.
			g.drawImage(underbarImage, 0, ScreenSize.HEIGHT - (topMargin + bottomMargin >> 1), 0);
			g.setColor(0xFFFFFF);
			final int reservedHeight = (topMargin + bottomMargin >> 1);
			final int backY = screenHeight - (arrowH + reservedHeight >> 1);
			final int backX = arrowIcon.getWidth() >> 1;
			g.setClip(backX, backY,arrowIcon.getWidth() >> 1, arrowIcon.getHeight());
			g.drawImage(arrowIcon, backX, backY, 0);
			break;
		}
		// Paged list of other books. It shares the bookmark list's layout and uses listScrollY for
		// scrolling.
		case 27: {
			g.setClip(0, 0, screenWidth, screenHeight);
			drawFrame(g,0,0,0);
			final int listItemWidth2 = screenWidth - (sideMargin << 1);
			final int listHeadingHeight2 = bodyFont.getHeight() * 3;
			final int x2 = (screenWidth - listItemWidth2) / 2 + screenWidth
					- slideOffset;
			int y2 = (topMargin + bottomMargin)/2;
			g.setFont(bodyFont);
			g.setColor(0);
			int itemStart = 0;
			int itemEnd = 0;
			bookCount = books.length;
			// Pages are 1-based. itemEnd is the exclusive end of this page, capped at the list
			// length; with 23 books, page 3 gives itemEnd 23.
			itemEnd = currentPage * booksPerPage;
			if (itemEnd > books.length) {
				itemEnd = books.length;
			}
			// On the last page the start is itemEnd minus the books left over, otherwise itemEnd
			// minus a full page: for 23 books, page 3 gives 23 - 3 = 20 and page 2 gives 20 - 10 =
			// 10.
			itemStart = itemEnd - (currentPage * booksPerPage >= bookCount ? bookCount - (currentPage - 1) * booksPerPage : booksPerPage);
			final String lblStr = itemEnd + " / " + bookCount + " Books";
			// The heading above the band reads as the count shown so far over the total, e.g. 20 /
			// 23 Books on page 2.
			g.drawString(lblStr, (screenWidth - bodyFont.stringWidth(lblStr)) / 2, y2 - (y2 + bodyFont.getHeight()) / 2, 0);
			// This instance's row count: the books on this page plus one action row, which
			// released recognises as row rowCount - 1.
			rowCount = itemEnd - itemStart + 1;
			// line
			final int backlineY2 = y2 - listScrollY;
			g.setClip(x2, topMargin + bottomMargin>>1,
					listItemWidth2, screenHeight
							- topMargin - bottomMargin);
			g.drawImage(lineImage, 0, backlineY2, 0);
			final int arrowW2 = arrowIcon.getWidth() / 2;
			final int arrowH2 = arrowIcon.getHeight();
			final int arrowX2 = x2 + listItemWidth2 - arrowW2;
			int arrowY2 = backlineY2 + (listHeadingHeight2 - arrowH2) / 2;
			int textY2 = backlineY2 + bodyFont.getHeight() / 2;
			final int listTextWidth2 = listItemWidth2 - arrowW2;
			// Only rows with at least two fields are drawn: slot 0 in subFont and slot 1 in
			// bodyFont beneath it.
			for (int m = itemStart; m < books.length && m < itemEnd; m++) {
				if (books[m].length > 1) {
					if (arrowY2 < topMargin + bottomMargin >> 1) {
						g.setClip(arrowX2, topMargin + bottomMargin >> 1,
								arrowW2, arrowH2 - (topMargin + bottomMargin >> 1)
										+ arrowY2);
					} else if (arrowY2 + arrowH2 > screenHeight- (topMargin + bottomMargin >> 1)) {
						g.setClip(arrowX2, arrowY2, arrowW2,
								screenHeight-  (topMargin + bottomMargin >> 1) - arrowY2);
					} else {
						g.setClip(arrowX2, arrowY2, arrowW2, arrowH2);
					}
					g.drawImage(arrowIcon, arrowX2 - arrowW2, arrowY2, 0);
					arrowY2 += rowHeight;
					// the text
					g.setClip(x2, topMargin + bottomMargin>>1, listTextWidth2
							+ arrowW2, screenHeight - topMargin - bottomMargin);
					g.setFont(this.subFont);
					drawFittedText(g, books[m][0], x2, textY2, listTextWidth2);
					g.setFont(bodyFont);
					textY2 += bodyFont.getHeight();
					drawFittedText(g, books[m][1], x2, textY2, listTextWidth2);
					textY2 += bodyFont.getHeight();
					textY2 += bodyFont.getHeight() / 2;
					g.setColor(0);
					g.drawImage(lineImage, 0, textY2, 0);
					textY2 += bodyFont.getHeight() / 2;
				}
				if (textY2 > screenHeight) {
					break;
				}
				// After the last book on the page, one action row is added, the row released
				// treats as rowCount - 1.
				if (m == itemEnd - 1) {
					// With hasOnlineList the action row offers a new list from the network;
					// otherwise it shows prev and next, centred in the left and right halves, each
					// only when that page exists.
					if (hasOnlineList) {
						g.setClip(x2, topMargin, listTextWidth2
								+ arrowW2, screenHeight - topMargin - bottomMargin);
						final String top = "Go online for new list";
						g.drawString(top, x2, textY2 + bodyFont.getHeight() / 2, 0);
						textY2 += bodyFont.getHeight() / 2;
						textY2 += bodyFont.getHeight();
						textY2 += bodyFont.getHeight();
						g.drawImage(lineImage, 0, textY2, 0);
					} else {
						// prev next page
						g.setClip(x2, topMargin, listTextWidth2
								+ arrowW2, screenHeight - topMargin - bottomMargin);
						int labelY = textY2 + bodyFont.getHeight() / 2;
						if (currentPage > 1)
							g.drawString("prev", x2 + (listTextWidth2 / 2 - bodyFont.stringWidth("prev")) / 2,
									labelY, 0);
						if (itemEnd < bookCount)
							g.drawString("next", x2 + (listTextWidth2*3/2 - bodyFont.stringWidth("next")) / 2,
									labelY, 0);
						textY2 += bodyFont.getHeight() / 2;
						textY2 += bodyFont.getHeight();
						textY2 += bodyFont.getHeight();
						g.drawImage(lineImage, 0, textY2, 0);
						textY2 += bodyFont.getHeight() / 2;
					}
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if (selectedRow >= 0) {
				if (rowCount *bodyFont.getHeight() * 3 > screenHeight
						- bottomMargin - topMargin) {
					drawScrollBar(screenWidth - sideMargin / 2,
							(float) listScrollY
									/ (rowCount
											* bodyFont.getHeight() * 3
											- screenHeight + topMargin
											+ bottomMargin + 1), g);
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(underbarImage, 0, ScreenSize.HEIGHT - (topMargin + bottomMargin >> 1), 0);
			g.setColor(0xFFFFFF);
			final int reservedHeight2 = (topMargin + bottomMargin >> 1);
			final int backY2 = screenHeight - (arrowH2 + reservedHeight2 >> 1);
			final int backX2 = arrowIcon.getWidth() >> 1;
			g.setClip(backX2, backY2, arrowIcon.getWidth() >> 1, arrowIcon.getHeight());
			g.drawImage(arrowIcon, backX2, backY2, 0);
			break;
		}
		// Feedback form: a title, three single-line fields for name, email and phone, a scrolling
		// feedback area, two hint lines and a Send/Back button strip.
		case 28: {
			g.setFont(Fonts.largeFontAlt);
			g.setColor(0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawFrame(g,0,0,0);
			int th = Fonts.largeFontAlt.getHeight();
			int tw = Fonts.largeFontAlt.stringWidth(formTitle);
			int ty = th / 2;
			int tx = (screenWidth - tw) / 2;
			g.drawString(formTitle, tx, ty, 0);

			int fy = ty + th * 3 / 2;
			g.setFont(Fonts.mediumFont);

			// boxHeight, twice the corner image height, is the row pitch of the form; each input
			// box is four fifths of it, which leaves a gap between boxes.
			int boxHeight = frameTopLeft.getHeight() * 2;
			int labelProgressY = fy + (boxHeight - Fonts.mediumFont.getHeight()) / 2;
			int i = boxHeight / 4;
			g.drawString(nameLabel, i, labelProgressY, 0);
			labelProgressY += boxHeight;
			g.drawString(emailLabel, i, labelProgressY, 0);
			labelProgressY += boxHeight;
			g.drawString(phoneLabel, i, labelProgressY, 0);
			labelProgressY += boxHeight;
			g.drawString(feedbackLabel, i, labelProgressY, 0);

			int ix = Fonts.mediumFont.stringWidth(phoneLabel) + i;
			// Steps back up three rows from the last label so that the first box lines up with the
			// name label, vertically centred on it.
			int by = labelProgressY - boxHeight * 3 - (boxHeight * 4/5 - Fonts.mediumFont.getHeight()) / 2;
			int bx = ix + i;
			int bw = screenWidth - bx - boxHeight / 4;

			g.setClip(bx, by, bw, boxHeight * 4/5);
			// Stores the field column for released: fieldHeight spans three pitches, so a tap can
			// be mapped to box 0, 1 or 2 by its y.
			fieldX = bx;
			fieldY = by;
			fieldWidth = bw;
			fieldHeight = boxHeight * 3;
			drawBox(g, bx, by, bw, boxHeight * 4 / 5);
			// 1
			g.setClip(bx + boxHeight / 4, by + (boxHeight * 4/5 - Fonts.mediumFont.getHeight()) / 2, bw - boxHeight / 2, boxHeight);
			g.drawString(nameValue, bx + boxHeight / 4, by + (boxHeight * 4/5 - Fonts.mediumFont.getHeight()) / 2, 0);
			// email
			by += boxHeight;
			g.setClip(bx, by, bw, boxHeight * 4 / 5);
			drawBox(g, bx, by, bw, boxHeight * 4 / 5);
			g.setClip(bx + boxHeight / 4, by + (boxHeight * 4 / 5 - Fonts.mediumFont.getHeight()) / 2, bw - boxHeight / 2, boxHeight);
			g.drawString(emailValue, bx + boxHeight / 4, by + (boxHeight * 4/5- Fonts.mediumFont.getHeight()) / 2, 0);
			// phone
			by += boxHeight;
			g.setClip(bx, by, bw, boxHeight * 4 / 5);
			drawBox(g, bx, by, bw, boxHeight * 4 / 5);
			g.setClip(bx + boxHeight / 4, by + (boxHeight * 4 / 5 - Fonts.mediumFont.getHeight()) / 2, bw - boxHeight / 2, boxHeight);
			g.drawString(phoneValue, bx + boxHeight / 4, by + (boxHeight * 4/5 - Fonts.mediumFont.getHeight()) / 2, 0);
			// feedback
			by += (boxHeight << 1) - boxHeight / 4;
			g.setClip(i, by, screenWidth - boxHeight / 2,
					screenHeight - sendButtonImage.getHeight() * 3 / 2 - by - boxHeight);
			// The feedback area runs down to one pitch above the button strip, which is one and a
			// half button heights tall.
			drawScrollText(g, i, by, screenWidth - boxHeight / 2,
					screenHeight - sendButtonImage.getHeight() * 3 / 2 - by - boxHeight, feedbackValue);

			// hint
			int hintWidth = Fonts.smallFont.stringWidth(sendHint);
			ty = by + (screenHeight - sendButtonImage.getHeight() * 3/ 2 - by - boxHeight);
			tx = (screenWidth - hintWidth) / 2;

			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawString(sendHint, tx, ty, 0);

			hintWidth = Fonts.smallFont.stringWidth(sendHint2);
			ty += Fonts.smallFont.getHeight();
			tx = (screenWidth - hintWidth) / 2;

			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawString(sendHint2, tx, ty, 0);
			
			ty += boxHeight / 4;
			th = sendButtonImage.getHeight();
			int buttonWidth = sendButtonImage.getWidth();
			
			// This puts ty at screenHeight minus one and a half button heights, the top of the
			// strip that released hit-tests.
			ty += (screenHeight - th * 3 / 2 - ty);
			g.setClip(0, ty, screenWidth, th * 3 / 2);
			ty += th / 4;
			// Send sits at a third of the space left by two buttons, and Back half a screen to its
			// right; released splits the strip at the screen's middle, left for Send and right for
			// Back.
			tx = (screenWidth - (buttonWidth << 1)) / 3;
			g.drawImage(sendButtonImage, tx, ty, 0);
			g.drawString("Send", tx + (buttonWidth - Fonts.mediumFont.stringWidth("Send")) / 2, ty + (th - Fonts.mediumFont.getHeight()) / 2, 0);
			tx += screenWidth / 2;
			g.drawImage(backButtonImage, tx, ty, 0);
			g.drawString("Back", tx + (buttonWidth - Fonts.mediumFont.stringWidth("Back")) / 2, ty + (th - Fonts.mediumFont.getHeight()) / 2, 0);
			break;
		}
		// States 5 and 24 share the contents page; 5 adds the exit prompt on top.
		case 5:
		case 24: {
			int xpos = (screenWidth - coverImage.getWidth()) / 2;
			int ypos = (screenHeight - coverImage.getHeight()) / 2;			
			// The cover moves left as slideOffset grows while the list starts at screenWidth -
			// slideOffset: at 0 only the cover shows, and at screenWidth the list fills the
			// screen.
			g.drawImage(coverImage, xpos - slideOffset, ypos, 0);
			final int listItemWidth3 = screenWidth - (sideMargin << 1);
			final int listHeadingHeight3 = bodyFont.getHeight() * 3;
			final int x3 = (screenWidth - listItemWidth3) / 2 + screenWidth
					- slideOffset;
			int y3 = topMargin;
			g.setClip(screenWidth - slideOffset, 0, screenWidth, screenHeight);
			drawFrame(g,screenWidth - slideOffset,0,0);
			g.setFont(bodyFont);
			g.setColor(0);
			// line
			final int backlineY3 = y3 - listScroll;
			g.setClip(x3, topMargin, listItemWidth3, screenHeight
					- topMargin - bottomMargin);
			g.drawImage(lineImage, 0, backlineY3, 0);
			final int arrowW3 = arrowIcon.getWidth() / 2;
			final int arrowH3 = arrowIcon.getHeight();
			final int arrowX3 = x3 + listItemWidth3 - arrowW3;
			int arrowY3 = backlineY3 + (listHeadingHeight3 - arrowH3) / 2;
			int textY3 = backlineY3 + bodyFont.getHeight() / 2;
			final int listTextWidth3 = listItemWidth3 - arrowW3;
			// The list, title, bookmark icon and toast are drawn only once the slide has begun.
			if (slideOffset > 0) {
				for (int m = 0; m < contents.length; m++) {
					// Each title is wrapped to the screen width. A one-line title gets half a line
					// of padding above and below; a longer one shows its first line in subFont
					// with the chapter's first page, and its second line below.
					final Vector rowLines = Utils.wrapText(
							contents[m][0], bodyFont, screenWidth, " ");
					if (arrowY3 < topMargin) {
						g.setClip(arrowX3, topMargin, arrowW3, arrowH3
								- topMargin + arrowY3);
					} else if (arrowY3 + arrowH3 > screenHeight
							- bottomMargin) {
						g.setClip(arrowX3, arrowY3, arrowW3, screenHeight
								- bottomMargin - arrowY3);
					} else {
						g.setClip(arrowX3, arrowY3, arrowW3, arrowH3);
					}
					g.drawImage(arrowIcon, arrowX3 - arrowW3, arrowY3, 0);
					arrowY3 += rowHeight;
					// the text
					g.setClip(x3, topMargin, listTextWidth3
							+ arrowW3, screenHeight - topMargin - bottomMargin);
					if (rowLines.size() == 1) {
						textY3 += bodyFont.getHeight() / 2;
						final String tocString = (String) rowLines.elementAt(0);
						drawFittedText(g, tocString, x3, textY3,listTextWidth3);
						textY3 += bodyFont.getHeight() / 2;						
					} else if (rowLines.size() > 0) {
						g.setFont(subFont);
						// The page shown is where the chapter starts: with pageStarts {12, 30},
						// the second chapter reads Page 13.
						final String tocString = (String) rowLines.elementAt(0) + " - " + "Page " + (m > 0 ? pageStarts[m - 1] + 1 : 1);
						drawFittedText(g, tocString, x3, textY3,listTextWidth3);
						textY3 += bodyFont.getHeight();
						g.setFont(bodyFont);
					}
					if (rowLines.size() > 1) {
						final String tocString = (String) rowLines.elementAt(1);
						drawFittedText(g, tocString, x3, textY3,listTextWidth3);
					}
					textY3 += bodyFont.getHeight();
					textY3 += bodyFont.getHeight() / 2;
					g.setColor(0);
					g.drawImage(lineImage, 0, textY3, 0);
					textY3 += bodyFont.getHeight() / 2;
					if (textY3 > screenHeight) {
						break;
					}					
					// After the last chapter come five fixed rows; their order must match
					// released, which maps rows contents.length to contents.length + 4 to these
					// items in this order.
					if (m == contents.length - 1) {
						g.setClip(x3, topMargin, listTextWidth3
								+ arrowW3, screenHeight - topMargin - bottomMargin);
						g.drawString("Author's Puzzle", x3, textY3
								+ bodyFont.getHeight() / 2, 0);
						textY3 += bodyFont.getHeight() / 2;
						textY3 += bodyFont.getHeight();
						textY3 += bodyFont.getHeight();
						g.drawImage(lineImage, 0, textY3, 0);
						textY3 += bodyFont.getHeight() / 2;
						
						g.setClip(x3, topMargin, listTextWidth3
								+ arrowW3, screenHeight - topMargin - bottomMargin);
						g.drawString("Gallery Art Puzzle", x3, textY3
									+ bodyFont.getHeight() / 2, 0);
						textY3 += bodyFont.getHeight() / 2;
						textY3 += bodyFont.getHeight();
						textY3 += bodyFont.getHeight();
						g.drawImage(lineImage, 0, textY3, 0);
						textY3 += bodyFont.getHeight() / 2;
							
						g.setClip(x3, topMargin, listTextWidth3
								+ arrowW3, screenHeight - topMargin - bottomMargin);
						g.drawString("Other Books", x3, textY3
									+ bodyFont.getHeight() / 2, 0);
						textY3 += bodyFont.getHeight() / 2;
						textY3 += bodyFont.getHeight();
						textY3 += bodyFont.getHeight();
						g.drawImage(lineImage, 0, textY3, 0);
						textY3 += bodyFont.getHeight() / 2;
							
						g.setClip(x3, topMargin, listTextWidth3
								+ arrowW3, screenHeight - topMargin - bottomMargin);
						g.drawString("Feedback", x3, textY3
									+ bodyFont.getHeight() / 2, 0);
						textY3 += bodyFont.getHeight() / 2;
						textY3 += bodyFont.getHeight();
						textY3 += bodyFont.getHeight();
						g.drawImage(lineImage, 0, textY3, 0);
						textY3 += bodyFont.getHeight() / 2;
							
						g.setClip(x3, topMargin, listTextWidth3
								+ arrowW3, screenHeight - topMargin - bottomMargin);
						g.drawString("Exit", x3, textY3
									+ bodyFont.getHeight() / 2, 0);
						textY3 += bodyFont.getHeight() >> 1;
						textY3 += bodyFont.getHeight();
						textY3 += bodyFont.getHeight();
						g.drawImage(lineImage, 0, textY3, 0);						
					}					
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				// The bar shows only during a vertical scroll; the extra 5 counts the fixed rows
				// after the chapters.
				if (scrolling) {
					if ((contents.length + 5)* bodyFont.getHeight() * 3 > screenHeight
					 		- bottomMargin - topMargin) {
						drawScrollBar(screenWidth - sideMargin / 2,
								(float) listScroll
										/ ((contents.length + 5)
												* bodyFont.getHeight() * 3
												- screenHeight + topMargin
												+ bottomMargin + 1), g);
					}
				}
								
				// The bookmark icon is inset from the top-right corner by the same margin on both
				// sides; released opens the bookmark list from a topMargin-square there.
				int smx = (topMargin - bookmarkIcon.getHeight()) / 2;
				int smy = (topMargin - bookmarkIcon.getHeight()) / 2;
				int sx2 = screenWidth - smx - bookmarkIcon.getWidth() + screenWidth - slideOffset;
				g.drawImage(bookmarkIcon, sx2, smy, 0);
				int tx2 = sideMargin + screenWidth - slideOffset;
				int ty = ( (topMargin - bodyFont.getHeight()) / 2);
				// title
				int maxw = ScreenSize.WIDTH - sideMargin - (topMargin - bookmarkIcon.getHeight()) - bookmarkIcon.getWidth();
				g.setClip(tx2, ty - bodyFont.getHeight() / 2, maxw, bodyFont.getHeight() * 3);
				
				// A newline after the first character splits the title into two lines; anything
				// after a second newline is dropped.
				if (bookTitle.indexOf("\n") < bookTitle.length() && bookTitle.indexOf("\n") > 0) {
					String[] titleLines = new String[2];
					titleLines[0] = bookTitle.substring(0, bookTitle.indexOf("\n"));
					titleLines[1] = bookTitle.substring(bookTitle.indexOf("\n") + 1);

					if (titleLines[1].indexOf("\n") >= 0)
						titleLines[1] = titleLines[1].substring(0, titleLines[1].indexOf("\n"));
					
					// Marquee: titleOffset grows by 3 per update. Below 0 it is clamped so the
					// title holds at its start, above the overflow it holds at its end, and past
					// overflow + scrollGap it restarts at -scrollGap. With 100 px of overflow and
					// a gap of 300, ticks 0 to 99 hold, 100 to 133 scroll, and the title then
					// holds until it restarts.
					int titleScroll = titleOffset;
					int titleWidth = bodyFont.stringWidth(titleLines[0]);
					if (bodyFont.stringWidth(titleLines[1]) > titleWidth)
						titleWidth = bodyFont.stringWidth(titleLines[1]);
					if (titleScroll > titleWidth - maxw + scrollGap)
						titleScroll = titleOffset = -scrollGap;
					if (titleScroll > titleWidth - maxw)
						titleScroll = titleWidth - maxw;
					if (titleScroll < 0)
						titleScroll = 0;

					if (titleLines.length > 1) {
						// Each line scrolls only while its own overflow covers the current offset,
						// so a line that fits is never moved.
						if (bodyFont.stringWidth(titleLines[0]) - maxw >= titleScroll) {
							g.drawString(titleLines[0], tx2 - titleScroll, ty - bodyFont.getHeight() / 2, 0);
						} else {
							g.drawString(titleLines[0], tx2, ty - bodyFont.getHeight() / 2, 0);
						}
						
						if (bodyFont.stringWidth(titleLines[1]) - maxw >= titleScroll) {
							g.drawString(titleLines[1], tx2 - titleScroll, ty + bodyFont.getHeight() / 2 + 3, 0);
						} else if (bodyFont.stringWidth(titleLines[1]) - maxw < titleScroll &&bodyFont.stringWidth(titleLines[1]) - maxw > 0 && titleScroll > 0) {
							tx2 -= bodyFont.stringWidth(titleLines[1]) - maxw;
							g.drawString(titleLines[1], tx2, ty + bodyFont.getHeight() / 2 + 3, 0);
						} else {
							g.drawString(titleLines[1], tx2, ty + bodyFont.getHeight() / 2 + 3, 0);
						}
					} else {
						if (bodyFont.stringWidth(bookTitle) - maxw >= titleScroll) {
							g.drawString(bookTitle, tx2 - titleScroll, ty, 0);
						} else {
							g.drawString(bookTitle, tx2, ty, 0);
						}
					}
				} else {
					int titleScroll = titleOffset;
					int titleWidth = bodyFont.stringWidth(bookTitle);
					if (titleScroll > titleWidth - maxw + scrollGap)
						titleScroll = titleOffset = -scrollGap;
					if (titleScroll < 0)
						titleScroll = 0;
						
					if (titleScroll > titleWidth - maxw)
						titleScroll = titleWidth - maxw;
					if (bodyFont.stringWidth(bookTitle) - maxw >= titleScroll) {
						g.drawString(bookTitle, tx2 - titleScroll, ty, 0);
					} else {
						g.drawString(bookTitle, tx2, ty, 0);
					}
				}
				// toast
				tx2 = toastBox.getWidth();
				// The toast sits three quarters of the way across the free width, just below the
				// bookmark icon.
				tx2 = (ScreenSize.WIDTH - tx2) * 3 / 4;
				int ty2 = (topMargin + bookmarkIcon.getHeight()) / 2;
				// The toast stays for 3000 ms after toastUntil is set; after that, toastUntil is
				// set back to 0 so that released stops treating the next tap as a dismissal.
				if (toastUntil > System.currentTimeMillis() - 3000) {
					g.setClip(tx2, ty2, toastBox.getWidth(), toastBox.getHeight());
					g.drawImage(toastBox, tx2, ty2, 0);
					// The lines are spaced evenly: the box height is split into one more gap than
					// there are lines.
					int p = toastBox.getHeight() / (toastLines.size() + 1);
					ty2 += p - bodyFont.getHeight() / 2;
					g.setColor(0xFFFFFF);
					for (int j = 0; j < toastLines.size(); j++) {
						String s = (String) toastLines.elementAt(j);
						g.drawString(s, tx2 + (toastBox.getWidth() - bodyFont.stringWidth(s)) / 2, ty2, 0);
						ty2 += p;
					}
				} else {
					toastUntil = 0;
				}
			}
			// exit confirmation over the contents page
			if (screenState == 5) {
				// The prompt panel is centred, with Yes under the left part and No under the
				// right; released answers by which half of the panel is tapped.
				int w = setBackImage.getWidth();
				int h = setBackImage.getHeight();
				int dx = (screenWidth - w) / 2;
				int dy = (screenHeight - h) / 2;
				g.setClip(dx, dy, w, h);
				g.drawImage(setBackImage, dx, dy, 0);
				g.setFont(Fonts.largeFontAlt);
				g.setColor(255, 255, 255);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setFont(bodyFont);
				String question = "Exit now?";
				int qx = (ScreenSize.WIDTH - w) / 2 + (w - bodyFont.stringWidth(question)) / 2;
				int qy = dy + (h / 3 - bodyFont.getHeight() / 2);
				g.drawString(question, qx, qy, 0);
				int answerY = qy + (Fonts.largeFontAlt.getHeight() << 1);
				g.drawString("Yes", qx - Fonts.largeFontAlt.stringWidth("Yes"), answerY, 0);
				g.drawString("No",
						(ScreenSize.WIDTH - w) / 2 + (w - bodyFont.stringWidth(question)) / 2 + (Fonts.largeFontAlt.stringWidth("Yes") << 1)
						+ Fonts.largeFontAlt.stringWidth("Ye"), answerY, 0);
			}
			break;
		}
		
		default:
			break;
		}
		// Popup types: 1 and 2 show Loading..., 3 shows Fail! and 4 shows Feedback sent!. The
		// panel is centred and clipped to its own bounds.
		if (popupType > 0) {
			int textY = 0;
			if (popupType == 3) {
				int w = setBackImage.getWidth();
				int h = setBackImage.getHeight();
				int tx = (ScreenSize.WIDTH - w) / 2;
				int ty = (ScreenSize.HEIGHT - h) / 2;
				g.setClip(tx, ty, w, h);
				g.drawImage(setBackImage, tx, ty, 0);
				h = h * 300 / 328;
				g.setFont(bodyFont);
				textY = ty + (h - bodyFont.getHeight()) / 2;
				tx += (w - bodyFont.stringWidth("Fail!")) / 2;

				g.setColor(0xFFFFFF);
				g.drawString("Fail!", tx, textY, 0);
			} else if (popupType == 4) {
				int w = setBackImage.getWidth();
				int h = setBackImage.getHeight();
				int tx = (ScreenSize.WIDTH - w) / 2;
				int ty = (ScreenSize.HEIGHT - h) / 2;
				g.setClip(tx, ty, w, h);
				g.drawImage(setBackImage, tx, ty, 0);
				h = h * 300 / 328;
				g.setFont(bodyFont);
				textY = ty + (h - bodyFont.getHeight()) / 2;
				tx += (w - bodyFont.stringWidth("Feedback sent!")) / 2;

				g.setColor(0xFFFFFF);
				g.drawString("Feedback sent!", tx, textY, 0);
			} else {
				int w = setBackImage.getWidth();
				int h = setBackImage.getHeight();
				int tx = (ScreenSize.WIDTH - w) / 2;
				int ty = (ScreenSize.HEIGHT - h) / 2;
				g.setClip(tx, ty, w, h);
				g.drawImage(setBackImage, tx, ty, 0);
				h = h * 300 / 328;
				g.setFont(bodyFont);
				textY = ty + (h - bodyFont.getHeight()) / 2;
				tx += (w - bodyFont.stringWidth("Loading...")) / 2;

				g.setColor(0xFFFFFF);
				g.drawString("Loading...", tx, textY, 0);
			}
			// the popup is shown once before its action runs
			if (!drawn) {
				// The first paint only sets drawn, so that the Loading... panel reaches the screen
				// before the blocking work below begins.
				drawn = true;
			} else {
				// actionDone makes the action run once per showPopup. Type 1 posts the form
				// synchronously inside this paint; type 2 starts a LoaderThread carrying a
				// PollTask and a Fetcher.
				if (!actionDone) {
					if (popupType == 1) {
						// The request element holds the four form values under these child names,
						// plus an empty Country.
						XmlElement feedback = new XmlElement("Project-Request");
						feedback.addChild("UserName", nameValue);
						feedback.addChild("HPNumber", phoneValue);
						feedback.addChild("FeedBack", feedbackValue);
						feedback.addChild("Email", emailValue);
						feedback.addChild("Country", "");
						sendFeedback(feedback);
					} else if (popupType == 2) {
						LoaderThread loader = new LoaderThread(new PollTask(this));
						loader.setLoader(new Fetcher(this));
						loader.start();
					}
					actionDone = true;
				}
			}
		}
	}

	/**
	 * Draws the feedback area as a framed box and stores its bounds in boxX..boxHeight for the
	 * touch handlers. It draws only as many wrapped lines as fit, shifted up by formScroll.
	 */
	private void drawScrollText(Graphics g, int x, int y, int w, int h, String str) {
		drawBox(g, x, y, w, h);
		boxX = x;
		boxY = y;
		boxWidth = w;
		boxHeight = h;
		int lineHeight = Fonts.mediumFont.getHeight();
		g.setClip(x + lineHeight / 2, y + lineHeight / 2, w - lineHeight, h - lineHeight);
		// With h 100 and a line height of 20, this gives 4 lines spaced 80 / 3 = 26 px apart, the
		// first 13 px below the top.
		int lines = (h - lineHeight) / lineHeight;
		Vector v = Utils.wrapText(str, Fonts.mediumFont, w - lineHeight, " ");
		int spacing = (h - lineHeight) / (lines - 1);
		int top = y + (lineHeight / 2 + (spacing - lineHeight) / 2);
		// formScroll is clamped here, at paint time, to at most lines * spacing - h + lineHeight
		// (24 in the example) and at least 0, so dragged can push it past either end.
		if (formScroll > lines * spacing - h + lineHeight)
			formScroll = lines * spacing - h + lineHeight;
		if (formScroll < 0)
			formScroll = 0;
		for (int i = 0; i < lines && i < v.size(); i++) {
			g.drawString((String) v.elementAt(i), x + lineHeight / 2, top + i * spacing - formScroll, 0);
		}
	}

	/**
	 * Draws the same kind of frame as drawFrame, using the form's smaller frame images around any
	 * rectangle, after a white fill; the caller's colour is kept.
	 */
	private void drawBox(Graphics g, int x, int y, int w, int h) {
		int c = g.getColor();
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(c);

		// edges
		for (int i = x; i < x + w; i += frameEdgeTop.getWidth()) {
			g.drawImage(frameEdgeTop,i,y, 0);
		}
		for (int i = x; i < x + w; i += frameEdgeBottom.getWidth()) {
			g.drawImage(frameEdgeBottom,i,y + h - frameEdgeBottom.getHeight(), 0);
		}
		for (int i = y; i < y + h; i += frameEdgeLeft.getHeight()) {
			g.drawImage(frameEdgeLeft,x,i, 0);
		}
		for (int i = y; i < y + h; i += frameEdgeRight.getHeight()) {
			g.drawImage(frameEdgeRight,x + w - frameEdgeRight.getWidth(),i, 0);
		}
		// corners
		g.drawImage(frameTopLeft, x, y, 0);
		// top right
		g.drawImage(frameTopRight, x + w - frameTopRight.getWidth(), y, 0);
		// bottom left
		g.drawImage(frameBottomLeft, x, y + h - frameBottomLeft.getHeight(),0);
		// bottom right
		g.drawImage(frameBottomRight, x + w - frameBottomRight.getWidth(), y + h - frameBottomRight.getHeight(), 0);
	}

	/**
	 * Draws the track centred vertically at column xg, then centres the thumb at the fraction i of
	 * the track height: with a 200 px track, i = 0.5 puts the thumb at the track's middle.
	 */
	static void drawScrollBar(int xg, float i, Graphics g) {
		int imgY = (ScreenSize.HEIGHT - barImage.getHeight()) / 2;
		g.drawImage(barImage, xg - barImage.getWidth() / 2, imgY, 0);
		g.drawImage(barPickImage, xg - barPickImage.getWidth() / 2, (int)(imgY + (i * barImage.getHeight())) - barPickImage.getHeight() / 2, 0);
	}

	/**
	 * Drops trailing words and adds an ellipsis until the text fits: "Part One Begins" becomes
	 * "Part One..." and then "Part...". A text with no space left is drawn even if too wide.
	 * Widths are measured with bodyFont, whatever font g holds.
	 */
	private static void drawFittedText(Graphics g, String str, int x, int y, int width) {
		while (bodyFont.stringWidth(str) > width) {
			if (str.indexOf(" ") < 0)
				break;
			str = str.substring(0, str.lastIndexOf(' '));

			str = str + "...";
		}
		g.drawString(str, x, y, 0);
	}

	/**
	 * Scales the margins and the marquee gap from a 320 px reference width: at 240 px wide, side
	 * 22, top 63, bottom 11 and scrollGap 225. It also switches bodyFont to Fonts.largeFont.
	 */
	static void layoutForScreen() {
		sideMargin = (30 * ScreenSize.WIDTH / 320);
		topMargin = (85 * ScreenSize.WIDTH / 320);
		bottomMargin = (15 * ScreenSize.WIDTH / 320);
		bodyFont = Fonts.largeFont;
		screenWidth = ScreenSize.WIDTH;
		screenHeight = ScreenSize.HEIGHT;
		scrollGap = 300 * ScreenSize.WIDTH / 320;
	}

	/**
	 * Splits the contents asset on the two-character record and field separators. It returns null
	 * unless both appear. A record without a field separator keeps an array of two null slots; one
	 * with more fields gets a longer array.
	 */
	private String[][] parseRecords(String text) {
		String[][] arr = null;
		String fieldSeparator = "\\@";
		String recordSeparator = "\\e";
		if (text.indexOf(fieldSeparator) < 0 || text.indexOf(recordSeparator) < 0)
			return arr;
		String[] records = splitString(text, recordSeparator);

		arr = new String[records.length][2];
		for (int i = 0; i < records.length; i++) {
			// Drops leading lines while the first or second character is a newline, which also
			// removes a carriage return before the newline.
			while (records[i].length() > 1 && (records[i].charAt(0) == '\n' || records[i].charAt(1) == '\n')) {
				records[i] = records[i].substring(records[i].indexOf('\n') + 1, records[i].length());	
			}
			if (records[i].indexOf(fieldSeparator) >= 0)
				arr[i] = splitString(records[i], fieldSeparator);
		}
		return arr;
	}

	/**
	 * Splits on a literal substring without regular expressions. Consecutive separators give empty
	 * strings, but a trailing separator adds no empty last element: "a|b|" split on "|" gives
	 * ["a", "b"].
	 */
	private static String[] splitString(String s, String r) {
		Vector v = new Vector();
		int n = 0;
		String s2 = s;
		while ((n = s2.indexOf(r)) != -1) {
			v.addElement(s2.substring(0, n));
			if (s2.length() > n + r.length()) {
				s2 = s2.substring(n + r.length(), s2.length());
			} else {
				s2 = "";
			}
		}
		if (s2.length() > 0)
			v.addElement(s2);
		String[] a = new String[v.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = (String) v.elementAt(i);
		}
		return a;
	}

	/**
	 * Advances the animations once per tick, according to screenState.
	 */
	final void update() {
		switch (screenState) {
		case 0:
			// State 0 lets flingOffset decay by flingFriction each tick toward zero, clamping at
			// zero rather than overshooting.
			if (flingOffset > 0) {
				flingOffset -= flingFriction;
				if (flingOffset < 0) {
					flingOffset = 0;
					return;
				}
			} else if (flingOffset < 0) {
				flingOffset += flingFriction;
				if (flingOffset > 0) {
					flingOffset = 0;
					return;
				}
			}
			return;
		case 20:
			screenState = 0;
			return;
		case FIRST_LOGO:
		case 22:
		case 23:
			// Each logo holds the calling thread for 1200 ms before moving on to the next state.
			Utils.sleep(1200L);
			switch (screenState) {
			case FIRST_LOGO:
				screenState++;
				return;
			case 22:
				screenState++;
				return;
			case 23:
				screenState++;
				// On leaving the last logo, if the chapter in lastPageId has its first slot set,
				// the reader reopens that chapter at once; slideOffset is set to the full width so
				// that coming back shows the chapter list, not the cover.
				if(ReaderView.lastPageId >= 0) {
					System.out.println("LastID=" + ReaderView.lastPageId);
					if(ReaderView.bookmarks[ReaderView.lastPageId][0] > 0) {
						this.owner.readerView= new ReaderView(this.contents[ReaderView.lastPageId][1], ReaderView.lastPageId);
				        this.owner.state = 1;
				        slideOffset = ScreenSize.WIDTH;
					}
				}
				return;
			}
			return;
		case 24:
			// Direction 1 slides back toward the cover at a tenth of the width per tick; direction
			// 2 slides toward the list at a twentieth and resets the marquee so the title holds
			// before scrolling.
			if (slideDirection == 1) {
				if (slideOffset > 0) {
					slideOffset -= screenWidth / 10;
					if (slideOffset <= 0) {
						slideOffset = 0;
						slideDirection = 0;
					}
				}
			} else if (slideDirection == 2) {
				titleOffset = -scrollGap;
				if (slideOffset < screenWidth) {
					slideOffset += screenWidth / 20;
					if (slideOffset >= screenWidth) {
						slideOffset = screenWidth;
						slideDirection = 0;
					}
				}
			}
			titleOffset += 3;
			return;
		}
	}

	/**
	 * A pointer press has occurred at the specified coordinates.
	 */
	public final void pressed(int x, int y) {
		// The Fail! and Feedback sent! popups are modal: presses and drags are ignored until a
		// release dismisses them.
		if (popupType == 3 || popupType == 4) {
			return;
		}
		pressX = x;
		pressY = y;
		// hitRow is recorded only when the list fully covers the screen; released opens a row only
		// if the finger is lifted on that same row.
		if (screenState == 24 && slideOffset == screenWidth) {
			int width = screenWidth - (sideMargin << 1);
			int height = screenHeight - topMargin - bottomMargin;
			int xx = sideMargin;
			int yy = topMargin;
			if (pressX > xx && pressX < xx + width && pressY > yy
					&& pressY < yy + height) {
				hitRow = (pressY + listScroll - topMargin)
						/ (bodyFont.getHeight() * 3);
			}
		} else if (screenState == 26 || screenState == 27) {
			int width = screenWidth - (sideMargin << 1);
			int height = screenHeight - topMargin - bottomMargin;
			int xx = sideMargin;
			int yy = topMargin + bottomMargin >> 1;
			if (pressX > xx && pressX < xx + width && pressY > yy
					&& pressY < yy + height) {
				// Same mapping for the bookmark and book lists, whose band starts half the margin
				// sum from the top.
				selectedRow = (pressY + listScrollY
						- (topMargin + bottomMargin >> 1))
						/ (bodyFont.getHeight() * 3);
			}
		}
		// Each press starts a fresh gesture: no horizontal drag, no vertical drag, no scroll.
		dragged = false;
		draggedY = false;
		scrolling = false;
	}

	/**
	 * The pointer has been dragged to the specified coordinates.
	 */
	public final void dragged(int x, int y) {
		if (popupType == 3 || popupType == 4)
			return;		
		// dragX/dragY are -1 after a release, so the first drag is measured from the press point.
		if (dragX < 0 || dragY < 0) {
			dragX = pressX;
			dragY = pressY;
		}
		// On the form, a vertical move of more than 10 px that lands inside the feedback box
		// counts as a drag, so the text can scroll before the general threshold is reached.
		if (!dragged && Math.abs(y - pressY) > 10) {
			if (screenState == 28) {
				if (x > boxX && x < boxX + boxWidth && y > boxY && y < boxY + boxHeight) {
					dragged = true; 
					dragX = x;
					dragY = y;
				}
			}
		}
		if (!dragged) {			
			// The general thresholds are a fifteenth of the screen width on each axis, about 21 px
			// on a 320 px screen.
			if (Math.abs(x - pressX) > screenWidth / 15) {
				dragged = true;
			}
		}
		if (!draggedY) {
			if (Math.abs(y - pressY) > screenWidth / 15) {
				draggedY = true;
			}
		}
		if (screenState == 24) {
			// A horizontal drag moves the cover/list slide with the finger, clamped to
			// 0..screenWidth, unless vertical scrolling has already begun.
			if (dragged && !scrolling) {
				slideOffset -= x - dragX;
				if (slideOffset < 0)
					slideOffset = 0;
				if (slideOffset > screenWidth)
					slideOffset = screenWidth;
			}
			if (draggedY && slideOffset == screenWidth) {
				// The list scrolls only if the chapter rows plus the five fixed rows are taller
				// than the band; the same expression is the maximum listScroll.
				if ((contents.length + 5)*bodyFont.getHeight() * 3 - screenHeight + topMargin + bottomMargin + lineImage.getHeight() > 0) {
					scrolling = true;
					int barX = ScreenSize.WIDTH - (sideMargin << 1);
					int barW = barImage.getHeight();
					int barY = (ScreenSize.HEIGHT - barW) / 2;
					int barH = barW;
					barW = sideMargin << 1;
					// A finger in the column of width 2 * sideMargin at the right edge jumps the
					// list: the offset is the finger's y from the top of the track, scaled by the
					// maximum scroll over the track height.
					if (x > barX && x < barX + barW && y > 0
							&& y < ScreenSize.HEIGHT) {
						listScroll = (((y - barY) * ((contents.length + 5)*bodyFont.getHeight() * 3
								- screenHeight + topMargin + bottomMargin + lineImage.getHeight()) / barH));
						if (listScroll > (contents.length + 5)*bodyFont.getHeight() * 3 - screenHeight + topMargin + bottomMargin + lineImage.getHeight())
							listScroll = (contents.length + 5)*bodyFont.getHeight() * 3 - screenHeight  + topMargin + bottomMargin + lineImage.getHeight();
						if (listScroll < 0)
							listScroll = 0;
					} else {
						// Otherwise the content follows the finger by the distance moved since the
						// last call, clamped to 0..maximum.
						listScroll += -(y - dragY);
						if (listScroll > (contents.length + 5)*bodyFont.getHeight() * 3 - screenHeight  + topMargin + bottomMargin + lineImage.getHeight())
							listScroll = (contents.length + 5)*bodyFont.getHeight() * 3 - screenHeight  + topMargin + bottomMargin + lineImage.getHeight();
						if (listScroll < 0)
							listScroll = 0;
					}							
				}
			}
			
		} else if (screenState == 26) {
			if (draggedY) {
				scrolling = true;
				listScrollY += -(y - dragY);
				if (listScrollY > bookmarkTotal
						* bodyFont.getHeight() * 3 - screenHeight
						+ topMargin + bottomMargin + 1)
					listScrollY = bookmarkTotal * bodyFont.getHeight() * 3 - screenHeight
							+ topMargin + bottomMargin + 1;
				if (listScrollY < 0)
					listScrollY = 0;
			}
		} else if (screenState == 27) {
			if (draggedY) {
				scrolling = true;
				listScrollY += -(y - dragY);
				if (listScrollY > rowCount
						* bodyFont.getHeight() * 3 - screenHeight
						+ topMargin + bottomMargin + lineImage.getHeight())
					listScrollY = rowCount * bodyFont.getHeight()* 3 - screenHeight
							+ topMargin + bottomMargin + lineImage.getHeight();
				if (listScrollY < 0)
					listScrollY = 0;
			}
		} else if (screenState == 28) {
			if (dragged) {
				if (pressX > boxX && pressX < boxX + boxWidth && pressY > boxY && pressY < boxY + boxHeight) {
					// Only a drag that began inside the feedback box scrolls it; drawScrollText
					// clamps the value at the next paint.
					formScroll += -(y - dragY);
					dragY = y;
					dragX = x;
				}
			}
		}
		// Keeping the last point means each call applies only the movement since the previous one.
		dragX = x;
		dragY = y;
	}

	/**
	 * The pointer has been released at the specified coordinates.
	 */
	public final void released(int x, int y) {
		// A release first dismisses a result popup: after Feedback sent! it also returns to the
		// contents page.
		if (popupType == 4) {
			popupType = -1;
			screenState = 24;
			return;
		}
		if (popupType == 3) {
			popupType = -1;
			return;
		}
		// A horizontal swipe sets where update slides: to the right goes back to the cover (1), to
		// the left to the list (2).
		if (dragged && !scrolling) {
			if (screenState == 24) {
				if (x > pressX) {
					slideDirection = 1;
				} else {
					slideDirection = 2;
				}
			}
		}
		// Everything below handles plain taps only, with no drag on either axis.
		if (!dragged && !draggedY) {
			if (screenState == 24) {
				// While a toast is up, the tap only dismisses it.
				if (toastUntil > 0L) {
					toastUntil = 0;
				} else {
					int width = screenWidth - (sideMargin << 1);
					int height = screenHeight - topMargin - bottomMargin;
					int xx = sideMargin;
					int yy = topMargin;
					if (x > xx && x < xx + width && y > yy && y < yy + height) {
						// Row from y: with a 20 px font (60 px rows), topMargin 85 and listScroll
						// 0, a release at y 200 gives (200 - 85) / 60 = row 1, the second chapter.
						int row = (y + listScroll - topMargin)
								/ (bodyFont.getHeight() * 3);
						if (hitRow == row) {
							if (row >= 0 && row < contents.length) {
				                this.owner.readerView= new ReaderView(this.contents[hitRow][1], hitRow);
				                this.owner.state = 1;
							} else if (row == contents.length) {
			                    this.owner.puzzleGame =  new PuzzleGame(1);
			                    this.owner.state = 2;
							} else if (row == contents.length + 1) {
			                    this.owner.puzzleGame =  new PuzzleGame(2);
			                    this.owner.state = 2;
							} else if (row == contents.length + 2) {
								listScrollY = 0;
								screenState = 27;
							} else if (row == contents.length + 3) {
								screenState = 28;
							} else if (row == contents.length + 4) {
								screenState = 5;
							}														
						}
					}
					// The bookmark corner counts positive slots in every chapter; with none it
					// shows the tip toast instead of an empty list.
					if (slideOffset == screenWidth) {
						int w = topMargin;
						int h = topMargin;
						xx = screenWidth - w;
						yy = 0;
						if (x > xx && x < xx + w && y > yy && y < yy + h) {
							int n = 0;
							for (int i = 0; i < ReaderView.bookmarks.length; i++) {
								for (int j = 0; j < ReaderView.bookmarks[i].length; j++) {
									if (ReaderView.bookmarks[i][j] > 0)
										n++;
								}
							}
							bookmarkTotal = n;
							if (n > 0) {
								listScrollY = 0;
								screenState = 26;
							} else {
								toastUntil = System.currentTimeMillis();
							}
						}
					}
				}
			} else if (screenState == 26) {
				int width = screenWidth - (sideMargin << 1);
				int height = screenHeight - topMargin - bottomMargin;
				int xx = sideMargin;
				int yy = topMargin + bottomMargin >> 1;
				if (x > xx && x < xx + width && y > yy && y < yy + height) {
					int row = (y + listScrollY - (topMargin + bottomMargin >> 1))
							/ (bodyFont.getHeight() * 3);
					// Counts positive slots in the same order as paint; the slot whose count
					// reaches row + 1 is opened, and both loops stop once screenState is 24.
					if (selectedRow == row) {
						int w = 0;
						for (int i = 0; i < ReaderView.bookmarks.length; i++) {
							for (int j = 0; j < ReaderView.bookmarks[i].length; j++) {
								if (ReaderView.bookmarks[i][j] > 0)
									w++;
								if (row == w - 1) {
					                this.owner.readerView= new ReaderView(this.contents[i][1], i);
					                // The chapter's ReaderView is created first, and openBookmark
					                // then jumps to the page in slot j.
					                this.owner.readerView.openBookmark(j);
									screenState = 24;
									this.owner.state = 1;
									break;
								}
							}
							if (screenState == 24)
								break;
						}
					}
				}
				// The back arrow's hit area is the bottom-left corner, one arrow wide and half the
				// margin sum tall.
				xx = 0;
				int w = arrowIcon.getWidth();
				int h = (topMargin + bottomMargin >> 1);
				yy = screenHeight - h;
				if (x > xx && x < xx + w && y > yy && y < yy + h) {
					screenState = 24;
				}
			} else if (screenState == 27) {
				int width = screenWidth - (sideMargin << 1);
				int height = screenHeight - topMargin - bottomMargin;
				int xx = sideMargin;
				int yy = topMargin + bottomMargin >> 1;
				if (x > xx && x < xx + width && y > yy && y < yy + height) {
					int row = (y + listScrollY - (topMargin + bottomMargin >> 1))
							/ (bodyFont.getHeight() * 3);
					if (selectedRow == row) {
						if (selectedRow == rowCount - 1) {// last
							if (hasOnlineList) {
								showPopup(2);
							} else {
								// Without the online list, the action row pages forward from the
								// right half and back from the left half, each only where that
								// page exists, and scrolls back to the top.
								if ((currentPage * booksPerPage < bookCount) && x > ScreenSize.WIDTH / 2) {
									currentPage++;
									listScrollY = 0;
								} else if (currentPage > 1 && x < ScreenSize.WIDTH / 2) {
									currentPage--;
									listScrollY = 0;
								}
							}
						} else {
							// A row on the page maps to a global book index: row 3 on page 2 gives
							// 3 + 10 = 13.
							int bkIndex = selectedRow + (currentPage - 1)
									* booksPerPage;
							if (bkIndex < books.length && bkIndex >= 0) {
								String url = books[bkIndex][2];
								try {
									// The book's URL in slot 2 goes to the MIDlet's
									// platformRequest, which asks the device to handle it;
									// ConnectionNotFoundException is only printed.
									janusApp.instance.platformRequest(url);
								} catch (final ConnectionNotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				xx = 0;
				int w = arrowIcon.getWidth() * 3 / 2;
				int h = (topMargin + bottomMargin >> 1);
				yy = screenHeight - h;
				if (x > xx && x < xx + w && y > yy && y < yy + h) {
					screenState = 24;
				}
			} else if (screenState == 28) {
				int w = screenWidth;
				int h = sendButtonImage.getHeight() * 3 / 2;
				int xx = 0;
				int yy = screenHeight - h;
				// In the bottom strip the right half returns to the contents page and the left
				// half shows popup 1, which sends the form.
				if (x > xx && x < xx + w && y > yy && y < yy + h) {
					if (x > screenWidth / 2) {
						screenState = 24;
					} else {
						showPopup(1);
					}
				}
				xx = fieldX;
				yy = fieldY;
				h = fieldHeight;
				w = fieldWidth;
				if (x > xx && x < xx + w && y > yy && y < yy + h) {
					// fieldHeight spans three pitches, so with boxHeight 40 (fieldHeight 120) a
					// tap 50 px below fieldY gives 50 * 3 / 120 = 1, the email field.
					int box = (y - yy) * 3 / h;
					openTextBox(box);
				}				
				xx = boxX;
				yy = boxY;
				h = boxHeight;
				w = boxWidth;
				if (x > xx && x < xx + w && y > yy && y < yy + h) {
					int box = 3;
					openTextBox(box);
				}
			} else if (screenState == 5) {
				int w = setBackImage.getWidth();
				int h = setBackImage.getHeight();
				int tx = (screenWidth - w) / 2;
				int ty = (screenHeight - h) / 2;
				// Left half of the prompt panel quits the MIDlet through notifyDestroyed; right
				// half returns to the contents page.
				if (x > tx && x < tx + w / 2 && y > ty && y < ty + h) {
					janusApp.instance.notifyDestroyed();
				}
				if (x > tx + w / 2 && x < tx + w && y > ty && y < ty + h) {
					screenState = 24;
				}
			}
		}
		// Clears the shared gesture state; dragged relies on the -1 values to seed its first delta
		// from the next press.
		pressX = -1;
		pressY = -1;
		dragX = -1;
		dragY = -1;
		hitRow = -1;
		selectedRow = -1;
		scrolling = false;
	}

	/**
	 * Posts the form as XML and parses the reply into a ListXmlHandler. It succeeds only on a
	 * non-empty reply whose status is 200, ignoring case. Any exception empties the result, which
	 * counts as failure.
	 */
	private boolean sendFeedback(XmlElement text) {
		boolean ok = false;
		String uri = "http://books.example/project/reader/add_info.html";
		ListXmlHandler xml = new ListXmlHandler();
		String result = "";
    	try {
    		result = Fetcher.httpPost(uri, text.toXmlString());
    		Fetcher.parseXml(result, xml);
    	} catch (Exception e) {
    		result = "";
    		e.printStackTrace();
    	}

    	System.out.println(result);
    	
    	if (result.length() > 0) {
    		if (xml.status.equalsIgnoreCase("200")) {
    			ok = true;
    		}
    	}

    	// On success the popup becomes Feedback sent! and the screen returns to the contents page;
    	// otherwise it becomes Fail!.
    	if (ok) {
    		popupType = 4;

    		screenState = 24;
    	} else {
    		popupType = 3; //fail    		
    	}
		
		return ok;
	}
	
	/**
	 * Fetches the book list with GET and parses it; it succeeds only when the parsed status is
	 * exactly 200, which clears the popup, and any other outcome shows Fail!.
	 */
	final boolean fetchBookList() {
		boolean ok = false;
		ListXmlHandler xml = null;
		String result = "";
    	result = Fetcher.httpGet(listUrl);
		if (result.length() > 0) {
    		xml = new ListXmlHandler();
    		try {
				Fetcher.parseXml(result, xml);
			} catch (SAXException e) {
				e.printStackTrace();
			}
    		// feedParser is replaced by the new handler even when parsing threw, so it can hold a
    		// partly filled result.
    		feedParser = xml;
    		if (xml.status.length() > 0) {
                if (xml.status.equals("200")) {
                	ok = true;
                }
        	}
    	}
		if (ok) {
    		popupType = -1;
    	} else {
    		popupType = 3; //fail    		
    	}
		
		return ok;
	}

	/**
	 * A request is ignored while a popup is active; otherwise it arms the two-paint sequence in
	 * paint by clearing drawn and actionDone.
	 */
	private void showPopup(int type) {
		if (popupType > 0) {
			return;
		}
		drawn = false;
		actionDone = false;
		popupType = type;
	}

	/**
	 * Opens a full-screen TextBox for field 0 to 3 (name, email, phone, feedback) with up to 300
	 * characters; phone uses the PHONENUMBER constraint. editField tells commandAction where to
	 * store the text.
	 */
	private void openTextBox(int field) {
		if (field >= 0 && field < 4) {
			editField = field;
			switch (field) {
				case 0:
					textBox = new TextBox(nameLabel, nameValue, 300, TextField.ANY);
					textBox.setCommandListener(this);
					textBox.addCommand(okCommand);
					textBox.addCommand(backCommand);
					break;
				case 1:
					textBox = new TextBox(emailLabel, emailValue, 300, TextField.ANY);
					textBox.setCommandListener(this);
					textBox.addCommand(okCommand);
					textBox.addCommand(backCommand);
					break;
				case 2:
					textBox = new TextBox(phoneLabel, phoneValue, 300, TextField.PHONENUMBER);
					textBox.setCommandListener(this);
					textBox.addCommand(okCommand);
					textBox.addCommand(backCommand);
					break;
				case 3:
					textBox = new TextBox(feedbackLabel, feedbackValue, 300, TextField.ANY);
					textBox.setCommandListener(this);
					textBox.addCommand(okCommand);
					textBox.addCommand(backCommand);
					break;
				default:
					break;
			}
			janusApp.instance.display.setCurrent(textBox);
		}
	}

	/**
	 * Removes both commands and puts the canvas back on the display.
	 */
	private void closeTextBox() {
		textBox.removeCommand(okCommand);
		textBox.removeCommand(backCommand);
		janusApp.instance.display.setCurrent(janusApp.instance.canvas);
	}
	
	// vars

	private static int screenWidth = ScreenSize.WIDTH;
	private static int screenHeight = ScreenSize.HEIGHT;

	/**
	 * Starts as Fonts.largeFontAlt and becomes Fonts.largeFont once layoutForScreen runs; every
	 * list row height and hit test is three of its lines.
	 */
	static Font bodyFont = Fonts.largeFontAlt;
	private Font subFont = Fonts.smallFont;
	/**
	 * Cumulative page totals per chapter, from computePageStarts.
	 */
	static int[] pageStarts;
	private static Image cornerTopLeft;
	private static Image cornerTopRight;
	private static Image cornerBottomLeft;
	private static Image cornerBottomRight;
	private static Image edgeTop;
	private static Image edgeLeft;
	private static Image edgeRight;
	private static Image edgeBottom;
	private String bookTitle = "";
	/**
	 * The pause, in marquee pixels, that the title holds before and after scrolling;
	 * layoutForScreen scales it with the screen width.
	 */
	private static int scrollGap = 300;
	/**
	 * Starts at minus the gap so that the title holds still before it first scrolls.
	 */
	private int titleOffset = -scrollGap;
	
	/**
	 * 0 and 20 run the fling decay, 21 to 23 are the logos, 24 is the contents page, 5 is the exit
	 * prompt, 26 the bookmark list, 27 the book list and 28 the feedback form.
	 */
	int screenState;
	static final int FIRST_LOGO = 21;
	
	private int gridCols = Fonts.gridColumns;
	private int gridRows = Fonts.gridRows;
	private int[][] gridValues = new int[gridRows][gridCols];
	/**
	 * A signed offset that update moves toward zero by flingFriction each tick.
	 */
	private int flingOffset = 0;
	private int flingFriction = 4;
	private ReaderCanvas owner;

	static Image arrowIcon;
	private Image logoImage1;
	private Image logoImage2;
	private Image logoImage3;
	static Image dogearIcon;
	static Image barImage;
	private static Image barPickImage;
	static Image lockIcon;
	static Image unlockIcon;
	static Image settingIcon;
	static Image bookmarkIcon;
	static Image setBackImage;
	static Image toastBox;
	static Image fontPanel;
	static Image selectedMarker;
	static Image sizeButton;
	static Image puzzleImage;
	static Image againIcon;
	static Image exitIcon;
	private static Image coverImage;
	static Image underbarImage;
	static Image lineImage;
	
	// feedback form
	
	private String formTitle = "Feedback Form";
	private String nameLabel = "Name:";
	private String emailLabel = "Email:";
	private String phoneLabel = "Phone:";
	private String feedbackLabel = "Your feedback:";
	private String nameValue = "";
	private String emailValue = "";
	private String phoneValue = "";
	private String feedbackValue = "";
	private String sendHint = "Click \"Send\" to go online";
	private String sendHint2 = "to submit your feedback.";
	
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int fieldX;
	private int fieldY;
	private int fieldWidth;
	private int fieldHeight;
	/**
	 * Vertical scroll of the feedback text in pixels; dragged changes it and drawScrollText clamps
	 * it.
	 */
	private int formScroll = 0;
	private Image frameTopLeft;
	private Image frameTopRight;
	private Image frameBottomLeft;
	private Image frameBottomRight;
	private Image frameEdgeTop;
	private Image frameEdgeLeft;
	private Image frameEdgeRight;
	private Image frameEdgeBottom;
	private Image sendButtonImage;
	private Image backButtonImage;
	
	/**
	 * Rows in the book list on the current page, including the action row; paint sets it, and
	 * dragged and released read it.
	 */
	private int rowCount = 0;
	
	/**
	 * When true, the book list's last row offers the online list instead of prev/next paging.
	 */
	static boolean hasOnlineList = true;
	private int bookCount = 0;
	private int booksPerPage = 10;
	private int currentPage = 1;
	/**
	 * Each row is author, title and a download URL: slots 0 and 1 are drawn in the list, and slot
	 * 2 is opened when the row is tapped.
	 */
	String[][] books = new String[][] {
			{"Mara Lind", "Cherish It", "http://books.example/project/books/reader_CherishIt_a_en_1_0_0.jad"}, 
			{"Tove Ander", "Book Of Fate", "http://books.example/project/books/reader_BookOfFate_a_en_1_0_0.jad"},
			{"Rui Osk", "Canine Messiah", "http://books.example/project/books/reader_CaninegMessiah_a_en_1_0_0.jad"},
			{"Pell Varo", "Aliens Vs Human", "http://books.example/project/books/reader_AliensVsHuman_a_en_1_0_0.jad"}
	};
	
	/**
	 * Row pressed in the bookmark or book list, or -1 between gestures; a release opens a row only
	 * if it matches.
	 */
	private int selectedRow = 0;
	/**
	 * Number of positive bookmark slots, counted when the bookmark list is opened.
	 */
	private int bookmarkTotal = 0;
	private int listScrollY = 0;
	
	/**
	 * Time the toast was raised, in milliseconds; 0 means no toast.
	 */
	static long toastUntil = 0;
	private String tipText = "Tap top right hand corner of page to bookmark. Page shall dogear.";
	static Vector toastLines;

	private int reservedSize = (ScreenSize.WIDTH<<1)/3;
	
	private int listScroll = 0;
	/**
	 * How far the cover has slid away, from 0 (cover only) to screenWidth (list only).
	 */
	private int slideOffset = 0;
	/**
	 * Row pressed on the contents list, or -1 between gestures.
	 */
	private int hitRow = -1;
	private int rowHeight = 0;
	String[][] contents;	
	/**
	 * Defaults used until layoutForScreen scales the margins to the screen.
	 */
	private static int topMargin = 50;
	private static int bottomMargin = 50;
	private static int sideMargin = 30;
	private int pressX = -1;
	private int pressY = -1;
	private int dragX = -1;
	private int dragY = -1;
	private boolean dragged = false;
	private boolean draggedY = false;
	private boolean scrolling = false;
	/**
	 * 0 means no slide, 1 slide back to the cover, 2 slide on to the list.
	 */
	private int slideDirection = 0;
	
	ListXmlHandler feedParser = new ListXmlHandler();
	private String listUrl = "http://books.example/project/reader/jlist.html";	
	private boolean drawn = false;
	private boolean actionDone = false;
	/**
	 * -1 or 0 means no popup; 1 sends feedback, 2 loads the list, 3 failed and 4 sent.
	 */
	private int popupType = -1;
	private TextBox textBox;
	private Command okCommand = new Command("OK", Command.ITEM, 1);
	private Command backCommand = new Command("BACK", Command.BACK, 2);
	private int editField = -1;
	
	/**
	 * OK stores the TextBox text in the field chosen in openTextBox; BACK keeps the old value.
	 * Both return to the canvas.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			switch (editField) {
				case 0: nameValue = textBox.getString(); break;
				case 1: emailValue = textBox.getString(); break;
				case 2: phoneValue = textBox.getString(); break;
				case 3: feedbackValue = textBox.getString(); break;
			}
		}
		closeTextBox();
	}
	
}
