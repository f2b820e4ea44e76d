import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{

	public static int difficulty;
	public static int captureLimit;
	public static int infectedTicks;
	public static String statusText;
	public static int battleColor;
	public static int battleObjectives;
	public static int battleObjectiveIndex;
	public static int coinCount;
	public static Random rng;
	public static int frameCounter;
	public static String titleText;
	public static String message;
	public static int coinCount2;
	public static int soundIndex;
	public static int delay;
	public static Actor activeEntity;
	public static int weaponSet;
	public static int soundIndex2;
	public static int currentStage;
	public static boolean isPaused;
	public static boolean isMuted;
	public static int stage10Wave;
	public static int puzzleCount;
	public static int level;
	public static int puzzleSubMode;
	public static int cathedralTrapPhase;
	public static int score;
	public static int timer;
	public static int trapPhase;
	public static String[] menuItems;
	public static int[] buttonCoords;
	public static int[] scoreTable;
	public static int bonus2;
	public static int[] highScores;
	public static Sprite hud;
	public static Sprite textPanel;
	public static int[] stageFlags;
	public static int[] keyStates;
	public static int buttonCount;
	public static int buttonsPressed;
	public static int buttonsTrapped;
	public static int activeSlot;
	public static int gameMode;
	public static int currentMode;
	public static int fallbackScreen;
	public static int cooldown;
	public static Actor hunter;
	public static Actor gas;
	public static int[] bounds;
	public static Sprite[] hudSprites;
	public static int bonusSpeed;
	public static int bonusLevel;
	public static int cancelCooldown;
	public static int stage7Eggs;
	public static final int[] modeRanges;
	public static String appVersion;
	private static String appPropertyKey;
	public static int bonusTimer2;
	public static int barWidth;
	public static Sprite[] sprites;
	public static Sprite spareFrame;
	public static int[] palette;
	public static Image buttonImage;
	public static String hintText;
	public static String subtitleText;
	public static int loadState;
	public static int[] flagBits;
	public static int confirmFlag;
	public static final int[] soundOffsets;
	public static final int[] itemOrder;
	public static int batRide;
	public static int churchBellCount;
	public static int subGameMode;
	public static int churchHits;
	public static final boolean[] collectedA;
	public static final boolean[] collectedB;
	public static int[] buttonStates;
	public static int[] menuCols;
	public static int[] currentMenu;
	public static int bannerType;
	public static int cursorIndex;
	public static final boolean[] animFlags;
	public static int captureCount;
	public static int deaths;
	public static boolean introDone;
	public static int battlePhase;
	public static byte[] dayInfo;
	public static Graphics screenGraphics;
	public static Graphics bufferGraphics;
	public static Image backgroundImage2;
	public static int dirtyFlags;
	public static int animFrame3;
	public static Overlay[] overlays;
	public static int[] cellX;
	public static int[] cellY;
	public static int difficulty2;
	public static Actor leftPanel;
	public static Actor rightPanel;
	public static Actor bottomPanel;
	public static Actor cursorMarker;
	public static int cursorTargetY;
	public static int menuStep;
	public static int sceneEnd;
	public static String[][] textPages;
	public static int pendingKeys;
	public static int keyMask;
	public static byte[] arcTangentTable;
	public static Actor[] actors2;
	public static int actorCount2;
	public static byte[][] pageData;


	private static boolean updateActors(boolean flag)
	{
		// The hit budget is 1 for slots 0 and 2, 3 for slot 1, and 2 for any other slot.
		int type = activeSlot != 0 && activeSlot != 2 ? activeSlot == 1 ? 3 : 2 : 1;

		collectHits(activeEntity.posX, activeEntity.posY, modeRanges[activeSlot]);

		boolean collision = false;
		for (int i = 0; i < actorCount2; i++)
		{
			if (actors2[i].hit)
			{
				collision = true;
			}

			if (flag)
			{
				// each actor consumes part of the remaining hit budget
				type = actors2[i].hitTest(activeEntity.posX, activeEntity.posY, type, modeRanges[activeSlot]);
				if (type <= 0)
				{
					break;
				}
			}
			else if (actors2[i].type == 11 || actors2[i].type == 13 || actors2[i].type == 12)
			{
				break;
			}
		}
		return collision;
	}
	private static void drawSplash(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		textPanel.setPalette(4);
		String s = getText(23);
		textPanel.prepareText(s, 176);
		textPanel.drawPage(s, null, 88, 37, 0, -1, 17);
		textPanel.setPalette(4);
		// Blinks: the prompt shows for 4 of every 8 frames.
		if((animFrame3 % 8) < 4)
		{
			textPanel.drawText(getText(246), 88, 152, 17);
		}
		drawSoftKeys(58, 58);
	}
	private static void reopenMenu()
	{
		if(keyMask != 0)
		{
			clearStates();
			setScreen(5);
		}
	}

	private static boolean canPlayerMove()
	{
		// A cooldown of -1 is required; any other value blocks movement.
		return cooldown == -1 && currentMode != -1 && gameMode != 16 && gameMode != 25;
	}

	// reads 32 bits of flagBits starting at the given bit position
	private static int readBitsAt(int bit_pos)
	{
		// bit_pos / 32 + 1 must still be inside flagBits. For bit_pos 40 this is word 1 shifted
		// right by 8, joined with word 2 shifted left by 24.
		return flagBits[bit_pos / 32] >>> bit_pos % 32 | flagBits[bit_pos / 32 + 1] << 32 - bit_pos % 32;
	}
	private static void stepLoader()
	{
		switch(loadState)
		{
			case 0:
				if(cursorIndex == -1)
				{
					appVersion = ((MIDlet)(GloftHUNT.instance)).getAppProperty(appPropertyKey);
					bonusSpeed = 1;
					bonusLevel = 1;
				}

				loadResource("/su", true, -1L);
				if(cursorIndex == -1)
				{
					setSineTable(readResourceChunk(7));
					setLogTable(readResourceChunk(6));
					arcTangentTable = readResourceChunk(8);
					sprites[2] = new Sprite();
					sprites[2].load(readResourceChunk(2), 0);
					sprites[2].prepareFrames(0, 0, -1, -1);
				}
				// 176x11 strip: opaque black on the left, alpha fading out from column 50
				int[] pixels = new int[1936];
				for(int i = 0; i < 176; i++)
				{
					int j;
					if(i >= 50)
					{
						// Alpha falls linearly over the last 126 columns: 255 at column 50, 128 at
						// column 113, 3 at column 175.
						j = (255 - (255 * (i - 50) / 126)) << 24;
					} else
					{
						j = 0xff000000;
					}
					for(int row = 0; row < 11; row++)
						pixels[row * 176 + i] = j;

				}

				if(buttonImage == null)
				{
					buttonImage = Image.createRGBImage(pixels, 176, 11, true);
				}
				if(pageData[0] == null)
				{
					setTextBlob(0, readResourceChunk(3), readResourceChunk(4));
				}
				resetResourceState();
				hintText = getText(0);
				bonusTimer2 = 3;
				for(int j = 0; j < flagBits.length; j++)
					flagBits[j] = 0;

				for(int k = 3; k < 14; k++)
					if(sprites[k] == null)
					{
						flagBits[k / 32] |= 1 << k % 32;
					}

				if(sprites[55] == null)
				{
					// Word 1, bit 23 is flag bit 55, so sprites[55] is queued like the others. Bit
					// 17 below matches sprites[17] in the same way.
					flagBits[1] |= 1 << 23;
				}
				if(sprites[17] == null)
				{
					flagBits[0] |= 1 << 17;
				}
				// Gives (set bits - 1) * 2 plus 2 in gameMode 2, else plus 3. For example, 13 set
				// bits outside mode 2 give 27.
				barWidth = countFlags();
				loadState++;
				break;

			case 1:
				// Bits 0 to 2 are never visited, because bonusTimer2 starts at 3. The
				// post-increment test below fires once the scan has passed the last flagged index.
				while(bonusTimer2 < 56 && (flagBits[bonusTimer2 / 32] & 1 << bonusTimer2 % 32) == 0)
					bonusTimer2++;
				loadBlock();
				if(bonusTimer2++ == 56)
				{
					resetResourceState();
					loadState = 2;
					bonusTimer2 = 0;
				}
				break;

			case 2:
				while(bonusTimer2 < 56 && (flagBits[bonusTimer2 / 32] & 1 << bonusTimer2 % 32) == 0)
					bonusTimer2++;
				if(bonusTimer2 < 56)
				{
					initBlock(bonusTimer2);
				}
				if(bonusTimer2++ >= 56)
					loadState++;
				break;

			case 3:
				setClipRegion(bufferGraphics, 0, 0, 176, 208);
				bufferGraphics.setColor(0xff000000);
				bufferGraphics.fillRect(0, 0, 176, 208);
				if(cursorMarker == null)
				{
					cursorMarker = new Actor(0, 9, 0, 0);
					cursorMarker.setVariant(0);
					bottomPanel = new Actor(0, 10, 0, 0);
					bottomPanel.setVariant(2);
					leftPanel = new Actor(0, 10, 0, 0);
					leftPanel.setVariant(0);
					rightPanel = new Actor(0, 10, 0, 0);
					rightPanel.setVariant(1);
				}
				for(int l = 0; l < 5; l++)
					animFlags[l] = true;

				// cursorIndex -1 marks the first load. Later passes keep the tables, sprites, cell
				// centres and sound system.
				if(cursorIndex == -1)
				{
					for(int cell = 0; cell < cellX.length; cell++)
					{
						sprites[9].getFrameRect(bounds, 0, 4 + cell, 88, 38, 0);
						// Midpoint of bounds[0] and bounds[2] in 8.8 fixed point. For example, 10
						// and 30 give 20, stored as 5120.
						cellX[cell] = bounds[0] + bounds[2] >> 1 << 8;
						cellY[cell] = bounds[1] + bounds[3] >> 1 << 8;
					}

				}
				if(cursorIndex == -1)
				{
					startSoundSystem();
				}
				// Becomes 0 through the increment at the end of this method.
				frameCounter = -1;
				bonusTimer2 = 0;
				// Goes to the menu when fallbackScreen is 0, or when the intro is not done and
				// fallbackScreen is not 19. Otherwise the intro screen 17 starts once.
				if((!introDone && fallbackScreen != 19) || fallbackScreen == 0)
				{
					if(cursorIndex == -1)
					{
						setScreen(5);

						setLevel(menuCols);
						bannerType = 2;
						clearStates();
						break;
					}

					popState();
					if(gameMode == 5)
					{
						if(currentMenu == buttonStates)
						{
							queueSound(0);
						}
					}
					break;
				}
				setScreen(17);
				battlePhase = 0;
				introDone = true;
				updateCoinCounter();
				break;
		}
		frameCounter++;
	}
	private static void drawLoadingScreen()
	{
		setClipRegion(screenGraphics, 0, 0, 176, 208);
		screenGraphics.setColor(0xff000000);
		screenGraphics.fillRect(0, 0, 176, 208);
		if(loadState != 0)
		{
			screenGraphics.setColor(0xffffffff);
			screenGraphics.drawString(getText(0), 88, 182, 33);
		}
		drawProgressBar();
	}
	private static void updateOverlay()
	{
		if(overlays == null)
		{
			return;
		}
		resetType3Timers();
		resetType4Timers();
		switch(confirmFlag)
		{
			case 0:
				break;

			case 1:
				spawnSnow(100, Actor.players[2]);
				break;

			case 2:
				spawnFlake(50, Actor.players[2]);
				break;
		}
	}

	private static void resetLevel()
	{
		stopAllSounds();
		refreshAll(true);
		setupScene();
	}

	private static void refreshAll(boolean flag)
	{
		// Order matters: entities and state are reset before the stage is loaded and set up, and
		// input is cleared last.
		resetEntities(flag);
		resetState(true);
		loadStage(flag);
		setupStage();
		updateOverlay();
		resetInput();
	}

	private static int playSound(int index)
	{
		int load_index = -1;
		for(int i = soundOffsets.length - 1; i >= 0; i--)
		{
			if(index >= soundOffsets[i])
			{
				// Picks the last soundOffsets entry not above index and loads "/s" plus its
				// position. With offsets {0, 20}, index 25 loads "/s1" and returns 5. An index
				// below every offset loads nothing and returns -1.
				loadResource(new StringBuffer().append("/s").append(i).toString(), true, readBitsAt(soundOffsets[i]));
				load_index = index - soundOffsets[i];
				break;
			}
		}

		return load_index;
	}

	private static void loadBlock()
	{
		int variant = 0;
		// Blocks 38, 39 and 43 load only in mode 22. In any other mode their flag bits stay set
		// but no sprite is created.
		if(currentMode != 22 && (bonusTimer2 == 38 || bonusTimer2 == 43 || bonusTimer2 == 39))
			return;
		try
		{
			// The flag bit marks which sprite slots this pass must load. Exceptions from a single
			// block are swallowed so the loader still advances.
			if(bonusTimer2 >= 56 || (flagBits[bonusTimer2 / 32] & 1 << bonusTimer2 % 32) == 0)
				return;
			int load_index = playSound(bonusTimer2);
			sprites[bonusTimer2] = new Sprite();
			sprites[bonusTimer2].load(readResourceChunk(load_index), 0);
			switch(bonusTimer2)
			{
				case 7:
					textPanel = sprites[bonusTimer2];
					textPanel.initFont();
					break;

				case 8:
					hud = sprites[bonusTimer2];
					hud.lineSpacing = 1;
					return;

				case 32:
				case 44:
				case 51:
					hudSprites[0] = sprites[bonusTimer2];
					break;

				case 33:
				case 45:
				case 52:
					hudSprites[1] = sprites[bonusTimer2];
					break;

				case 34:
				case 46:
				case 53:
					hudSprites[2] = sprites[bonusTimer2];
					break;

				case 35:
				case 47:
				case 54:
					spareFrame = sprites[bonusTimer2];
					break;

				default:
					return;
			}
		}
		catch(Exception _ex) { }
	}
	private static void initBlock(int i)
	{
		try
		{
			switch(i)
			{
				case 1:
				case 17:
				case 24:
				case 25:
				case 26:
				case 28:
					break;

				case 5:
					sprites[i].persistent = true;
					break;

				case 7:
					boolean flag = true;
					// Prepares only palettes whose collectedB entry is set. Case 8 does the same
					// with collectedA.
					for(int k = 0; k < sprites[i].paletteCount; k++)
						if(collectedB[k])
							sprites[i].prepareFrames(k, 0, -1, -1);
						else
							flag = false;

					if(flag)
						return;
					break;

				case 8:
					boolean flag1 = true;
					for(int l = 0; l < sprites[i].paletteCount; l++)
						if(collectedA[l])
							sprites[i].prepareFrames(l, 0, -1, -1);
						else
							flag1 = false;

					if(flag1)
						return;
					break;

				case 10:
				case 11:
				case 12:
					for(int p = 0; p < sprites[i].paletteCount; p++)
						sprites[i].prepareFrames(p, 0, -1, -1);

					break;

				case 14:
					int j = 0;
					if(difficulty2 == 2)
						j = 2;
					else if(difficulty2 == 1)
						j = 1;
					sprites[i].setPalette(j);
					sprites[i].prepareFrames(j, 0, -1, -1);
					break;

				case 15:
					sprites[i].setPalette(difficulty2 != 2 ? 0 : 1);
					sprites[i].prepareFrames(sprites[i].currentPalette, 0, -1, -1);
					break;

				case 16:
					sprites[i].persistent = true;
					sprites[i].prepareFrames(0, 0, -1, -1);
					break;

				case 19:
					sprites[i].prepareFrames(0, 0, -1, -1);
					sprites[i].prepareFrames(difficulty2 == 2 ? 2 : 1, 0, 5, 0);
					sprites[i].prepareFrames(difficulty2 != 2 ? 1 : 2, 6, -1, -1);
					break;

				case 35:
				case 47:
				case 54:
					sprites[i].prepareFrames(sprites[i].currentPalette, 0, -1, -1);
					break;

				case 41:
					if(currentMode == 7)
						sprites[i].setPalette(1);
					sprites[i].prepareFrames(sprites[i].currentPalette, 0, -1, -1);
					break;

				case 42:
				case 50:
					sprites[i].setPalette(currentMode == 7 ? 1 : 0);
					sprites[i].prepareFrames(sprites[i].currentPalette, 0, -1, -1);
					break;

				case 55:
					sprites[i].prepareFrames(1, 0, 1, -1);
					break;

				default:
					sprites[i].prepareFrames(sprites[i].currentPalette, 0, -1, -1);
					break;
			}
		}
		catch(Exception _ex) { }
	}
	private static int getStateCode()
	{
		switch(difficulty2)
		{
			case 0:
				switch(currentMode)
				{
					case 0:
					case 18:
					case 4:
						return 2;

					case 2:
						return 3;

					case 3:
						// Mode 3 falls through to the same result, 1, as any unlisted mode.
						break;
				}
				return 1;

			case 1:
				if(currentMode == 22)
					return 5;
				break;
		}
		return 0;
	}
	private static int countFlags()
	{
		int j = -1;
		for(int i = 0; i < 56; i++)
			if((flagBits[i / 32] & 1 << i % 32) != 0)
				j++;
		j <<= 1;
		if(gameMode == 2)
			j += 2;
		else
			j += 3;
		return j;
	}
	/**
	 * Runs as a state machine, one step per call: 0 goes to 3, then 1 (load), 6 (init in
	 * itemOrder), 2 (init the rest), 4 (wait for a key or no subtitle), 5 (text pages).
	 * frameCounter advances on every call.
	 */
	private static void stepGame()
	{
		switch(loadState)
		{
			case 0:
				clearTiles();
				dirtyFlags = -1;
				trimTextBlob(0, 327);
				stopAllSounds();
				flagBits[0] |= 1 << 5;
				if(currentMode == 0)
					flagBits[0] |= 1 << 6;
				else
					flagBits[0] &= ~(1 << 6);
				barWidth = countFlags();
				bonusLevel = 1;
				bonusTimer2 = 3;
				loadState = 3;
				break;

			case 1:
				while(bonusTimer2 < 56 && (flagBits[bonusTimer2 / 32] & 1 << bonusTimer2 % 32) == 0)
					bonusTimer2++;
				loadBlock();
				if(bonusTimer2++ == 56)
				{
					if(difficulty2 == 1)
					{
						// In difficulty2 1, slots 49 and 50 share the objects in 41 and 42. A
						// palette set on one slot is therefore seen through the other.
						sprites[49] = sprites[41];
						sprites[50] = sprites[42];
					}
					resetResourceState();
					setupStage();
					loadState = 6;
				}
				break;

			case 2:
				// Sprites already prepared in state 6 through itemOrder are skipped here, so each
				// one is prepared only once.
				while(bonusTimer2 < 56 && ((flagBits[bonusTimer2 / 32] & 1 << bonusTimer2 % 32) == 0 || sprites[bonusTimer2] != null && sprites[bonusTimer2].isPrepared()))
					bonusTimer2++;
				if(bonusTimer2 < 56)
				{
					initBlock(bonusTimer2);
				}
				if(bonusTimer2++ >= 56)
				{
					// Clears only bit 14 (0x4000) of the flags.
					sprites[17].flags &= -16385;
					for(int i = 0; i < 3; i++)
						Actor.players[i].sprite = hudSprites[i];

					loadState = 4;
					dirtyFlags = -1;
				}
				break;

			case 3:
				resetState(true);
				loadStage(false);
				updateOverlay();
				// The buffer is at least one 208-pixel screen tall. It is created only while null,
				// so the height from the first call stays for later maps.
				final int i = Actor.mapHeight < 208 ? 208 : Actor.mapHeight;
				if(backgroundImage2 == null)
				{
					backgroundImage2 = Image.createImage(192, i);
					bufferGraphics = backgroundImage2.getGraphics();
				}
				message = null;
				for(int j = 0; j < 13; j++)
					dayInfo[234 + j] = 0;

				switch(currentMode)
				{
					case 1:
						menuStep = -1;
						captureCount = deaths = 0;
						break;

					case 0:
						menuStep = 59;
						sceneEnd = 61;
						break;

					default:
						menuStep = -1;
						break;
				}
				resetInput();
				bonusTimer2 = 0;
				loadState = 1;
				break;

			case 4:
				// Waits for a key, unless no subtitle is pending.
				if(pendingKeys != 0 || subtitleText == null)
				{
					hintText = null;
					sprites[13] = null;
					sprites[11] = null;
					if(textPanel.isPrepared())
						textPanel.releaseFrames(0);

					subtitleText = null;
					if((cursorTargetY & 4) != 0 && palette == null)
					{
						palette = buildNoiseMap(47, 64, 255);
					}
					dirtyFlags = -1;
					loadState++;
				}
				break;

			case 5:
				if(menuStep >= 0)
				{
					if(delay == 0)
					{
						int yPos = 276;
						// Text page 60 is placed 16 pixels lower than the others.
						if(menuStep == 60)
							yPos = 292;
						startTextView(menuStep, 186, 80, yPos);
						dirtyFlags = -1;
						// The current page is still shown before the scene ends at sceneEnd.
						if(menuStep >= sceneEnd)
						{
							Actor.mapHeight = 0;
							Actor.needsRedraw = true;
							setScreen(12);
							setSlide(104, -10, 0);
							return;
						}
						menuStep++;
					}
					advanceTextView();
				} else
				{
					setupScene();
				}
				break;

			case 6:
				while(bonusTimer2 < itemOrder.length && (flagBits[itemOrder[bonusTimer2] / 32] & 1 << itemOrder[bonusTimer2] % 32) == 0)
					bonusTimer2++;
				if(bonusTimer2 < itemOrder.length)
				{
					initBlock(itemOrder[bonusTimer2]);
				}
				if(bonusTimer2++ >= itemOrder.length)
				{
					bonusTimer2 = 0;
					loadState = 2;
				}
				break;
		}
		frameCounter++;
	}
	private static void setupScene()
	{
		// Every branch leaves the map height at 0 and asks for a redraw before the screen changes.
		Actor.mapHeight = 0;
		Actor.needsRedraw = true;
		switch(currentMode)
		{
			default:
				setScreen(11);
				return;

			case 0:
				menuStep = 61;
				sceneEnd = 61;
				setState(0);
				break;

			case 2:
				menuStep = 92;
				break;

			case 3:
				menuStep = 94;
				break;

			case 4:
				if(difficulty2 == 0)
					menuStep = 141;
				else if(difficulty2 == 1)
					menuStep = 131;
				else if(difficulty2 == 2)
					menuStep = 152;
				break;

			case 17:
				menuStep = 89;
				break;

			case 5:
				menuStep = 128;
				break;

			case 1:
				menuStep = 110;
				break;

			case 9:
				menuStep = 146;
				break;

			case 10:
				menuStep = 116;
				sceneEnd = 118;
				setState(39);
				break;

			case 7:
				menuStep = 134;
				break;

			case 11:
				menuStep = 144;
				break;

			case 18:
				setState(70);
				setScreen(11);
				return;

			case 23:
				menuStep = 175;
				break;

			case 24:
				menuStep = 179;
				break;

			case 21:
				menuStep = 157;
				break;

			case 22:
				resetWave();
				menuStep = 197;
				break;
		}
		setScreen(12);
	}
	private static int drawWrappedText(String text, int y, int width, int anchor)
	{
		// Read before prepareText below. top uses the line count of the previously prepared text,
		// while the return value uses the new count.
		final int lineCount = Sprite.lineCounts[0];
		final int lineHeight = (hud.fontMetrics[0] & 0xff) + hud.lineSpacing;
		int top = 0;
		// 0x20 and 2 are Graphics.BOTTOM and Graphics.VCENTER. Any other anchor is treated as top.
		if((anchor & 0x20) != 0)
			top = y - lineHeight * lineCount;
		else
		if((anchor & 2) != 0)
			top = y - lineHeight * lineCount / 2;
		// the first blank line ends the part that is drawn
		int cutIndex = 0;
		int pos;
		for(pos = 0; pos < text.length(); pos++)
			if(text.charAt(pos) == '\n' && text.charAt(pos + 1) == '\n')
			{
				cutIndex = pos;
				break;
			}

		// Counts the newlines in the run after the first one. Each adds half a line: "\n\n" adds
		// lineHeight / 2.
		int newLines = -1;
		for(; pos < text.length() && text.charAt(pos) == '\n'; pos++)
			newLines++;

		// With no blank line cutIndex stays 0, so an empty string is prepared.
		final String firstPart = text.substring(0, cutIndex);
		hud.prepareText(firstPart, width);
		return top + lineHeight * Sprite.lineCounts[0] + newLines * lineHeight / 2 - 1;
	}

}
