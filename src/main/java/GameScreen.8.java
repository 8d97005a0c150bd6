import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the menu and list screens; almost all state is static and shared. Scroll positions
 * and velocities are fixed point with 8 fractional bits, so 256 means one pixel.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

	public static int cellHeight;
	public static int cornerLengthV;
	public static int cellWidth;
	public static int cornerLengthH;
	public static boolean isRunning;
	public static boolean isLoading;
	public static boolean isLoading2;
	public static byte fontIndex;
	public static byte titleFontIndex;
	public static byte fontIndex2;
	public static int[][] actorTable;
	public static int backBufferHeight;
	public static int backBufferWidth;
	public static int hintCount;
	public static final int[] columnCounts;
	public static int bigFrameCount;
	public static int smallFrameCount;
	public static int levelCount;
	public static int menuIndex;
	public static int tileBarCount;
	public static int exitCode;
	public static int doneLevels;
	public static int mailcount;
	public static int exitMenuId;
	public static int curLevel;
	public static int bounceState;
	public static int bounceLimit;
	public static int bestScore;
	public static int levelsLost;
	public static int levelsLostCount;
	public static int groundOffsetY;
	public static int animTick;
	public static int curCount;
	public static Image[] arrowImages;
	public static int lastMoveDir;
	public static boolean cheatEnabled;
	public static boolean inCutscene;
	public static boolean inIntro;
	public static boolean playing;
	public static boolean inTitle;
	public static boolean isSelecting;
	public static boolean inPause;
	public static boolean inDialog;
	public static boolean flashOn;
	public static boolean blinkOn;
	public static boolean invertControls;
	public static boolean inLoading;
	public static Image[] bigFrameImages;
	public static Image[][] animFrames;
	public static Image[][] enemyFrames;
	public static Image[][] bombFrames;
	public static int[] counterValues;
	public static int[] counterLimits;
	public static int[][] actorTable2;
	public static int frameCounter;
	public static int maxY;
	public static int animFrame;
	public static Image background;
	public static int charHeight;
	public static Image backgroundImage;
	public static int charSpacing;
	public static Image bgImage;
	public static int cufruHeight;
	public static Image backgroundImage2;
	public static int charWidth;
	public static Image[] curImages;
	public static Image[][] expBigImages;
	public static Image[][] animFrames2;
	public static TextFont[] fonts;
	public static Image backBuffer;
	public static Image backgroundImage3;
	private static int screenHeight;
	public static int gap;
	public static int nextAction;
	public static boolean actionDone;
	public static boolean actionCancel;
	public static boolean freeSlide;
	public static int scrollStep;
	public static int buttonHeight;
	public static int itemCount;
	public static int transition;
	public static boolean firstItemSkip;
	public static String[] menuLabels;
	public static int[] itemHeights;
	public static int contentHeight;
	public static int scrollPos;
	public static int scrollAccel;
	public static int scrollVel;
	public static int buttonWidth;
	public static int viewHeight;
	public static int footerX;
	public static int textX;
	public static int textStartY;
	public static int menuX;
	public static int menuY;
	public static int pullOffset;
	public static int maxScroll;
	public static int minScroll;
	public static byte levelVariant;
	public static Image[] iconImages;
	public static boolean backPressed;
	public static Image[] headerImages;
	public static int headerHeight;
	public static int lastNumber;
	public static Image gradientImage;
	public static int cardOffsetY;
	public static int cardTop;
	public static int cardWidthPx;
	public static int cardBottomY;
	public static int cardLeft;
	public static int cardTopY;
	public static Image[] heartImages;
	public static int iconWidth2;
	public static int iconBaseY;
	public static int iconSpacing;
	public static boolean hasNewAction;
	private static int screenWidth;
	public static int wobble;
	public static int wobbleDir;
	public static int wobbleOffset;
	public static int pointerY;
	public static int dragEnd;

	/**
	 * Draw the main flow - normal game/dialogs
	 * 
	 * @param g
	 */
	private void drawItemList( Graphics g ) {
		wobbleOffset = computeWobble();

		g.setClip( textX, textStartY + wobbleOffset, footerX, viewHeight );

		drawScene( g );

		drawGauge( g, cardLeft, cardTopY, cardWidthPx, cardBottomY, cardOffsetY, cardTop,
				true );

		/**
		 * This position is the current run it -like a line. The text line will
		 * refer to this line
		 */
		int textOffX = textX;
		// Rows start viewHeight below the top, so a scroll of viewHeight aligns row 0 with
		// textStartY; with textStartY 40, viewHeight 200 and scrollPos 200 << 8, the first row
		// lands at y 40.
		int textOffY = ( textStartY + wobbleOffset ) - BoardUtil.toPixels( pullOffset ) + viewHeight;

		// Addition binds tighter than the shift, so this is (scrollPos + scrollAccel) >> 8; for
		// example 2560 + 256 gives 11 pixels. The drag still in progress is shown before it is
		// committed.
		textOffY -= scrollPos + scrollAccel >> 8;

		// Row 0 is drawn only when firstItemSkip is set.
		int firstItem = firstItemSkip ? 0 : 1;

		final int MAX_NUM_DISPLAY = itemCount;

		final int bottomY = ( textStartY - BoardUtil.toPixels( pullOffset ) ) + viewHeight;

		// This is for the menu list clip when pulling up and down
		g.setClip( textX, ( textStartY - BoardUtil.toPixels( pullOffset ) ) + wobbleOffset,
				footerX, viewHeight );
		// Outside the main game, the list is not clipped to the view.
		if ( playing == false )// for all other screen,except main game
			// screen
			g.setClip( 0, 0, screenWidth, screenHeight );

		// Display the containing text lines
		for ( int eventID = firstItem; eventID < MAX_NUM_DISPLAY; ++eventID ) {
			drawRow: {
				// Only display the text line within the display range
				if ( itemHeights != null && eventID < itemHeights.length &&
						menuLabels != null && eventID < menuLabels.length
						&& textOffY >= textStartY
						- BoardUtil.toPixels( pullOffset )
						- itemHeights[ eventID ]
						&& textOffY <= bottomY
						&& menuLabels[ eventID ] != null ) {

					String text = menuLabels[ eventID ];
					int height = itemHeights[ eventID ];

					// The position of the text line
					int lastNumX = textOffX;

					// Default setting of the each line
					int align = Graphics.VCENTER | Graphics.LEFT;

					int w = gap;

					int middleVerticalX = textX + ( footerX >> 1 );
					int middleVerticalY = textOffY + ( height >> 1 );

					if ( inDialog ) {
						align = Graphics.VCENTER | Graphics.HCENTER;
						lastNumX = textOffX + ( footerX >> 1 );
					}

					if ( eventID == 0 ) {
						if ( inIntro ) {
							align = Graphics.VCENTER | Graphics.HCENTER;
							lastNumX = textOffX + ( footerX >> 1 );
						}
						if ( inCutscene ) {
							// The first row shows an image instead of text
							if ( iconImages != null
									&& iconImages[ 7 ] != null ) {
								g.drawImage( iconImages[ 7 ], middleVerticalX, middleVerticalY,
										Graphics.HCENTER | Graphics.VCENTER );
							}
							break drawRow;
						}
						if ( inPause ) {
							drawTileMarkers( g, middleVerticalX, middleVerticalY, w, true );
							break drawRow;
						}
					}

					// The second row may be drawn by the alarm instead
					if ( eventID != 1 || !drawStatusIcons( g, middleVerticalX, middleVerticalY, w ) ) {
						// A trailing "00000" is cut off and replaced by the gem icon and
						// lastNumber. For example, "Gems00000" draws "Gems", then the icon, then
						// the number.
						if ( text.endsWith( "00000" ) ) {
							// Text followed by the gem image and the amount
							String text3 = text.substring( 0, text.length() - 5 );

							fonts[ fontIndex ].drawString( g, text3, lastNumX, textOffY
									+ ( height >> 1 ),
									Graphics.VCENTER | Graphics.LEFT );

							int numX = lastNumX + fonts[ fontIndex ].stringWidth( text3 );

							if ( iconImages != null
									&& iconImages[ 2 ] != null ) {
								g.drawImage( iconImages[ 2 ], numX, textOffY + ( height >> 1 ),
										Graphics.LEFT | Graphics.VCENTER );

								// Update current position for gem amount
								numX += iconImages[ 2 ].getWidth() + w;
							}

							fonts[ fontIndex ].drawString( g, lastNumber + "", numX, textOffY
									+ ( height >> 1 ),
									Graphics.VCENTER | Graphics.LEFT );
						}
						else if ( text.startsWith( "---" ) ) {
							drawTileMarkers( g, menuX + ( buttonWidth >> 1 ), textOffY + ( height >> 1 ), 0,
									false );
						}
						else {
							int height2;

							if ( ( height2 = drawTagged( g, text, eventID, lastNumX, textOffY, false ) ) > 0 ) {
								// Keep the tagged text centered
								if ( isSelecting ) {
									// Parsed as (footerX - height2) >> 1. The first call passes
									// false and its positive result is centred in the row, e.g.
									// footerX 200 and 120 give a shift of 40, before the second
									// call draws with true.
									lastNumX += footerX - height2 >> 1;
								}

								drawTagged( g, text, eventID, lastNumX, textOffY, true );
							}
							else {
								fonts[ fontIndex2 ].drawString( g, text, lastNumX, textOffY
										+ ( height >> 1 ), align );
							}
						}
					}
				}
			}

			// Update text drawing position for next text line
			textOffY += itemHeights[ eventID ];
		}
	}

	/**
	 * Main menu loop
	 * @return The key that ended the loop
	 */
	private final int runGameLoop() {
		// Holds the key seen on the last pass, taken before nextAction is cleared, and returned to
		// the caller.
		int action = 0;
		long frameRate = 33L;
		boolean running = true;
		nextAction = 0;

		update();

		while ( running ) {

			// Add a frame
			frameCounter++;
			checkCheatKeypad();
			advanceWave();
			bounceOffset();
			updateFloaters( 1, 3 );

			if ( inDialog ) {
				decayCells();
				tickEffects();
				animateCells();
			}
			// The offset the page has been pulled up or down by
			if ( pullOffset != 0 ) {
				// Eases the pull back toward zero and snaps it to zero near the end, so it cannot
				// creep forever.
				pullOffset -= BoardUtil.divide( pullOffset, 2 );
				if ( pullOffset >= -BoardUtil.minStep && pullOffset <= BoardUtil.minStep ) {
					pullOffset = 0;
				}
			}

			cardOffsetY = cardTopY; // scroll bar filler y offset

			// Skipped when the range is empty, to avoid dividing by zero. Example: pixel scroll 50
			// in a 0..200 range on a 100-pixel track moves the filler down 25.
			if ( maxScroll - minScroll != 0 ) {
				// Calculate the offset of the scrollbar filler
				cardOffsetY += ( ( scrollPos >> 8 ) - minScroll ) * ( cardBottomY - cardTop )
						/ ( maxScroll - minScroll );
			}

			transition = BoardUtil.approach( transition, 2, 0 );
			BoardUtil.tick();
			action = nextAction;
			boolean next = false;
			switch ( nextAction ) {
			// With cheats on, key 35 is ignored and the loop keeps running. Otherwise it falls
			// through and ends the loop like the other keys.
			case 35:
				if ( cheatEnabled )
					break;
			case -7:
			case -6:
			case -5:
			case 42:
			case 53:
				handleKeyPress( nextAction );

				if ( !cheatEnabled || nextAction != 35 ) {
					// Remember which key closed the title screen
					if ( inTitle ) {
						// Leaving the title with any key other than -7 or 35 turns on inverted
						// controls.
						if ( nextAction != -7 && nextAction != 35 ) {
							invertControls = true;
						}
						else {
							invertControls = false;
						}
					}

					nextAction = 0;
					running = false;
				}
				break;

			// These keys only suppress this frame's free-slide step.
			case -4:
			case 54:
				next = true;
				break;

			case -3:
			case 52:
				next = true;
				break;

			case -2:
			case 56:
				lastMoveDir = 2;
				if ( playing ) {
					// Velocity is capped at 1280, five pixels per frame. Upward, the cap is
					// widened by scrollStep, e.g. -1536 when scrollStep is 256.
					scrollVel += 256;
					if ( scrollVel > 1280 ) {
						scrollVel = 1280;
					}
				}
				break;

			case -1:
			case 50:
				lastMoveDir = -2;
				if ( playing ) {
					scrollVel -= 256;
					if ( scrollVel < -1280 - scrollStep ) {
						scrollVel = -1280 - scrollStep;
					}
				}
				break;

			default:
				break;
			}
			// Action is handled
			actionDone = true;
			if ( actionCancel ) {
				nextAction = 0;
				actionCancel = false;
			}

			update();

			/* Movement */
			int t1 = maxScroll;
			int t2 = minScroll;
			int scrollDelta;
			int resetMax;
			int resetMin;
			// In free slide the list moves scrollStep per frame and jumps back to 0 when it passes
			// either bound. Otherwise it is clamped to the bounds.
			if ( freeSlide ) {
				scrollDelta = scrollStep;
				resetMax = 0;
				resetMin = 0;
			}
			else {
				scrollDelta = 0;
				resetMax = t1;
				resetMin = t2;
			}
			if ( next )
				scrollDelta = 0;
			scrollPos += scrollDelta + scrollVel;

			if ( scrollPos >> 8 > t1 )
				scrollPos = resetMax << 8;
			if ( scrollPos >> 8 < t2 )
				scrollPos = resetMin << 8;

			/* Slow the velocity down */
			if ( scrollVel != 0 ) {
				// Friction of 128 per frame. A single 256 press moves 256 + 128, which is 1.5
				// pixels, then stops.
				if ( scrollVel < 0 ) {
					scrollVel += 128;
				}
				else {
					scrollVel -= 128;
				}
			}

			// 33 ms per frame, about 30 frames per second.
			BoardUtil.sleep( frameRate );
		}
		// Return the current action
		return action;
	}

	/**
	 *  Display a scroll bar on the rightmost side of the screen
	 */
	public static void drawGauge( Graphics g, int x, int y, int barWd1,
			int oy, int fy, int ey, boolean toAni ) {
		// The bar appears only in the main game and only once the slide-in transition has
		// finished.
		if ( playing == false )
			return;

		if ( transition != 0 )
			return;

		int maxJ = oy;
		int step = 2;
		int width = barWd1;
		/* Set while the bar is still growing */
		int ny = 1;
		if ( toAni ) {
			if ( maxY < oy ) {
				ny = 0;
				// While toAni is set, the bar grows by a sixteenth of its height per call, e.g. 10
				// pixels per frame for oy 160. ny stays 0 for every call that began short of full,
				// so the top part waits.
				maxY += ( oy >> 4 );
				if ( maxY > oy )
					maxY = oy;
			}
			if ( maxY < oy )
				maxJ = maxY;
		}

		// Set the clip to the height of the bar
		int dy = ( oy - maxJ ) >> 1;
		int clipHeight = BoardUtil.toPixels( pullOffset );

		g.setClip( x, y + dy - clipHeight, barWd1, maxJ );

		// Fill in the bar layer by layer
		g.setColor( 0x78B5E4 );
		int X = x + ( barWd1 >> 1 ) - 1;
		// Each layer is 2 pixels wider and 2 pixels shorter, and X moves left by one, so the
		// layers stay centred and give rounded ends. Width 8 gives widths 2, 4, 6, 8 and heights
		// oy down to oy - 6.
		for ( int j = 0; j < width >> 1; j++, X-- ) {
			g.fillRect( X, y - clipHeight + j, step, oy - ( j << 1 ) );
			step += 2;
		}

		// if the bar is full
		if ( ny != 0 ) {
			if ( gradientImage != null ) {
				g.drawImage( gradientImage, x + ( barWd1 >> 1 ), fy - clipHeight,
						Graphics.TOP | Graphics.HCENTER );
			}
			else {
				g.setColor( 0xffffff );
				g.fillRect( x, fy - clipHeight + ( barWd1 >> 1 ), barWd1, ey - barWd1 );
			}
		}
		// Leaves the list clip in place for the rows drawn after it.
		g.setClip( textX, textStartY - clipHeight, footerX, viewHeight );
	}

	/**
	 * Sets the scroll range of the text list and scrolls to its start
	 */
	private static void initScrollBounds( boolean fullRange ) {
		// The full range runs from 0 to viewHeight + contentHeight. Otherwise it starts at
		// viewHeight and stops one font line short; with 100, 300 and 12 the range is 100..388.
		if ( fullRange ) {
			minScroll = 0;
			maxScroll = viewHeight + contentHeight;
		}
		else {
			minScroll = viewHeight;
			maxScroll = viewHeight + contentHeight - fonts[ fontIndex2 ].getHeight();
		}
		scrollPos = minScroll << 8;
	}

	/**
	 * Displays some background, buttons and arrows (in appropriate defined
	 * modes)
	 * @param g
	 */
	private void drawScene( Graphics g ) {
		if ( inDialog == false && inCutscene == false && inPause == false
				&& inIntro == false && isSelecting == false ) {

			if ( inLoading ) {
				render( g );

				// Slide in motion from the top of the screen
				drawFrameBorder( g, menuX, menuY + BoardUtil.toPixels( transition ),
						buttonWidth,
						buttonHeight );
			}
			else if ( inTitle ) {
				render( g );

				g.setClip( 0, 0, screenWidth, screenHeight );
				drawFrameBorder( g, menuX, menuY, buttonWidth, buttonHeight );
				drawButtons( g, 1, 2 );
			}
			else {
				// Clear background
				g.setClip( 0, 0, screenWidth, screenHeight );
				g.setColor( 0xE2C46A );
				g.fillRect( 0, 0, screenWidth, screenHeight );

				drawBackdrop( g, false );
				drawHeroes( g );

				// Title bar at the top of the screen
				int stringIndex = findLastLevel( ( int ) titleFontIndex );
				final int RX = screenWidth >> 1;
				// The bar is one and a half font lines tall, or headerHeight when a header image
				// exists.
				int RY = fonts[ stringIndex ].getHeight()
						+ ( fonts[ stringIndex ].getHeight() >> 1 );
				if ( headerImages != null && headerImages[ 0 ] != null )
					RY = headerHeight;
				final int BY = RY >> 1;
				drawSelector( g, screenWidth >> 1, BY, screenWidth, RY, true );
				fonts[ titleFontIndex ].drawString( g, menuLabels[ 0 ], RX, BY,
						Graphics.VCENTER | Graphics.HCENTER );
				drawButtons( g, -1, 0 );
			}

			// If the screen can be clicked
			if ( isTapIn( menuX, menuY, buttonWidth, buttonHeight ) ) {
				nextAction = -7;
			}

			// The dragging motion only works in the main screen
			if ( playing ) {
				if ( isPointerIn( menuX, menuY, buttonWidth, buttonHeight ) ) {
					// (dragEnd - pointerY) << 8 turns the drag into fixed point, e.g. 10 pixels
					// gives 2560. It is committed to scrollPos only on release.
					scrollAccel = dragEnd - pointerY << 8;
				}

				// Sets the final velocity from the drag
				if ( backPressed ) {
					scrollPos += scrollAccel;
					scrollAccel = 0;
				}
			}
			return;
		}

		// Detail menu drawn with the wobble offset
		g.setClip( 0, 0, screenWidth, screenHeight );
		drawFrameBorder( g, menuX, menuY - BoardUtil.toPixels( pullOffset ) + wobbleOffset,
				buttonWidth, buttonHeight );

		// The detail menu can be clicked everywhere
		if ( isTapIn( 0, 0, screenWidth, screenHeight ) ) {
			nextAction = 53;
			hasNewAction = true;
		}
	}

	/**
	 * Constructs the wobble offset in pixels used to offset the menu to create
	 * a wave effect
	 * @return The y-offset in pixels to display the main menu
	 */
	private static int computeWobble() {
		// There is no wobble outside dialogs, cutscenes, pause, intro and selection.
		if ( inDialog == false && inCutscene == false
				&& inPause == false && inIntro == false
				&& isSelecting == false ) {
			return 0;
		}

		int wobbleDistance = fonts[ fontIndex2 ].getHeight() >> 1;
		int wobbleSpeed = BoardUtil.toFixed( screenHeight ) >> 10;

		if ( wobbleDistance < 2 )
			wobbleDistance = 2;

		wobble += wobbleDir > 0 ? wobbleSpeed : -wobbleSpeed;

		// Turn around at both ends
		if ( wobble > BoardUtil.toFixed( wobbleDistance ) || wobble < 0 ) {
			wobbleDir = -wobbleDir;
		}

		return BoardUtil.toPixels( wobble ) - ( wobbleDistance >> 1 );
	}

	private static int[][] loadLevelLayouts( String path, int MAX_BALL_X, int begSetC_value ) {
		byte[] bs = BoardUtil.resources.readBytes( path, -1 );
		int[][] result = new int[ MAX_BALL_X ][ begSetC_value * 3 ];
		int index = 0;
		int count = 0;
		// Variant 5 stores the second value of each entry in two bytes
		boolean set = false;
		if ( levelVariant == 5 ) {
			set = true;
		}

		// Each record is a signed length byte counting values, followed by triples: a signed byte,
		// then a signed byte (or, in variant 5, a big-endian 16-bit value such as 0x01 0x2C giving
		// 300), then an unsigned byte. A length byte of 0x80 or more reads as negative and gives
		// an empty row.
		while ( index < bs.length ) {
			byte len = bs[ index++ ];
			for ( int j = 0; j < len; ) {
				result[ count ][ j++ ] = bs[ index++ ];
				if ( set == false ) {
					result[ count ][ j++ ] = bs[ index++ ];
				}
				else {
					result[ count ][ j++ ] = ( short ) ( ( ( bs[ index ] & 0xff ) << 8 ) + ( bs[ index + 1 ] & 0xff ) );
					index += 2;
				}
				result[ count ][ j++ ] = ( bs[ index++ ] & 0xff );
			}
			count++;
		}

		// Trims to the number of records read. Each row keeps its full width of begSetC_value * 3.
		int[][] cpyLvlLayoutsA = new int[ count ][ begSetC_value * 3 ];
		for ( int i = 0; i < count; i++ )
			System.arraycopy( result[ i ], 0, cpyLvlLayoutsA[ i ], 0,
					result[ i ].length );

		return cpyLvlLayoutsA;
	}

	private static void loadArrowImages() {
		arrowImages = new Image[ 2 ];
		String s2 = "arr";
		for ( int i = 0; i < 2; i++ ) {
			try {
				arrowImages[ i ] = BoardUtil.loadImage( s2 + i );
			}
			catch ( OutOfMemoryError e ) {
			}
		}
	}

	private static void loadBigFrames( boolean toWrap ) {
		// Index 0 is unused; frames are numbered from 1, and any that fail to load stay null.
		bigFrameImages = new Image[ bigFrameCount + 1 ];
		for ( int i = 1; i <= bigFrameCount; i++ ) {
			try {
				bigFrameImages[ i ] = BoardUtil.loadImage( "bf" + i );
			}
			catch ( Exception e ) {
			}
			if ( toWrap && bigFrameImages[ i ] != null ) {
				try {
					bigFrameImages[ i ] = wrapImage( bigFrameImages[ i ] );
				}
				catch ( OutOfMemoryError e ) {
				}
			}
		}
		// Find big frame image dimensions
		if ( bigFrameImages[ 1 ] != null ) {
			cellWidth = bigFrameImages[ 1 ].getWidth();
			cellHeight = bigFrameImages[ 1 ].getHeight();
		}
		else {
			switch ( levelVariant ) {
				case 0:
					cellWidth = 29;
					cellHeight = 29;
					break;
				default:
					cellWidth = 29;
					cellHeight = 29;
					break;
			}
		}

		// The corner length is a third of the cell, e.g. 29 / 3 gives 9.
		cornerLengthH = cellWidth / 3;
		cornerLengthV = cellHeight / 3;
	}

	/**
	 * Loads the level images and their second animation frames
	 */
	private static void loadLevelImages() {
		animFrames = new Image[ levelCount + 1 ][ 2 ];
		counterLimits = new int[ levelCount + 1 ];
		counterValues = new int[ levelCount + 1 ];
		for ( int i = 1; i <= levelCount; i++ ) {
			try {
				animFrames[ i ][ 0 ] = BoardUtil.loadImage( "b" + i );
			}
			catch ( Exception e ) {
			}
			if ( animFrames[ i ][ 0 ] != null ) {
				animFrames[ i ][ 0 ].getWidth();
				animFrames[ i ][ 0 ].getHeight();
			}

			// Number of animation steps for the level
			switch ( i ) {
				case 7:
				case 12:
					counterLimits[ i ] = 1;
					break;
				case 10:
					counterLimits[ i ] = 5;
					break;
				default:
					break;
			}

			// Only animated levels have a second image
			if ( counterLimits[ i ] > 0 ) {
				try {
					animFrames[ i ][ 1 ] = BoardUtil.loadImage( "b" + i + "a" );
				}
				catch ( OutOfMemoryError e ) {
				}
			}
		}
	}

	/**
	 * Extract the small frames
	 */
	private static void loadSmallFrames() {
		int bwl = smallFrameCount;

		enemyFrames = new Image[ 2 ][ bwl ];

		for ( int i = 0; i < enemyFrames.length; i++ ) {
			// Row 0 uses "bx" names and row 1 uses "by".
			String gifHeader = i == 0 ? "bx" : "by";
			for ( int j = 0; j < bwl; j++ ) {
				try {
					try {
						enemyFrames[ i ][ j ] = BoardUtil.loadImage( gifHeader + j );
					}
					catch ( OutOfMemoryError e ) {
					}
				}
				catch ( Exception e ) {
				}
			}
		}
	}

	/**
	 * Extract the explosion bomb frames
	 */
	private static void loadBoxImages() {
		// Index 0 is unused; names run from "b1x" to "b6y".
		bombFrames = new Image[ 7 ][ 2 ];

		for ( int level = 1; level <= 6; level++ ) {
			for ( int type = 0; type < 2; type++ ) {
				String gifHeader = "b" + level;
				gifHeader += type == 0 ? "x" : "y";
				try {
					bombFrames[ level ][ type ] = BoardUtil.loadImage( gifHeader );
				}
				catch ( Exception e ) {
				}
			}
		}
	}

	private static void loadStarImages() {
		String gifHeader = "/star";
		heartImages = new Image[ 4 ];

		for ( int i = 0; i < 4; i++ ) {
			try {
				heartImages[ i ] = BoardUtil.loadImage( gifHeader + i );
			}
			catch ( OutOfMemoryError e ) {
				// Running out of memory drops the whole set rather than keeping it partly loaded.
				heartImages = null;
				return;
			}

			if ( heartImages[ i ] != null ) {
				if ( iconSpacing < heartImages[ i ].getWidth() )
					iconSpacing = heartImages[ i ].getWidth();
				if ( iconBaseY < heartImages[ i ].getHeight() )
					iconBaseY = heartImages[ i ].getHeight();
				// A quarter of the widest star, e.g. 5 for a width of 20.
				iconWidth2 = iconSpacing >> 2;
			}
		}
	}

	/**
	 * Extraction of menu images
	 */
	private static void loadMenuImage() {
		try {
			background = BoardUtil.loadImage( "m0" );
		}
		catch ( OutOfMemoryError e ) {
		}
	}

	/**
	 * Extract combo images
	 */
	private static void loadComboImages() {
		try {
			backgroundImage = BoardUtil.loadImage( "combo1" );
		}
		catch ( OutOfMemoryError e ) {
		}
		if ( backgroundImage != null ) {
			// The strip holds 13 glyphs side by side; 260 pixels gives 20 per glyph.
			charSpacing = backgroundImage.getWidth() / 13;
			charHeight = backgroundImage.getHeight();
		}
		try {
			bgImage = BoardUtil.loadImage( "combo" );
		}
		catch ( OutOfMemoryError e ) {
		}
	}

	/**
	 * Load the cufru chars
	 */
	private static void loadCufruImage() {
		try {
			backgroundImage2 = BoardUtil.loadImage( "cufru" );
		}
		catch ( OutOfMemoryError e ) {
		}
		if ( backgroundImage2 != null ) {
			// The strip holds 10 glyphs; 150 pixels gives 15 each.
			charWidth = backgroundImage2.getWidth() / 10;
			cufruHeight = backgroundImage2.getHeight();
		}
	}

	private static void loadCurImages() {
		curImages = new Image[ curCount ];
		for ( int i = 0; i < curImages.length; i++ ) {
			try {
				curImages[ i ] = BoardUtil.loadImage( "cur" + i );
			}
			catch ( OutOfMemoryError e ) {
			}
		}
	}

	private static void loadExpBigImages() {
		int amount;
		expBigImages = new Image[ 5 ][];
		for ( int stripeNum = 1; stripeNum <= 4; stripeNum++ ) {
			amount = 0;

			switch ( stripeNum ) {
				case 3:
					amount = 2;
					break;
				default:
					break;
			}
			// Only stripe 3 has frames, two of them.
			if ( amount > 0 )
				expBigImages[ 3 ] = new Image[ 2 ];
		}

		// Load the frames into the array
		for ( int frame = 1; frame < expBigImages.length; frame++ ) {
			if ( expBigImages[ frame ] == null )
				continue;
			for ( int id = 0; id < expBigImages[ frame ].length; id++ ) {
				try {
					switch ( frame ) {
						// Frames made of an image and its alpha part
						case 3:
							expBigImages[ frame ][ id ] = BoardUtil.loadImageWithAlpha( "/expbf"
									+ frame + "_" + id + ".png", "/expbf"
									+ frame + "_" + id + "_a.png" );
							break;
						default:
							expBigImages[ frame ][ id ] = BoardUtil.loadImage( "expbf"
									+ frame + "_" + id );
							break;
					}
				}
				catch ( OutOfMemoryError e ) {
					expBigImages = null;
					return;
				}
			}
		}
	}

	/**
	 * Loads the explosion frames of each level
	 */
	private static void loadExpImages() {
		int amount;
		animFrames2 = new Image[ levelCount + 1 ][];

		for ( int stripeNum = 1; stripeNum <= levelCount; stripeNum++ ) {
			amount = 0;

			// Levels 1 to 6 get 4 frames, 8, 9 and 11 get 2, 12 gets 5 and 13 gets 3. Other levels
			// have none and stay null.
			if ( stripeNum <= 6 ) {
				amount = 4;
			}
			else {
				switch ( stripeNum ) {
					case 8:
					case 9:
					case 11:
						amount = 2;
						break;
					case 12:
						amount = 5;
						break;
					case 13:
						amount = 3;
						break;
					default:
						break;
				}
			}

			if ( amount > 0 ) {
				animFrames2[ stripeNum ] = new Image[ amount ];
			}
		}

		// Load the frames into the array
		for ( int frame = 1; frame < animFrames2.length; frame++ ) {
			if ( animFrames2[ frame ] == null )
				continue;
			for ( int id = 0; id < animFrames2[ frame ].length; id++ ) {
				try {
					switch ( frame ) {
						// Frames made of an image and its alpha part
						case 8:
						case 9:
						case 11:
						case 13:
							animFrames2[ frame ][ id ] = BoardUtil.loadImageWithAlpha( "/exp"
									+ frame + "_" + id + ".png", "/exp"
									+ frame + "_" + id + "_a.png" );
							break;
						default:
							animFrames2[ frame ][ id ] = BoardUtil.loadImage( "exp"
									+ frame + "_" + id );
							break;
					}
				}
				catch ( OutOfMemoryError e ) {
					// Out of memory discards every explosion frame.
					animFrames2 = null;
					return;
				}
			}
		}
	}

	/**
	 * Background extraction
	 */
	private static void loadBackground() {
		if ( bestScore == 0 )
			return;
		int level;
		// The index is clamped below bestScore; with no score, no background is loaded.
		if ( ( level = findPageIndex() ) >= bestScore )
			level = bestScore - 1;

		String bgPath = BoardUtil.decode( columnCounts ) + level + ".jpg";

		try {
			try {
				backgroundImage3 = BoardUtil.loadImage( bgPath );
			}
			catch ( Exception e2 ) {
			}
			if ( backgroundImage3 != null ) {
				try {
					backgroundImage3 = wrapImage( backgroundImage3 );
				}
				catch ( OutOfMemoryError e ) {
				}
			}
		}
		catch ( OutOfMemoryError e ) {
		}
		// Scale the image to the screen size
		if ( backgroundImage3 != null
				&& ( backgroundImage3.getWidth() != screenWidth || backgroundImage3.getHeight() != screenHeight ) ) {
			try {
				try {
					backgroundImage3 = fitImage( backgroundImage3, screenWidth,
							screenHeight );
				}
				catch ( Exception e ) {
				}
			}
			catch ( OutOfMemoryError e ) {
			}
		}

		if ( backgroundImage3 != null && backBufferWidth > 0 && backBufferHeight > 0 ) {
			try {
				try {
					backBuffer = Image.createImage( backBufferWidth,
							backBufferHeight );
				}
				catch ( Exception e ) {
				}
			}
			catch ( OutOfMemoryError e ) {
				// Without room for the back buffer, the background is dropped too.
				backgroundImage3 = null;
			}

			renderBackBuffer();
		}
		// Without a background the big frames are loaded wrapped
		if ( backgroundImage3 == null ) {
			backBuffer = null;

			loadBigFrames( true );
		}
	}
}
