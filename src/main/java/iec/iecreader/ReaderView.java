package iec.iecreader;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pages through the parts of the current content page, keeping the wrapped previous, current and
 * next parts ready so a swipe can slide between them without rewrapping.
 */
public final class ReaderView {


	//CONSTS
	private static int maxChunkWords=300;  //number of words collected into one block when a page has no page break codes
	static int bookmarkSlots=4;          //number of bookmarks per page

	//PER PAGE DATA
	private String pageName ="";
	/**
	 * Index into janusApp.instance.canvas.readerScreen.contents, whose column 1 holds the asset name read
	 * for each page.
	 */
	int pageIndex;
	private float scrollFraction=0.0F; //scroll position as a fraction, kept while the font dialog or bookmark list is shown

	//LAYOUT DATA
	private static int maxChannel =255;
	private static int marginSide =30; //left and right margins for text
	private static int marginTop =40; //top margin for text
	private static int marginBottom=40; //bottom margin for text
	private static int textWidth=ScreenSize.WIDTH-(marginSide<<1); //usable width inside margins
	private static int textAreaHeight =ScreenSize.HEIGHT-marginTop-marginBottom; //usable height inside margins

	//FONTS AND LINE HEIGHTS
	private static int lineHeight=20; //height of the current font
	private static int maxFontHeight=35; //height of the largest font
	private static int minFontHeight=13; //height of the smallest font
	private static int lineSpacing = 40; // line height including spacing	
	private static Font textFont = Fonts.largeFont; //currently selected font
	private static int fontSizeIndex=0; //1=small, 2=medium, 3=large, 0=not selected yet

	//TEXT BUFFERS
	//Vector of strings for current and surrounding pages, the current ones are viewed, 
	//prev and next are loaded and ready for simple/fast transition when swiping left/right
	//the prevLines, curLines and nextLines contain the unwrapped lines, just read directly from text files
	private Vector prevLines =new Vector();
	private Vector curLines =new Vector();
	private Vector nextLines =new Vector();
	private int viewMode=0; //0=normal text reading, 1=font adjustment mode, 2=bookmark list

	//TIP RELATED STUFF
	private boolean showTip=true; //tip splash logic
	private String tipText="Gestures - pinch/spread fingers across screen to change font size; tap once on screen to call up bottom function bar."; //tip message
	private Vector imageCaptionLines; //wrapped tip message, ready to display
	private Image backImage; //image to accompany the tip message

	//BOOMARK STUFF
	private boolean pageBookmarked=false; //bookmark indicator
	/**
	 * Rows are indexed by pageIndex and hold bookmarkSlots part numbers. A value below 1 is an
	 * empty slot. The add and remove code keeps filled slots packed at the front, newest first.
	 */
	static int bookmarks[][]; //array of saved bookmark slots per page

	//PRESISTENCE FILES REFS
	private static PersistentStore bookmarkStore; //file to save bookmars
	private static PersistentStore positionStore; //file to save the last read page
	private static PersistentStore fontStore; //file to save the last used font 

	//last read page, loaded from the store
	static int lastPageId=-1;

	//BOTTOM SLIDER STUFF
	private int slideOffset=0; //sliding panel offset for display
	/**
	 * Bar fully shown when slideOffset equals this, and hidden at 0.
	 */
	private static int barOffset=marginTop; //bar offset for buttons: from top of screen
	private long hideBarUntil=0; //time before which the bottom panel should be displayed, slide out after this
	private boolean barVisible=false;
	int scrollDelta=0;//delta for page contents when scrolling
	private int scrollStep= ScreenSize.WIDTH /15;//delta for page contents when scrolling per step

	static int pageCount=0; //total number of pages
	/**
	 * -1 means no move is waiting. 0 stands for the last part of the previous page and lineCount+1
	 * for the first part of the next page; animate() resolves both into a page switch.
	 */
	int pendingLine=-1;
	/**
	 * Part number within the current page, 1..lineCount once animate() has settled a move.
	 */
	int currentLine=-1;
	private int lineOffset=0; //page number offset of this chapter
	private int lineCount=1; //how many parts this chapter has
	/**
	 * Indexed by global part number minus one (currentLine+lineOffset-1), so every page's parts
	 * share one array sized by pageCount.
	 */
	private int scrollOffsets[]; //offset in pixels, the offset needed to display the page when its too long
	private int displayLineCount=1; //how many line (rows to display)
	private Vector curDisplayLines=new Vector();//array of lines to display
	private Vector prevDisplayLines=new Vector();
	private Vector nextDisplayLines=new Vector();

	private Font labelFont;

	//GESTURE DETECTION STUFF
	private long pressTime=0;
	private boolean pressedFlag=false;
	private int pressX=-1, pressY=-1;
	private int lastX=-1, lastY=-1;
	private boolean dragX=false,dragY=false;
	private boolean scrollIdle=true;
	private long idleDeadline=0;// if in this time now scroll was moved or idle,then hide the scrollbar
	private boolean tapHandled=false;
	private boolean nightMode=false;
	private boolean pressHandled=false;


	//CONSTRUCTOR
	public ReaderView(final String name, int pid) {
		this.pageName = name;
		this.pageIndex=pid;
		// Runs before loadPageLines(), which derives lineSpacing from the lineHeight set here.
		// With heights 13 and 35 the midpoint is 24, which falls in the medium band.
		selectFont((minFontHeight+maxFontHeight)/2);
		loadPageLines();

		//show tip image?
		showTip=false;
		if(showTip){
			this.imageCaptionLines=Utils.wrapText(tipText,ReaderScreen.bodyFont,4*ReaderScreen.fontPanel.getWidth()/5," ");
			this.backImage=Utils.loadScaledImage("/setback.png");	
		}//showTip



		// Must follow loadPageLines(), because setPendingLine clamps against lineCount, which
		// updatePageCount() sets.
		openBookmark(0);
		slideOffset=barOffset;
		viewMode=0;

	}

	private void loadPageLines(){
		lineSpacing=lineHeight*3/2;

		//prev page loaded?
		if(pageIndex>0){
			this.prevLines = splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex-1][1]));		
		}
		this.curLines = splitText(PersistentStore.readAsset(pageName));	
		//next page loaded?
		if(pageIndex<janusApp.instance.canvas.readerScreen.contents.length-1){
			this.nextLines = splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex+1][1]));
		}
		updatePageCount();
		scrollOffsets=new int[pageCount];
		for(int i=0;i<scrollOffsets.length;i++)
			scrollOffsets[i]=0;

	}//loadLines();

	private void updatePageCount(){
		//number of parts in this chapter
		lineCount=curLines.size();

		//page number offset of this chapter
		if(pageIndex>0)
			lineOffset=ReaderScreen.pageStarts[pageIndex-1];
		else
			lineOffset=0;
	}//updatePageCount();

	private void setFontSize(int newSize){
		//do they want the font larger than max or smaller than min allowed?
		if (newSize > maxFontHeight)
			newSize = maxFontHeight;
		if (newSize < minFontHeight)
			newSize = minFontHeight;

		//already right size...

		if (newSize == lineHeight)
			return;

		//set new font size...
		selectFont(newSize);
		// Only the current part is rewrapped here. The neighbours keep their old wrapping until
		// the font dialog is left, where they are rewrapped.
		this.curDisplayLines=Utils.wrapTextKeepNewlines((String)curLines.elementAt(currentLine-1), textFont,textWidth, " ");

		//wait for the wrapped lines, at most a second...
		long startTime=System.currentTimeMillis();
		while(this.curDisplayLines.size()<=0&&System.currentTimeMillis()-startTime<=1000){}

		//set line count
		this.displayLineCount=this.curDisplayLines.size();

		//there is no need of scroll bar
		if(this.displayLineCount*this.lineSpacing<=this.textAreaHeight){
			this.scrollOffsets[this.currentLine+this.lineOffset-1]=0;
		}
		//position for current scroll position
		else{
			// The largest offset is content height minus text area height plus one. For example,
			// 30 rows at spacing 30 is 900; with HEIGHT 640 and margins 60 each, 900-640+120+1 =
			// 381, so a scrollFraction of 0.5 gives 190.
			this.scrollOffsets[this.currentLine+this.lineOffset-1]=(int)(scrollFraction*(this.displayLineCount*this.lineSpacing-ScreenSize.HEIGHT+marginTop+marginBottom+1));
		}


	}//setFontSize();




	/**
	 * Splits a page file into parts. If the text holds "\np" markers, each part ends at a marker
	 * and the rest of the marker's line is dropped. Otherwise the words are grouped in blocks of
	 * maxChunkWords (300): 650 words give blocks of 300, 300 and 50. Empty input gives an empty
	 * vector.
	 */
	static Vector splitText(String pageTxt){

		Vector v = new Vector();
		String line = "", word="";//words are broken by spaces

		//some pages have custom page break codes using this custom string 
		if (pageTxt.indexOf("\\np") >= 0) {

			while (pageTxt.indexOf("\\np") >= 0) {
				v.addElement(pageTxt.substring(0, pageTxt.indexOf("\\np")));

				//get the rest of the text
				pageTxt = pageTxt.substring(pageTxt.indexOf("\\np"), pageTxt.length());

				//wipe out this section
				if (pageTxt.indexOf("\n") >= 0)
					pageTxt = pageTxt.substring(pageTxt.indexOf("\n") + 1, pageTxt.length());
				else
					pageTxt = "";

				//some unwanted carriage returns might be included...
				while (pageTxt.indexOf("\n") == 0)
					pageTxt = pageTxt.substring(pageTxt.indexOf("\n") + 1, pageTxt.length());
		
			}//while

		}//specail code check

		//no page break codes in this file
		else {
			int chunkedWords=0;
			while(pageTxt.indexOf(" ") >= 0){
				word = pageTxt.substring(0, pageTxt.indexOf(" ") + 1);
				line += word;

				// A leading space, or a space that is the last character, ends word collection at
				// this point.
				if (pageTxt.length()>pageTxt.indexOf(" ")+1&&pageTxt.indexOf(" ") > 0) {

					//drop the word just taken
					pageTxt = pageTxt.substring(pageTxt.indexOf(" ") + 1);	

					if (pageTxt.indexOf(" ") >= 0) {
						chunkedWords+=1;
						if(chunkedWords==maxChunkWords){
							v.addElement(line);		
							line="";
							chunkedWords=0;
						}//store a block every specified num words
					}//more words to read check
					else {//finished with the text
						// No space is left, so the remaining text is the last word. pageTxt is
						// emptied so the leftover check at the end does not add it a second time.
						line += pageTxt;
						pageTxt = "";
						v.addElement(line);	//this is the rest of the text	
						line="";
						break;
					}//reading the last word...
				}//words till the end of the text
				else {
					//drop the word just taken, it is stored with this chunk
					pageTxt = pageTxt.substring(pageTxt.indexOf(" ") + 1);
					v.addElement(line);	
					line="";
					break;					
				}//stored the last chunk
			}//check

			// Words after the last full block of 300 form a final shorter block.
			if(line.length()>0){
				v.addElement(line);	
			}//any left lines to add?


		}//split into blocks of words

		// Also catches text with no space at all, which becomes a single part, and text after the
		// last "\np" marker.
		if (pageTxt.length() > 0)// leftover text not terminated by carriage return needs to get loaded in anyway
			v.addElement(pageTxt);

		return v;
	}//splitText()


	//on page open attempts to read the given bookmark (if any) for this page
	//in case of a missing one, the first line is selected
	final void openBookmark(int index){

		// An index past the last slot falls back to the last slot.
		if(index>=bookmarkSlots) index=bookmarkSlots-1;

		// Any value below 1 (0 for never set, -1 for cleared) counts as no bookmark.
		if(bookmarks[this.pageIndex][index]<1){
			setPendingLine(1);//no bookmark, go to the first line
		}//bad bookmark?
		else{
			setPendingLine(bookmarks[pageIndex][index]);
		}//proper bookmark

	}//openBookmark()

	private void setPendingLine(int ln){

		// Clamp to 0..lineCount+1; the two ends mean "cross to the neighbouring page" and are
		// resolved in animate().
		if(ln>this.lineCount+1) ln=this.lineCount+1;
		if(ln<0) ln=0;

		this.pendingLine=ln;
	}//setPendingLine()
	static void computeLayout(){

		//dimensions for page layout scaled by the screen width
		marginTop=40*ScreenSize.WIDTH/320;
		// Margins scale from a 320-wide layout: with WIDTH 480, top and bottom become 60, the
		// sides 45, and textWidth 390.
		marginBottom=40*ScreenSize.WIDTH/320;
		marginSide=30*ScreenSize.WIDTH/320;
		barOffset= marginTop;
		textWidth= ScreenSize.WIDTH-(marginSide<<1);
		textAreaHeight= ScreenSize.HEIGHT-marginTop-marginBottom;
		// Needs the Fonts objects to exist; the three heights bound every later font size choice.
		minFontHeight=Fonts.smallFont.getHeight();
		lineHeight=Fonts.mediumFont.getHeight();
		maxFontHeight=Fonts.largeFontAlt.getHeight();

		//select the font to use on the page
		selectFont(lineHeight);

	}//computeLayout


	//set the text/font size bases on the height passed it
	private static void selectFont(int pts){

		//lower third of the range
		if (pts< minFontHeight+(maxFontHeight- minFontHeight)/3&&pts>=minFontHeight){
			textFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
			fontSizeIndex=1;
		}

		// Shift binds looser than minus, so this is 2*(max-min)/3. With heights 13..35 the bands
		// are small 13..19, medium 20..26 and large 27..35.
		if (pts>= minFontHeight+(maxFontHeight- minFontHeight)/3&&pts<minFontHeight+(maxFontHeight- minFontHeight<<1)/3){
			textFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
			fontSizeIndex=2;
		}

		if (pts >= minFontHeight+(maxFontHeight- minFontHeight<<1)/3&&pts<=maxFontHeight){
			textFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
			fontSizeIndex=3;
		}//check for size range

		//update the line height
		lineHeight=textFont.getHeight();
		// Rows are 1.5 times the font height, for example 20 becomes 30.
		lineSpacing=lineHeight*3/2;

	}//selectFont()


	//saves the bookmarks in a record store, as well the number of the last page viewed in a history store
	final synchronized void saveState(boolean forgetFirst){

		//open persistence store for bookmarks
		bookmarkStore = new PersistentStore("janus");


		//bookmarks
		int totalRecords = bookmarkStore.recordCount();//same as getRecordsnumber
		//update old store?
		if(totalRecords>0){
			// Records are addressed 1-based: page index plus one, slot plus one.
			for (int contentId = 0; contentId <bookmarks.length; contentId++)
				for (int bid = 0; bid <bookmarkSlots; bid++){
					bookmarkStore.overwriteRecord(bookmarks[contentId][bid],contentId+1,bid+1);
				}//update records with correct bids each page
		}
		//add new records for all pages?
		else{
			for (int contentId = 0; contentId <bookmarks.length; contentId++)
				for (int bid = 0; bid <bookmarkSlots; bid++){
					// For a fresh store, slot 0 creates the page's record and the other slots are
					// written into it.
					if(bid==0){
						//add new record for this content page by id
						bookmarkStore.appendInt(bookmarks[contentId][bid]);
					}

					else
						//add bid number for this page id
						bookmarkStore.updateRecord(bookmarks[contentId][bid],contentId+1,bid+1);
				}//add new records, content count increases after each record, bid increases after bookmarksPerPage
		}//add new records

		//select store for last page visited
		this.positionStore = new PersistentStore("lastpos");

		//only store the last position if asked to
		if(!forgetFirst){
			int totalRecords2 = this.positionStore.recordCount();//same as getRecordsnumber

			//update old store?
			if(totalRecords2>0){
				// The page is stored plus one, so loadState subtracts one. The 0 written for a
				// fresh store reads back as -1, the same as "no last page".
				this.positionStore.setHeaderInt((this.pageIndex+1),1);
			}//info for single  record

			//add new records for all pages?
			else{
				this.positionStore.appendInt(this.pageIndex+1);
			}//add new records
		}//cache last page id?




	}//saveState();


	//access bookmarks and history stored earlier...
	static void loadState(){

		//open persistence store for bookmarks
		bookmarkStore = new PersistentStore("janus");

		//read old bookmarks
		int totalRecords = bookmarkStore.recordCount();//getRecordsNumber
		if(totalRecords>0){

			// bookmarks must already have one row per page and bookmarkSlots columns before this
			// runs.
			for (int contentId = 0; contentId <bookmarks.length; contentId++)
				for (int bid = 0; bid <bookmarkSlots; bid++){
					bookmarks[contentId][bid]=bookmarkStore.readRecordInt(contentId+1,bid+1);
				}//read records with correct bids each page
		}//load old bookmarks/history
		//create new record for bookmarks and history of all chapters
		else{
			// A fresh store gets one record per page, and every slot starts at 0, which counts as
			// empty.
			for (int contentId = 0; contentId <bookmarks.length; contentId++){
				//add new record for this content page by id
				bookmarkStore.appendInt(-1);

				for (int bid = 0; bid <bookmarkSlots; bid++){
					bookmarks[contentId][bid]=0;	
				}//all records equal to 0, invalid bookmarks
			}//add new records, content count increases after each record
		}//create new empty bookmarks

		positionStore = new PersistentStore("lastpos");
		int totalRecords2 = positionStore.recordCount();//getRecordsNumber

		//read last position of viewing
		if(totalRecords2>0){
			lastPageId=positionStore.readHeaderInt(1)-1;
			System.out.println("read LastID="+lastPageId);

		}//read last page id
		//nothing so far....
		else{
			positionStore.appendInt(0);
		}//create new last view page record


		//font cacheing
		fontStore = new PersistentStore("font");

		//font size stored before?
		if(fontStore.recordCount()>0){
			//check if the stored value makes sense...
			int availSize=fontStore.readHeaderInt(1);

			// A stored size is clamped to the current font range, because heights depend on the
			// device fonts.
			if(availSize<minFontHeight)
				availSize= minFontHeight;
			if(availSize>maxFontHeight)
				availSize=maxFontHeight;

			//set new size
			selectFont(availSize);
		}//read font size
		//nothing so far....
		else{
			fontStore.appendInt(lineHeight);
		}//create new font size record



	}//loadState();



	/**
	 * part uses the current page's numbering: 1..lineCount is a part of this page, 0 the last part
	 * of the previous page, and lineCount+1 the first part of the next page. Anything else leaves
	 * nothing to show.
	 */
	private void loadCurrentLines(int part){

		//load page we are on
		if(part>=1&&part<=curLines.size()){
			this.curDisplayLines=Utils.wrapTextKeepNewlines((String)curLines.elementAt(part-1), textFont,textWidth, " ");
		}//load current text
		//new content from prev page, load
		else if(part==0){
			//load previous content
			if(this.prevLines==null&&this.pageIndex>0){
				this.prevLines = splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex-1][1]));
			}//prev page null
			if(this.prevLines!=null&&this.prevLines.size()>0){
				this.curDisplayLines=Utils.wrapTextKeepNewlines((String)prevLines.elementAt(this.prevLines.size()-1), textFont,textWidth, " ");
			}//load last prev text
			else{
				this.curDisplayLines=null;
			}//text null
		}//load text from prev page
		//take current text from next page
		else if(part==lineCount+1){
			//load next content
			if(this.nextLines==null&&this.pageIndex<janusApp.instance.canvas.readerScreen.contents.length-1){
				this.nextLines = splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex+1][1]));
			}//next page null
			if(this.nextLines!=null&&this.nextLines.size()>0){
				this.curDisplayLines=Utils.wrapTextKeepNewlines((String)nextLines.elementAt(0), textFont,textWidth, " ");
			}//load first next text
			else{
				this.curDisplayLines=null;
			}//text null
		}//load text from next page
		//unrelated position
		else{
			this.curDisplayLines=null;

		}
	}//loadCurrentLines()

	/**
	 * Wraps the part after the given one. At lineCount it is the next page's first part. At
	 * lineCount+1 it is the next page's second part, or the first part of the page after that when
	 * the next page has only one.
	 */
	private void loadNextLines(int part){
		//from this chapter
		if(part<this.lineCount){
			this.nextDisplayLines=Utils.wrapTextKeepNewlines((String)curLines.elementAt(part),textFont,textWidth, " ");
		}
		//last part of this chapter, next comes from the next page
		else if(part==this.lineCount){
			//load next content
			if(this.nextLines==null&&this.pageIndex<janusApp.instance.canvas.readerScreen.contents.length-1){
				this.nextLines = splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex+1][1]));
			}//next page null
			if(this.nextLines!=null&&this.nextLines.size()>0){
				this.nextDisplayLines=Utils.wrapTextKeepNewlines((String)nextLines.elementAt(0), textFont,textWidth, " ");
			}//load next page first text
			else{
				this.nextDisplayLines=null;
			}//text null
		}//from next page
		else if(part==this.lineCount+1){
			//load next content
			if(this.nextLines==null&&this.pageIndex<janusApp.instance.canvas.readerScreen.contents.length-1){
				this.nextLines = splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex+1][1]));
			}//next page null
			if(this.nextLines!=null&&this.nextLines.size()>1){
				this.nextDisplayLines=Utils.wrapTextKeepNewlines((String)nextLines.elementAt(1), textFont,textWidth, " ");
			}//load next page second text
			//load first page after
			else if(this.pageIndex<janusApp.instance.canvas.readerScreen.contents.length-2){
				//from page after next page load the first text
				Vector tempLines=splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex+2][1]));
				if(tempLines!=null&&tempLines.size()>0){
					//load first text from page next by one
					this.nextDisplayLines=Utils.wrapTextKeepNewlines((String)tempLines.elementAt(0), textFont,textWidth, " ");
				}
				else{
					this.nextDisplayLines=null;
				}//text null
			}//page after next page loaded

			else{
				this.nextDisplayLines=null;
			}//text null
		}//from page after next just loaded now

	}//loadNextLines()

	/**
	 * Mirror of loadNextLines: wraps the part before the given one, reaching into the previous
	 * page or the one before it at the start of the page.
	 */
	private void loadPrevLines(int part){
		//from this chapter
		if(part>1){
			this.prevDisplayLines =Utils.wrapTextKeepNewlines((String)curLines.elementAt(part-2), textFont,textWidth, " ");
		}
		//first part of this chapter, previous comes from the prev page
		else if(part==1&&this.pageIndex>0){
			//load prev content
			if(this.prevLines==null)
				this.prevLines = splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex-1][1]));
			if(this.prevLines!=null&&this.prevLines.size()>0){
				this.prevDisplayLines =Utils.wrapTextKeepNewlines((String)prevLines.elementAt(this.prevLines.size()-1), textFont,textWidth, " ");
			}//load last prev text
			else{
				this.prevDisplayLines =null;
			}//text null
		}//from prev page just loaded now
		else if(part==0){
			//load prev content
			if(this.prevLines==null)
				this.prevLines = splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex-1][1]));
			if(this.prevLines!=null&&this.prevLines.size()>1){
				this.prevDisplayLines =Utils.wrapTextKeepNewlines((String)prevLines.elementAt(this.prevLines.size()-2), textFont,textWidth, " ");
			}//load second to last prev page text
			//load last of page before
			else if(this.pageIndex>1){
				//from page before last page load the last text
				Vector tempLines=splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex-2][1]));
				if(tempLines!=null&&tempLines.size()>0){
					this.prevDisplayLines =Utils.wrapTextKeepNewlines((String)tempLines.elementAt(tempLines.size()-1), textFont,textWidth, " ");
				}//load last prev text
				else{
					this.prevDisplayLines =null;
				}//text null
			}//page before last page loaded

			else{
				this.prevDisplayLines =null;
			}//text null
		}//from page two before just loaded now

		else{
			this.prevDisplayLines =null;
		}

	}//loadPrevLines()

	//adjust all animation stuff
	final void animate(){
		//scroll canvas horizontally
		if(this.scrollDelta!=0){
			// A new slide starts after scrollStep was zeroed, so it moves WIDTH/5 per frame. A
			// full-width slide then takes 5 frames.
			if(this.scrollStep==0) this.scrollStep= ScreenSize.WIDTH /5;
			if(this.scrollDelta>0){
				this.scrollDelta-=this.scrollStep;
				if(this.scrollDelta<0) this.scrollDelta=0;
			}//scroll left until delta is 0
			else{
				this.scrollDelta+=this.scrollStep;
				if(this.scrollDelta>0) this.scrollDelta=0;
			}//scroll right until delta is 0


		}
		else{
			// Reset so the next slide picks the WIDTH/5 step above.
			this.scrollStep=0;
		}

		//some time passed, hide scrollbar now
		if(!this.scrollIdle && this.idleDeadline>0 && this.idleDeadline<System.currentTimeMillis()){
			this.idleDeadline=0;
			this.scrollIdle=true;
		}

		//slide bar
		if(this.hideBarUntil>System.currentTimeMillis()){
			// The bar slides in by Fonts.barSlideStep per frame until slideOffset reaches barOffset,
			// and only then counts as visible for taps.
			if(this.slideOffset<this.barOffset){
				this.slideOffset+=Fonts.barSlideStep;
				if(this.slideOffset>this.barOffset) this.slideOffset= this.barOffset;
			}//slide in
			else{
				this.barVisible=true;
			}//its fully visible
		}//showing the bar
		else{
			if(this.barVisible){
				this.barVisible=false;
			}
			//hiding from screen
			if(this.slideOffset>0){
				this.slideOffset-=Fonts.barSlideStep;
				if(this.slideOffset<0) this.slideOffset=0;
			}//slide out
		}//hiding bar

		//something pending?
		if(this.pendingLine>=0){
			//not there yet
			if(this.pendingLine!=this.currentLine){
				//reuse stuff?
				if(pendingLine==currentLine-1){
					//page wasnt visited so far?
					if(this.prevDisplayLines==null){
						//load info for areas
						loadPrevLines(pendingLine);
						loadCurrentLines(pendingLine);
						loadNextLines(pendingLine);
					}
					else{
						// Moving back one part: the shown part becomes the next one, the previous
						// part becomes current, and only a new previous part is wrapped.
						this.nextDisplayLines=curDisplayLines;
						this.curDisplayLines=prevDisplayLines;
						loadPrevLines(pendingLine);
					}//just load the previous one

				}//minus one line
				//reuse stuff?
				else if(pendingLine==currentLine+1){
					//page wasnt visited so far?
					if(this.nextDisplayLines==null){
						//load info for areas
						loadPrevLines(pendingLine);
						loadCurrentLines(pendingLine);
						loadNextLines(pendingLine);
					}
					else{
						// Moving forward one part: the shown part becomes the previous one, and
						// only a new next part is wrapped.
						this.prevDisplayLines=curDisplayLines;
						this.curDisplayLines=nextDisplayLines;
						loadNextLines(pendingLine);
					}//just load the next one

				}//reuse some visuals
				//load new lines
				else{
					//load info for areas
					loadPrevLines(pendingLine);
					loadCurrentLines(pendingLine);
					loadNextLines(pendingLine);
					// A jump of more than one part gets no slide; it shows at once.
					this.scrollDelta=0;
				}//load new lines from scratch

				//one further line down or up moved us to another page?
				if(pendingLine==this.lineCount+1){
					// The display vectors were already filled using the old page's numbering (0 or
					// lineCount+1), so only the text vectors and counters move here. prevLines
					// takes the old current page and nextLines is read fresh, leaving three
					// adjacent pages in memory.
					this.pageIndex++;
					this.pageName=janusApp.instance.canvas.readerScreen.contents[this.pageIndex][1];
					this.prevLines= curLines;
					this.curLines= nextLines;
					//load next page
					if(this.pageIndex<janusApp.instance.canvas.readerScreen.contents.length-1){
						this.nextLines= splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex+1][1]));
					}//load
					else{
						this.nextLines=null;
					}//load
					updatePageCount();
					this.currentLine =1;
				}//next chapter
				else if(pendingLine==0){
					this.pageIndex--;
					this.pageName=janusApp.instance.canvas.readerScreen.contents[this.pageIndex][1];
					this.nextLines= curLines;
					this.curLines= prevLines;
					//load prev page
					if(this.pageIndex>0){
						this.prevLines= splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex-1][1]));
					}//load
					updatePageCount();
					this.currentLine =this.lineCount;
				}//previous chapter
				else{
					this.currentLine=pendingLine;
				}//just another line fine

				// The count of wrapped rows drives the scrollbar and the largest scroll offset for
				// this part.
				this.displayLineCount=this.curDisplayLines.size();
				//validate current bookmarks for visibility
				this.pageBookmarked=isPageBookmarked();
				// Marks the move as done so later frames skip this block.
				pendingLine=-1;
			}//not there yet

		}//move to another line on a page

	}//animate();



	/**
	 * True when any slot of the current page holds currentLine. Pages beyond the bookmarks rows
	 * count as unbookmarked.
	 */
	private boolean isPageBookmarked(){
		boolean bookmarked=false;
		
		if(bookmarks.length>this.pageIndex){
			//walk over each bookmark and see if it corresponds with this line
			for(int i=0;i<bookmarks[this.pageIndex].length;i++){
				if(bookmarks[this.pageIndex][i]>=0&&this.currentLine==bookmarks[this.pageIndex][i]){
					bookmarked=true;
					break;
				}//marked, stop scanning

			}//check each bookmark per page to see which is in current line
		}//active bookmarks
		
		return bookmarked;
	}//isPageBookmarked()
	
	final void paintBackground(Graphics g){


		//draw fresh canvas for the scrolling part only
		if (this.scrollDelta==0) {
			g.setClip(0,0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
		}
		else
			g.setClip(0, ScreenSize.HEIGHT -marginBottom, ScreenSize.WIDTH, marginBottom);	

		//clear background
		g.setClip(0,0,ScreenSize.WIDTH,ScreenSize.HEIGHT);	
		g.setColor(0xffffff);
		ReaderScreen.drawFrame(g,0,0,0);

	}//paintBackground();


	//do actual painting independent of locking the screen canvas...
	final void paint(Graphics g){

		//draw text
		g.setFont(textFont);
		
		//initial text
		if(this.currentLine>0&&this.currentLine<=this.lineCount){
			//scrolling but valid scrolling with no pending page change
			if(this.scrollDelta!=0&&this.pendingLine<=0){
				//predict based on natural scrolling
				if(this.scrollDelta<0){
					//current page
					drawLines(g,0,this.curDisplayLines,this.currentLine);
					if(this.pendingLine<0)
						drawLines(g,ScreenSize.WIDTH+this.scrollDelta,this.nextDisplayLines,this.currentLine+1);
					else
						drawLines(g,ScreenSize.WIDTH+this.scrollDelta,this.curDisplayLines,this.currentLine+1);
				}//scroll to left

				else if(this.scrollDelta>0){
					//current page
					drawLines(g,0,this.prevDisplayLines,this.currentLine-1);
					// scrollDelta is positive after a forward swipe. The new current part is drawn
					// over the old one from x=scrollDelta, sliding in from the right. drawLines
					// clears its own background, so the later call covers the earlier.
					drawLines(g,this.scrollDelta,this.curDisplayLines,this.currentLine);
				}//scroll to right
			}//natural scrolling starts

			else//scrolling ended, keep on
				drawLines(g,0,this.curDisplayLines,this.currentLine);

		}//display current line(s)

		g.drawImage(ReaderScreen.underbarImage,0,ScreenSize.HEIGHT-this.slideOffset,0);

		//show right icons for night mode and bookmark
		g.setColor(0xffffff);

		//show unlock or lock icon based on night mode
		int rx;
		int ry;
		// The bottom bar is split into fifths; this centres the lock icon in the last fifth,
		// matching tap section 4.
		rx=ScreenSize.WIDTH-(ScreenSize.WIDTH/5+ReaderScreen.lockIcon.getWidth())/2;
		// With slideOffset equal to barOffset the icons sit centred in the bottom margin; smaller
		// offsets push them below the screen.
		ry=ScreenSize.HEIGHT-(marginBottom+ReaderScreen.lockIcon.getHeight())/2-this.slideOffset+barOffset;
		if(!this.nightMode){
			g.drawImage(ReaderScreen.unlockIcon,rx,ry,0);
		}
		else{
			g.drawImage(ReaderScreen.lockIcon,rx,ry,0);
		}


		// The bookmark icon sits in section 3 and the settings icon in section 1, matching the tap
		// handler. Section 2 shows no icon.
		rx=rx-ScreenSize.WIDTH/5;
		ry=ScreenSize.HEIGHT-(marginBottom+ReaderScreen.bookmarkIcon.getHeight())/2-this.slideOffset+barOffset;
		g.drawImage(ReaderScreen.bookmarkIcon,rx,ry,0);

		rx=rx-(ScreenSize.WIDTH<<1)/5;
		ry=ScreenSize.HEIGHT-(marginBottom+ReaderScreen.settingIcon.getHeight())/2-this.slideOffset+barOffset;
		g.drawImage(ReaderScreen.settingIcon,rx,ry,0);


		//show up arrow
		int iconWidth=ReaderScreen.arrowIcon.getWidth()/2;
		int iconHeight=ReaderScreen.arrowIcon.getHeight();
		rx=(ScreenSize.WIDTH/5-iconWidth)/2;
		ry=ScreenSize.HEIGHT-(marginTop+iconHeight)/2-this.slideOffset+barOffset;
		// The clip is half the icon's width wide, so only the left half of arrowIcon appears here.
		g.setClip(rx,ry,iconWidth,iconHeight);
		g.drawImage(ReaderScreen.arrowIcon,rx,ry,0);


		//tip showing?
		if(this.showTip&&this.backImage!=null){
			//some starting info
			int backWidth=this.backImage.getWidth();
			int backHeight=this.backImage.getHeight();

			int topEdge=(ScreenSize.HEIGHT-backHeight)/2;
			//display on proper line
			int lineNum=(topEdge+this.lineSpacing/2-marginTop)/this.lineSpacing;
			int ry2=marginTop+(lineNum)*this.lineSpacing-(this.lineSpacing-this.lineHeight)/2;
			int rx2=(ScreenSize.WIDTH-backWidth)/2;
			//display backImage now
			g.setClip(rx2, ry2, backWidth, backHeight);
			g.setFont(ReaderScreen.bodyFont);
			g.drawImage(this.backImage,rx2,ry2,0);

			//render tip text
			int textHeight=backHeight*300/328;
			int spacing=textHeight/(this.imageCaptionLines.size()+1);//the lines should fill the text area
			int ry3=ry2+(spacing-(ReaderScreen.bodyFont.getHeight()/2));
			g.setColor(0xffffff);
			for(int i=0;i< this.imageCaptionLines.size();i++){

				String message=(String)this.imageCaptionLines.elementAt(i);
				int rx3=rx2+(backWidth-ReaderScreen.bodyFont.stringWidth(message))/2;
				g.drawString(message,rx3,ry3,0);
				ry3+=spacing;
			}//draw each line from the message

		}//display tip
		else if(ReaderScreen.toastUntil>System.currentTimeMillis()-3000){
			//some starting info
			int infoWidth=ReaderScreen.fontPanel.getWidth();
			int infoHeight=ReaderScreen.fontPanel.getHeight();

			int rx2=(ScreenSize.WIDTH-infoWidth)*3/4;
			int ry2=(ReaderScreen.dogearIcon.getHeight()<<2)/3;
			g.setClip(rx2, ry2, infoWidth, infoHeight);
			g.setFont(ReaderScreen.bodyFont);
			g.drawImage(ReaderScreen.toastBox,rx2,ry2,0);

			//render text
			ry2+=infoHeight*28/328;
			int textHeight=infoHeight*300/328;
			int spacing=textHeight/(ReaderScreen.toastLines.size()+1);//the lines should fill the text area
			int ry3=ry2+(spacing-(ReaderScreen.bodyFont.getHeight()/2));
			g.setColor(0xffffff);
			for(int i=0;i< ReaderScreen.toastLines.size();i++){

				String message=(String)ReaderScreen.toastLines.elementAt(i);
				int rx3=rx2+(infoWidth-ReaderScreen.bodyFont.stringWidth(message))/2;
				g.drawString(message,rx3,ry3,0);
				ry3+=spacing;
			}//draw each line from the message

		}//display toast
		//timed out?
		else{
			// Once expired, it is zeroed so later presses do not try to clear it again.
			ReaderScreen.toastUntil=0;
		}

		//display images as needed for view mode
		switch(this.viewMode){

		//font adjustment mode
		case 1:{

			g.setClip(0,0, ScreenSize.WIDTH, ScreenSize.HEIGHT);

			g.setColor(0xffffff);

			//font panel dimensions and coords
			int iw=ReaderScreen.fontPanel.getWidth();
			int ih=ReaderScreen.fontPanel.getHeight();
			ry=ScreenSize.HEIGHT-(marginBottom<<1)-ih;
			rx=(ScreenSize.WIDTH-iw)/2;
			g.setClip(rx,ry, iw, ih);
			g.drawImage(ReaderScreen.fontPanel, rx,ry,0);

			//draw heading
			int effectiveHeight=ih*300/328;
			g.setFont(ReaderScreen.bodyFont);
			rx=(ScreenSize.WIDTH-iw)/2;
			ry=ry+(effectiveHeight/3-ReaderScreen.bodyFont.getHeight()/2);

			String message="Font Size";
			g.drawString(message,rx+(iw-ReaderScreen.bodyFont.stringWidth(message))/2,ry,0);

			//select sizing fonts
			if(ScreenSize.WIDTH<=360){
				labelFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
				g.setFont(Fonts.smallFont);
			}
			else{
				labelFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
				g.setFont(ReaderScreen.bodyFont);
			}

			//display buttons for current sizes
			ry=ry+ReaderScreen.bodyFont.getHeight()/2+effectiveHeight/3;

			//display image at center
			rx=rx+(iw-ReaderScreen.sizeButton.getWidth())/2;
			g.drawImage(ReaderScreen.sizeButton, rx,ry-ReaderScreen.sizeButton.getHeight()/2, 0);

			if(this.fontSizeIndex==2)
				g.drawImage(ReaderScreen.selectedMarker, rx,ry-ReaderScreen.selectedMarker.getHeight()/2, 0);

			rx=rx-ReaderScreen.sizeButton.getWidth();
			g.drawImage(ReaderScreen.sizeButton, rx,ry-ReaderScreen.sizeButton.getHeight()/2, 0);

			if(this.fontSizeIndex==1)
				g.drawImage(ReaderScreen.selectedMarker, rx,ry-ReaderScreen.selectedMarker.getHeight()/2, 0);

			rx=rx+(ReaderScreen.sizeButton.getWidth()<<1);
			g.drawImage(ReaderScreen.sizeButton, rx,ry-ReaderScreen.sizeButton.getHeight()/2, 0);

			if(this.fontSizeIndex==3)
				g.drawImage(ReaderScreen.selectedMarker, rx,ry-ReaderScreen.selectedMarker.getHeight()/2, 0);

			//put corresponding labels on the buttons
			rx=( ScreenSize.WIDTH-iw)/2+(iw-ReaderScreen.sizeButton.getWidth())/2;
			message="Medium";
			g.drawString(message,rx+(ReaderScreen.sizeButton.getWidth()-labelFont.stringWidth(message))/2,
					ry-ReaderScreen.sizeButton.getHeight()/2+(ReaderScreen.sizeButton.getHeight()-labelFont.getHeight())/2,0);

			rx=rx-ReaderScreen.sizeButton.getWidth();
			message="Small";
			g.drawString(message,rx+(ReaderScreen.sizeButton.getWidth()-labelFont.stringWidth(message))/2,
					ry-ReaderScreen.sizeButton.getHeight()/2+(ReaderScreen.sizeButton.getHeight()-labelFont.getHeight())/2,0);

			rx=rx+(ReaderScreen.sizeButton.getWidth()<<1);
			message="Large";
			g.drawString(message,rx+(ReaderScreen.sizeButton.getWidth()-labelFont.stringWidth(message))/2,
					ry-ReaderScreen.sizeButton.getHeight()/2+(ReaderScreen.sizeButton.getHeight()-labelFont.getHeight())/2,0);

		}break;

		//show all bookmarks
		case 2:{

			g.setClip(0,0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
			g.setFont(Fonts.smallFont);

			// Slots are packed to the front, so an empty first slot means the page has no
			// bookmarks. The list closes and the toast shows instead.
			if(ReaderView.bookmarks[this.pageIndex][0]<=0){
				this.viewMode=0;
				ReaderScreen.toastUntil=System.currentTimeMillis();
				break;
			}//no valid bookmarks, quit displaying list

			int iw=this.textWidth;
			int ih=this.textAreaHeight-this.marginTop-this.marginBottom;
			rx=(ScreenSize.WIDTH-iw)/2;
			ry=(ScreenSize.HEIGHT-ih)/2;
			

			//fill with black and round the corners
			g.setColor(0x000000);
			g.fillRoundRect(rx, ry, iw, ih+ScreenSize.WIDTH/15, ScreenSize.WIDTH/15, ScreenSize.WIDTH/15);
			g.setColor(0xffffff);

			
			//page links
			iw=iw-this.marginTop;
			rx=(ScreenSize.WIDTH-iw)/2;
			ry=(ScreenSize.HEIGHT-((Fonts.smallFont.getHeight())*3*ReaderView.bookmarkSlots))/2;
			
			//the 'link go to page' arrow
			iconWidth=ReaderScreen.arrowIcon.getWidth()/2;
			iconHeight=ReaderScreen.arrowIcon.getHeight();
			int ry2=(ry+((Fonts.smallFont.getHeight()<<1)-iconHeight)/2);
			int rx2=rx+iw-iconWidth;
			
			for(int i=0;i<ReaderView.bookmarks[this.pageIndex].length;i++){
				if(ReaderView.bookmarks[this.pageIndex][i]>0){
					if(ry2<this.marginTop+this.marginBottom){
						g.setClip(rx2, this.marginTop+this.marginBottom, iconWidth,iconHeight-(this.marginTop+this.marginBottom)+ry2);}
					else if(ry2+iconHeight>ScreenSize.HEIGHT-(this.marginTop+this.marginBottom)){
						g.setClip(rx2, ry2, iconWidth,ScreenSize.HEIGHT-(this.marginTop+this.marginBottom)-ry2);
					}//lower side
					//regular size
					else{
						g.setClip(rx2, ry2, iconWidth,iconHeight);
					}//give full size to display on this link
					// Drawn one icon width left of the clip, so only the right half of arrowIcon
					// shows here.
					g.drawImage(ReaderScreen.arrowIcon,rx2-iconWidth,ry2,0);
				}//page defined
				ry2+=Fonts.smallFont.getHeight()*3;
				
				//which space is available to display any type of content on this page
				g.setClip(rx, this.marginTop+this.marginBottom, iw+iconWidth, ScreenSize.HEIGHT-(this.marginTop+this.marginBottom)-(this.marginTop+this.marginBottom));
				
				//draw the line header
				g.drawString("Bookmark "+(i+1), rx,ry,0);
				int ry3=ry+Fonts.smallFont.getHeight();
				
				//if page is defined then display it
				if(ReaderView.bookmarks[this.pageIndex][i]>0)
					g.drawString("Page "+(ReaderView.bookmarks[this.pageIndex][i]+lineOffset), rx, ry3, 0);
				else
					g.drawString("Empty", rx, ry3, 0);
				
				ry3+=Fonts.smallFont.getHeight()*3/2;
				g.setColor(0xffffff);
				if(i!=ReaderView.bookmarks[this.pageIndex].length-1)
					g.drawImage(ReaderScreen.lineImage, 0,ry3, 0);
				ry=ry3+Fonts.smallFont.getHeight()/2;
			}
			
		}
		break;


		}//determine what to display on scren

	}//paint();

	//draws lines of text vertically formatted with the scroll offset of the given line
	private void drawLines(Graphics g,int xAdj,Vector pvector,int targetLine){
		//add left margin
		g.setClip(xAdj, 0,ScreenSize.WIDTH,ScreenSize.HEIGHT);
		//draw fresh canvas
		ReaderScreen.drawFrame(g,xAdj,0,0);

		//usable width inside margins
		int rWidth = this.textWidth;
		//usable height inside margins
		int rHeight = this.textAreaHeight;

		//adjust rx by given offset to start text at left margin
		int rx=(ScreenSize.WIDTH-rWidth)/2+xAdj;//actual x
		int ry=this.marginTop;
		//clip the usable area inside margins
		g.setClip(rx, ry,rWidth,rHeight);

		//set color and font just in case
		g.setColor(0x000000);
		g.setFont(textFont);

		//get the scroll offset for the passed line, start drawing with respect to the offset
		if(scrollOffsets.length>=targetLine+lineOffset&&targetLine+lineOffset>0)
			ry = ry-this.scrollOffsets[targetLine+lineOffset-1];

		//some scrollable stuff
		if(pvector!=null&&pvector.size()>0){
			//loop through each line, display all lines from 0 to line count
			for(int i=0;i<pvector.size();i++){

				//top bounded in respect to the margin
				if(ry+this.lineHeight>=marginTop){
					if(ry>marginTop+rHeight){
						break;//bottom bounded in respect to the margin
					}

					//get the next line to display, should check for newlines in it
					String line=(String)pvector.elementAt(i);

					//check this line needs justification, apply justification as needed
					int width= textFont.stringWidth(line);
					// Justify only rows with more than WIDTH/60 spare pixels (8 for WIDTH 480)
					// that have a space and no newline and are not the part's last row, so
					// paragraph ends stay ragged.
					if(rWidth-width> ScreenSize.WIDTH/60&&line.indexOf(" ")>=0&&line.indexOf("\n")<0&&i!=pvector.size()-1){

						//draw justified string
						int tx=rx;
						String tline=line;

						width= rWidth-width;//free horizontal space in the line
						String[]words= {" "};

						//remove the trailing spaces
						while(tline.lastIndexOf(' ')==tline.length()-1){
							tline=tline.substring(0, tline.length()-1);
						}//check for trailing spaces

						//split the string 
						String space=" ";
						String found=tline;
						int wordGap;
						int numWords=0;
						while(found.indexOf(space)>=0){
							if(++numWords==1){
								words= new String[numWords];	
								words[numWords-1]=found.substring(0,found.indexOf(space));
								found=found.substring(found.indexOf(space));
							}//1st word
							else{
								String old[]=words;
								words= new String[numWords];

								for(int j=0;j<old.length;j++)
									words[j]=old[j];
								while(found.indexOf(space)==0){
									found=found.substring(1,found.length());//get rid of padding spaces
								}//remove padding

								if(found.indexOf(space)<=0){
									words[numWords-1]= found;
									break;
								}//last word

								words[numWords-1]=found.substring(0,found.indexOf(space));
								found=found.substring(found.indexOf(space));

							}//2nd,3rd,...word

						}//split word into parts



						//determine horizontal spacing between the words
						wordGap=0;
						if(words.length>1){
							//the width of the words without spaces
							int len=0;
							for(int j=0;j<words.length;j++)
								len+=textFont.stringWidth(words[j]);

							// The gap between words is the free space plus the original spaces,
							// shared evenly. For example, 40 free pixels, 20 pixels of spaces and
							// 5 words give 10+5 = 15 pixels per gap.
							wordGap=width/(words.length-1)+(textFont.stringWidth(tline)-len)/(words.length-1);
						}//justify only with more than one word



						//draw string so it fills the available screen width
						for(int j=0;j<words.length;j++){
							g.drawString(words[j],tx,ry,0);
							tx+=wordGap+textFont.stringWidth(words[j]);
						}//rebuild text

					}//justify only

					//dont apply any adjustment at all
					else{

						while(line.length()> 0&&(line.charAt(line.length()-1)== '\n'||line.charAt(line.length()-1)== '\r')){

							if(line.length()==1){
								line="";
							}//strip the newlines
							else
								line=line.substring(0, line.length()-1);
						}//newlines pass

						if(i==pvector.size()-1)
							System.out.println(line+"last");
						g.drawString(line,rx,ry,0);
					}//dont justify this string
				}//check to see its not too far from top

				//advance to next line
				ry+=this.lineSpacing;

			}//display all lines from 0 to line count

			//reset clip for scrollbar and other stuff
			g.setClip(0,0,ScreenSize.WIDTH,ScreenSize.HEIGHT);
			// The scrollbar shows only during and briefly after scrolling, and only when the part
			// is taller than the text area.
			if(!this.scrollIdle&&rHeight<this.displayLineCount*this.lineSpacing){
				//get the scroll offset for the passed line (if any)
				if(scrollOffsets.length>=targetLine+lineOffset&&targetLine>0)
					ReaderScreen.drawScrollBar(ScreenSize.WIDTH-marginSide/2+xAdj,(float)this.scrollOffsets[targetLine+lineOffset-1]/(this.displayLineCount*this.lineSpacing-ScreenSize.HEIGHT+marginTop+marginBottom+1),g);
				else
					ReaderScreen.drawScrollBar(ScreenSize.WIDTH-marginSide/2+xAdj,0,g);
			}

			//display page tag
			String pageMark=""+(targetLine+lineOffset)+"/"+this.pageCount;
			int pageWidth=textFont.stringWidth(pageMark);
			int pageHeight=textFont.getHeight();
			int rx2=(ScreenSize.WIDTH-pageWidth)/2;
			//correct position along y
			int ry2=ScreenSize.HEIGHT-(this.marginTop+pageHeight)/2;
			//display the page mark
			g.drawString(pageMark,rx2+(pageWidth-textFont.stringWidth(pageMark))+xAdj,ry2,0);
			//draw bookmark if needed
			if(this.pageBookmarked&&targetLine==this.currentLine){
				g.drawImage(ReaderScreen.dogearIcon, ScreenSize.WIDTH-ReaderScreen.dogearIcon.getWidth()+xAdj,0, 0);}
		}//check for lines not null
	}//drawlines();

	//////////////////////////////////////////////////////////////////////
	//////////////////////////Gestures...///////////////////////////////
	/////////////////////////////////////////////////////////////////////

	public final void onPointerPressed(int x,int y){
		
		//hide tip
		if(this.showTip){
			this.showTip=false;
			//save fact that tip shown before
			PersistentStore t;
			t=new PersistentStore("tip");

			//update store
			if(t.hasRecords()){
				t.setHeaderInt(13,1);
			}//updated to existing store
			//add new store
			else{
				t.appendInt(13);
			}//new store
		}//tip on the screen?


		int iw=ReaderScreen.dogearIcon.getWidth();
		int ih=ReaderScreen.dogearIcon.getHeight();
		int rx=ScreenSize.WIDTH-iw;
		int ry=0;
		// pressTime is set only for presses on the dog-ear corner. It is what the 500 ms long
		// press and quick tap tests measure against.
		if(x>rx&&x<rx+iw&&y>ry&&y<ry+ih){
			//press on the bookmark corner, remember when
			this.pressTime=System.currentTimeMillis();
		}



		this.pressX=x;
		this.pressY=y;

		this.dragX=false;
		this.dragY=false;


		pressHandled=false;//release has to be processed

		//if a toast was showing it needs to go away
		if(!this.pressedFlag&&ReaderScreen.toastUntil>0)
			ReaderScreen.toastUntil=0;

	}//onPointerPressed();


	public final void onPointerDragged(int x,int y){

		//track last position...
		if(this.lastX<0||this.lastY<0){
			this.lastX=this.pressX;
			this.lastY=this.pressY;
		}//track position during drag for reference
		//true dragging instead of pressing?
		if(!dragX&&!dragY&&(Math.abs(x- pressX) > ScreenSize.WIDTH / 5&&this.viewMode==0||Math.abs(x- pressX) > ScreenSize.WIDTH / 15&&this.viewMode!=0)){
			dragX=true;
			pressTime = 0;
		}

		if(!dragY&&!dragX&&Math.abs(y-pressY)> ScreenSize.WIDTH / 15){
			dragY=true;
			pressTime=0;
		}//recognize vertical drag


		//long press on the bookmark corner
		if(!dragX&&!dragY&&!this.pressedFlag){
			int iw=ReaderScreen.dogearIcon.getWidth();
			int ih=ReaderScreen.dogearIcon.getHeight();
			int rx=ScreenSize.WIDTH-iw;
			int ry=0;
			//toggle the bookmark list
			if(x>rx&&x<rx+iw&&y>ry&&y<ry+ih&&System.currentTimeMillis()-this.pressTime>500){
				if(this.viewMode==0)
					this.viewMode=2;
				else 
					this.viewMode=0;

				this.pressedFlag=true;

			}
		}//press bookmark


		//vertical scrollbar dragged?
		if(this.dragY&&this.viewMode==0){

			//adjust vertical scrollbar
			int iw=marginSide;
			int ih=ReaderScreen.barImage.getHeight();
			int rx=ScreenSize.WIDTH-iw;
			int ry=(ScreenSize.HEIGHT-ih)/2;
			// The scrollbar strip is the right margin. The finger's y, measured from the top of
			// the bar image, maps linearly onto 0..largest offset. For example, 150 of 300 px with
			// a largest offset of 381 gives 190.
			if(x>rx&&x<rx+iw&&y>0&&y<ScreenSize.HEIGHT){
				//page ID for current line is valid
				if(scrollOffsets.length>=currentLine+lineOffset&&currentLine>=1){
					//only pages taller than the text area are positioned
					if(this.displayLineCount*this.lineSpacing>this.textAreaHeight){
						scrollOffsets[currentLine+lineOffset-1]=(((y-ry))*(this.displayLineCount*this.lineSpacing-ScreenSize.HEIGHT+marginTop+marginBottom+1))/ih;
						if(scrollOffsets[currentLine+lineOffset-1]>this.displayLineCount*this.lineSpacing-ScreenSize.HEIGHT+marginTop+marginBottom+1)
							scrollOffsets[currentLine+lineOffset-1]=this.displayLineCount*this.lineSpacing-ScreenSize.HEIGHT+marginTop+marginBottom+1;
						if(scrollOffsets[currentLine+lineOffset-1]<0)
							scrollOffsets[currentLine+lineOffset-1]=0;
					}
					this.scrollIdle=false;
				}//page ID for current line is valid
				
			}//drag on the scroll bar
			//some relative movement on the page...
			else{

				//scroll by the finger movement
				if(scrollOffsets.length>=currentLine+lineOffset&&currentLine>=1){
					// Outside the strip the text follows the finger, clamped to 0..largest offset.
					scrollOffsets[currentLine+lineOffset-1]-=y-this.lastY;
					if(scrollOffsets[currentLine+lineOffset-1]>this.displayLineCount*this.lineSpacing-ScreenSize.HEIGHT+marginTop+marginBottom+1)
						scrollOffsets[currentLine+lineOffset-1]=this.displayLineCount*this.lineSpacing-ScreenSize.HEIGHT+marginTop+marginBottom+1;
					if(scrollOffsets[currentLine+lineOffset-1]<0)
						scrollOffsets[currentLine+lineOffset-1]=0;
					this.scrollIdle=false;
				}//correctly setup page for adjustment

			}//from left or right some space for natural scrolling....

		}//adjust vertical scrollbar only

		this.lastX=x;
		this.lastY=y;

	}//onPointerDragged();



	public final void onPointerReleased(int x,int y){


		//swipe horizontally to change the page
		if(viewMode==0&&this.dragX&&Math.abs(x- pressX)> ScreenSize.WIDTH /15&&this.nightMode==false){
			//swipe to the right: previous
			if(x>this.pressX){
				// At the first part of the first page there is nothing before, so the swipe does
				// nothing.
				if(this.currentLine==1){
					if(this.pageIndex>0){
						setPendingLine(this.currentLine-1);
						this.scrollDelta=-ScreenSize.WIDTH;
					}

				}//beginning of current chapter
				else{
					setPendingLine(this.currentLine-1);
					this.scrollDelta=-ScreenSize.WIDTH;
				}//line up
			}
			//swipe to the left: next, only if there is one
			else{
				// At the last part of the last page there is nothing after.
				if(!(this.currentLine==this.lineCount&&this.pageIndex>=janusApp.instance.canvas.readerScreen.contents.length-1)){
					setPendingLine(this.currentLine+1);
					this.scrollDelta=ScreenSize.WIDTH;
				}//line down

			}

		}//drag page somewhere


		//tap only
		if(!this.dragX&&!this.dragY){
			//PROCESS FONT VIEW MODE///////////////////////////////////////
			if(this.viewMode==1){

				int iw= ReaderScreen.sizeButton.getWidth();
				int ih=(ReaderScreen.fontPanel.getHeight()<<1)/5;
				int ry=ScreenSize.HEIGHT-(marginBottom<<1)-(ReaderScreen.fontPanel.getHeight()<<1)/5-ih/2;
				int rx=(ScreenSize.WIDTH-iw)/2;

				//tap within the size buttons row?
				if(x>0&&x<ScreenSize.WIDTH&&y>ry&&y<ry+ih){

					// The medium button is centred, small is one button width to its left and
					// large one to its right, the same layout paint() uses.
					if(x>rx-ReaderScreen.sizeButton.getWidth()&&x<rx){
						setFontSize(minFontHeight);
					}//small


					if(x>rx&&x<rx+ReaderScreen.sizeButton.getWidth()){
						setFontSize((maxFontHeight+minFontHeight)/2);
					}//medium


					if(x>rx+ReaderScreen.sizeButton.getWidth()&&x<rx+(ReaderScreen.sizeButton.getWidth()<<1)){
						setFontSize(maxFontHeight);
					}//large


				}//in allowed touch area taps
				else{
					// Leaving the dialog rewraps the neighbouring parts with the current font,
					// since setFontSize only rewrapped the shown part.
					this.viewMode=0;

					//prep for lines access
					if(this.currentLine>1){
						this.prevDisplayLines=Utils.wrapTextKeepNewlines((String)curLines.elementAt(this.currentLine-2), textFont,textWidth, " ");
					}//load immediately one above current line
					else if(this.currentLine==1){
						//load previous content
						if(this.prevLines==null&&this.pageIndex>0){
							this.prevLines = splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex-1][1]));
						}//prev page null
						if(this.prevLines!=null&&this.prevLines.size()>0){
							this.prevDisplayLines=Utils.wrapTextKeepNewlines((String)prevLines.elementAt(this.prevLines.size()-1), textFont,textWidth, " ");
						}//load last prev text

					}//load line above current

					if(this.currentLine<this.lineCount){
						this.nextDisplayLines=Utils.wrapTextKeepNewlines((String)curLines.elementAt(this.currentLine),textFont,textWidth, " ");
					}//lines retrieved from same chapter
					else if(this.currentLine==this.lineCount){
						if(this.nextLines==null&&this.pageIndex<janusApp.instance.canvas.readerScreen.contents.length-1){
							this.nextLines = splitText(PersistentStore.readAsset(janusApp.instance.canvas.readerScreen.contents[pageIndex+1][1]));
						}//next page null
						if(this.nextLines!=null&&this.nextLines.size()>0){
							this.nextDisplayLines=Utils.wrapTextKeepNewlines((String)nextLines.elementAt(0), textFont,textWidth, " ");
						}
					}//line below current

				}//outside the font buttons area, leave this dialog

			}//in font sizing mode and taps recognized
			else if(this.viewMode==2){
				//if tap is outside the list area change to regular mode
				int iw=textWidth;
				int ih=textAreaHeight-this.marginTop-this.marginBottom;
				int rx=(ScreenSize.WIDTH-iw)/2;
				int ry=(ScreenSize.HEIGHT-ih)/2;
				if(x>rx&&x<rx+iw&&y>ry&&y<ry+ih){

					iw=Fonts.smallFont.getHeight()*3;//each entry has 3 lines

					//usable width inside margins
					int rWidth= textWidth-marginTop;

					rx=(ScreenSize.WIDTH-rWidth)/2;
					ry=(ScreenSize.HEIGHT-(iw*ReaderView.bookmarkSlots))/2;

					//inside the entries area
					if(x>rx&&x<rx+rWidth&&y>ry&&y<ry+iw*ReaderView.bookmarkSlots){
						// Each entry is three rows high, so the offset divided by the entry height
						// gives the slot index.
						int bmIndex=(y-ry)/iw;//entry clicked...
						//change to the selected bookmark
						if(bookmarks[this.pageIndex][bmIndex]>0){
							openBookmark(bmIndex);
							this.viewMode=0;
						}

					}

				}//within allowed area
				//some other coords outside
				else if(System.currentTimeMillis()-this.pressTime>500&&this.pressTime>0){
					this.pressTime=0;
				}//reset
				else{
					this.viewMode=0;
				}
			}//in bookmark mode

			//bookmarking etc
			else if(this.viewMode==0){
				int iw=ReaderScreen.dogearIcon.getWidth();
				int ih=ReaderScreen.dogearIcon.getHeight();
				int rx=ScreenSize.WIDTH-iw;
				int ry=0;
				if(x>rx&&x<rx+iw&&y>ry&&y<ry+ih){
					//quick tap detected, toggle bookmark of current page
					if(System.currentTimeMillis()-this.pressTime<=500){
						boolean forgetFirst=this.pageBookmarked;
						//remove the bookmark of this page
						if(this.pageBookmarked){
							
							//walk over each bookmark and see if it corresponds with this line
							for(int i=0;i<bookmarkSlots;i++){
								if(bookmarks[this.pageIndex][i]==this.currentLine){
									//remove this bookmark from the array by moving all bookmarks by one
									for(;i<bookmarkSlots-1;i++)
										bookmarks[this.pageIndex][i]=bookmarks[this.pageIndex][i+1];
									
									//last slot is now free, clear it
									if(i==bookmarkSlots-1){
										bookmarks[this.pageIndex][i]=-1;
										break;
									}//last bookmark, clear it
								}
									
							}//check each bookmark per page to see which is in current line
							
							//un-bookmarked
							// Saving runs on its own thread. forgetFirst is true only when a
							// bookmark is removed.
							new LoaderThread(new FlagTaskRunner(this,forgetFirst)).start();
							this.pageBookmarked=false;

						}//bookmarked earlier
						//add new bookmark as first and record this page as bookmarked
						else{
							
							//add new bookmark by moving all back
							for(int i=bookmarkSlots-1;i>0;i--)
								bookmarks[this.pageIndex][i]=bookmarks[this.pageIndex][i-1];
							
							//most recent one goes first
							bookmarks[this.pageIndex][0]=this.currentLine;
							
							//bookmarked
							new LoaderThread(new FlagTaskRunner(this,forgetFirst)).start();
							this.pageBookmarked=true;

						}

					}//bookmark this

					//long press
					else{
						this.pressTime=0;
					}

				}//tap area of top icon was detected



				//bar functions
				else{

					// Any tap outside the corner keeps the bar shown for 3 more seconds, but its
					// buttons act only once it has fully slid in.
					this.hideBarUntil=System.currentTimeMillis()+3000;
					iw= ScreenSize.WIDTH;
					ih=this.marginTop;
					ry= ScreenSize.HEIGHT-this.marginTop;
					//tap on the visible bottom bar?
					if(x>0&&x<iw&&y>ry&&y<ry+ih&&this.barVisible){

						//the bar is split into five sections
						if(x*5/ScreenSize.WIDTH==0){

							janusApp.instance.canvas.state=0;
							//store the font size
							this.fontStore = new PersistentStore("font");

							//font saved before?
							if(fontStore.recordCount()>0){
								fontStore.setHeaderInt(this.lineHeight,1);
							}//all okay, updated existing store

							//create new record
							else{
								// A fresh store gets 0, which loadState raises to minFontHeight on
								// the next start.
								fontStore.appendInt(0);
							}

						}

						//font size adjust/select
						else if(x*5/ScreenSize.WIDTH==1){
							this.viewMode=1;
							// the spot that setFontSize keeps after rewrapping, as below
							this.scrollFraction=(float)this.scrollOffsets[this.currentLine+this.lineOffset-1]/(this.displayLineCount*this.lineSpacing-ScreenSize.HEIGHT+marginTop+marginBottom+1);
						}

						//bookmark list
						else if(x*5/ScreenSize.WIDTH==3){
							this.viewMode=2;
							// Remember the scroll position as a fraction of the largest offset, so
							// setFontSize can put the reader at the same relative spot after
							// rewrapping.
							this.scrollFraction=(float)this.scrollOffsets[this.currentLine+this.lineOffset-1]/(this.displayLineCount*this.lineSpacing-ScreenSize.HEIGHT+marginTop+marginBottom+1);
						}
						else if(x*5/ScreenSize.WIDTH==4){
							if(this.nightMode)
								nightMode=false;
							else
								nightMode=true;
						}//night mode

					}//click done inside the bar


				}//lower side bar functions

			}//regular mode

		}//only after tap gestures

		//track if not scrolling
		if(!this.scrollIdle){
			// The scrollbar hides 1 second after the last scrolling release; animate() checks this
			// deadline.
			this.idleDeadline= System.currentTimeMillis()+1000;
		}
		pressX=-1;
		pressY=-1;
		lastX=-1;
		lastY=-1;
		pressHandled=false;

		// These resets ready the next press; lastX/lastY at -1 make the first drag measure from
		// the press point.
		pressedFlag=false;
		pressTime=0;

		this.tapHandled=false;//wait for new tap

	}//onPointerReleased

}
