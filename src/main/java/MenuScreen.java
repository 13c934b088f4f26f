import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener so that the name-entry TextBox opened by runHiscores reports its OK
 * command back to commandAction on this object.
 */
public class MenuScreen extends BaseScreen implements CommandListener {
	
	/**
	 * barFillImage is drawn over barBackImage in runHiscores, clipped to a width set by the
	 * entry's score, so only part of the fill shows.
	 */
	public Image barFillImage;
	public Image barBackImage;
	public Image tileImage;
	/**
	 * backdropSprite is drawn by drawRoad above the road rows; runStory replaces it on every page,
	 * and runHiscores loads its own.
	 */
	public AnimSprite backdropSprite;
	/**
	 * digitSprite is shared by several screens for different sprites: rank digits in runHiscores
	 * and selectLevel, and the per-page scene sprite in runStory. Each screen releases it and sets
	 * it to null before returning.
	 */
	public AnimSprite digitSprite;
	public AnimSprite splashSprite;
	/**
	 * Set to the current font height plus 4 by playIntro and runHiscores.
	 */
	public int lineHeight;
	/**
	 * Drives each screen's loop. playIntro uses 0, 1 and 255. runMainMenu uses 0, 1, 2, 4 and 5
	 * for its animations, 100 and 101 for the sub-screens, and 253 to 255 for closing. Both loops
	 * stop once the value reaches 255, while showLoadingBar stops at 7.
	 */
	public int state = 0;
	/**
	 * showCredits counts loop passes here so that the first four passes ignore key presses.
	 */
	public int frameCount = 0;
	/**
	 * One eighth of barFillImage's width. A score row whose value shifted right by 8 is k shows k
	 * of these units, so 8 units fill the whole bar.
	 */
	public int barUnitWidth = 0;
	/**
	 * Set when the menu toggles a preference or rebinds a key; runMainMenu then saves "Prefs"
	 * once, on exit, instead of after every change.
	 */
	public boolean prefsDirty = false;
	/**
	 * Written by onKeyPressed as 1 Up, 2 Down, 3 Left, 4 Right and 5 Fire. runMainMenu reads it and
	 * clears it each frame.
	 */
	public static int pendingAction = 0;
	/**
	 * Typing cursor for drawTypedText inside the off-screen page: pixel column, pixel line top and
	 * index of the next character of the message.
	 */
	public int textColumn = 0;
	public int textLineY = 0;
	public int textCharIndex = 0;
	
	/**
	 * Has the same shape as menuActions. runMainMenu fills it from one flat string array in row
	 * order, so rows of 6, 7, 4 and 7 entries take the first 24 strings.
	 */
	public static String[][] menuLabels;
	
	// Menu entries: 0x10000 leaves the menu, 0x8000 switches state, 0x4000 rebinds a key,
	// 0x2000 toggles a preference, 0x200 opens a submenu
	public final static int[][] menuActions = {
		{0x10000, 0x202, 0x201, 0x10003, 0x8064, 0x100ff},
		{0x2008, 0x4000, 0x4001, 0x4002, 0x4003, 0x4004, 0x200},
		{0x2006, 0x200a, 0x2009, 0x200},
		{0x10004, 0x10000, 0x202, 0x201, 0x10003, 0x8064, 0x100ff}
	};
	
	/**
	 * Built in runHiscores and runStory and set to null afterwards. drawRoad needs them filled.
	 */
	public static int[] stripeWidths;
	/**
	 * Built by the same loop in both screens, with i starting at 256 and dropping by 6 per row.
	 * Row 0 gets a spacing of 62 * 256 = 15872, and row 39 gets 62 * 22 = 1364.
	 */
	public static int[] laneSpacings;
	
	/**
	 * The colour tables are indexed by the level argument of drawRoad, from 0 to 4. shadeColors
	 * holds two entries per level, picked by (level << 1) plus the row style. runStory also fills
	 * its upper band with bgColors.
	 */
	public static int[] bgColors = {5405695, 5405695, 41, 8435195, 10275314};
	public static int[] bandColors = {35840, 35840, 6160, 11308906, 6910236};
	public static int[] lineColors = {39936, 39936, 10520, 12757399, 9145653};
	public static int[] shadeColors = {8421504, 7566195, 8421504, 7566195, 0, 1184544, 8421504, 7566195, 6316128, 5460819};
	public static int[] highlightColors = {16777215, 16777215, 10197595, 16777215, 16776960};
	
	/**
	 * Per-page resource identifiers for runStory, indexed by introStringId from 0 to 4. The third
	 * sprite identifier is the same one runHiscores loads as its backdrop.
	 */
	public final static int[] introSpriteIds = {157108378, 176508233, 211232162, 179589772, 167270374};
	public final static int[] introFrameIds = {123341657, 132583174, 136188666, 136713993, 96869148};
	
	/**
	 * Handle returned by loadSound in runMainMenu and runMenuTransition. It is played through
	 * playSfx on menu selections and on each typed character.
	 */
	public int soundId;
	
	/**
	 * Written by commandAction from the text box. runHiscores then reuses it to build the
	 * three-letter name of each row it draws.
	 */
	public String enteredName;
	
	/**
	 * runHiscores spins until commandAction, running on the UI thread, sets this field to null.
	 * Because the field is volatile, that write becomes visible to the waiting loop.
	 */
	public volatile TextBox nameInput;
	public Command okCommand;
	
	/**
	 * showLoadingBar runs only while state is below 7, so the value given here matters if that
	 * screen is shown before playIntro or runMainMenu reset state.
	 */
	public MenuScreen(int state) {
		this.state = state;
	}
	
	/**
	 * Loads the splash sprite, fonts, preferences and high scores, shows the splash centred until
	 * a key is pressed, then frees the splash and returns whatever runMainMenu returns.
	 */
	public final int playIntro() {
		Font imgFont, txtFont;
		
		this.state = 0;
		
		try {
			super.loadResource(1453728, 0);
			splashSprite = new AnimSprite(1, 1, 751252022, this, 2);
			super.loadResource(1453728, 0);
		} catch (IOException e) {}
		
		imgFont = super.chooseFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 4);
		txtFont = super.chooseFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 10);
		
		lineHeight = txtFont.getHeight() + 4;
		
		// prefs is first taken from a resource array, and then the same array is given to
		// loadIntArray under "Prefs", the record name that the save calls use.
		ChaseMIDlet.prefs = super.readIntArray(3047740);
		
		super.loadIntArray("Prefs", ChaseMIDlet.prefs);
		super.loadIntArray("Hiscores", ChaseMIDlet.hiscores);
		
		super.graphics.setColor(0);
		super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
		
		while (this.state < 255) {
			switch (this.state) {
			case 0:
				// Show the splash until a key is pressed
				super.clearScreen();
				// The subtraction happens before the shift, so x is (screenWidth - width) >> 1.
				// For example, a 176-pixel screen and a 120-pixel sprite give x = 28.
				splashSprite.draw(super.canvas.screenWidth - splashSprite.width >> 1, super.canvas.screenHeight - splashSprite.height >> 1, 0);
				if (super.consumeKeyPressed()) {
					this.state ++;
				}
				break;

			case 1:
				// State 1 only moves on to 255, which ends the loop after one more paced frame.
				this.state = 255;
				break;
			}
			
			if (!super.throttle(50)) {
				super.syncFrame(50);
			}
		}
		
		// The splash is released and garbage collection runs before runMainMenu loads the menu
		// images.
		splashSprite.release();
		splashSprite = null;
		System.gc();
		
		return runMainMenu();
	}
	
	/**
	 * Shows texts[12] on black, then uncovers the loading sprite from the top down by growing a
	 * clip 3 rows per pass. The first key press finishes the uncovering, and a second key press,
	 * or 150 passes, ends the screen by setting state to 7.
	 */
	public final void showLoadingBar() {
		AnimSprite loadingSprite = null;
		int lh = 0;
		int frames = 0;
		int percentageCovered = 0;
		
		super.loadResource(1453728, 0);
		try {
			ChaseMIDlet.texts = super.readStringArray(8978432);
			loadingSprite = new AnimSprite(1, 1, 33423429, this, 4);
		} catch (Exception e) {}
		
		super.graphics.setColor(0, 0, 0);
		super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
		super.graphics.setColor(0xffffff);
		// The shift applies to the whole difference, so the text top is (screenHeight -
		// fontHeight) >> 1, which centres one line vertically.
		super.graphics.drawString(ChaseMIDlet.texts[12], super.canvas.screenWidth >> 1, super.canvas.screenHeight - super.graphics.getFont().getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
		
		super.syncFrame(0);
		
		super.loadIntArray("Prefs", ChaseMIDlet.prefs);
		super.loadResource(1453728, 0);
		
		// The sprite is centred using the canvas width and height rather than screenWidth and
		// screenHeight.
		lh = (super.canvas.width - loadingSprite.width) / 2;
		int hSum = (super.canvas.height - loadingSprite.height) / 2;
		
		super.graphics.setColor(0, 0, 0);
		super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
		
		super.canvas.setVolume(100);
		super.clearScreen();
		super.consumeKeyPressed();
		
		while (this.state < 7) {
			percentageCovered += 3;
			if (percentageCovered > loadingSprite.height) {
				percentageCovered -= 3;
			}
			
			if (!super.throttle(50)) {
				super.clearScreen();
				super.graphics.setClip(lh, hSum, loadingSprite.width, percentageCovered);
				loadingSprite.drawFrame(lh, hSum, 0);
				super.syncFrame(50);
			}
			
			if (super.consumeKeyPressed()) {
				if (percentageCovered < loadingSprite.height) {
					percentageCovered = loadingSprite.height;
				} else {
					this.state = 7;
				}
			}
			
			// Passes are counted whether or not the frame was drawn, so the 150-pass limit does
			// not depend on throttle.
			frames ++;
			if (frames >= 150) {
				this.state = 7;
			}
		}
		
		loadingSprite.release();
		loadingSprite = null;
	}
	
	/**
	 * Runs the main menu as a per-frame state machine. State 0 slides the panel open, state 1
	 * expands the item at nextShowState, and state 2 collapses the current item before state 1
	 * expands the next one. State 5 waits for input, and state 4 captures a key binding. States
	 * 100 and 101 run the high scores or credits and restart the menu, while states 253 and 254
	 * collapse the item and then the panel. The method returns the low byte of the chosen 0x10000
	 * action.
	 */
	public final int runMainMenu() {
		Image titleImageA = null, titleImageB = null, titleCornerImage = null;
		AnimSprite frameSprite = null;
		int counter = 0, downState = -1, downHeight = 0, returnValue = 0, 
				submenuRow = 0, nextShowState = -1, prevYpos = 0, subIndex = 0,
				submenuHeight = 0, cl = 0;
		
		super.canvas.initPlayers();
		try {
			
			// Load resources
			super.loadResource(1453728, 0);
			soundId = super.loadSound(59282342);
			titleImageA = super.readImage(49873220);
			titleImageB = super.readImage(17760961);
			titleCornerImage = super.readImage(4129609);
			frameSprite = new AnimSprite(2, 1, 10027881, this, 2);
			String[] menuLabelStrings = super.readStringArray(15825992);
			
			// Split into items
			int labelIndex = 0;
			// Every row in menuActions gets a label, so the flat string array must hold at least
			// 24 entries.
			menuLabels = new String[menuActions.length][];
			for (int l = 0; l < menuActions.length; l++) {
				menuLabels[l] = new String[menuActions[l].length];
				for (int i = 0; i < menuActions[l].length; i++) {
					menuLabels[l][i] = menuLabelStrings[labelIndex++];
				}
			}
		} catch (Exception e) {}
		
		super.getKey();
		
		pendingAction = 0;
		this.state = 0;
		
		// Row 3 replaces row 0 when bit value 2 of prefs[7] is set. runMenuTransition sets that
		// bit for any level above 0, while runStory writes 129, which leaves it clear.
		if ((ChaseMIDlet.prefs[7] & 2) == 2) {
			cl = 3;
		}
		
		Font menuFont = super.chooseFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 14);
		
		// Height of a collapsed item
		int highlightHeight = ((frameSprite.height - 10) / menuLabels[0].length) - 1;
		if (highlightHeight < 1) highlightHeight = 1;
		
		super.throttle(0);
		System.gc();
		
		do {
			int w = titleImageA.getWidth();
			int packWidth = super.canvas.screenWidth - w >> 1;
			// The panel is centred vertically with room for two title-image heights plus the
			// frame. On screens too short for that, the top is clamped to 0.
			int packHeight = super.canvas.screenHeight - ((titleImageA.getHeight() << 1) + frameSprite.height) >> 1;
			if (packHeight < 0) {
				packHeight = 0;
			}

			// Clear the screen
			super.clearScreen();
			
			// Title
			super.graphics.setFont(menuFont);
			super.graphics.drawImage(titleImageA, packWidth, packHeight, Graphics.TOP | Graphics.LEFT);
			int ypos = packHeight + titleImageA.getHeight();
				
			// Upper border
			frameSprite.draw(packWidth, ypos, 0);
			frameSprite.draw(packWidth + w - frameSprite.width, ypos, 1);
			super.resetClip();
			
			// Highlight line
			super.graphics.setColor(2175298);
			super.graphics.fillRect(packWidth, ypos, w, 2);
			int menuTop = ypos;
			int bottom = ypos + submenuHeight;
			
			if (submenuHeight > 0) {
				// The list is laid out upward from the panel bottom, with 1 separator row plus
				// highlightHeight per item and 10 rows of padding below. While submenuHeight grows
				// in state 0, this start lies above menuTop, and the clip at menuTop hides it,
				// which makes the list appear to slide down.
				int itemY = bottom - (6 + highlightHeight * menuLabels[cl].length + 4);
				int innerWidth = w - (frameSprite.width << 1);
				int innerX = packWidth + frameSprite.width;
				for (int i = 0; i < menuLabels[cl].length; i++) {
					// Set height
					int h;
					// The expanded item moves its top up by the extra height, so it grows over the
					// items above it. itemY += h afterwards restores the spacing for the items
					// below. prevYpos keeps the unshifted top for the value display and for the
					// submenu target in state 1.
					if (i == downState) {
						prevYpos = itemY;
						itemY -= downHeight - highlightHeight;
						h = downHeight;
						// The expanded item is drawn unclipped, so it can reach above menuTop. The
						// other items stay clipped to the panel.
						super.resetClip();
					} else {
						super.graphics.setClip(0, menuTop, super.canvas.screenWidth, super.canvas.screenHeight - menuTop);
						h = highlightHeight;
					}
					
					super.graphics.setColor(10461087);
					super.graphics.fillRect(innerX, itemY++, innerWidth, 1);
					super.graphics.setColor(15066597);
					super.graphics.fillRect(innerX, itemY, innerWidth, h);
					
					// Draw border around item
					if (i == downState) {
						// Name
						super.graphics.setColor(0);
						super.graphics.drawString(menuLabels[cl][downState], innerX + 6, itemY + 4, Graphics.TOP | Graphics.LEFT);
						
						// Outer shadow
						super.graphics.setColor(14685498);
						super.graphics.fillRect(innerX, itemY + 6 + menuFont.getHeight(), innerWidth, 1);
						super.graphics.setColor(14840711);
						super.graphics.fillRect(innerX, itemY + 7 + menuFont.getHeight(), innerWidth, 1);
					}

					itemY += h;
					// Each marker sits just above its item's fill, shifted right by half the image
					// width per index, so the markers step across as the list goes down.
					super.graphics.drawImage(titleCornerImage, innerX + 4 + i * (titleCornerImage.getWidth() >> 1), itemY - h + 1, Graphics.BOTTOM | Graphics.LEFT);
				}
				
				super.graphics.setColor(15066597);
				super.graphics.fillRect(innerX, itemY, innerWidth, 10);
				bottom = menuTop + submenuHeight;
				w = innerWidth + (frameSprite.width << 1);
				packWidth = innerX - frameSprite.width;
			}
			
			// Bottom border shadow
			super.graphics.setClip(0, menuTop, super.canvas.screenWidth, super.canvas.screenHeight - menuTop);
			super.graphics.setColor(9214113);
			
			super.graphics.fillRect(packWidth + 3, bottom - 3, w - 6, 1);
			super.graphics.fillRect(packWidth + 1, bottom - 2, w - 2, 1);
			super.graphics.fillRect(packWidth, bottom - 1, w, 1);

			super.graphics.setColor(6449529);
			super.graphics.fillRect(packWidth, bottom++, w, 1);
			
			// Bottom border frill
			super.graphics.fillRect(2 + (w - 13) >> 1, bottom - 2, 13, 2);
			
			// Bottom border
			super.graphics.setColor(2241092);
			super.graphics.fillRect(packWidth, bottom, w, titleImageA.getHeight());
			// Draw in the ship
			super.graphics.drawImage(titleImageB, super.canvas.screenWidth >> 1, bottom + 2, Graphics.TOP | Graphics.HCENTER);
			int footer = bottom + titleImageA.getHeight();
			
			super.graphics.setColor(2041907);
			super.graphics.fillRect(packWidth, footer - 2, w, 1);
			super.graphics.fillRect(packWidth, footer, w, 2);

			// Value of the selected submenu item
			if (submenuRow != 0 && this.state == 5) {
				int itemHeight = menuFont.getHeight() + 10;
				int itemY = prevYpos - downHeight;
				super.graphics.setClip(0, itemY, super.canvas.screenWidth, downHeight - 4);
				itemY += itemHeight + (prevYpos - itemHeight >> 1);
				
				int centerX = super.canvas.screenWidth >> 1;
				super.graphics.setColor(0);
				int action = menuActions[submenuRow][subIndex];
				// Masking off the low nibble groups the entries: 0x2008 counts as 0x2000 and
				// 0x4003 as 0x4000. The 0x10003 and 0x8064 entries fall through to the default
				// case and show only their label.
				switch (action & ~0xf) {
				case 0x2000:
					super.graphics.drawString(menuLabels[submenuRow][subIndex], centerX, itemY - 1, Graphics.BOTTOM | Graphics.HCENTER);
					// A preference below 4 shows texts[10] when it is 0 and texts[9] otherwise.
					// Values of 4 or more show texts[11].
					if (ChaseMIDlet.prefs[action & 0xf] < 4) {
						if (ChaseMIDlet.prefs[action & 0xf] == 0) {
							super.graphics.drawString(ChaseMIDlet.texts[10], centerX, itemY + 1, Graphics.TOP | Graphics.HCENTER);
							break;
						}
						super.graphics.drawString(ChaseMIDlet.texts[9], centerX, itemY + 1, Graphics.TOP | Graphics.HCENTER);
						break;
					}
					super.graphics.drawString(ChaseMIDlet.texts[11], centerX, itemY + 1, Graphics.TOP | Graphics.HCENTER);
					break;
				case 0x4000:
					super.graphics.drawString(menuLabels[submenuRow][subIndex], centerX, itemY - 1, Graphics.BOTTOM | Graphics.HCENTER);
					// A binding is shown as the canvas's name for the key code stored by state 4.
					super.graphics.drawString(super.canvas.getKeyName(ChaseMIDlet.prefs[action & 0xf]), centerX, itemY + 1, Graphics.TOP | Graphics.HCENTER);
					break;
					
				default:
					super.graphics.drawString(menuLabels[submenuRow][subIndex], centerX, itemY - (menuFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
					break;
				}
				
				// Draw arrows
				int arrowX = (super.canvas.screenWidth - titleImageA.getWidth() >> 1) + frameSprite.width + 4;
				// counter cycles through 0 to 25, so the arrows show for 13 of every 26 frames and
				// blink.
				if (counter < 13) {
					super.graphics.drawString("<<", arrowX, itemY - (menuFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
					super.graphics.drawString(">>", super.canvas.screenWidth - arrowX, itemY - (menuFont.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
				}
			}
			
			// Animation stuff
			switch (this.state) {
			case 0:
				// Move the menu into place
				submenuHeight += 4;
				// The panel opens 4 rows per frame. Once it is full height, state 1 expands item
				// 0.
				if (submenuHeight >= frameSprite.height) {
					submenuHeight = frameSprite.height;
					this.state ++;
					nextShowState = 0;
				}
				break;
			case 1: {
				// Reveal the selection
				downState = nextShowState;
				
				int p = menuFont.getHeight() + 16;
				// In a submenu the target height is prevYpos, the item's unshifted top, so the
				// expanded item grows until its top is about highlightHeight pixels below the
				// screen top.
				if (submenuRow != 0) p = prevYpos;
				
				downHeight += 6;
				if (downHeight >= p) {
					downHeight = p;
					this.state = 5;
				}
				break;
			}
				
			case 2:
				// Hide the selection
				downHeight -= 6; 
				// Collapsing hands over to state 1, which then expands nextShowState. This pair of
				// states is how a selection change is animated.
				if (downHeight <= highlightHeight) {
					downHeight = highlightHeight;
					this.state = 1;
				}
				break;
			
			// Blocks inside this frame: the prompt is drawn and shown at once, a press already
			// pending is cleared, and the loop spins until a new press arrives. That key code is
			// stored in the preference named by the low nibble.
			case 4: {
				// Prompt for a new keypress
				int itemHeight = menuFont.getHeight() + 10;
				int itemY = prevYpos - downHeight;
				super.graphics.setClip(0, itemY, super.canvas.screenWidth, downHeight - 4);
				itemY += itemHeight + (prevYpos - itemHeight >> 1);
				
				int centerX = super.canvas.screenWidth >> 1;
				super.graphics.setColor(0);
				int action = menuActions[submenuRow][subIndex];
				
				// Ask for a new value
				super.graphics.drawString(ChaseMIDlet.texts[13], centerX, itemY - (menuFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
				super.consumeKeyPressed();
				super.syncFrame(0);
				
				while (!super.consumeKeyPressed()) {
				}
				
				ChaseMIDlet.prefs[action & 0xf] = super.getKey();
				
				// Change state
				pendingAction = 0;
				this.state = 5;
				break;
			}
				
			case 100:
				// Show hiscores
				this.runHiscores();
				
				// Change state
				this.state = 0;
				// Coming back from a sub-screen starts the menu from state 0 with the panel and
				// selection closed, so it animates in again.
				submenuHeight = 0;
				downHeight = 0;
				downState = -1;
				break;
				
			case 101:
				// Show credits
				this.showCredits();
				
				// Change state
				this.state = 0;
				submenuHeight = 0;
				downHeight = 0;
				downState = -1;
				break;
			case 253:
				// Hide selection
				if (downHeight > 0) {
					downHeight -= 4;
					break;
				}
				downState = -1;
				this.state ++;
				break;
			case 254:
				// Hide menu
				if (submenuHeight == 0) this.state ++;
				submenuHeight -= 4;
				if (submenuHeight <= 0) {
					submenuHeight = 0;
				}
				break;
			} // switch (this.state)
			
			// Respond to pendingAction keys
			switch (pendingAction) {
			case 1:
				// Up
				if (this.state >= 1 && this.state < 254) {
					// Up and Down act only in states 1 to 253, and they always leave the submenu
					// by resetting submenuRow to 0. With 6 items, Up from item 0 goes to item 5.
					nextShowState = downState - 1;
					// Wraps around from the first item to the last, the same way Down wraps from
					// the last to the first.
					if (nextShowState < 0) {
						nextShowState += menuLabels[cl].length;
					}
					
					// Hide old item
					submenuRow = 0;
					this.state = 2;
				}
				break;
				
			case 2:
				// Down
				if (this.state >= 1 && this.state < 254) {
					nextShowState = downState + 1;
					if (nextShowState >= menuLabels[cl].length) {
						nextShowState -= menuLabels[cl].length;
					}
					
					// Hide old item
					submenuRow = 0;
					this.state = 2;
				}
				break;
				
			case 3:
				// Left
				if (this.state == 5 && --subIndex < 0) {
					subIndex += menuLabels[submenuRow].length;
				}
				break;

			case 4:
				// Right
				if (this.state == 5) {
					subIndex ++;
					if (subIndex >= menuLabels[submenuRow].length) {
						subIndex -= menuLabels[submenuRow].length;
					}
				}
				break;
				
			case 5:
				// Fire
				if (this.state == 5) {
					int ia;
					if (submenuRow != 0) {
						// Inside a submenu the entry comes from submenuRow at subIndex; otherwise
						// it comes from the top-level row cl at the expanded item.
						ia = menuActions[submenuRow][subIndex];
					} else {
						ia = menuActions[cl][downState];
					}
					super.stopSound(soundId);
					playSfx(soundId, 1, 1);
					
					// Masking off the low byte groups the entries: 0x202 counts as 0x200, 0x2008
					// as 0x2000, 0x8064 as 0x8000, and both 0x10003 and 0x100ff as 0x10000.
					switch (ia & ~0xff) {
					case 0x200:
						this.state = 1;
						// State 1 expands the current item to its submenu height, and browsing
						// starts at the submenu's first entry.
						submenuRow = ia & 0xff;
						subIndex = 0;
						break;
						
					case 0x2000:
						// Only values below 4 switch, between 0 and 1. Larger values stay as they
						// are, but the preferences are still marked for saving.
						if (ChaseMIDlet.prefs[ia & 0xf] < 4) {
							if (ChaseMIDlet.prefs[ia & 0xf] == 0) {
								ChaseMIDlet.prefs[ia & 0xf] = 1;
							} else {
								ChaseMIDlet.prefs[ia & 0xf] = 0;
							}
						}
						prefsDirty = true;
						break;
						
					case 0x4000:
						this.state = 4;
						prefsDirty = true;
						break;
						
					case 0x8000:
						this.state = ia & 0xff;
						break;
					
					case 0x10000:
						returnValue = ia & 0xff;
						
						// Hide the menu
						this.state = 253;
						break;
					}
				}
				break;
			}
			
			// Cleared every frame, so presses that arrive in states that ignore them are dropped
			// rather than queued.
			pendingAction = 0;
			
			if (counter++ >= 25) {
				counter = 0;
			}
			
			super.throttle(50);
			super.syncFrame(50);
		} while (this.state < 255);
		
		if (prefsDirty) {
			// Write preferences whenever there is a change
			super.saveIntArray("Prefs", ChaseMIDlet.prefs);
			prefsDirty = false;
		}
		
		// Unless the result is 255, texts[12], the same string the loading bar shows, is drawn and
		// shown before the method returns.
		if (returnValue != 255) { 
			super.resetClip();
			super.graphics.setColor(0xffffff);
			super.graphics.drawString(ChaseMIDlet.texts[12], super.canvas.screenWidth >> 1, menuFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
			super.syncFrame(0);
		}
		
		titleImageA = null;
		titleImageB = null;
		titleCornerImage = null;
		if (frameSprite != null) frameSprite.release();
		frameSprite = null;
		
		System.gc();
		
		return returnValue;
	}
	
	// Stores the entered name and releases the text box
	public final void commandAction(Command command, Displayable displayable) {
		enteredName = nameInput.getString();
		
		nameInput.removeCommand(okCommand);
		okCommand = null;
		nameInput.setCommandListener(null);
		nameInput = null;
	}

	/**
	 * Each high-score entry takes four ints. The first holds the rank digit plus one in its low 3
	 * bits and the bar length from bit 8 up, and the other three hold the name's characters.
	 * hiscoreSlot is the array index of an entry's first int, or below 0 when no name is needed.
	 * The method asks for a name if needed, saves the table, then shows the rows one by one over a
	 * moving road until a key is pressed.
	 */
	public final void runHiscores() {
		Font hsFont = null;
		AnimSprite nameTagSprite = null;
		int y, w, i, c, p, l, x2, hy, ty, barY;
		
		if (ChaseMIDlet.hiscoreSlot >= 0) {
			// Get a textbox
			nameInput = new TextBox(ChaseMIDlet.texts[14], "", 3, TextField.ANY);
			nameInput.addCommand(okCommand = new Command("OK", Command.OK, 1));
			nameInput.setCommandListener(this);
			
			// Show the textbox
			ChaseMIDlet.display.setCurrent(nameInput);
			
			// Wait until the name has been entered
			while (nameInput != null) {
				Thread.yield();
			}
			
			// Return back to the canvas
			ChaseMIDlet.display.setCurrent(super.canvas);
			System.gc();
			
			// Write it in the hiscores
			for (i = 0; i < 3; i ++) {
				// A shorter name is padded with spaces, and a null name becomes three spaces.
				if (enteredName != null && i < enteredName.length()) {
					ChaseMIDlet.hiscores[ChaseMIDlet.hiscoreSlot + i + 1] = enteredName.charAt(i);
				} else {
					ChaseMIDlet.hiscores[ChaseMIDlet.hiscoreSlot + i + 1] = ' ';
				}
			}
		}
		
		super.saveIntArray("Hiscores", ChaseMIDlet.hiscores);
		
		// Load up resources
		try {
			super.loadResource(1453728, 0);
			backdropSprite = new AnimSprite(1, 1, 211232162, this, 2);
			barFillImage = super.readImage(5966550);
			barBackImage = super.readImage(3672836);
			super.loadResource(1453728, 0);
			digitSprite = new AnimSprite(5, 1, 57373969, this, 2);
			nameTagSprite = new AnimSprite(1, 1, 15169223, this, 2);
			
			stripeWidths = new int[40];
			laneSpacings = new int[40];
			int row = 0;
			i = 256;
			// Row 0 has i = 256, giving (4 * 256) >> 7 = 8, so the stripe is 4. An odd value is
			// raised by 2 before halving, so i = 232 gives 7, then 9, then a stripe of 4. The last
			// two rows give 0 and get no dashes in drawRoad.
			while (row < 40) {
				x2 = (4 * i) >> 7;
				if ((x2 & 1) != 0) x2 += 2;
				stripeWidths[row] = x2 >> 1;
				laneSpacings[row] = 62 * i;
				row++;
				i -= 6;
			}
			
			super.chooseFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, 4);
			hsFont = super.chooseFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 16);
			lineHeight = hsFont.getHeight() + 4;
			
		} catch (IOException e) {}
		
		// Four rows of digit height leave five equal gaps. A 208-pixel screen with 32-pixel digits
		// gives (208 - 128) / 5 = 16 pixels per gap.
		y = (super.canvas.screenHeight - (digitSprite.height * 4)) / 5;
		hy = y;
		
		// Each row is laid out as gap, name tag, gap, digit, gap, bar. The spare width is split
		// into four parts so a fourth gap remains at the right.
		x2 = ((super.canvas.screenWidth - digitSprite.width - nameTagSprite.width - barFillImage.getWidth()) >> 2);

		// w centres the name tag within the digit height, and barY does the same for the bar. ty
		// places the text in the tag below a 5-pixel top edge.
		w = (digitSprite.height - nameTagSprite.height) >> 1;
		barY = digitSprite.height - barFillImage.getHeight() >> 1;
		ty = w + 5 + ((nameTagSprite.height - 5 - hsFont.getHeight()) >> 1);
		
		barUnitWidth = barFillImage.getWidth() >> 3;
		
		c = 0;
		l = 0;
		
		state ++;
		p = 0;
		do {
			super.graphics.setClip(0, 0, super.canvas.width, super.canvas.height);
			super.graphics.setColor(264235);
			super.graphics.fillRect(0, 0, super.canvas.width, super.canvas.height);
			
			// Draw the road
			drawRoad(super.canvas.screenHeight - 58, 58, p, 2);
			// The road phase moves 12 per frame and wraps at 128, so 120 becomes 4.
			p = (p + 12) & 0x7f;
			
			y = hy;
			
			super.graphics.setFont(hsFont);
			
			// Reveal one more entry every 20 frames
			if (c++ >= 20) {
				c = 0;
				if (l < 4) {
					super.consumeKeyPressed();
					l++;
				}
			}
							
			// Draw the hiscores
			super.graphics.setFont(hsFont);
			for (i = 0; i < l; i++) {
				// Rows stop at the first entry whose first int is not positive, so empty slots are
				// never drawn.
				if (ChaseMIDlet.hiscores[i << 2] <= 0) break;
				
				super.resetClip();
				super.graphics.setColor(2105599);
				
				// Highlight the last entry
				if ((i << 2) == ChaseMIDlet.hiscoreSlot && c >= 9) {
					super.graphics.fillRect(0, y, super.canvas.screenWidth, digitSprite.height);
				}
				
				// Draw the name tag
				int px2 = x2;
				nameTagSprite.draw(px2, y + w, 0);
				
				// Draw their name
				enteredName = null;
				enteredName = ((new StringBuffer(String.valueOf((char)ChaseMIDlet.hiscores[(i << 2) + 1])).append(String.valueOf((char)ChaseMIDlet.hiscores[(i << 2) + 2]))).append(String.valueOf((char)ChaseMIDlet.hiscores[(i << 2) + 3]))).toString();
				
				super.resetClip();
				super.graphics.setColor(0x000000);
				super.graphics.drawString(enteredName, px2 + (nameTagSprite.width >> 1), y + ty, Graphics.TOP | Graphics.HCENTER);
				
				// Draw their number rank
				px2 += nameTagSprite.width + x2;
				digitSprite.draw(px2, y, (ChaseMIDlet.hiscores[i << 2] & 0x7) - 1);
				
				// Draw the score bar
				px2 += digitSprite.width + x2;
				super.resetClip();
				super.graphics.drawImage(barBackImage, px2, y + barY, Graphics.TOP | Graphics.LEFT);
				// A value of 5 above bit 8 with a 64-pixel fill (an 8-pixel unit) shows 40 pixels
				// of the fill.
				super.graphics.setClip(px2, y + barY, barUnitWidth * (ChaseMIDlet.hiscores[i << 2] >> 8), 8);
				super.graphics.drawImage(barFillImage, px2, y + barY, Graphics.TOP | Graphics.LEFT);
				
				y += digitSprite.height + hy;
			}
			
			super.throttle(50);
			super.syncFrame(50);
		} while (l <= 3 || !super.consumeKeyPressed());
		
		// Reset hiscoreSlot
		ChaseMIDlet.hiscoreSlot = -1;
		
		// Release resources 
		backdropSprite.release();
		backdropSprite = null;
		
		digitSprite.release();
		digitSprite = null;

		nameTagSprite.release();
		nameTagSprite = null;
				
		stripeWidths = null;
		laneSpacings = null;
	}
	
	/**
	 * Marks prefs[7] and saves it, then plays five story pages. Each page loads its own backdrop
	 * and scene sprite, rolls tiles over the upper band, and types its message one character per
	 * frame into a ruled page that scrolls in a text window. A page moves on 50 frames after both
	 * the tiles and the text are complete. The credits follow at the end.
	 */
	public final void runStory() {
		String[] messages = null;
		AnimSprite cornerSprite = null;
		Image capImage = null;
		Image combImage = null;
		int pauseTicks = 10, introStringId = 0, pp = 0, x2, p, textTop, n;
		
		ChaseMIDlet.prefs[7] = 129;
		super.saveIntArray("Prefs", ChaseMIDlet.prefs);
		
		try {
			super.loadResource(1453728, 0);
			tileImage = super.readImage(3372246);
			combImage = super.readImage(5266658);
			capImage = super.readImage(5332234);
			cornerSprite = new AnimSprite(2, 1, 7822643, this, 2);
			messages = super.readStringArray(37256823);
			stripeWidths = new int[40];
			laneSpacings = new int[40];
			int row = 0;
			n = 256;
			while (row < 40) {
				pp = (4 * n) >> 7;
				if ((pp & 1) != 0) pp += 2;
				stripeWidths[row] = pp >> 1;
				laneSpacings[row] = 62 * n;
				row++;
				n -= 6;
			}
			
		} catch (IOException e) {}
		
		Font txtFont = super.chooseFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 10);
		
		// The 52-row upper band is centred in the top half of the screen. A 208-pixel canvas gives
		// (104 - 52) >> 1 = 26.
		p = (super.canvas.height >> 1) - 52 >> 1;
		x2 = 12;
		textTop = (super.canvas.height >> 1) + 8;
		
		// Height of the text window between the comb strip and the bottom of the screen.
		int h2 = super.canvas.screenHeight - textTop - combImage.getHeight();
		
		Image page = super.createImage(0x0fffffff, super.canvas.width - 24, 10 * txtFont.getHeight());
		Graphics g = page.getGraphics();
		
		g.setColor(0xffffff);
		g.fillRect(0, 0, page.getWidth(), page.getHeight());

		// Draw lines
		for (int baseLineHeight = txtFont.getBaselinePosition(); baseLineHeight < page.getHeight(); baseLineHeight += txtFont.getHeight() + 2) {
			g.setColor(0xc0c0c0);
			g.fillRect(0, baseLineHeight, page.getWidth(), 1);
		}
		
		super.getKey();
		do {
			try {
				// The previous page's sprites are released before the next page's sprites are
				// loaded.
				if (backdropSprite != null) backdropSprite.release();
				if (digitSprite != null) digitSprite.release();
				super.loadResource(1453728, 0);
				backdropSprite = new AnimSprite(1, 1, introSpriteIds[introStringId], this, 2);
				if (introStringId >= 4) {
					super.loadResource(1453728, 0);
				}
				digitSprite = new AnimSprite(introFrameIds[introStringId], this, 2);
			} catch (IOException e) {}
			
			int x = (super.canvas.screenWidth >> 1) - (digitSprite.width >> 1);
			digitSprite.setSequence(1);
			
			// The page starts below the window and rises 4 pixels per frame toward p2. With an
			// 80-pixel window and a 14-pixel font it starts 64 pixels down.
			int p3 = -(h2 - txtFont.getHeight() - 2);
			int p2 = p3;
			// Starting at -100 and rising 4 per frame, the tiles start showing after 25 frames and
			// reach the full 52 rows 13 frames later. Only then does c begin counting.
			int tileHeight = -100;
			int c = 0;
			
			do {
				super.clearScreen();
				
				// Draw upper rectangle
				super.graphics.setClip(12, p, super.canvas.screenWidth - 24, 52);
				super.graphics.setColor(bgColors[introStringId]);
				super.graphics.fillRect(0, 0, super.canvas.width, super.canvas.height);
				
				// Draw the road
				drawRoad(p, 52, pp, introStringId);
				digitSprite.draw(x, p + 50 - digitSprite.height, 0);
				
				pp = (pp + 12) & 0x7f;
				
				// Roll the tiles down over the scene
				if (tileHeight >= 0) {
					super.graphics.setClip(12, p, super.canvas.screenWidth - 24, tileHeight);
					for (n = 0; n < super.canvas.screenWidth; n += 24) {
						super.graphics.drawImage(tileImage, 12 + n, p, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (tileHeight < 52) {
					tileHeight += 4;
				} else {
					c++;
				}
				
				// The comb strip and text panel are drawn only on screens at least 100 pixels
				// tall. textTop is lowered by 8 for the comb and then restored.
				if (super.canvas.screenHeight >= 100) {
					super.graphics.setClip(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
					textTop -= 8;
					for (n = 0; n < super.canvas.screenWidth; n += combImage.getWidth()) {
						super.graphics.drawImage(combImage, n, textTop, Graphics.TOP | Graphics.LEFT);
					}
					super.graphics.drawImage(capImage, 0, textTop, Graphics.TOP | Graphics.LEFT);
					super.graphics.drawImage(capImage, super.canvas.screenWidth - capImage.getWidth(), textTop, Graphics.TOP | Graphics.LEFT);
					textTop += 8;
					super.graphics.setColor(0xffffff);
					super.graphics.fillRect(0, textTop, super.canvas.screenWidth, textTop);
					super.graphics.setColor(0xd5d5d5);
					super.graphics.fillRect(0, textTop, 8, textTop);
					super.graphics.fillRect(super.canvas.screenWidth - 8, textTop, 8, textTop);
					super.graphics.setColor(0xc0c0c0);
					super.graphics.fillRect(8, textTop, 1, textTop);
					super.graphics.fillRect(super.canvas.screenWidth - 9, textTop, 1, textTop);
				}
				
				// One character is typed per frame, and pauseTicks flips between 0 and 5 so the
				// corner sprites jiggle. A key press after the third character finishes the
				// message at once and moves the scroll straight to the last line.
				if (textCharIndex < messages[introStringId].length()) {
					drawTypedText(page, g, messages[introStringId], 1, txtFont);
					if (pauseTicks == 0) {
						pauseTicks = 5;
					} else {
						pauseTicks = 0;
					}
					playSfx(soundId, 1, 1);
					
					if (super.consumeKeyPressed() && textCharIndex > 2) {
						drawTypedText(page, g, messages[introStringId], 9999, txtFont);
						
						while (textLineY + txtFont.getHeight() - p3 > h2) {
							p3 += txtFont.getHeight() + 2;
						}
						pauseTicks = 15;
					}
				} else {
					// Once the message is complete, pauseTicks stays at 15, which pushes both
					// corner sprites out and down by 15 pixels.
					pauseTicks = 15;
					
					if (p2 < 0) {
						p2 = 0;
					}
					// Fifty frames after the tiles finish, the page advances: the cursor is reset,
					// the page is repainted with rules, and the inner loop is left so the outer
					// loop can load the next page's sprites.
					if (c >= 50) {
						introStringId ++;
						textCharIndex = 0;
						textColumn = 0;
						textLineY = 0;
						
						// Draw lines
						g.setColor(0xffffff);
						g.fillRect(0, 0, page.getWidth(), page.getHeight());
						
						for (int baseLineHeight = txtFont.getBaselinePosition(); baseLineHeight < page.getHeight(); baseLineHeight += txtFont.getHeight() + 2) {
							g.setColor(0xc0c0c0);
							g.fillRect(0, baseLineHeight, page.getWidth(), 1);
						}
						break;
					}
				}
				
				if (super.canvas.screenHeight >= 100) {
					// When the current line's bottom passes the window, the scroll target moves
					// down one line, and p3 follows at 4 pixels per frame.
					if (textLineY + txtFont.getHeight() - p2 >= h2) {
						p2 += txtFont.getHeight() + 2;
					}
					p3 += 4;
					if (p3 > p2) {
						p3 = p2;
					}
					
					// Draw text area
					super.graphics.setClip(0, textTop, super.canvas.width, h2);
					super.graphics.drawImage(page, x2, textTop - p3, Graphics.TOP | Graphics.LEFT);
					
					// Draw the corner sprites
					cornerSprite.draw(0 - pauseTicks, super.canvas.screenHeight + pauseTicks - cornerSprite.height, 0);
					cornerSprite.draw(super.canvas.screenWidth - cornerSprite.width + pauseTicks, super.canvas.screenHeight - cornerSprite.height + pauseTicks, 1);
				}
	
				super.throttle(50);
				super.syncFrame(50);
			 
			} while (introStringId <= 4);
		} while (introStringId <= 4);
		
		// Release resources
		tileImage = null;
 
		stripeWidths = null;
		laneSpacings = null;
		
		backdropSprite.release();
		backdropSprite = null;
		
		digitSprite.release();
		digitSprite = null;
		
		cornerSprite.release();
		
		showCredits();
	}


	/**
	 * Word-wraps creditsMessages[5] into up to 32 lines no wider than the screen minus 10, then
	 * scrolls them upward 2 pixels per frame on white. Lines fade in near the bottom edge and fade
	 * out near the top. The screen ends when the whole 32-line block has left the top, or on a key
	 * press after the first four passes.
	 */
	public final void showCredits() {
		String[] messages = null;
		String[] creditsMessages = null;
		int n = 0, l = 0, w = 0, i = 0, x = 0, y = 0, p = 0, lineDone = 0, lineStart = 0;

		super.loadResource(1453728, 0);
		try {
			creditsMessages = super.readStringArray(37256823);
		} catch (Exception e) {}
		
		String creditsText = creditsMessages[5];
		
		int maxAllowedWidth = super.canvas.screenWidth - 10;
		
		Font creditsFont = super.chooseFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 10);
		super.graphics.setFont(creditsFont);
		
		// Word-wrap the credits text into lines
		messages = new String[32];
		int count = 0;
		
		do {
			int wordEnd = creditsText.indexOf(" ", p);
			n = creditsText.indexOf("\n", p);
			
			if (wordEnd < 0) wordEnd = creditsText.length();
			if (n < 0) n = creditsText.length();
			
			// A newline nearer than the next space ends the line at that newline instead of at the
			// word.
			if (n < wordEnd) {
				wordEnd = n;
				lineDone = 1;
			}
			if (wordEnd >= creditsText.length()) lineDone = 1;
			
			// If the text up to this word fits, the word joins the line. Otherwise the line is
			// closed at p, before the word, and the word starts the next line.
			if (creditsFont.substringWidth(creditsText, lineStart, wordEnd - lineStart - 1) <= maxAllowedWidth) {
				p = wordEnd;
			} else {
				lineDone = 1;
			}
			
			if (lineDone == 1) {
				messages[count++] = creditsText.substring(lineStart, p);
				// A trailing carriage return, as left by CRLF line endings, is removed from the
				// stored line.
				if (messages[count - 1].charAt(messages[count - 1].length() - 1) == '\r') {
					messages[count - 1] = messages[count - 1].substring(0, messages[count - 1].length() - 1);
				}
			}
			// Spaces and newlines between words are skipped, so the next line starts at a word.
			while (p < creditsText.length() && 
					(creditsText.charAt(p) == ' ' || creditsText.charAt(p) == '\n')) p ++;
			
			if (lineDone == 1) {
				lineStart = p;
				lineDone = 0;
			}
			
		} while (p < creditsText.length() && count < 32);
		
		y = super.canvas.screenHeight + 10;
		frameCount = 0;
		
		creditsText = null;
		creditsMessages = null;
		
		do {
			// When throttle returns true, the frame is skipped, but the loop condition still runs,
			// so frameCount still advances and a key can still end the screen.
			if (super.throttle(50)) continue;
			super.resetClip();
			super.graphics.setColor(0xffffff);
			super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
			
			i = 0;
			p = 0;
			
			while (i < messages.length) {
				if (messages[i] != null) {
					
					n = y + p;
					l = 0;
					
					// Fade lines in and out near the screen edges
					if (n < 16 && n > -16) {
						// Near the top, a line at n = -15 gets grey 247 and one at n = 15 gets 7,
						// so lines fade to the white background as they leave.
						l = (255 - ((n + 16) << 3));
					} else if (super.canvas.height - n > 0 && super.canvas.height - n < 16) {
						l = (255 - ((super.canvas.height - n) << 4));
					}
					
					super.graphics.setColor(l, l, l);
					
					w = super.canvas.screenWidth >> 1;
					// x is non-negative only for the last two of the 32 slots. When those slots
					// hold lines, they stop at mid-screen in black instead of scrolling on.
					x = i - (messages.length - 2);
					if (x >= 0 && n < (super.canvas.screenHeight >> 1) + (x * creditsFont.getHeight())) {
						n = (super.canvas.screenHeight >> 1) + (x * creditsFont.getHeight());
						super.graphics.setColor(0x000000);
					}
					
					super.graphics.drawString(messages[i], w, n, Graphics.TOP | Graphics.HCENTER);
					
				}
				
				i++;
				p += super.graphics.getFont().getHeight();
			}
			
			// p now equals 32 line heights, so the loop ends once the whole block, empty slots
			// included, is above the screen top.
			if (y + p <= 0) break;
				
			y -= 2;
			
			super.syncFrame(50);
		} while (frameCount++ <= 3 || !super.consumeKeyPressed());
	}

	/**
	 * Draws the digits 0 to 4 in a two-column grid, with digit sprite frames in the other cells
	 * and a car sprite in the first. It waits until a key code from '0' to '5' arrives and stores
	 * that code minus '1' in ChaseMIDlet.carChoice, so '3' gives 2.
	 */
	public final void selectLevel() {
		Font font;
		AnimSprite carSprite = null;
		int textWidth;
		
		super.loadResource(1453728, 0);
		try {
			digitSprite = new AnimSprite(5, 1, 57373969, this, 2);
			super.loadResource(1453728, 0);
			carSprite = new AnimSprite(9, 1, 63725675, this, 2);
		} catch (Exception e) {}
		
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		int x = super.canvas.screenWidth >> 1;
		int y = super.canvas.screenHeight / 3;
		int centerY = y - font.getHeight();

		super.resetClip();
		super.graphics.setFont(font);
		
		super.graphics.setColor(0x808080);
		super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
		
		// Draw the level digits
		super.graphics.setColor(0x000000);
		// Left offset that centres one character within a half-screen column. The right column
		// adds x to it.
		textWidth = (x - font.charWidth('2')) >> 1;
		
		carSprite.draw(x - carSprite.width >> 1, centerY - carSprite.height >> 1, 4);
		super.resetClip();
		super.graphics.drawChar('0', textWidth, y - font.getHeight(), Graphics.TOP | Graphics.LEFT);
		
		int digitY = centerY - digitSprite.height >> 1;
		int digitX = (x - digitSprite.width) >> 1;
		digitSprite.draw(x + digitX, digitY, 0);
		super.resetClip();
		super.graphics.drawChar('1', x + textWidth, y - font.getHeight(), Graphics.TOP | Graphics.LEFT);
		digitSprite.draw(digitX, y + digitY, 1);
		super.resetClip();
		super.graphics.drawChar('2', textWidth, y + y - font.getHeight(), Graphics.TOP | Graphics.LEFT);
		digitSprite.draw(x + digitX, y + digitY, 2);
		super.resetClip();
		super.graphics.drawChar('3', x + textWidth, y + y - font.getHeight(), Graphics.TOP | Graphics.LEFT);
		digitSprite.draw(digitX, y + y + digitY, 3);
		super.resetClip();
		super.graphics.drawChar('4', textWidth, y + y + y - font.getHeight(), Graphics.TOP | Graphics.LEFT);
		super.consumeKeyPressed();
		
		int pressedKey;
		do {
			// getKey is read only after a press is consumed. Otherwise -1 keeps the loop waiting.
			if (super.consumeKeyPressed()) {
				pressedKey = super.getKey();
			} else {
				pressedKey = -1;
			}
			
			super.syncFrame(50);
		} while (pressedKey < '0' || pressedKey > '5');
		
		ChaseMIDlet.carChoice = pressedKey - '1';
		
		digitSprite.release();
		digitSprite = null;
		
		carSprite.release();
		carSprite = null;
		
		super.graphics.setColor(0x808080);
		super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
		super.syncFrame(0);
	}
	
	/**
	 * Shows one story page, or a chain of level pages, before play. A 90 by 55 window scrolls
	 * across a sheet image while the message is typed into a ruled page below. Transition 0 saves
	 * prefs and shows message 5. Transition 4 shows pages from level up to 3, each ending by
	 * itself. Any other transition records level in prefs[7] and animates a hero sprite with an
	 * overlay. The method returns 0 in every case.
	 */
	public final int runMenuTransition(int transition, int level) {
		AnimSprite cornerSprite = null;
		Image capImage = null, combImage = null;
		int pauseTicks = 0, delay = 0, flameIndex = 0, flameTimer = 0;
		byte cflame = 0;
		
		if (transition == 2) return 0;
		
		// Load resources
		super.canvas.initPlayers();
		super.loadResource(1453728, 0);
		soundId = super.loadSound(59282342);

		Image sheetImage = null;
		AnimSprite overlaySprite = null, heroAnimSheet = null;
		String[] messages = null;
		byte[] flameList = null;
		int stringId = 0, overlayY = 0, overlayHeight = 0, col = 0;
		
		textColumn = 0;
		textLineY = 0;
		textCharIndex = 0;
		
		try {
			
			switch (transition) {
			case 0:
				super.saveIntArray("Prefs", ChaseMIDlet.prefs);
				stringId = 5;
				sheetImage = super.readImage(101451587);
				messages = super.readStringArray(42564914);
				break;
				
			case 2:
				messages = super.readStringArray(42564914);
				stringId = 6;
				break;
				
			case 4:
				messages = super.readStringArray(26574739);
				
				super.loadResource(1453728, 0);
				sheetImage = super.readImage(211232162);
				
				super.loadResource(1453728, 0);
				
				stringId = level;
				col = 20;
				// A start at level 3 needs its overlay now; the later levels load theirs below.
				if (level == 3) overlaySprite = new AnimSprite(1, 1, 11937095, this, 2);
				break;
				
			default:
				if (level > 0) {
					// Bits 1 to 5 are cleared first. Level 3 then stores (3 << 2) + 2 = 14, which
					// sets bit value 2, the bit that makes runMainMenu use row 3. Level 0 sets bit
					// value 1 instead.
					ChaseMIDlet.prefs[7] = ((ChaseMIDlet.prefs[7] & ~0x3e) | (((level << 2) + 2)));
				} else {
					ChaseMIDlet.prefs[7] = ((ChaseMIDlet.prefs[7] & ~0x3e) | (0x1));
				}
				super.saveIntArray("Prefs", ChaseMIDlet.prefs);
				
				stringId = level;
				sheetImage = super.readImage(119145398);
				heroAnimSheet = new AnimSprite(4, 1, 18483785, this, 2);
				overlaySprite = new AnimSprite(5, 1, 57373969, this, 2);
				
				messages = super.readStringArray(42564914);
				break;
			}
		
			combImage = super.readImage(5266658);
			capImage = super.readImage(5332234);
			cornerSprite = new AnimSprite(2, 1, 7822643, this, 2);
			flameList = super.readChunk(7473952);
			
		} catch (IOException e) {}
		
		// Find the overlay measurements
		if (overlaySprite != null) {
			overlayHeight = overlaySprite.height;
			// The overlay is centred in a 32-row band that starts 19 rows below the sheet top. A
			// 20-row overlay gives 19 + 6 = 25.
			overlayY = 19 + (32 - overlayHeight >> 1);
		}
		
		Font txtFont = super.chooseFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 10);
		
		// The sheet's top centres it in the top half of the canvas. A 208-pixel canvas and a
		// 55-pixel sheet give (104 - 55) >> 1 = 24.
		int w = (super.canvas.height >> 1) - sheetImage.getHeight() >> 1;
		int xp = (super.canvas.width - 90) >> 1;
		int x2 = 12;
		
		// Calculations
		int textTop = super.canvas.height >> 1;
		// The text area is moved down to 2 pixels below the sheet if the middle of the screen
		// would overlap it.
		if (textTop < w + sheetImage.getHeight()) {
			textTop = w + sheetImage.getHeight() + 2;
		}
		
		int h2 = super.canvas.screenHeight - textTop - combImage.getHeight();
		int p3 = -(h2 - txtFont.getHeight() - 2);
		int p2 = p3;
		
		Image page = super.createImage(0, super.canvas.width - 24, 20 * txtFont.getHeight());
		Graphics g = page.getGraphics();
		
		g.setColor(0xffffff);
		g.fillRect(0, 0, page.getWidth(), page.getHeight());

		// Draw lines
		for (int baseLineHeight = txtFont.getBaselinePosition(); baseLineHeight < page.getHeight(); baseLineHeight += txtFont.getHeight() + 2) {
			g.setColor(0xc0c0c0);
			g.fillRect(0, baseLineHeight, page.getWidth(), 1);
		}
		
		super.clearScreen();
		int scrollX = 0;
		int pl = 0;
		super.getKey();
		// The inner loop draws frames while pl is 0. Setting pl to 255 leaves both loops, unless
		// transition 4 resets pl to 0 for its next level page.
		while (pl < 254) {
			while (pl < 8) {
				switch (pl) {
				case 0: {
					super.clearScreen();
					// Draw sheetImage
					if (sheetImage != null) {
						super.graphics.setClip(xp, w, 90, 55);
						// The sheet scrolls one pixel per frame until its right edge meets the
						// right edge of the 90-pixel window.
						if (sheetImage.getWidth() - 90 > scrollX) scrollX++;
						super.graphics.drawImage(sheetImage, xp - scrollX, w, Graphics.TOP | Graphics.LEFT);
					}

					if (transition == 4) {
						if (level == 3) {
							super.graphics.setClip(xp, w, 90, 55);
							// The number of stacked overlay frames is (col - 16) >> 1 while col is
							// at least 16. With col at 32 that gives 8, and the count falls as col
							// counts down after the text finishes.
							for (int n = 0; n < col - 16 >> 1 && col >= 16; n++) {
								overlaySprite.drawFrame(xp, w + n * overlaySprite.height, 0);
							}
						}
					} else {
						// Draw the overlay sliding in
						if (overlaySprite != null) {
							// The visible width works out to scrollX - 10, capped at 32, so the
							// overlay enters from the window's right edge once the sheet has
							// scrolled 10 pixels. At scrollX 20 it is 10 pixels wide.
							int n = xp + 100 - scrollX;
							int x = xp + 90 - n;
							if (x > 32) x = 32;
							if (x > 0) {
								super.graphics.setClip(n, w + overlayY, x, overlayHeight);
								if (overlaySprite.width - 90 > scrollX) scrollX++;
								overlaySprite.drawFrame(n, w + overlayY, level);
							}
						}
						
						// Play the frame list
						if (heroAnimSheet != null && flameList != null) {
							// The frame list is read in pairs of frame number and hold count. A
							// pair with a hold of 5 keeps its frame for 6 frames before the next
							// pair is read, and the last frame stays once the list runs out.
							if (flameIndex < flameList.length) {
								if (flameTimer-- <= 0) {
									cflame = flameList[flameIndex++];
									flameTimer = flameList[flameIndex++];
								}
							}
							
							heroAnimSheet.draw(xp + 59 - scrollX, w + 21, cflame);
						}
					}
					
					super.resetClip();
					for (int n = 0; n < super.canvas.screenWidth; n += combImage.getWidth()) {
						super.graphics.drawImage(combImage, n, textTop, Graphics.TOP | Graphics.LEFT);
					}
					
					super.graphics.drawImage(capImage, 0, textTop, Graphics.TOP | Graphics.LEFT);
					super.graphics.drawImage(capImage, super.canvas.screenWidth - capImage.getWidth(), textTop, Graphics.TOP | Graphics.LEFT);
					int textY = textTop + combImage.getHeight();
					int x = capImage.getWidth() - 1;
					super.graphics.setColor(0xffffff);
					super.graphics.fillRect(0, textY, super.canvas.screenWidth, textY);
					super.graphics.setColor(0xd5d5d5);
					super.graphics.fillRect(0, textY, x, textY);
					super.graphics.fillRect(super.canvas.screenWidth - x, textY, x, textY);
					super.graphics.setColor(0xc0c0c0);
					super.graphics.fillRect(x, textY, 1, textY);
					super.graphics.fillRect(super.canvas.screenWidth - x - 1, textY, 1, textY);
					
					if (textCharIndex < messages[stringId].length()) {
						if (delay <= 0) {
							drawTypedText(page, g, messages[stringId], 1, txtFont);
							if (pauseTicks == 0) {
								pauseTicks = 5;
							} else {
								pauseTicks = 0;
							}
							playSfx(soundId, 1, 1);
						} else {
							delay --;
						}
						
						// A key press after the third character finishes the text and jumps the
						// sheet to its end.
						if (super.consumeKeyPressed() && textCharIndex > 2) {
							drawTypedText(page, g, messages[stringId], 9999, txtFont);
							if (sheetImage != null) scrollX = sheetImage.getWidth() - 90;
							pauseTicks = 15;
						}
					} else {
						
						if (p2 < 0) {
							p2 = 0;
						}
						
						// The scroll position jumps forward in whole lines until the last typed
						// line fits the window.
						while (textLineY + txtFont.getHeight() - p3 > h2) {
							p3 += txtFont.getHeight() + 2;
						}
						
						if (super.consumeKeyPressed()) {
							pl = 255;
						}
						
						if (transition == 4) {
							// On level pages, col counts down once the text is complete, so a col
							// of 20 ends the page 21 frames later without a key press.
							if (col-- <= 0) {
								pl = 255;
							}
						}
						
						pauseTicks = 15;
					}
					
					// Draw text area
					super.graphics.setClip(0, textY, super.canvas.screenWidth, super.canvas.screenHeight - super.graphics.getFont().getHeight());
					if (textLineY + txtFont.getHeight() - p2 >= h2) {
						p2 += txtFont.getHeight() + 2;
					}
					p3 += 4;
					if (p3 > p2) {
						p3 = p2;
					}
					
					super.graphics.setClip(0, textY, super.canvas.width, h2);
					super.graphics.drawImage(page, x2, textY - p3, Graphics.TOP | Graphics.LEFT);
					
					// Draw the corner sprites
					int n = super.canvas.screenHeight + pauseTicks - cornerSprite.height;
					// pauseTicks moves the left sprite left and the right sprite right, and moves
					// both of them down.
					cornerSprite.draw(0 - pauseTicks, n + pauseTicks, 0);
					cornerSprite.draw(super.canvas.screenWidth - cornerSprite.width + pauseTicks, n + pauseTicks, 1);
					
					textTop = textY - combImage.getHeight();
					break;
				}
				
				case 1:
					super.graphics.setClip(0, 0, super.canvas.width, super.canvas.height);
					super.graphics.setColor(0xffffff);
					super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);

					pl = 255;
					break;
					
				default:
					break;
				}

				// Paced with 100 rather than the 50 used by the other screens.
				super.throttle(100);
				super.syncFrame(100);
			}
			
			// The level sequence continues with the next page
			if (transition == 4 && ++level < 4) {
				stringId = level;
				col = 16;
				pl = 0;
				flameIndex = 0;
				flameTimer = 0;
				cflame = 0;
				textColumn = 0;
				textLineY = 0;
				textCharIndex = 0;
				
				p3 = -(h2 - txtFont.getHeight() - 2);
				p2 = p3;
				
				// Draw lines
				g.setColor(0xffffff);
				g.fillRect(0, 0, page.getWidth(), page.getHeight());

				for (int baseLineHeight = txtFont.getBaselinePosition(); baseLineHeight < page.getHeight(); baseLineHeight += txtFont.getHeight() + 2) {
					g.setColor(0xc0c0c0);
					g.fillRect(0, baseLineHeight, page.getWidth(), 1);
				}
				
				if (level == 1) {
					scrollX = 0;
					// The old sheet is dropped and garbage collection runs before the next sheet
					// is read.
					sheetImage = null;
					System.gc();
					
					sheetImage = super.readImage(84880366);
				}
				
				if (level == 2) {
					scrollX = 0;
					sheetImage = null;
					System.gc();
					
					sheetImage = super.readImage(125841014);
				}
				
				if (level == 3) {
					scrollX = 0;
					sheetImage = null;
					
					// Level 3 is given 32 for col, so its overlay stack starts 8 frames tall.
					col = 32;

					sheetImage = super.readImage(96805476);
					try {
						if (overlaySprite != null) overlaySprite.release();
						overlaySprite = new AnimSprite(1, 1, 11937095, this, 2);
					} catch (Exception e) {}
				}

				// The sheet's top is recalculated because the new sheet may have a different
				// height.
				w = (super.canvas.height >> 1) - sheetImage.getHeight() >> 1;
			}
		}
		
		super.clearScreen();
		sheetImage = null;
		
		if (overlaySprite != null) overlaySprite.release();
		overlaySprite = null;
		if (heroAnimSheet != null) heroAnimSheet.release();
		heroAnimSheet = null;
		
		messages = null;
		combImage = null;
		capImage = null;
		if (cornerSprite != null) cornerSprite.release();
		cornerSprite = null;
		
		flameList = null;
		
		System.gc();
		
		return 0;
	}
	
	/**
	 * Releases are ignored; only presses drive these screens.
	 */
	public final 
	void onKeyReleased(int arg) {
	}
	
	/**
	 * Maps presses to the pendingAction codes that runMainMenu reads: Up 1, Down 2, Left 3, Right
	 * 4. Fire and the game keys A to D give 5, and so does the number key 5, whatever game action
	 * it maps to.
	 */
	public final 
	void onKeyPressed(int arg) {
		// Menu controls
		int gameAction = super.canvas.getGameAction(arg);

		switch (gameAction) {
		
		case Canvas.UP:
			pendingAction = 1;
			return;
			
		case Canvas.LEFT:
			pendingAction = 3;
			return;
			
		case Canvas.RIGHT:
			pendingAction = 4;
			return;
			
		case Canvas.DOWN:
			pendingAction = 2;
			return;
			
		default:
			if (gameAction >= Canvas.FIRE && gameAction <= Canvas.GAME_D) {
				pendingAction = 5;
			}
			
			if (arg == Canvas.KEY_NUM5) pendingAction = 5;
			return;
		}
	}
	
	/**
	 * Draws 40 rows upward from the bottom of the given band. p is a phase from 0 to 127 that
	 * callers advance by 12 each frame, and it decides where the two row styles alternate.
	 * backdropSprite and the stripe and lane tables must be loaded first.
	 */
	public final void drawRoad(int y, int height, int p, int level) {
		y += height; // Use the baseline of the rectangle
		int i = 0, l = 0, di = 0, phase = 0;
		// s / 40 is 163, so each row adds (163 * 256 * l) >> 16 to the phase. That is 0 at row 0,
		// 6 at row 10 and 24 at row 39, so the alternating bands get shorter toward the top, like
		// a road in perspective.
		int s = 6528;
		
		// The backdrop is drawn with its bottom just above the 40 road rows, with the band colour
		// filled below it.
		backdropSprite.drawFrame(0, y - 40 - backdropSprite.height, 0);
		
		super.graphics.setColor(bandColors[level]);
		super.graphics.fillRect(0, y - 40, super.canvas.screenWidth, 32);
		
		int a;
		int sx1, sx2, sx4;
		while (l < 40) {
			sx1 = laneSpacings[l];
			sx1 *= 3;
			sx1 >>= 9;
			// Each row is a centred strip. For row 0, a spacing of 15872 gives 15872 * 3 >> 9 =
			// 93, so the strip is 186 pixels wide.
			sx2 = (super.canvas.width >> 1) - sx1;
			sx4 = sx1 << 1;
			
			// Style 0 draws the shaded road strip with four lane dashes. Style 1 draws a
			// full-width line-colour row under the other shade of the strip.
			switch (di) {
			case 0:
				a = stripeWidths[l];

				super.graphics.setColor(shadeColors[(level << 1) + di]);
				super.graphics.fillRect(sx2, y, sx4, 1);						
				super.graphics.setColor(highlightColors[level]);
				if (a != 0) {
					sx1 = sx2;
					// sx1 is 8.8 fixed point. Adding laneSpacings spaces the four highlight dashes
					// laneSpacings / 256 pixels apart, which is 62 pixels on row 0.
					sx1 <<= 8;
					for (i = 0; i <= 3; i++) {
						super.graphics.fillRect(sx1 >> 8, y, a, 1);
						sx1 += laneSpacings[l];
					}
				}
				break;
				
			case 1:
				super.graphics.setColor(lineColors[level]);
				super.graphics.fillRect(0, y, super.canvas.screenWidth, 1);

				super.graphics.setColor(shadeColors[(level << 1) + di]);
				super.graphics.fillRect(sx2, y, sx4, 1);
				break;
			}
			
			// Alternate the row style as the phase advances
			p += (((s / 40) * phase) >> 16);
			
			// Each time the phase passes 64, it drops by 64 and the row style flips.
			if (p >= 64) {
				p -= 64;
				di ^= 1;
			}
			
			l++;
			y--;
			phase += 256;
		}
	}
	
	/**
	 * Draws up to totalChars characters of the message into the page, continuing from
	 * textCharIndex. Callers pass 1 to type one character per frame and 9999 to finish the
	 * message. A newline uses up a character of the budget and starts a line font height plus 2
	 * lower. Characters below a space are consumed without being drawn.
	 */
	public final void drawTypedText(Image page, Graphics g, String message, int totalChars, Font txtFont) {
		Graphics og = g;
		int n = 0;
		int totalCharacters = totalChars, ofontHeight;
		char o1, o2;
		
		og.setFont(txtFont);
		txtFont.getBaselinePosition();
		ofontHeight = txtFont.getHeight();
		
		while (textCharIndex < message.length()) {
			// The budget is checked before each character is read, so a budget of 1 handles
			// exactly one character, even when that character is a newline.
			if (totalCharacters-- <= 0) break;
			
			o1 = message.charAt(textCharIndex++);
			
			switch (o1) {
			case '\n':
				// Break down into lines
				textColumn = 0;
				textLineY += ofontHeight + 2;
				continue;
			case ' ':
				n = 0;
				
				// Measure the next word
				for (int p = textCharIndex; p < message.length(); p++) {
					o2 = message.charAt(p);
					if (o2 == '\n' || o2 == ' ') break;
					n += txtFont.charWidth(o2);
				}
				
				// Wrap if it does not fit on this line
				if (n >= page.getWidth() - textColumn - 4) {
					textColumn = 0;
					textLineY += ofontHeight + 2;
					do {
						o1 = message.charAt(textCharIndex++);
					} while (textCharIndex < message.length() && o1 == ' ');
				}
				break;
			}
			
			// A space that did not cause a wrap is drawn too, which adds its width to the column.
			if (o1 >= ' ') {
				og.setColor(0);
				og.drawChar(o1, textColumn, textLineY, Graphics.TOP | Graphics.LEFT);
				
				textColumn += txtFont.charWidth(o1);
			}
		}
	}
	
	public final void playSfx(int soundId, int loop, int priority) {
		// Sounds play only when prefs[10] is 1. The 0x200a entry in menuActions switches that
		// preference between 0 and 1.
		if (ChaseMIDlet.prefs != null && ChaseMIDlet.prefs[10] == 1) {
			super.playSound(soundId, loop, priority);
		}
	}
	
	public final void idle() {
	}
}
