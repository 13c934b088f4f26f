/*
 * Runs one pseudo-3D road race or its demo: it loads assets, runs a frame loop and updates the
 * high-score table, then returns a result code. runRace loads sprites, tables and sounds, then
 * loops over a state machine. Each frame it updates the timer, speed, steering, the chased car and
 * one traffic car, calls renderRoad to turn the track ahead into scaled slices, and calls
 * drawFrame to paint them with the HUD and messages. The key handlers only change the shared keys
 * bitmask, state and message fields, which the loop reads on its next frame. Every track position
 * is a 9-byte segment record offset, a row inside that segment and one of 64 sub-rows.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state sits in public fields that runRace sets up, the frame loop updates and
 * renderRoad and drawFrame read, so these methods only make sense while runRace is running.
 */
public class RaceScreen extends BaseScreen {
    /**
     * Passed as the first argument when the chased car's Racer is built.
     */
    public int startPos;
    /**
     * Offset of the camera's current segment record in trackData. It moves in steps of 9 and wraps
     * by subtracting trackData.length.
     */
    public int trackIndex;
    /**
     * Bit per control slot, indexed like prefs[0..3]. Slots 0 and 1 set bits 4 and 8, which the
     * race loop reads as accelerate and brake. Slots 2 and 3 set bits 1 and 2, read as steering
     * one way and the other. Only the first four entries are used here.
     */
    public static final int[] keyMasks = {4, 8, 1, 2, 5, 6, 9, 10};
    /**
     * Indexed like keyMasks. Pressing slot j clears the opposite bit: slot 0 sets 4 and clears 8,
     * and slot 2 sets 1 and clears 2. A newly pressed pedal or steering key therefore cancels its
     * counterpart.
     */
    public static final int[] keyClearMasks = {8, 4, 2, 1, 10, 9, 6, 5};
    /**
     * One 9-byte record per segment. Byte 1 holds the slice flags, 2 the length in rows, 3 the
     * lane count, 4 the slope, 5 and 6 a signed little-endian curve delta, and 7 and 8 indexes
     * into sideSprites for the left and right roadside objects.
     */
    public static byte[] trackData;
    public RoadSlice[] slices;
    public Racer chasedCar;
    public Racer trafficCar;
    public int sliceCount;
    /**
     * Acceleration gain in 1/256 units, indexed by speed >> 10. For example, speeds from 5120 to
     * 6143 use entry 5 (144), and speeds from 15360 up use entry 15 (48).
     */
    public int[] speedTable = {256, 256, 256, 256, 256, 144, 144, 144, 128, 128, 112, 112, 96, 80, 64, 48, 0};
    /**
     * 80 entries indexed by (curve >> 8) + 40 and filled symmetrically around entry 40. Each value
     * is added to curveOffset once per slice, which bends the road sideways.
     */
    public byte[] sideTable;
    /**
     * Rows are chosen by steerFrame >> 1, columns by slice index minus beamStart. Together with
     * sideWidths they give the x offset and width of the extra band drawn on level 2.
     */
    public byte[][] sideOffsets;
    public int[] sideWidths;
    /**
     * Sub-row of the camera inside its current row, 0..63. When it reaches 64 the camera moves to
     * the next row.
     */
    public int rowPos;
    /**
     * Row of the camera inside its current segment. It restarts at 0 once it reaches the segment's
     * length byte.
     */
    public int trackRow;
    /**
     * Player's sideways offset in pixels. Each slice's x offset grows with it, so a positive value
     * shifts the road right on screen.
     */
    public int lateral;
    /**
     * Set to ±2048 by a roadside hit or ±1792 by a car hit, then moved 256 toward zero each frame.
     * While it is nonzero, steering input is ignored.
     */
    public int spin;
    /**
     * Sub-rows per frame in 8.8 fixed point. State 0 caps it at 16128, so a racing frame advances
     * at most 63 sub-rows and crosses at most one row.
     */
    public int speed;
    /**
     * 0 is racing, 100 and 101 are the demo, 250 is the pause menu, and 254 is the wind-down. 255
     * or more ends the frame loop.
     */
    public int state;
    /**
     * Bit 4 accelerates, 8 brakes, and 1 and 2 steer. onKeyPressed and onKeyReleased set these
     * bits, and the loop reads them.
     */
    public int keys;
    /**
     * Tens digit of the race timer. countdownTick is the units digit.
     */
    public int countdown;
    public int countdownTick;
    /**
     * Goes from 0 to 6, one step each time the tens digit drops. On level 1 it picks which row of
     * palettes is copied into palette.
     */
    public int levelStep;
    /**
     * Groups of 8 colours. Group levelIndex gives the fill above the horizon (+0), the ground (+1)
     * and the full-width verge rows (+2). The upper bits of a slice's flags select the group for
     * its road colours.
     */
    public int[] palette;
    public int[] palettes;
    /**
     * Per-slice tables built once in runRace: the scale, the sub-row spacing to the next slice in
     * 8.8, the stripe half-width, and the lane spacing in 8.8.
     */
    public int[] sliceSteps;
    public int[] sliceScales;
    public int[] sliceHalfWidths;
    public static int[] sliceSpacings;
    /**
     * Per level, how many rows ahead of the camera the chased car starts.
     */
    public static int[] headStarts;
    /**
     * These resource-id tables are indexed by levelIndex and have 5 entries, so levelIndex must
     * stay within 0..4.
     */
    public static final int[] trafficCarIds = {124526079, 124526079, 124526079, 124526079, 20128202};
    public static final int[] backdropIds = {157108378, 176508233, 211232162, 179589772, 167270374};
    public static final int[] chasedCarIds = {123341657, 132583174, 136188666, 136713993, 96869148};
    public static final int[] speedDigitIds = {25718169, 25718169, 32599645, 25718169, 25718169};
    public static final int[] trackFileIds = {25982779, 28342273, 36600025, 33061360, 30702316};
    /**
     * Per-level resource ids for roadside sprites 1..3. A negative id leaves that slot null.
     */
    public int[] sideIdsA;
    public int[] sideIdsB;
    public int[] sideIdsC;
    /**
     * When true, musicRace replaces musicChase while the chased car is at least 7 rows ahead.
     */
    public static boolean fastMode = false;
    public static final int[] trafficSchedule = {8, 10, 8, 12, 14, 8, 8, 15, 8, 8, 12, 15, 15, 8, 8, 8};
    /**
     * -1 means no message is on screen.
     */
    public int messageIndex;
    /**
     * Frames a message stays after its text reaches msgTargetX. A value of 65535 keeps the pause
     * menu up.
     */
    public int messageTimer;
    public int levelIndex;
    /**
     * Read position in trafficSchedule. It is kept within 0..15 by masking with 15.
     */
    public int trafficScheduleIndex;
    public AnimSprite carSprite;
    public AnimSprite backdropSprite;
    public AnimSprite trafficCarSprite;
    public AnimSprite smokeSprite;
    public AnimSprite messageSprite;
    public AnimSprite sparkSprite;
    public AnimSprite lapDigits;
    /**
     * Slot 0 is never filled, so a track byte of 0 means no roadside object.
     */
    public AnimSprite[] sideSprites;
    public AnimSprite flashSprite;
    public AnimSprite gaugeSprite;
    public AnimSprite speedDigits;
    public AnimSprite chasedCarSprite;
    public AnimSprite shadowSprite;
    public AnimSprite speedometer;
    public Image barFillImage;
    public Image barBackImage;
    /**
     * Half the screen width, the x of the road centre.
     */
    public int centerX;
    /**
     * Half the canvas width. It is used as the x origin for the player car and for both racers'
     * screenX.
     */
    public int centerY;
    /**
     * Backdrop scroll in 1/1024 pixel. renderRoad wraps it into the range 0..backdrop width << 10.
     */
    public int scrollX;
    public int horizonBase;
    /**
     * Top of the backdrop strip. It moves with the slope of the road the camera drives over.
     */
    public int horizonY;
    public int carY;
    public boolean skidding;
    public int playerX;
    public int steerFrame;
    /**
     * After renderRoad, the top y of the farthest slice. drawFrame paints slices downward from
     * here.
     */
    public int floorY;
    /**
     * Sideways pixels added to lateral this frame, from steering or from the decaying spin.
     */
    public int slide;
    /**
     * Width of the message frame still hidden on the right. It shrinks to 0 as the box opens.
     */
    public int msgSlide;
    public int msgX;
    public int msgY;
    public int msgTargetX;
    public int msgWidth;
    /**
     * Cycles 0, 4, 8, 12. It mixes into the smoke frame of the chased car.
     */
    public int flashTimer;
    /**
     * -1 hides the smoke. Otherwise it is the frame renderRoad picked for the smoke sprite.
     */
    public int exhaustFrame;
    public int blinkFrame;
    public int hitFrame;
    public int gaugeY;
    public int speedX;
    public int speedY;
    public int redrawState;
    /**
     * One eighth of barFillImage's width, so 8 damage tiles fill the bar.
     */
    public int barUnitWidth;
    public int gaugeX;
    public int gaugeLeft;
    public int hudTop;
    /**
     * Running sum of the curve deltas of every row the camera has passed. renderRoad starts its
     * curve integration from it.
     */
    public int distAccum;
    /**
     * Remainder of the road's sideways drift, kept below 512 units.
     */
    public int lateralFrac;
    public int lateralTmp;
    /**
     * Goes from -256 to 256. Each steering frame adds or subtracts 128, and it drifts back 32 a
     * frame when released.
     */
    public int steer;
    /**
     * Goes from -512 to 256. It ramps with the pedals, and state 0 turns it into a speed change.
     */
    public int accel;
    public boolean demo;
    public boolean firstFrame;
    public boolean finished;
    public boolean crashed;
    public boolean timerFrozen;
    public boolean altCar;
    /**
     * Maps steerFrame 0..8 onto frames 0..2 for a chosen car, which has only three steering
     * frames.
     */
    public int[] steerLookup = {0, 0, 0, 1, 1, 1, 2, 2, 2};
    public int musicRace;
    public int musicChase;
    public int sfxStart;
    public int sfxBump;
    public int sfxCaught;
    public int sfxFinish;
    public int sfxSkid;
    public int sfxWall;
    public int sfxTimeUp;
    public String[] messages;
    public int result;
    /**
     * Last four released keys other than the * key, filled in order and checked when full.
     */
    public int[] keyBuf = {
        0, 0, 0, 0
    };
    public int keyCount = 0;
    public Font font;
    public int frameCounter;
    public boolean raceStarted;

    /**
     * A negative level index runs the demo on level 0, starting in state 100.
     */
    public RaceScreen(int i) {
        scrollX = 0;
        skidding = false;
        msgX = 0;
        msgWidth = 0;
        flashTimer = 0;
        blinkFrame = 0;
        redrawState = -1;
        hudTop = 0;
        demo = false;
        firstFrame = false;
        frameCounter = 0;
        raceStarted = false;
        levelStep = 0;
        trackRow = 0;
        lateral = 0;
        spin = 0;
        speed = 0;
        state = 0;
        keys = 0;
        messageIndex = -1;
        messageTimer = 0;
        levelIndex = 0;
        levelIndex = i;
        if (levelIndex < 0) {
            levelIndex = 0;
            state = 100;
            demo = true;
        }
    }

    /**
     * Draws the logo, its caption and one bar per remaining step. Once the logo is dropped, only
     * the clear happens and no frame is synced.
     */
    public final void drawLoading(int steps, Image logo, Image bar) {
        super.clearScreen();
        graphics.setColor(254, 254, 254);
        Font font1 = graphics.getFont();
        if (logo == null) {
            return;
        }
        // Centres the logo horizontally. The caption and the progress bars share its left edge.
        int x = canvas.screenWidth - logo.getWidth() >> 1;
        // Centres the block made of logo, 2-pixel gap and caption vertically.
        int y = canvas.screenHeight - (logo.getHeight() + font1.getHeight() + 2) >> 1;
        graphics.drawImage(logo, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(ChaseMIDlet.texts[12], x, y + logo.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        for (int step = 0; step < steps; step++) {
            graphics.drawImage(bar, x, y, Graphics.TOP | Graphics.LEFT);
            y += bar.getHeight();
        }

        canvas.syncFrame();
        System.gc();
    }

    /**
     * Starts a message: the frame slides in from the right while the text starts at the right edge
     * and moves left 4 pixels a frame. A mode of 65535 or more parks the text just after the icon.
     * Any other mode scrolls it fully off to the left. Only then does messageTimer count down its
     * 24 frames.
     */
    public final void showMessage(int index, int mode) {
        messageIndex = index;
        msgSlide = canvas.screenWidth;
        msgX = msgSlide - (messageSprite.width + 2);
        msgWidth = font.stringWidth(messages[messageIndex]);
        if (mode >= 65535) {
            msgTargetX = messageSprite.width + 6;
        }
        else {
            msgTargetX = -msgWidth;
        }
        messageTimer = 24;
    }

    /**
     * Loads a level, runs frames until state reaches 255 or more, records a high score when
     * eligible, releases every sprite and returns result. The result is 2 when the chased car is
     * caught or the first key code is entered, and 0 otherwise.
     */
    public final int runRace() {
        canvas.releasePlayers();
        super.loadResource(1453728, 0);
        font = super.chooseFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 12);
        graphics.setFont(font);
        
        Image logo = super.readImage(96805476);
        Image bar = super.readImage(11937095);
        // Loading progress counts down from 7 to 0. Each call redraws the logo with one bar fewer.
        drawLoading(7, logo, bar);
        
        try {
            super.loadResource(1453728, 0);
            System.gc();
            
            barFillImage = super.readImage(5966550);
            barBackImage = super.readImage(3672836);
            
            backdropSprite = new AnimSprite(1, 1, backdropIds[levelIndex], this, 2);
            
            if (levelIndex == 4) {
                super.loadResource(1453728, 0);
            }
            
            chasedCarSprite = new AnimSprite(chasedCarIds[levelIndex], this, 2);
            
            if (levelIndex == 2) {
                trafficCarSprite = new AnimSprite(trafficCarIds[levelIndex], this, 2761141, 2);
            }
            else {
                trafficCarSprite = new AnimSprite(trafficCarIds[levelIndex], this, 2);
            }
            drawLoading(6, logo, bar);
            
            super.loadResource(1453728, 0);
            smokeSprite = new AnimSprite(100162927, this, 2);
            
            // With a chosen car, the player uses that car's sprite, and every non-zero speedTable
            // entry gains carChoice << 6. For example, carChoice 2 turns 256 into 384, while the
            // final 0 entry stays 0.
            if (ChaseMIDlet.carChoice >= 0) {
                if (ChaseMIDlet.carChoice < 4) {
                    super.loadResource(1453728, 0);
                }
                
                carSprite = new AnimSprite(chasedCarIds[ChaseMIDlet.carChoice], this, 2);
                altCar = true;
                
                for (int k = 0; k < speedTable.length; k++) {
                    if (speedTable[k] > 0) {
                        speedTable[k] += ChaseMIDlet.carChoice << 6;
                    }
                }
                
                super.loadResource(1453728, 0);
            }
            
            if (ChaseMIDlet.carChoice < 0) {
                // Without a chosen car, the player sprite has 9 steering frames, painted directly
                // by steerFrame.
                carSprite = new AnimSprite(9, 1, 63725675, this, 2);
            }
            
            System.gc();
            sideIdsA = super.readIntArray(1474899);
            sideIdsB = super.readIntArray(1474910);
            sideIdsC = super.readIntArray(1474921);
            sideSprites = new AnimSprite[4];
            
            // Only the slots whose per-level id is non-negative get a sprite. The others stay null
            // and are skipped when drawing.
            if (sideIdsA[levelIndex] >= 0) {
                sideSprites[1] = new AnimSprite(sideIdsA[levelIndex], this, 2);
            }
            if (sideIdsB[levelIndex] >= 0) {
                sideSprites[2] = new AnimSprite(sideIdsB[levelIndex], this, 2);
            }
            if (sideIdsC[levelIndex] >= 0) {
                sideSprites[3] = new AnimSprite(sideIdsC[levelIndex], this, 2);
            }
            
            System.gc();
            drawLoading(5, logo, bar);
            
            lapDigits = new AnimSprite(10, 1, 38825073, this, 2);
            speedDigits = new AnimSprite(10, 1, speedDigitIds[levelIndex], this, 2);
            
            if (levelIndex == 2) {
                speedometer = new AnimSprite(1, 1, 18968790, this, 2);
            }
            else {
                speedometer = new AnimSprite(1, 1, 18968790, 50360150, this, 2);
            }
            
            gaugeSprite = new AnimSprite(1, 4, 9138535, this, 2);
            System.gc();
            drawLoading(4, logo, bar);
            
            // With under 10 KB free, the loading images are dropped, so the remaining drawLoading
            // calls only clear the screen.
            if (Runtime.getRuntime().freeMemory() < 10240L) {
                logo = null;
                bar = null;
            }
            
            System.gc();
            messageSprite = new AnimSprite(1, 1, 18313645, this, 2);
            shadowSprite = new AnimSprite(1, 1, 10515001, this, 2);
            sparkSprite = new AnimSprite(2, 8, 33387145,  this, 2);
            flashSprite = new AnimSprite(1, 4, 43742088, this, 2);
            System.gc();
            drawLoading(3, logo, bar);
            System.gc();
        }
        catch (IOException ioexception) {
        }
        
        drawLoading(2, logo, bar);
        centerX = canvas.screenWidth >> 1;
        centerY = canvas.width >> 1;
        horizonBase = canvas.screenHeight - 40 - backdropSprite.height;
        horizonY = horizonBase;
        playerX = centerY;
        // Bottom of the player car sits 2 pixels above the screen's bottom edge.
        carY = canvas.screenHeight - carSprite.height - 2;
        lateral = 0;
        int subPixel = 0;
        gaugeLeft = centerX - lapDigits.width;
        // Damage is shown in tiles of this width, at most 8.
        barUnitWidth = barFillImage.getWidth() >> 3;
        // Centres the bar image within the space left of the timer digits, because the shift
        // applies to the whole difference.
        gaugeX = gaugeLeft - barFillImage.getWidth() >> 1;
        gaugeY = 6 + (lapDigits.height - (barFillImage.getHeight() + gaugeSprite.height) >> 1);
        // Places the speedometer centred in the matching space to the right of the timer digits.
        speedX = centerX + lapDigits.width + (gaugeLeft - speedometer.width >> 1);
        speedY = 6 + (lapDigits.height - speedometer.height >> 1);
        // Bottom of the timer digits. Fills of the area above the horizon start here when only
        // part of the HUD is refreshed.
        hudTop = (speedometer.height >> 1) + speedY + lapDigits.height;
        msgSlide = canvas.screenWidth - 100 >> 1;
        msgY = hudTop + 2;
        // Centres a 32-pixel message band between the HUD and the horizon, never below the
        // horizon.
        msgY += horizonY - msgY - 32 >> 1;
        
        if (msgY >= horizonY) {
            msgY = horizonY;
        }
        
        // The timer starts at 69 as tens 6 and units 9. Reaching the chased car resets it to 60,
        // or 40 on level 4.
        countdownTick = 9;
        countdown = 6;
        frameCounter = 0;
        drawLoading(1, logo, bar);
        slices = new RoadSlice[40];
        sliceSteps = new int[40];
        sliceScales = new int[40];
        sliceHalfWidths = new int[40];
        sliceSpacings = new int[40];
        int curveStep = 204;
        int depthFactor = 80;
        int row = 0;
        int depth = 65535;
        
        // precompute the perspective table for the 40 road slices
        while (row < 40) {
            slices[row] = new RoadSlice();
            // Slice scale out of 256, from 255 at row 0 down to 6 at row 39. renderRoad stops once
            // it falls to 16 or below.
            sliceSteps[row] = depth >> 8;
            // Row 0 gives a negative value, and rows 0 to 9 all clamp to 256, one sub-row apart.
            // Row 10, with depth 49155, gives 511. Far slices therefore cover more sub-rows each.
            sliceScales[row] = 0x400000 - depthFactor * depth >> 9;
            
            if (sliceScales[row] < 256) {
                sliceScales[row] = 256;
            }

            // Row 0 gives 262140 >> 15 = 7, which is odd and becomes 9, so the stripe half-width
            // is 4. From about row 32 it is 0 and no stripes are drawn.
            int halfWidth = 4 * depth >> 15;
            
            if ((halfWidth & 1) != 0) {
                halfWidth += 2;
            }
            
            sliceHalfWidths[row] = halfWidth >> 1;
            // Lane width in 8.8 fixed point at this slice's scale. Row 0 gives 15871, about 62
            // pixels, the same 62 used for one lane on the track.
            sliceSpacings[row] = 62 * depth >> 8;
            row++;
            // 1638 per row takes depth from 65535 down to 1653 at row 39.
            depth -= 1638;
        }
        
        drawLoading(0, logo, bar);
        System.gc();
        super.loadResource(1453728, 0);
        byte curveSource[] = super.readChunk(4289776);
        sideTable = new byte[80];
        int offset = 0;
        int sourcePos = 0;
        
        // mirror the source curve around the centre of the side table
        while (offset < 40) {
            // The source index moves 204/256 per entry. For example, offset 10 gives sourcePos
            // 2040, so entries 30 and 50 copy source bytes 25 and 39. Entry 0 is never written.
            sideTable[40 - offset] = curveSource[32 - (sourcePos >> 8)];
            sideTable[40 + offset] = curveSource[32 + (sourcePos >> 8)];
            offset++;
            sourcePos += 204;
        }

        String keyNames[];
        (keyNames = new String[4])[0] = canvas.getKeyName(ChaseMIDlet.prefs[0]);
        keyNames[1] = canvas.getKeyName(ChaseMIDlet.prefs[1]);
        // Slot 2 names both steering keys, joined by a dash.
        keyNames[2] = canvas.getKeyName(ChaseMIDlet.prefs[2]) + "-" + canvas.getKeyName(ChaseMIDlet.prefs[3]);
        keyNames[3] = canvas.getKeyName(ChaseMIDlet.prefs[4]);
        messages = super.readStringArray(27689054);

        // replace "%n" placeholders with the configured key names
        for (int m = 0; m < messages.length; m++) {
            int percent = messages[m].indexOf("%");
            
            if (percent >= 0) {
                int keyIndex = messages[m].charAt(percent + 1) - '0';
                messages[m] = messages[m].substring(0, percent) + keyNames[keyIndex] + messages[m].substring(percent + 2);
            }
        }

        trackData = super.readChunk(trackFileIds[levelIndex]);
        // The race tables below must be read before closeResource, and the sounds must be loaded
        // before the loop starts playing them.
        sideOffsets = super.readByteTable("beam.bin");
        sideWidths = super.readIntArray(4357078);
        palette = super.readIntArray(10648567);
        palettes = super.readIntArray(14843073);
        headStarts = super.readIntArray(1474865);
        musicRace = super.loadSound(610566516);
        musicChase = super.loadSound(414487914);
        sfxStart = super.loadSound(-1);
        sfxBump = super.loadSound(236495300);
        sfxCaught = super.loadSound(56535248);
        sfxTimeUp = super.loadSound(41594936);
        sfxFinish = super.loadSound(-1);
        sfxSkid = super.loadSound(192064127);
        sfxWall = super.loadSound(-1);
        
        super.closeResource();
        levelStep = 0;
        
        // Level 1 starts with row 0 of palettes in palette entries 8..15. Each tens-digit drop of
        // the timer copies the next row.
        if (levelIndex == 1) {
          for (int p = 0; p < 8; p++) {
              palette[8 + p] = palettes[p];
          }
        }
        
        // chasedCar starts at startPos and is walked headStarts[levelIndex] + 1 rows ahead.
        // chasedCar.row then holds that lead and drops by one for every row the camera passes.
        chasedCar = new Racer(startPos, 0, 32, 16, null);
        trafficCar = new Racer(-1, 0, 32, 16, null);
        chasedCar.segmentRow = 0;
        chasedCar.row = 0;
        
        while (chasedCar.row <= headStarts[levelIndex]) {
            chasedCar.segmentRow++;
            chasedCar.row++;
          
          if (chasedCar.segmentRow >= trackData[chasedCar.segment + 2]) {
              chasedCar.segment += 9;
            
            if (chasedCar.segment >= trackData.length) {
                chasedCar.segment -= trackData.length;
            }
            chasedCar.segmentRow = 0;
          }
        }
        
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.width, canvas.height);
        result = 0;
        firstFrame = true;
        speed = 0;
        // First demo message. States 100 and 101 step it through 14.
        int demoMessage = 8;
        targetTime = -1L;
        lastTime = -1L;
        slack = 0L;
        System.gc();
        // In the demo, state 100 replaces this message with message 8 on the first frame.
        showMessage(2, 60);
        
        // The demo plays no music and no start sound.
        if (state != 100) {
            playMusic(musicRace, 0, 100);
            playSfx(sfxStart, 1, 101);
        }

        // Besides the states below, the key handlers can set state 255 directly, which ends the
        // loop after the current frame.
        while (state < 255) {
          switch (state) {
          case 0:
            // Every 16th frame (about 1 s at 66 ms per frame) the units digit drops, unless
            // timerFrozen is set. Below 0 it wraps to 9 and the tens digit drops. When both are
            // already 0 the race ends in state 254 with result left at 0.
            if (frameCounter++ >= 15) {
                frameCounter = 0;
                if (!timerFrozen) {
                    countdownTick--;
                }
              // The units digit has run out. With the tens digit at 0 the race is lost; otherwise
              // the tens digit drops and units restart at 9.
              if (countdownTick < 0) {
                if (countdown == 0) {
                  showMessage(0, 80);
                  state = 254;
                  countdownTick = 0;
                  countdown = 0;
                  super.stopSound(musicRace);
                  super.stopSound(musicChase);
                  playSfx(sfxTimeUp, 1, 0);
                }
                else {
                    if (levelStep < 6) {
                      levelStep++;
                    }
                    
                    if (levelIndex == 1) {
                        for (int p = 0; p < 8; p++) {
                            palette[8 + p] = palettes[(levelStep << 3) + p];
                        }
                        
                        redrawState = -1;
                    }
                    
                    countdown--;
                    countdownTick = 9;
                    
                    // Message 3 shows when the display turns from 30 to 29.
                    if (countdown == 2) {
                        showMessage(3, 60);
                    }
                }
              }
            }
            
            // accel ramps by 32 up to 256 while accelerating, and by -64 down to -512 while
            // braking. With neither held it moves 256 toward zero per frame. With prefs[8] ==
            // 1, pressing a pedal resets accel of the opposite sign to 0.
            if ((keys & 4) > 0) {
                accel += 32;
              
              if (accel > 256) {
                  accel = 256;
              }
              
              if (ChaseMIDlet.prefs[8] == 1 && accel < 0) {
                  accel = 0;
              }
            }
            else if ((keys & 8) > 0) {
                accel -= 64;
              
              if (accel < -512) {
                  accel = -512;
              }
              
              if (ChaseMIDlet.prefs[8] == 1 && accel > 0) {
                  accel = 0;
              }
            }
            else if (accel > 0) {
                accel -= 256;
            }
            else if (accel < 0) {
                accel += 256;
            }
            
            // With accel 0 the car coasts down 200 a frame. A positive accel is scaled by
            // speedTable: at speed 5120 with accel 256, speed gains 256 * 144 >> 8 = 144. Braking
            // subtracts accel directly.
            if (accel == 0) {
                speed -= 200;
            }
            else if (accel > 0) {
                speed += accel * speedTable[speed >> 10] >> 8;
            }
            else {
                speed += accel;
            }
            
            if (speed < 0) {
                speed = 0;
                // Leaving here skips the top-speed clamp, which a speed of 0 cannot need.
                break;
            }
            
            // Capping at 16128 keeps speedTable's index at 15 or below and each frame's step at 63
            // sub-rows.
            if (speed >= 16384) {
                speed = 16128;
            }
            
            break;

          // Demo: each pass through 100 shows demoMessage, then 101 drives at fixed speed until
          // the message expires. Messages 8..14 are shown in turn, and the prefs[4] key leaves
          // at once. From message 13 the chased car is put 4 rows ahead and speed rises to
          // 13824.
          case 100: 
            if (super.consumeKeyPressed() && super.getKey() == ChaseMIDlet.prefs[4]) {
                state = 256;
            }
            
            // Setting crashed in the demo mutes collision sounds, stops steering from moving
            // lateral and blocks the pause key.
            crashed = true;
            raceStarted = true;
            showMessage(demoMessage, 80);
            speed = 8192;
            
            if (demoMessage == 13) {
              chasedCar.segment = trackIndex;
              chasedCar.segmentRow = trackRow + 4;
              chasedCar.subRow = 0;
              chasedCar.row = 4;
              
              if (chasedCar.segmentRow >= 64) {
                  chasedCar.segmentRow -= 64;
                  chasedCar.segment += 9;
                  
                if (chasedCar.segment >= trackData.length) {
                    chasedCar.segment -= trackData.length;
                }
              }
            }
            
            state++;
            break;

          case 101: 
            if (super.consumeKeyPressed() && super.getKey() == ChaseMIDlet.prefs[4]) {
                state = 256;
            }
            
            speed = 8192;
            
            // Gives the traffic car a nonzero target offset in the demo.
            if (trafficCar.targetOffset == 0) {
                trafficCar.targetOffset = 44;
            }
            // Toggles frameCounter between 0 and 1, which makes the distance marker blink while
            // the chased car is close.
            frameCounter = frameCounter + 1 & 1;
            
            if (demoMessage >= 13) {
              speed = 13824;
              chasedCar.targetOffset = 0;
            }
            
            // Only when the current message has expired does the demo move to the next one or
            // leave after message 14.
            if (messageTimer <= 0) {
                if (++demoMessage > 14) {
                    state = 256;
                }
                else {
                    state = 100;
                }
            }
            break;

          // While paused, finished stays true every frame, so physics and renderRoad's scrolling
          // stop but the scene is still drawn.
          case 250: 
            messageTimer = 65535;
            finished = true;
            super.stopAllSounds();
            break;

          // Wind-down after a loss or a catch. Speed falls 256 a frame (13824 takes 54 frames) and
          // the loop ends once the message has expired.
          case 254: 
            crashed = true;
            chasedCar.targetOffset = chasedCar.lateralOffset;
            
            if (speed >= 256) {
                speed -= 256;
            }
            else {
                speed = 0;
            }
            
            if (messageTimer <= 0) {
                state++;
            }
            break;

          default:
            break;
          }
          
          // Physics for the camera, both racers and the player runs only when not paused.
          if (!finished) {
            int rowStep = speed >> 8;
            rowPos += rowStep;
            // Distance from road centre to where the car touches the edge. For example, 3 lanes
            // and a 30-pixel car give (186 - 30) >> 1 = 78.
            int edge = trackData[trackIndex + 3] * 62 - carSprite.width >> 1;
            if (rowPos >= 64) {
              // Hitting a roadside object needs an odd trackRow, an object on that side, and
              // lateral no more than 50 pixels past the edge. Positive lateral tests byte 7, the
              // left-side object, because it puts the car toward the road's left edge.
              if (lateral >= edge && lateral <= edge + 50 && sideSprites[trackData[trackIndex + 7]] != null && (trackRow & 1) != 0) {
                if (ChaseMIDlet.prefs[9] == 1) {
                    canvas.vibrate(100, 15);
                }
                
                // A spin of 2048 lasts 8 frames at 256 a frame. The speed loss of 5376 can drop
                // speed to 0.
                spin = -2048;
                speed -= 5376;
                
                if (speed < 0) {
                    speed = 0;
                }
                
                if (!crashed) {
                    playSfx(sfxBump, 1, 1);
                }
              }
              else if (sideSprites[trackData[trackIndex + 8]] != null && (trackRow & 1) != 0 && lateral <= -edge && lateral >= -(edge + 50)) {
                if (ChaseMIDlet.prefs[9] == 1) {
                    canvas.vibrate(100, 15);
                }
                spin = 2048;
                speed -= 5376;
                if (speed < 0) {
                    speed = 0;
                }
                
                if (!crashed) {
                    playSfx(sfxBump, 1, 1);
                }
              }
              
              if (speed != 0) {
                trackRow++;
                
                // At the end of a segment, the camera moves to the next 9-byte record, wraps to
                // the track's start, and restarts trackRow.
                if (trackRow >= trackData[trackIndex + 2]) {
                  int carry = rowStep - (rowPos - 9);
                  subPixel += trackData[trackIndex + 4] * carry;
                  trackIndex += 9;
                  
                if (trackIndex >= trackData.length) {
                    trackIndex -= trackData.length;
                }
                  trackRow = 0;
                  rowStep = rowPos - 9;
                }
                
                // Adds the new row's signed 16-bit curve delta: the low byte is unsigned and the
                // high byte keeps its sign.
                distAccum += 255 & trackData[trackIndex + 5] | trackData[trackIndex + 5 + 1] << 8;
                rowPos -= 64;
                // Both racers keep their row relative to the camera, so crossing a row brings each
                // of them one row closer.
                chasedCar.row--;
                trafficCar.row--;
                
                // Within 7 rows of the chased car the race proper starts. The timer resets to
                // 60, or 40 on level 4.
                if (!raceStarted && chasedCar.row < 7) {
                  raceStarted = true;
                  showMessage(1, 60);
                    
                    if (levelIndex == 4) {
                        countdown = 4;
                    }
                    else {
                        countdown = 6;
                    }
                  countdownTick = 0;
                  frameCounter = 0;
                  
                    if (!crashed) {
                        playSfx(sfxFinish, 1, 50);
                    }
                }
                
                // musicRace plays only in fastMode with a lead of 7 rows or more; otherwise
                // musicChase plays.
                if (raceStarted && !crashed) {
                    if (fastMode && chasedCar.row >= 7) {
                      super.stopSound(musicChase);
                        playMusic(musicRace, 0, 100);
                    }
                    else {
                        super.stopSound(musicRace);
                        playMusic(musicChase, 0, 100);
                    }
                }
              }
            }
            // The horizon moves one pixel per 64 units of slope × sub-rows, and the remainder
            // carries over. For example, slope 3 over 40 sub-rows gives 120: one pixel up the
            // count, with 56 kept.
            int climbStep = subPixel + trackData[trackIndex + 4] * rowStep;
            horizonY += climbStep >> 6;
            subPixel = climbStep & 63;
            
            // From damage 16 on, the chased car is held to the camera's speed.
            if (chasedCar.damage >= 16) {
              chasedCar.speedCap = speed;
              chasedCar.speedFloor = 0;
            }
            
            chasedCar.advance();
            
            // Once passed, the chased car is put back on the camera's row 4 sub-rows ahead,
            // moving into the next segment when that spills past 63.
            if (chasedCar.row < 0) {
              chasedCar.row = 0;
              chasedCar.subRow = rowPos + 4;
              chasedCar.segmentRow = trackRow;
              
              if (rowPos < 59) {
                  chasedCar.segment = trackIndex;
              }
              else {
                chasedCar.subRow -= 64;
                chasedCar.segment += 9;
                
                if (chasedCar.segment >= trackData.length) {
                    chasedCar.segment -= trackData.length;
                }
              }
            }
            else if (chasedCar.row == 0) {
              if (chasedCar.subRow < rowPos) {
                  chasedCar.subRow = rowPos;
              }
            }
            else if (chasedCar.row > 6 && speed - chasedCar.speedCap >= 2048 && speed >= 2048) {
              chasedCar.speedFloor = speed - 2048;
              chasedCar.speedCap = speed - 2048;
            }
            
            // Contact needs the chased car on the camera's row, within 16 sub-rows, and at most
            // 16 pixels from the car sideways.
            if (state < 254 && chasedCar.row < 1 && chasedCar.subRow - rowPos < 16) {
              int targetX = centerY + chasedCar.screenX;
                if (targetX >= playerX - 16 && targetX <= playerX + 16) {
                    if (ChaseMIDlet.prefs[9] == 1) {
                        canvas.vibrate(50, 10);
                    }
                    
                    speed = chasedCar.applyBump(speed);
                    // Each side moves a quarter of their gap apart. A chased car 10 pixels right
                    // of the player moves lateral down by 2 and the chased car's offset up by 2.
                    lateral -= targetX - playerX >> 2;
                    chasedCar.lateralOffset += targetX - playerX >> 2;
                    
                    // The spin direction follows the side the other car was on.
                    if (targetX > playerX) {
                        spin = 1792;
                    }
                    else {
                        spin = -1792;
                    }
                    
                    // Contact with damage 16 or more while racing ends the race with result 2.
                    if (chasedCar.damage >= 16 && state == 0 && !crashed) {
                      result = 2;
                      showMessage(5, 80);
                      state = 254;
                      super.stopSound(musicRace);
                      super.stopSound(musicChase);
                      playSfx(sfxCaught, 1, 0);
                    }
                    else if (!crashed) {
                        playSfx(sfxBump, 1, 1);
                    }
              }
            }
            
            // A negative segment means no traffic car, and a new one is placed gap rows ahead. The
            // schedule index advances twice per spawn (gap, then lane) and wraps at 16, so the
            // schedule must keep 16 entries.
            if (trafficCar.segment < 0) {
                int gap = trafficSchedule[trafficScheduleIndex++];
                trafficScheduleIndex &= 15;
                
              if (speed >= 0) {
                // On level 4 every spawned traffic car uses mode 1.
                if (levelIndex == 4) {
                    trafficCar.mode = 1;
                }
                trafficCar.segment = trackIndex;
                trafficCar.segmentRow = trackRow;
                trafficCar.subRow = 0;
                trafficCar.row = 0;
                
                while (trafficCar.row < gap) {
                  trafficCar.row++;
                  trafficCar.segmentRow++;
                  
                    if (trafficCar.segmentRow >= trackData[trafficCar.segment + 2]) {
                      trafficCar.segment += 9;
                    
                    if (trafficCar.segment >= trackData.length) {
                        trafficCar.segment -= trackData.length;
                    }
                      trafficCar.segmentRow = 0;
                    }
                }
                
                trafficCar.speedFloor = 11264;
                trafficCar.speedCap = 11264;
                byte lanes = trackData[3];
                // Starts at the centre of the leftmost lane. For example, 3 lanes give -93 + 31 =
                // -62, and each laneTable step adds one 62-pixel lane. The lane count comes from
                // the first segment record, not the camera's current one.
                trafficCar.lateralOffset = -(lanes * 62 >> 1) + 31;
                trafficCar.lateralOffset += Racer.laneTable[lanes][trafficScheduleIndex++] * 62;
                trafficCar.lateralOffset += 62 - trafficCarSprite.width >> 1;
                trafficScheduleIndex &= 15;
                // Setting the target equal to the offset keeps the new traffic car in its lane
                // until think moves it.
                trafficCar.targetOffset = trafficCar.lateralOffset;
              }
            }
            else {
              trafficCar.think();
              
              // The traffic car is removed once behind the camera or more than 15 rows ahead.
              if (trafficCar.row < 0) {
                  trafficCar.segment = -1;
              }
              else {
                 if (trafficCar.row > 15) {
                  trafficCar.segment = -1;
                 }
              }
            }
            
            // Traffic car contact uses a wider window of 24 pixels.
            if (trafficCar.row < 1 && trafficCar.subRow - rowPos < 16 && trafficCar.segment >= 0) {
              int trafficX = centerY + trafficCar.screenX;
                if (trafficX >= playerX - 24 && trafficX <= playerX + 24) {
                    if (ChaseMIDlet.prefs[9] == 1) {
                        canvas.vibrate(50, 10);
                    }
                    
                    if (!crashed) {
                        playSfx(sfxBump, 1, 1);
                    }
                    
                    speed = trafficCar.applyBump(speed);
                    lateral -= trafficX - playerX >> 2;
                    trafficCar.lateralOffset += trafficX - playerX >> 2;
                    
                    if (trafficX > playerX) {
                        spin = 1792;
                    }
                    else {
                        spin = -1792;
                    }
              }
            }
            
            // Full steering gives steer ±256, so steerFrame 0 or 8 and slide ±7 pixels a frame.
            if ((keys & 1) > 0) {
                steer += 128;
              
              if (steer > 256) {
                  steer = 256;
              }
            }
            else if ((keys & 2) > 0) {
                steer -= 128;
              
              if (steer < -256) {
                  steer = -256;
              }
            }
            else if (steer > 0) {
                steer -= 32;
            }
            else if (steer < 0) {
                steer += 32;
            }
            
            if (spin != 0) {
                skidding = true;
              
              // Spin overrides steering. Positive spin shows frame 8, negative shows frame 0, and
              // slide follows spin >> 8: a fresh 1792 steps to 1536 and slides 6 pixels.
              if (spin > 0) {
                steerFrame = 8;
                spin -= 256;
              }
              else if (spin < 0) {
                spin += 256;
                steerFrame = 0;
              }
              slide = spin >> 8;
            }
            else {
              // steer 0 gives frame 4 with no slide. steer 128 gives frame 2 and slide 3.
              steerFrame = 4 - (steer >> 6);
              slide = steer * 7 >> 8;
            }
            
            // After a crash or in the demo, slide still sets the sprite but no longer moves the
            // car.
            if (!crashed) {
                lateral += slide;
            }
            
            // Running against either edge costs 200 speed a frame and plays the wall sound.
            if (lateral <= -edge) {
              speed -= 200;
              
            if (speed < 0) {
                speed = 0;
            }
              
              if (!crashed) {
                  playSfx(sfxWall, 1, 50);
              }
            }
            else if (lateral >= edge) {
              speed -= 200;
              
            if (speed < 0) {
                speed = 0;
            }
              
            if (!crashed) {
                playSfx(sfxWall, 1, 50);
            }
            }
            flashTimer += 4;
            
           if (flashTimer >= 16) {
               flashTimer = 0;
           }
          }
          
          // The road is rebuilt every frame, even while paused, because drawFrame paints only what
          // renderRoad last produced.
          renderRoad();
          
          if (messageIndex >= 0) {
              // The frame opens in 8 frames, since msgSlide starts at the screen width and drops
              // by an eighth of it each frame.
              if (msgSlide > 0) {
                  msgSlide -= canvas.screenWidth >> 3;
              }
              
              if (msgX > msgTargetX) {
                  msgX -= 4;
              }
              else if (messageTimer-- <= 0) {
                  messageIndex = -1;
              }
          }
          
          // Drawing and the frame sync happen only when throttle returns false for the 66 ms
          // frame.
          if (!super.throttle(66L)) {
              drawFrame();
              super.syncFrame(66L);
          }
        }
        
        canvas.releasePlayers();
        canvas.stopVibrate();
        
        if (!demo && result == 0 || levelIndex == 4) {
            int slot;
            // Entries are 4 ints each. The first packs level + 1 in its low 4 bits and damage >> 1
            // from bit 8. The table is ordered by level descending, then by that score, and the
            // new entry goes before the first one it beats.
            for (slot = 0; slot < ChaseMIDlet.hiscores.length; slot += 4) {
              
                if (levelIndex + 1 > (ChaseMIDlet.hiscores[slot] & 15)) {
                    break;
                }
              
                if (levelIndex + 1 == (ChaseMIDlet.hiscores[slot] & 15) && chasedCar.damage >> 1 > (ChaseMIDlet.hiscores[slot] >> 8)) {
                    break;
                }
            }

            // Entries from slot onward move down one place, and the last entry falls off the
            // table.
            if (slot < ChaseMIDlet.hiscores.length) {
                for (int k = ChaseMIDlet.hiscores.length - 4; k > slot; k -= 4) {
                  ChaseMIDlet.hiscores[k] = ChaseMIDlet.hiscores[k - 4];
                  ChaseMIDlet.hiscores[k + 1] = ChaseMIDlet.hiscores[k - 3];
                  ChaseMIDlet.hiscores[k + 2] = ChaseMIDlet.hiscores[k - 2];
                  ChaseMIDlet.hiscores[k + 3] = ChaseMIDlet.hiscores[k - 1];
                }

                // E.g. level index 1 with damage 20 stores 2 | 10 << 8 = 2562. hiscoreSlot holds
                // the entry's int index, a multiple of 4.
                ChaseMIDlet.hiscores[slot] = levelIndex + 1 | (chasedCar.damage >> 1) << 8;
                ChaseMIDlet.hiscores[slot + 1] = 32;
                ChaseMIDlet.hiscores[slot + 2] = 32;
                ChaseMIDlet.hiscores[slot + 3] = 32;

                super.saveIntArray("Hiscores", ChaseMIDlet.hiscores);
                ChaseMIDlet.hiscoreSlot = slot;
            }
        }
        
        // All sprites and tables are dropped before returning. trackData becoming null also stops
        // onKeyPressed from pausing.
        chasedCarSprite.release();
        chasedCarSprite = null;
        trafficCarSprite.release();
        trafficCarSprite = null;
        backdropSprite.release();
        backdropSprite = null;
        smokeSprite.release();
        smokeSprite = null;
        carSprite.release();
        carSprite = null;
        
        if (sideSprites[1] != null) {
            sideSprites[1].release();
        }
        sideSprites[1] = null;
        
        if (sideSprites[2] != null) {
            sideSprites[2].release();
        }
        sideSprites[2] = null;
        
        if (sideSprites[3] != null) {
            sideSprites[3].release();
        }
        sideSprites[3] = null;
        lapDigits.release();
        lapDigits = null;
        speedDigits.release();
        speedDigits = null;
        speedometer.release();
        speedometer = null;
        gaugeSprite.release();
        gaugeSprite = null;
        barFillImage = null;
        barBackImage = null;
        messageSprite.release();
        messageSprite = null;
        shadowSprite.release();
        shadowSprite = null;
        sparkSprite.release();
        sparkSprite = null;
        flashSprite.release();
        flashSprite = null;
        trackData = null;
        sideTable = null;
        sliceSpacings = null;
        chasedCar = null;
        trafficCar = null;
        System.gc();
        
        return result;
    }

    /**
     * Walks the track ahead of the camera one sub-row at a time from (trackIndex, trackRow,
     * rowPos). It emits a slice whenever the row count reaches nextRow >> 8 and records each
     * racer's slice and screenX when the walk passes its exact position. The first slice also
     * scrolls the backdrop and applies the road's curve to lateral. With these tables, scale drops
     * to 12 when sliceIndex reaches 38, so the loop normally ends there, before the 40-slice
     * limit.
     */
    public final void renderRoad() {
        int row = 0;
        int nextRow = 0;
        int climbFrac = 0;
        int curve = 0;
        int curveOffset = 0;
        int scale = 256;
        int sliceIndex = 0;
        floorY = canvas.screenHeight - 1;
        sliceCount = 0;
        int segment = trackIndex;
        int subRow = rowPos;
        int segmentRow = trackRow;
        int accum = distAccum;
        int climb = 0;
        int sliceHeight = 0;
        RoadSlice slice = (slices[0]);
        int chasedSegment = chasedCar.segment;
        int chasedSegmentRow = chasedCar.segmentRow;
        int chasedSubRow = chasedCar.subRow;
        int trafficSegment = trafficCar.segment;
        int trafficSegmentRow = trafficCar.segmentRow;
        int trafficSubRow = trafficCar.subRow;
        // scrollX runs in 1/1024 pixel, so one full backdrop width is its width << 10.
        int scrollWrap = backdropSprite.width << 10;
        byte flags = trackData[segment + 1];
        byte lanes = trackData[segment + 3];
        int roadWidth = trackData[segment + 3] * 62;
        byte slope = trackData[segment + 4];
        byte segmentLength = trackData[segment + 2];
        
        do {
          // A new slice starts once enough sub-rows have passed for the current spacing.
          if (row == nextRow >> 8) {
            // curve adds up the per-row deltas and curveOffset adds up sideTable entries, so the
            // road bends further with each slice into a curve.
            curve += accum >> 8;
            curveOffset += sideTable[(curve >> 8) + 40];
            
            if (sliceIndex > 0) {
              // Slope added per sub-row becomes slice height at 1024 units per pixel, and the
              // remainder carries into the next slice.
              int climbSum = climbFrac + climb;
              sliceHeight = climbSum >> 10;
              climbFrac = climbSum - (sliceHeight << 10);
            }
            else if (!finished) {
              scrollX += curve * (speed >> 8);
              
              if (scrollX > scrollWrap) {
                scrollX -= scrollWrap;
              }
              else if (scrollX < 0) {
                scrollX += scrollWrap;
              }
              // The curve pushes the car sideways at 512 units per pixel. For example, lateralFrac
              // 1000 moves one pixel and keeps 488.
              lateralFrac += curve * (speed >> 8);
              lateralTmp = lateralFrac >> 9;
              lateralFrac -= lateralTmp << 9;
              skidding = false;
              
              // Full steering against a drift of 7 or more makes the car skid, which plays the
              // skid sound and adds one more pixel of drift.
              if (slide >= 7 && lateralTmp <= -7) {
                skidding = true;
                playSfx(sfxSkid, 1, 2);
                lateralTmp--;
              }
              else if (slide <= -7 && lateralTmp >= 7) {
                skidding = true;
                playSfx(sfxSkid, 1, 2);
                lateralTmp++;
              }
              
              if (!crashed) {
                lateral += lateralTmp;
              }
              else {
                steer = -(lateralTmp << 8);
                
                if (steer < -256) {
                  steer = -256;
                }
                else if (steer > 256) {
                  steer = 256;
                }
              }
              
              sliceHeight = 0;
            }
            
            // A slice hidden by a crest gets height 0. Otherwise it is at least one pixel high.
            if (sliceHeight < 0) {
              sliceHeight = 0;
            }
            else {
              sliceHeight++;
            }
            
            slice = slices[sliceCount++];
            slice.scale = scale;
            // Scale 256 gives pose 0 and scale 128 gives 7 - 3 = 4. Small far slices approach 7.
            int pose = 7 - (7 * scale >> 8);
            
            if (pose > 7) {
              pose = 7;
            }
            else if (pose < 0) {
              pose = 0;
            }
            
            slice.pose = pose;
            // Bit 0 takes the row parity, so alternate rows switch between styles 0/1, 2/3 and
            // 4/5.
            slice.flags = flags | segmentRow & 1;
            slice.offset = (lateral * scale >> 8) + curveOffset;
            floorY -= sliceHeight;
            slice.height = sliceHeight;
            // Stored as a half width: 3 lanes at scale 256 give 186 × 256 >> 9 = 93, drawn 186
            // pixels wide.
            slice.width = roadWidth * scale >> 9;
            // One more stripe than lanes, so both road edges get one.
            slice.repeat = lanes + 1;
            slice.leftSprite = null;
            slice.rightSprite = null;
            nextRow += sliceScales[sliceIndex];
            
            if (++sliceIndex >= 40) {
              return;
            }
            
            scale = sliceSteps[sliceIndex];
          }
          
          // Racers are matched by segment, segmentRow and subRow.
          if (chasedSegment == segment && chasedSegmentRow == segmentRow && chasedSubRow == subRow) {
            chasedCar.sliceIndex = sliceCount - 1;
            chasedCar.screenX = (chasedCar.lateralOffset * scale >> 8) + slice.offset;
            // screenX of -20 gives view 2, 0 gives view 1, and 20 gives view 0, so the sprite
            // faces according to which side of centre it is on.
            int view = 1 - (chasedCar.screenX + 16 >> 5);
            if (view < 0) {
              view = 0;
            }
            else if (view > 2) {
              view = 2;
            }
            
            if (chasedCar.damage <= 0) {
              exhaustFrame = -1;
            }
            else {
              
                if (chasedCar.damage >= 16) {
                  exhaustFrame = 3;
                }
                else {
                    // Damage 0..15 gives damage >> 2 and 16 or more gives 3. The painted frame then
                    // mixes flashTimer and slice pose.
                    exhaustFrame = chasedCar.damage >> 2 & 0x3;
                }
              
              smokeSprite.setFrame(exhaustFrame);
              exhaustFrame = (flashTimer >> 1 & 12) + (slice.pose >> 1);
            }
            
            chasedCar.pose = view;
          }
          
          if (trafficSegment == segment && trafficSegmentRow == segmentRow && trafficSubRow == subRow) {
            trafficCar.sliceIndex = sliceCount - 1;
            trafficCar.screenX = (trafficCar.lateralOffset * scale >> 8) + slice.offset;
            int view = 1 - (trafficCar.screenX + 16 >> 5);
            if (view < 0) {
              view = 0;
            }
            else if (view > 2) {
              view = 2;
            }
            
            trafficCar.pose = view;
          }
          
          // Every sub-row adds the segment's slope to climb, and the next slice's height is taken
          // from it.
          row++;
          subRow++;
          climb += slope;
          
          // At a row boundary, odd rows hang the segment's roadside sprites on the latest slice.
          // The walk then moves to the next row, and to the next segment record if needed.
          if (subRow >= 64) {
            if ((segmentRow & 1) == 1) {
              slice.leftSprite = sideSprites[trackData[segment + 7]];
            }
            if ((segmentRow & 1) == 1) {
              slice.rightSprite = sideSprites[trackData[segment + 8]];
            }
            
            if (++segmentRow >= segmentLength) {
              segment += 9;
              
            if (segment >= trackData.length) {
                segment -= trackData.length;
            }
              segmentRow = 0;
              flags = trackData[segment + 1];
              lanes = trackData[segment + 3];
              roadWidth = lanes * 62;
              slope = trackData[segment + 4];
              segmentLength = trackData[segment + 2];
            }
            
            // Adds the new row's curve delta to the running sum, which feeds the next slice's
            // curve.
            accum += 255 & trackData[segment + 5] | trackData[segment + 5 + 1] << 8;
            subRow -= 64;
          }
        } while (scale > 16);
    }

    /**
     * Paints one frame from the state left by renderRoad and the loop. It draws the backdrop and
     * ground first, then the HUD parts due this frame, then slices from far to near with roadside
     * sprites and racers on their slices, and finally the player car, sparks and the message box.
     */
    public final void drawFrame() {
        boolean clipped = false;
        boolean spriteDrawn = false;
        resetClip();
        // Used as a slice index: slices beamStart to beamStart + 15 get the level-2 band.
        int beamStart = carSprite.height - 8;
        
        // A negative redrawState repaints the whole HUD. Otherwise one part per frame is
        // refreshed: 0 and 1 timer digits, 2 gauge, 3 damage bar, 4 and 5 speed digits, 6 none. The
        // sky fill then starts at hudTop so the HUD is kept. -2 gives two full repaints.
        if (horizonY < hudTop || floorY - chasedCarSprite.height - 18 < hudTop) {
          // Once the horizon or the chased car's sprite reaches into the HUD area, the whole HUD
          // is repainted for the next two frames.
          redrawState = -2;
        }
        
        int top;
        if (redrawState < 0) {
          top = 0;
        }
        else {
          top = hudTop;
        }
        
        graphics.setColor(palette[(levelIndex << 3) + 0]);
        // The fill stops at the bottom of the backdrop. The backdrop is then tiled from -(scrollX
        // >> 10) until it covers the canvas width.
        graphics.fillRect(0, top, canvas.width, horizonY + backdropSprite.height - top);
        int tileX = -(scrollX >> 10);
        
        do {
          backdropSprite.paint(tileX, horizonY, 0);
        }
        while ((tileX += backdropSprite.width) < canvas.width);
        
        resetClip();
        graphics.setColor(palette[(levelIndex << 3) + 1]);
        // The ground fill starts at the bottom of the backdrop, or higher if the farthest slice
        // reaches above it.
        int groundY = horizonY + backdropSprite.height;
        
        if (floorY < groundY) {
            groundY = floorY;
        }
        
        graphics.fillRect(0, groundY, canvas.width, canvas.height - groundY);
        
        // Timer digits are erased before a partial repaint. A full repaint has already cleared the
        // area with the sky fill.
        if (redrawState <= 1 || redrawState < 0) {
          graphics.setColor(palette[(levelIndex << 3) + 0]);
          int digitX = (canvas.screenWidth >> 1) - lapDigits.width;
          int digitY = (speedometer.height >> 1) + speedY;
          
          if (redrawState == 0 || redrawState < 0) {
            if (redrawState >= 0) {
                graphics.fillRect(digitX, digitY, lapDigits.width, lapDigits.height);
            }
            lapDigits.paint(digitX, digitY, countdown);
          }
          
          digitX += lapDigits.width;
          
          if (redrawState == 1 || redrawState < 0) {
            if (redrawState >= 0) {
                graphics.fillRect(digitX, digitY, lapDigits.width, lapDigits.height);
            }
            lapDigits.paint(digitX, digitY, countdownTick);
          }
        }
        
        // The marker moves right as the chased car's lead shrinks. For a bar 64 wide, a lead of 20
        // rows gives (64 - 10) >> 1 = 27.
        if (redrawState == 2 || redrawState < 0) {
          int halfMarker = gaugeSprite.width >> 1;
          int markerPos = barFillImage.getWidth() - (chasedCar.row >> 1) >> 1;
          if (markerPos <= 0) {
              markerPos = 0;
          }
          
          if (redrawState >= 0) {
            resetClip();
            graphics.setColor(palette[(levelIndex << 3) + 0]);
            graphics.fillRect((gaugeX - halfMarker) + markerPos - 1, gaugeY, barFillImage.getWidth() + gaugeSprite.width + 1, gaugeSprite.height);
          }
          
          // Within 4 rows a single marker blinks. Farther away, two markers are placed
          // symmetrically on the bar.
          if (chasedCar.row < 4) {
              gaugeSprite.paint((gaugeX - halfMarker) + markerPos, gaugeY, frameCounter & 1);
          }
          else {
            gaugeSprite.paint((gaugeX - halfMarker) + markerPos, gaugeY, 0);
            int otherPos = barFillImage.getWidth() - markerPos;
            gaugeSprite.paint((gaugeX - halfMarker) + otherPos, gaugeY, 1);
          }
        }
        
        if (redrawState == 3 || redrawState < 0) {
          // The bar shows damage >> 1 tiles, each an eighth of barFillImage, at most 8.
          int bars = chasedCar.damage >> 1;
          
          if (bars > 8) {
            bars = 8;
          }
          
          if (redrawState < 0) {
            resetClip();
            graphics.drawImage(barBackImage, gaugeX, gaugeY + gaugeSprite.height, Graphics.TOP | Graphics.LEFT);
          }
          
          // Clipping the fill image shows only the damaged part. For example, damage 10 shows 5
          // tiles.
          graphics.setClip(gaugeX, gaugeY + gaugeSprite.height, barUnitWidth * bars, 13);
          graphics.drawImage(barFillImage, gaugeX, gaugeY + gaugeSprite.height, Graphics.TOP | Graphics.LEFT);
        }
        
        // The speedometer frame is painted only on full repaints.
        if (redrawState < 0) {
            speedometer.paint(speedX, speedY, 0);
        }
        
        if (redrawState >= 4 || redrawState < 0) {
          // Shows speed >> 7 as three digits: speed 13824 shows 108. Step 4 repaints hundreds and
          // tens, and step 5 repaints units.
          int speedValue = speed >> 7;
          int hundreds = speedValue / 100;
          speedValue -= hundreds * 100;
          int digitX = speedX + speedDigits.width;
          
          if (redrawState == 4 || redrawState < 0) {
              speedDigits.paint(digitX, 6 + speedY, hundreds);
          }
          
          int tens = speedValue / 10;
          int ones = speedValue - tens * 10;
          digitX += speedDigits.width;
          
          if (redrawState == 4 || redrawState < 0) {
              speedDigits.paint(digitX, 6 + speedY, tens);
          }
          
          digitX += speedDigits.width;
          
          if (redrawState == 5 || redrawState < 0) {
              speedDigits.paint(digitX, 6 + speedY, ones);
          }
        }
        
        // After step 6 the cycle restarts at 0. A full repaint (-1) also moves to step 0.
        if (redrawState++ >= 6) {
          redrawState = 0;
        }
        
        int y = floorY;
        resetClip();
        
        // draw slices back to front
        for (int s = sliceCount - 1; s >= 0; s--) {
          int height = slices[s].height;
          int halfWidth = slices[s].width;
          int width = halfWidth << 1;
          int offset = slices[s].offset;
          int flags = slices[s].flags;
          int repeat = slices[s].repeat;
          // Left edge of the road. The slice's width holds half the road width, so width is the
          // full road width.
          int x = offset + centerX - halfWidth;
          int pose = slices[s].pose;
          // The upper flag bits pick an 8-colour group. For example, flags 0x21 give (0x20) >> 1 =
          // 16, so palette[16..23] is used with style 1.
          int paletteBase = (flags & 0xfffffff0) >> 1;
          
          if (height > 0) {
            switch (flags & 15) {
            case 0:
              {
                // Lane stripes: style 0 fills the road, then draws repeat stripes one lane apart.
                // x is held in 8.8 fixed point so the spacing does not drift.
                int stripe = sliceHalfWidths[s];
                
                graphics.setColor(palette[paletteBase + 3]);
                graphics.fillRect(x, y, width, height);
                
                if (levelIndex == 2 && s < beamStart + 16 && s >= beamStart) {
                  int beamOffset = sideOffsets[steerFrame >> 1][s - beamStart];
                  graphics.setColor(5263440);
                  graphics.fillRect(playerX - beamOffset, y, sideWidths[s - beamStart], height);
                }
                
                graphics.setColor(palette[paletteBase + 5]);
                if (stripe != 0) {
                  x <<= 8;
                  
                    for (int lane = 0; lane < repeat; lane++) {
                        graphics.fillRect(x >> 8, y, stripe, height);
                        x += sliceSpacings[s];
                    }
                    
                }
                
                break;
              }

            // Style 1 fills the whole row with the verge colour, then fills the road in the
            // alternate road colour.
            case 1:
                graphics.setColor(palette[(levelIndex << 3) + 2]);
                graphics.fillRect(0, y, canvas.width, height);
                graphics.setColor(palette[paletteBase + 4]);
                graphics.fillRect(x, y, width, height);
                
              if (levelIndex == 2 && s < beamStart + 16 && s >= beamStart) {
                int beamOffset = sideOffsets[steerFrame >> 1][s - beamStart];
                graphics.setColor(6447984);
                graphics.fillRect(playerX - beamOffset, y, sideWidths[s - beamStart], height);
              }
              
              break;

            // Styles 2 and 3 draw border strips of twice the stripe half-width at both road edges,
            // in the verge or ground colour.
            case 2:
              {
                int border = sliceHalfWidths[s] << 1;
                
                graphics.setColor(palette[paletteBase + 3]);
                graphics.fillRect(x, y, width, height);
                
                if (border != 0) {
                  graphics.setColor(palette[(levelIndex << 3) + 2]);
                  graphics.fillRect(x, y, border, height);
                  graphics.fillRect(x + (width - border), y, border, height);
                }
                
                break;
              }

            case 3:
              {
                int border = sliceHalfWidths[s] << 1;
                
                graphics.setColor(palette[(levelIndex << 3) + 2]);
                graphics.fillRect(0, y, canvas.width, height);
                graphics.setColor(palette[paletteBase + 4]);
                graphics.fillRect(x, y, width, height);
                
                if (border != 0) {
                  graphics.setColor(palette[(levelIndex << 3) + 1]);
                  graphics.fillRect(x, y, border, height);
                  graphics.fillRect(x + (width - border), y, border, height);
                }
                
                break;
              }

            case 4:
              {
                // Style 4 draws a single centre stripe, sized by the slice's pose instead of its
                // index.
                int stripe = sliceHalfWidths[pose];
                
                graphics.setColor(palette[paletteBase + 3]);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(palette[paletteBase + 5]);
                x += (width >> 1) - stripe;
                
                graphics.fillRect(x, y, stripe, height);
                
                break;
              }

            case 5:
              graphics.setColor(palette[(levelIndex << 3) + 2]);
              graphics.fillRect(0, y, canvas.width, height);
              graphics.setColor(palette[paletteBase + 4]);
              graphics.fillRect(x, y, width, height);
              break;

            default:
              break;
            }
          }
          
          // Roadside sprites stand on the slice's top edge, just outside the road. Their gap from
          // the road, 4 - pose, shrinks with distance.
          if (slices[s].leftSprite != null) {
            slices[s].leftSprite.setFrame(0);
            int spritePose = slices[s].pose;
            int spriteX = (x - slices[s].leftSprite.width) - (4 - spritePose);
            int spriteY = y - slices[s].leftSprite.height;
            slices[s].leftSprite.paint(spriteX, spriteY, spritePose);
            spriteDrawn = true;
          }
          
          if (slices[s].rightSprite != null) {
            slices[s].rightSprite.setFrame(1);
            int spritePose = slices[s].pose;
            int spriteX = x + width + (4 - spritePose);
            int spriteY = y - slices[s].rightSprite.height;
            slices[s].rightSprite.paint(spriteX, spriteY, spritePose);
            spriteDrawn = true;
          }
          
          // Each racer is drawn once, on the slice renderRoad recorded. Resetting sliceIndex to -1
          // means a racer not reached by the next walk is not drawn.
          if (chasedCar.sliceIndex == s) {
            int carX = centerY + chasedCar.screenX;
            int carTop = y - chasedCarSprite.height;
            chasedCar.sliceIndex = -1;
            
              chasedCarSprite.setFrame(chasedCar.pose);
              chasedCarSprite.paint(carX - (chasedCarSprite.width >> 1), carTop, slices[s].pose);
              shadowSprite.paint(carX - (shadowSprite.width >> 1), carTop - 18, 0);
              
              if (exhaustFrame >= 0) {
                // The smoke sits within the car's height by an amount that grows with slice scale.
                int smokeY = carTop + (chasedCarSprite.height - (chasedCarSprite.height * slices[s].scale >> 9) - smokeSprite.height);
                smokeSprite.paint(carX - (smokeSprite.width >> 1), smokeY, exhaustFrame);
                
                // Message 4 shows when damage is exactly 12, if no other message is up.
                if (chasedCar.damage == 12 && messageIndex < 0 && !crashed) {
                    showMessage(4, 60);
                }
              }
                
            spriteDrawn = true;
          }
          
          if (trafficCar.sliceIndex == s) {
            int carX = centerY + trafficCar.screenX;
            int carTop = y - trafficCarSprite.height;
            trafficCar.sliceIndex = -1;
            trafficCarSprite.setFrame(trafficCar.pose);
            trafficCarSprite.paint(carX - (trafficCarSprite.width >> 1), carTop, slices[s].pose);
            spriteDrawn = true;
          }
          
          if (spriteDrawn) {
            resetClip();
          }
          
          y += height;
        }
        
        // hitFrame counts spin frames. The flash sprite shows for 12 frames, shifted 4 pixels
        // toward the spin.
        if (spin == 0) {
            hitFrame = 0;
        }
        else {
          skidding = true;
          hitFrame++;
          if (hitFrame <= 12) {
            int flashX = playerX - (flashSprite.width >> 1);
              if (spin < 0) {
                  flashX -= 4;
              }
              else {
                  flashX += 4;
              }
              // The flash frame follows hitFrame >> 2, so 12 frames step through frames 0 to 3.
              flashSprite.paint(flashX, carY - flashSprite.height + 2, hitFrame >> 2);
          }
        }
        
        // The default player sprite has one frame per steerFrame. A chosen car maps the nine steer
        // frames onto three.
        if (!altCar) {
            carSprite.paint(playerX - (carSprite.width >> 1), carY, steerFrame);
        }
        else {
          carSprite.setFrame(steerLookup[steerFrame]);
          carSprite.paint(playerX - (carSprite.width >> 1), carY, 0);
        }
        
        // Sparks are drawn at both rear corners. blinkFrame cycles 0..7, or 1..4 while skidding,
        // and picks a pair of frames for each side.
        if (skidding || blinkFrame > 0) {
          sparkSprite.paint((playerX - sparkSprite.width) - (carSprite.width >> 1), (carY + carSprite.height) - sparkSprite.height, blinkFrame << 1);
          sparkSprite.paint(playerX + (carSprite.width >> 1), (carY + carSprite.height) - sparkSprite.height, 1 | blinkFrame << 1);
          blinkFrame = blinkFrame + 1 & 7;
          if (skidding && blinkFrame > 4) {
              blinkFrame = 1;
          }
        }
        else {
            blinkFrame = 0;
        }
        
        // An open message forces a full HUD repaint next frame, since the box may cover part of
        // it.
        if (messageIndex >= 0) {
          redrawState = -1;
          int boxHeight = messageSprite.height + 8;
          // The box shrinks as the timer runs out. For example, messageTimer 3 leaves a box 12
          // pixels high.
          if (messageTimer < boxHeight >> 2) {
              boxHeight = messageTimer << 2;
          }
          graphics.setClip(0, msgY, canvas.width, boxHeight);
          graphics.setColor(1613361);
          graphics.fillRect(0, msgY, canvas.screenWidth - msgSlide, 2);
          graphics.setColor(2745137);
          graphics.fillRect(msgSlide, msgY + boxHeight - 2, canvas.screenWidth - msgSlide, 2);
          
          // Text and icon appear only once the frame has slid fully open. The text is clipped to
          // start right of the icon.
          if (msgSlide <= 0) {
            graphics.setColor(2089);
            graphics.fillRect(0, msgY + 2, canvas.screenWidth, boxHeight - 4);
            graphics.setColor(0xffffff);
            graphics.setClip(messageSprite.width + 4, msgY, canvas.screenWidth - 26, boxHeight);
            graphics.drawString(messages[messageIndex], msgX, msgY + 5 + (messageSprite.height - font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            
            if (boxHeight >= messageSprite.height + 4) {
              resetClip();
              graphics.setColor(2089);
              graphics.fillRect(0, msgY + 2, messageSprite.width + 4, messageSprite.height + 4);
              messageSprite.paint(2, msgY + 4, 0);
            }
          }
        }
        
    }

    /**
     * The * key empties the four-key buffer. Every other released key goes into it, and every
     * fourth one compares the buffer with two codes. The first code ends the race with result 2.
     * The second sets timerFrozen, which freezes the timer.
     */
    public final void onKeyReleased(int i) {
        if (i == Canvas.KEY_STAR) {
            keyCount = 0;
        }
        else {
            // Keys fill slots 0..3. After the fourth key the count wraps to 0, and the full buffer
            // is compared.
            keyBuf[keyCount] = i;
            keyCount++;
          
          if (keyCount >= 4) {
              keyCount = 0;
          }
          
          // four-digit keypad codes
          if (keyCount == 0) {
            if (keyBuf[0] == 54 && keyBuf[1] == 51 && keyBuf[2] == 57 && keyBuf[3] == 56) {
              result = 2;
              state = 255;
            }
            else if (keyBuf[0] == 56 && keyBuf[1] == 52 && keyBuf[2] == 54 && keyBuf[3] == 51) {
                timerFrozen = true;
            }
          }
        }
        
        // Releasing one of the four control keys clears its bit in keys.
        for (int j = 0; j < 4; j++) {
          if (i == ChaseMIDlet.prefs[j]) {
            // With prefs[8] == 1, releasing a key clears only the steering bits. Accelerate and
            // brake (bits 4 and 8) stay latched until the opposite pedal is pressed.
            if (ChaseMIDlet.prefs[8] == 1) {
                keys &= ~(keyMasks[j] & ~12);
            }
            else {
                keys &= ~keyMasks[j];
            }
            break;
          }
        }

    }

    /**
     * Pause menu input. UP (1) and DOWN (6) toggle between messages 6 and 7. FIRE, GAME_A..GAME_D
     * (8..12) or the prefs[4] key confirm. Any other key keeps the menu up.
     */
    public final void handleAction(int i) {
        int action;
        if (i == ChaseMIDlet.prefs[4]) {
            action = Canvas.FIRE;
        }
        else {
            action = canvas.getGameAction(i);
        }
        
        switch (action) {
        case Canvas.UP:
          if (messageIndex == 7) {
            messageIndex = 6;
          }
          else {
            messageIndex = 7;
          }
          break;
          
        case Canvas.DOWN:
          if (messageIndex == 7) {
            messageIndex = 6;
          }
          else {
            messageIndex = 7;
          }
          break;
          
        default:
            break;
        }
        
        // Any key keeps the menu up in state 250 unless it confirms.
        messageTimer = 65535;
        state = 250;
        
        if ((action >= Canvas.FIRE && action <= Canvas.GAME_D) || i == ChaseMIDlet.prefs[4]) {
            messageTimer = 0;
            finished = false;
          
          // Message 7 quits. Otherwise the race resumes, going straight to wind-down if the chased
          // car has already been caught.
          if (messageIndex == 7) {
            state = 255;
          }
          else if (chasedCar.damage >= 16) {

            state = 254;
          }
          else {
            state = 0;
            
            if (raceStarted && !crashed && (!fastMode || chasedCar.row < 7)) {
                playMusic(musicChase, 0, 100);
            }
            else {
                playMusic(musicRace, 0, 100);
            }
          }
        }
        
    }

    /**
     * Opens the pause menu: stops sounds and clears keys so no control stays held. Outside the
     * demo, once runRace has started, it shows message 6 as a parked menu and enters state 250.
     */
    public final void tick() {
        super.stopAllSounds();
        
        if (!demo && firstFrame) {
            showMessage(6, 65535);
            state = 250;
        }
        
        keys = 0;
    }

    public final void onKeyPressed(int i) {
        // While paused, every press goes to the menu handler instead of the controls.
        if (state == 250) {
          handleAction(i);
          return;
        }
        
        for (int j = 0; j < 4; j++) {
          if (i == ChaseMIDlet.prefs[j]) {
            // For example, pressing slot 1 clears bit 4 and sets bit 8, so braking replaces
            // accelerating at once.
            keys = keys & ~keyClearMasks[j] | keyMasks[j];
            return;
          }
        }
        
        // The prefs[4] key pauses, except once crashed.
        if (trackData != null && i == ChaseMIDlet.prefs[4] && !crashed) {
            tick();
        }
        
    }

    /**
     * Plays only when prefs[6] is 1; playSfx likewise checks prefs[10].
     */
    public final void playMusic(int i, int j, int k) {
        if (ChaseMIDlet.prefs[6] == 1) {
            super.playSound(i, j, k);
        }
    }

    public final void playSfx(int i, int j, int k) {
        if (ChaseMIDlet.prefs[10] == 1) {
            super.playSound(i, j, k);
        }
    }

}
