import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.midlet.MIDlet;

public final class TBIMidlet extends GameBase {
	public static long lastTick;
	public static int lastState = -1;
	public static int nextState = -1;
	public static int currentState = -1;
	public static boolean soundSupported;
	public static boolean extraOptionSupported;
	public static int currentSound = -1;
	public static int currentMusic = -1;
	public static boolean levelLoaded;
	public static final int[] levelImageFrames = {0, 0, 0, 0, 1, 1, 2, 2};
	public static final int[] levelResourceIds = {184, 190, 191, 189, 185, 186, 187, 188};
	public static final int[] levelSlots = {0, -1, -1, 1, 2, -1, 3, -1};
	public static int frameCount;
	public static boolean restartRequested = false;
	public static short[] objectPositions;
	public static int[] objectTypes;
	public static short[][] paths;
	public static short[] areaRects;
	public static int[] areaValues;
	public static int level;
	public static int selectedLevel;
	public static int playerX;
	public static int playerY;
	public static int targetX;
	public static int targetY;
	public static int cursorX;
	public static int cursorY;
	public static int moveCount;
	public static int elapsedTime = 0;
	public static boolean soundOn;
	public static boolean extraOptionOn;
	public static int startLevel;
	public static int gameMode;
	public static int unlockLevel;
	private static int menuPhase;
	public static int totalScore;
	private static int menuFrame;
	private static int menuScroll;
	public static boolean menuActive;
	private static int menuSelection;
	private static int menuTop;
	public static int bonusScore;
	public static int usedColorMask;
	public static int colorRefCount;
	private static int menuCount;
	public static int timeLeft;
	public static int movesLeft;
	public static int comboCount;
	public static int chainCount;
	public static int gemsCollected;
	public static int gemsNeeded;
	public static int lives;
	public static int coloredObjectCount;
	public static int starCount;
	public static int exitCount;
	public static int bombCount;
	public static int doorCount;
	public static int bestScore;
	public static int switchCount;
	public static int keyCount;
	public static int moverCount;
	public static int enemyCount;
	public static int triggerCount;
	public static int optionsLockMode;
	// Slot 0 holds the progress through the key sequence that follows it.
	private static final int[] cheatSequence = {0, 512, 32, 512, 16, 128, 16, 4, 128};
	public static boolean cheatUnlocked = false;
	public static int mainMenuSelection;
	public static boolean alternatePrompt;
	public static int confirmYesState;
	public static int confirmNoState;
	private static int optionsReturnState;
	private static int optionsSelection;
	private static int aboutPage;
	private static int aboutTimer;
	private static String appName;
	private static String appVersion;
	private static String appVendor;
	private static boolean appInfoLoaded;
	private static DataInputStream levelStream;
	public static int loadStep;
	private static SpriteSheet loadingImage;
	public static String levelName;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int hudHeight = 73;
	public static int boardX;
	public static int boardY;
	public static int boardWidth;
	public static int boardHeight;
	public static int cellSize;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int tileWidth;
	public static int tileHeight;
	public static int columns;
	public static int rows;
	public static int marginX;
	public static int marginY;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static int iconSize;
	public static int screenWidth;
	public static int screenHeight;
	public static int screenCenterX;
	public static int screenCenterY;
	public static int lineSpacing;
	/**
	 * menuFont is inherited, so GameBase's static initializer must have set it before this class
	 * initializes; a null font here fails class loading.
	 */
	public static final int fontHeight = TBIMidlet.menuFont.getHeight();
	public static final int fontBaseline = TBIMidlet.menuFont.getBaselinePosition();

	// Matches the pressed keys against cheatSequence; a full match sets cheatUnlocked.
	private static void checkCheatCode() {
		// A frame with no keys down neither advances nor resets the progress.
		if (GameHost.keyStates == 0) {
			return;
		}
		// The expected key is at index progress + 1, so the first key of the sequence is at index
		// 1.
		int i = cheatSequence[0] + 1;
		int i1 = cheatSequence[i];
		if ((GameHost.keyStates & i1) != 0) {
			cheatSequence[0] = i;
			// Progress 8 is the last slot, so the whole sequence has matched and the counter
			// starts over.
			if (i == cheatSequence.length - 1) {
				cheatSequence[0] = 0;
				cheatUnlocked = true;
				// Completing the sequence also unlocks the mode gated on unlockLevel, without
				// lowering a higher value.
				if (unlockLevel == 0) {
					unlockLevel = 1;
				}
				nextState = 1;
				vibrate(300);
				return;
			}
		} else {
			// Any other key restarts the sequence, and that key is not rechecked as a first step.
			cheatSequence[0] = 0;
		}
	}

	private static void initLevelMenu() {
		initMenu(getText(79), new String[]{getText(74), getText(81), getText(82), getText(80), getText(75), getText(76), getText(77), getText(78)},
				new int[]{0, 0, 0, 0, 0, 0, 0, 0}, 0, screenWidth - 8, screenHeight, 0);
		GameHost.clearSoftKeys();
		GameHost.addSoftKey(1);
		GameHost.addSoftKey(0);
	}

	private static void inputLevelMenu() {
		handleMenuInput();
	}

	private static void updateLevelMenu() {
		switch (getMenuResult()) {
			case -2:
				nextState = currentState;
				return;
			case -1:
				return;
			default:
				selectedLevel = getMenuResult();
				nextState = 9;
				return;
		}
	}

	private static void paintLevelMenu() {
		paintBackground();
		paintMenu();
	}

	private static void initMainMenu() {
		String[] ss = {getText(102), getContinueLabel(true), getText(55), getText(101), getText(51), getText(103)};
		int[] is = {0, 0, 0, 0, 0, 0};
		// Flag 2 disables an item. Continue is unavailable without a saved game, and the last item
		// stays locked until the cheat is entered.
		if (hasNoSavedGame(true)) {
			is[1] = 2;
		}
		if (!cheatUnlocked) {
			is[5] = 2;
		}
		mainMenuSelection = 0;
		resetScroll(0);
		initMenu(null, ss, is, mainMenuSelection, screenWidth, screenHeight, 0);
		GameHost.addSoftKey(0);
		GameHost.addSoftKey(1);
	}

	private static void inputMainMenu() {
		handleMenuInput();
	}

	private static void updateMainMenu() {
		int choice;
		switch (choice = getMenuResult()) {
			case -2:
				nextState = 10;
				break;
			case 0:
				nextState = 10;
				break;
			case 1:
				nextState = getContinueState(true);
				break;
			case 2:
				nextState = 7;
				break;
			case 3:
				confirmYesState = 1;
				nextState = 14;
				break;
			case 4:
				confirmYesState = 17;
				nextState = 14;
				break;
			case 5:
				activateBonus(true);
				nextState = 10;
				break;
			default:
				break;
		}
		// Only real choices are remembered; -1 (no result yet) and -2 (back) leave the selection
		// alone.
		if (choice > -1) {
			mainMenuSelection = choice;
		}
	}

	private static void paintMainMenu() {
		paintBackground();
		paintMenu();
	}

	private static void initPrompt() {
		String s;
		if (alternatePrompt) {
			s = getText(5);
		} else {
			s = getText(49);
		}
		// The alternate text is shown once and then reverts to the normal prompt.
		alternatePrompt = false;
		initMenu(s, new String[]{getText(50), getText(101)}, new int[]{0, 0}, 0, screenWidth, screenHeight, 0);
		GameHost.addSoftKey(0);
		// Entering the prompt turns sound back on and resumes the current music if sound is
		// enabled.
		if (soundOn) {
			GameHost.setSoundEnabled(soundOn);
			playMusic(currentMusic, 1);
		}
	}

	private static void inputPrompt() {
		handleMenuInput();
	}

	private static void updatePrompt() {
		switch (getMenuResult()) {
			case 0:
				nextState = 10;
				// Choosing the first item also flags a restart for state 10.
				restartRequested = true;
				return;
			case 1:
				nextState = 15;
				break;
			default:
				break;
		}
	}

	private static void paintPrompt() {
		paintBackground();
		paintMenu();
	}

	private static void initConfirm() {
		String[] ss = {getText(109), getText(95)};
		int[] is = {0, 0};
		int i = 0;
		String s;
		switch (currentState) {
			case 1:
				if (confirmYesState == 6) {
					s = getText(2);
				} else {
					s = getText(3);
				}
				i = 1;
				break;
			// State 11 preselects the second item and returns to state 11 on "no". It then falls
			// through on purpose to take the default text.
			case 11:
				confirmNoState = 11;
				i = 1;
			default:
				s = getText(3);
				break;
		}
		initMenu(s, ss, is, i, screenWidth, screenHeight, 0);
		GameHost.clearSoftKeys();
		GameHost.addSoftKey(0);
		GameHost.addSoftKey(1);
	}

	private static void inputConfirm() {
		handleMenuInput();
	}

	private static void updateConfirm() {
		switch (getMenuResult()) {
			case 0:
				// Confirming from state 11 ends the running game and forces a reload before moving
				// on.
				if (currentState == 11) {
					endGame();
					levelLoaded = false;
				}
				nextState = confirmYesState;
				return;
			case 1:
				nextState = confirmNoState;
				return;
			default:
				if (GameHost.command == 1) {
					nextState = currentState;
				}
				return;
		}
	}

	private static void paintConfirm() {
		paintBackground();
		paintMenu();
	}

	private static void initModeMenu() {
		// Mode selection always starts loading from the first level.
		selectedLevel = 0;
		String[] ss = {getText(45), getText(96), getText(54)};
		int[] is = {0, 0, 0};
		// The third mode stays disabled until unlockLevel is set, for example by the cheat
		// sequence.
		if (unlockLevel == 0) {
			is[2] = 2;
		}
		initMenu(getText(85), ss, is, 0, screenWidth, screenHeight, 0);
		GameHost.clearSoftKeys();
		GameHost.addSoftKey(0);
		GameHost.addSoftKey(1);
	}

	private static void inputModeMenu() {
		handleMenuInput();
	}

	private static void updateModeMenu() {
		int choice;
		if ((choice = getMenuResult()) != -1) {
			switch (getMenuResult()) {
				case -2:
					nextState = 1;
					break;
				case 0:
					gameMode = 0;
					break;
				case 1:
					gameMode = 1;
					break;
				case 2:
					gameMode = 2;
					break;
				default:
					break;
			}
			// Back returns to state 1; every mode choice goes on to loading (state 9).
			if (choice != -2) {
				nextState = 9;
			}
		}
	}

	private static void paintModeMenu() {
		paintBackground();
		paintMenu();
	}

	private static void initOptionsMenu() {
		// States 3, 4 and 5 are the option sub-screens. Coming back from them keeps the return
		// state and the cursor position.
		if (currentState != 3 && currentState != 4 && currentState != 5) {
			optionsReturnState = currentState;
			optionsSelection = -1;
		}
		String s;
		if (soundOn) {
			s = new StringBuffer().append(getText(104)).append(" ").append(getText(99)).toString();
		} else {
			s = new StringBuffer().append(getText(104)).append(" ").append(getText(97)).toString();
		}
		String s1;
		if (extraOptionOn) {
			s1 = new StringBuffer().append(getText(107)).append(" ").append(getText(99)).toString();
		} else {
			s1 = new StringBuffer().append(getText(107)).append(" ").append(getText(97)).toString();
		}
		String[] ss = {s, s1, getText(86)};
		int[] is = {0, 0, 0};
		if (!soundSupported) {
			is[0] = 2;
		}
		if (!extraOptionSupported) {
			is[1] = 2;
		}
		// The third option is locked by optionsLockMode 1 or when the menu was opened from state
		// 11.
		if (optionsLockMode == 1 || optionsReturnState == 11) {
			is[2] = 2;
		}
		if (optionsSelection < 0) {
			// Start on the first item that is not disabled.
			optionsSelection = 0;
			while (optionsSelection < is.length && is[optionsSelection] == 2) {
				optionsSelection++;
			}
		}
		initMenu(getText(100), ss, is, optionsSelection, screenWidth, screenHeight, 0);
		GameHost.clearSoftKeys();
		GameHost.addSoftKey(1);
		GameHost.addSoftKey(0);
	}

	private static void inputOptionsMenu() {
		handleMenuInput();
	}

	private static void updateOptionsMenu() {
		int choice;
		switch (choice = getMenuResult()) {
			case -2:
				nextState = optionsReturnState;
				break;
			case 0:
				nextState = 3;
				break;
			case 1:
				nextState = 4;
				break;
			case 2:
				nextState = 5;
				break;
			default:
				break;
		}
		// Remembered so the cursor is restored after a sub-screen returns here.
		if (choice >= 0) {
			optionsSelection = choice;
		}
	}

	private static void paintOptionsMenu() {
		paintBackground();
		paintMenu();
	}

	// Copies the text character by character.
	private static String copyKeyText(String s) {
		String s1 = "";
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '0') {
				s1 = new StringBuffer().append(s1).append('0').toString();
			} else if (s.charAt(i) == '1') {
				s1 = new StringBuffer().append(s1).append('1').toString();
			} else if (s.charAt(i) == '2') {
				s1 = new StringBuffer().append(s1).append('2').toString();
			} else if (s.charAt(i) == '3') {
				s1 = new StringBuffer().append(s1).append('3').toString();
			} else if (s.charAt(i) == '4') {
				s1 = new StringBuffer().append(s1).append('4').toString();
			} else if (s.charAt(i) == '5') {
				s1 = new StringBuffer().append(s1).append('5').toString();
			} else if (s.charAt(i) == '6') {
				s1 = new StringBuffer().append(s1).append('6').toString();
			} else if (s.charAt(i) == '7') {
				s1 = new StringBuffer().append(s1).append('7').toString();
			} else if (s.charAt(i) == '8') {
				s1 = new StringBuffer().append(s1).append('8').toString();
			} else if (s.charAt(i) == '9') {
				s1 = new StringBuffer().append(s1).append('9').toString();
			} else if (s.charAt(i) == '*') {
				s1 = new StringBuffer().append(s1).append('*').toString();
			} else if (s.charAt(i) == '#') {
				s1 = new StringBuffer().append(s1).append('#').toString();
			} else {
				s1 = new StringBuffer().append(s1).append(s.charAt(i)).toString();
			}
		}
		return s1;
	}

	private static void initHelp() {
		resetScroll(0);
		String[] ss;
		// The list takes two ints per line, a flag and the text index, so 17 lines need 34
		// entries.
		int[] is = new int[(ss = new String[]{getText(72), getText(71), getText(63), copyKeyText(getText(56)), copyKeyText(getText(57)), copyKeyText(getText(58)),
				copyKeyText(getText(59)), copyKeyText(getText(60)), copyKeyText(getText(61)), copyKeyText(getText(62)), getText(64), getText(65), getText(66), getText(67),
				getText(68), getText(69), getText(70)}).length * 2];
		for (int i = 0; i < ss.length; i++) {
			is[i * 2] = 0;
			is[i * 2 + 1] = i;
		}
		is[0] = 2;
		is[4] = 2;
		is[20] = 2;
		initList(ss, is, null, 4, 0, screenWidth - 8, screenHeight - fontHeight, 1, -65794, -8960, -16737827, 1, -12303292, 3, true);
		GameHost.clearSoftKeys();
		GameHost.addSoftKey(3);
		GameHost.addSoftKey(1);
	}

	private static void inputHelp() {
		handleListInput();
	}

	private static void updateHelp() {
		// The command 3 or 0 soft keys, or a key in mask 0x20040, turn the page. Leaving happens
		// only once the last page is showing.
		if (GameHost.command != 3 && GameHost.command != 0 && (GameHost.keyStates & 0x20040) == 0) {
			if (GameHost.command == 1) {
				nextState = currentState;
			}
		} else {
			if (isListAtEnd()) {
				nextState = currentState;
				return;
			}
			nextListPage();
			// On the last page the soft keys change to those used for leaving.
			if (isListAtEnd()) {
				GameHost.clearSoftKeys();
				GameHost.addSoftKey(0);
				GameHost.addSoftKey(1);
				return;
			}
		}
	}

	private static void paintHelp() {
		paintBackground();
		paintList();
	}

	private static void buildAboutPage(int i) {
		String[] ss = null;
		switch (i) {
			case 0:
				{
					StringBuffer buffer;
					(buffer = new StringBuffer(64)).append(appName).append(' ').append(appVersion);
					String s = buffer.toString();
					buffer.setLength(0);
					buffer.append(getText(7));
					String s1 = buffer.toString();
					buffer.setLength(0);
					buffer.append(getText(11));
					String s2 = buffer.toString();
					buffer.setLength(0);
					buffer.append(getText(8));
					String s3 = buffer.toString();
					buffer.setLength(0);
					buffer.append(getText(10));
					String s4 = buffer.toString();
					buffer.setLength(0);
					buffer.append(getText(9));
					String s5 = buffer.toString();
					buffer.setLength(0);
					buffer.append(getText(12));
					String s6 = buffer.toString();
					buffer.setLength(0);
					ss = new String[]{getText(6), s, s1, s2, s3, s4, s5, s6};
					break;
				}
			case 1:
				ss = new String[]{getText(6), getText(13)};
				break;
			case 2:
				ss = new String[]{getText(6), getText(14)};
				break;
			default:
				break;
		}
		int[] is;
		(is = new int[ss.length * 2])[0] = 2;
		is[1] = 0;
		int i1 = 2;
		for (int i2 = 1; i2 < ss.length; i2++) {
			is[i1++] = 0;
			is[i1++] = i2;
		}
		initList(ss, is, null, 4, 0, screenWidth - 8, screenHeight - fontHeight, 1, -65794, -8960, -16737827, 1, -12303292, 3, true);
	}

	private static void initAbout() {
		// The JAD/manifest properties are read only once per run.
		if (!appInfoLoaded) {
			appName = ((MIDlet) GameBase.instance).getAppProperty("MIDlet-Name");
			appVendor = ((MIDlet) GameBase.instance).getAppProperty("MIDlet-Vendor");
			appVersion = ((MIDlet) GameBase.instance).getAppProperty("MIDlet-Version");
			appInfoLoaded = true;
		}
		aboutTimer = 0;
		aboutPage = 0;
		// Without all three properties, page 0, which shows name and version, is skipped.
		if (appName == null || appVendor == null || appVersion == null) {
			aboutPage = 1;
		}
		buildAboutPage(aboutPage);
		GameHost.clearSoftKeys();
		GameHost.addSoftKey(3);
		if (currentState == 1) {
			GameHost.addSoftKey(1);
		}
	}

	private static void inputAbout() {
		handleListInput();
	}

	private static void updateAbout() {
		aboutTimer += GameBase.frameDelta;
		// Page 1 auto-advances after 7500 ms and the others after 5000 ms. A key or soft key
		// advances at once.
		if (aboutPage != 1 && aboutTimer >= 5000 || aboutPage == 1 && aboutTimer >= 7500 || GameHost.command == 3 || GameHost.command == 0 || (GameHost.keyStates & 0x20040) != 0) {
			if (!isListAtEnd()) {
				nextListPage();
				aboutTimer = 0;
			} else if (aboutPage == 2) {
				nextState = 1;
			} else {
				aboutPage++;
				buildAboutPage(aboutPage);
				aboutTimer = 0;
			}
			if (isListAtEnd() && aboutPage == 2) {
				GameHost.clearSoftKeys();
				GameHost.addSoftKey(0);
			}
		}
		// Command 1 leaves the about screen from any page.
		if (GameHost.command == 1) {
			nextState = 1;
		}
	}

	private static void paintAbout() {
		paintBackground();
		paintList();
	}

	private static void initLoading() {
		loadStep = 0;
		// A negative selectedLevel keeps the current level.
		if (selectedLevel >= 0) {
			level = selectedLevel;
		}
		String[] ss;
		// The names are in the same order as the level menu, so the index matches level.
		levelName = (ss = new String[]{getText(74), getText(81), getText(82), getText(80), getText(75), getText(76), getText(77), getText(78)})[level];
		startLevel = level;
		releaseResources();
		try {
			GameHost.openPack("/b.mbf");
			loadingImage = loadImage(238, null, null, false, false);
			return;
		} catch (IOException e) {
			return;
		}
	}

	private static void releaseLoading() {
		levelName = null;
		loadingImage = null;
	}

	// Loads the level one step per call so the progress bar can be drawn between steps.
	private static void updateLoading() {
		try {
			switch (loadStep) {
				case 0:
					levelStream = new DataInputStream(new ByteArrayInputStream(GameHost.readPackEntry(levelResourceIds[level])));
					break;
				case 1:
					{
						levelStream.skipBytes(6);
						readLevelHeader(levelStream);
						break;
					}
				case 2:
					{
						levelStream.readByte();
						break;
					}
				case 3:
					{
						int count;
						if ((count = levelStream.readUnsignedByte()) > 0) {
							// Four shorts per area rectangle and one int value per area; e.g. 3
							// areas give 12 shorts and 3 ints.
							TBIMidlet.areaRects = new short[count * 4];
							TBIMidlet.areaValues = new int[count];
							int i = -1;
							int i1 = -1;
							while (--count >= 0) {
								short[] rects = TBIMidlet.areaRects;
								i++;
								rects[i] = levelStream.readShort();
								short[] rects1 = TBIMidlet.areaRects;
								i++;
								rects1[i] = levelStream.readShort();
								short[] rects2 = TBIMidlet.areaRects;
								i++;
								rects2[i] = levelStream.readShort();
								short[] rects3 = TBIMidlet.areaRects;
								i++;
								rects3[i] = levelStream.readShort();
								int[] values = TBIMidlet.areaValues;
								i1++;
								values[i1] = levelStream.readInt();
							}
						}
						break;
					}
				case 4:
					{
						int count;
						// Two shorts, x then y, per object, so object n sits at 2n and 2n + 1.
						objectPositions = new short[(count = levelStream.readUnsignedByte()) << 1];
						objectTypes = new int[count];
						// Only these three counters are reset here; the others keep adding to
						// their current values.
						colorRefCount = 0;
						exitCount = 0;
						triggerCount = 0;
						int i = 0;
						int i1 = 0;
						while (true) {
							int i2 = count;
							count = i2 - 1;
							if (i2 <= 0) {
								break;
							}
							objectPositions[i++] = levelStream.readShort();
							objectPositions[i++] = levelStream.readShort();
							int type = levelStream.readUnsignedByte();
							objectTypes[i1++] = type;
							// Type ranges: 112 to 159 triggers, 11 and 12 doors, 96 to 99
							// switches, 8 and 9 keys, 10 movers, 7 exits, 240 to 245 enemies.
							// Other types below 96 may carry colours.
							if (type >= 112 && type <= 159) {
								triggerCount++;
								continue;
							}
							if (type != 11 && type != 12) {
								if (type >= 96 && type <= 99) {
									switchCount++;
									continue;
								}
								if (type != 9 && type != 8) {
									if (type == 10) {
										moverCount++;
										continue;
									}
									if (type == 7) {
										exitCount++;
										continue;
									}
									if (type >= 240 && type <= 245) {
										enemyCount++;
										continue;
									}
									int i3 = 0;
									if (type < 96) {
										// Low and high nibble each may name a colour.
										if ((type & 0xf) > 0 && (type & 0xf) <= 8) {
											colorRefCount++;
											coloredObjectCount++;
											i3 = 1;
											usedColorMask |= 1 << (type & 0xf);
										}
										// The high nibble counts only from 1 to 7 and the low one
										// from 1 to 8. For type 0x23 both count: colorRefCount
										// grows by 2, coloredObjectCount by 1, and bits 2 and 3
										// (0x0C) join usedColorMask.
										if (type >> 4 > 0 && type >> 4 <= 7) {
											colorRefCount++;
											if (i3 == 0) {
												coloredObjectCount++;
											}
											usedColorMask |= 1 << (type >> 4);
										}
									}
									continue;
								}
								keyCount++;
								continue;
							}
							doorCount++;
						}
						break;
					}
				case 5:
					{
						int count;
						paths = new short[count = levelStream.readUnsignedByte()][];
						for (int i = 0; i < count; i++) {
							int pointCount = levelStream.readUnsignedByte();
							// Each path stores pointCount x,y pairs, followed in the stream by one
							// flag byte.
							paths[i] = new short[pointCount << 1];
							int i1 = -1;
							while (--pointCount >= 0) {
								short pointX = levelStream.readShort();
								short pointY = levelStream.readShort();
								short[] ss = paths[i];
								i1++;
								ss[i1] = pointX;
								short[] ss1 = paths[i];
								i1++;
								ss1[i1] = pointY;
							}
							int flag;
							// A flag of 0 adds two movers for this path.
							if ((flag = levelStream.readUnsignedByte()) == 0) {
								moverCount += 2;
							}
						}
						break;
					}
				case 6:
					levelStream.close();
					levelStream = null;
					break;
				case 7:
					loadTileImages();
					break;
				case 8:
					loadItemImages();
					break;
				case 9:
					loadPlayerImages();
					loadPlayerAnimations();
					break;
				case 10:
					loadBackground();
					break;
				case 11:
					loadHud();
					break;
				case 12:
					loadFonts();
					break;
				case 13:
					// Level 3 adds colour bit 7 and an extra layer. Level 7 replaces the usual
					// level graphics.
					if (level == 3) {
						usedColorMask |= 0x80;
						loadExtraLayer(9);
					}
					if (level == 7) {
						loadFinalLevel();
						loadExtraLayer(19);
						break;
					}
					loadLevelGraphics();
					break;
				case 14:
					loadEnemies();
					break;
				case 15:
					loadEffects();
					break;
				case 16:
					loadParticles();
					break;
				case 17:
					loadSounds();
					break;
				case 18:
					// triggerCount comes from step 4, so this step must stay after the object
					// parsing.
					if (triggerCount > 0) {
						loadTriggers();
					}
					break;
				// The pack stays open from initLoading until here, since every load step reads
				// from it.
				case 20:
					GameHost.closePack();
					enterGame(1);
					break;
				case 21:
					nextState = 10;
					break;
				default:
					break;
			}
		} catch (IOException e) {}
		// Step 19 has no case and passes as an empty step.
		loadStep++;
	}

	private static void paintLoading() {
		fillScreen(0, -16777216);
		// levelImageFrames picks the picture frame for each of the eight levels.
		drawFrame(loadingImage, levelImageFrames[level], screenCenterX, 2 * screenHeight / 5, 3);
		setColor(-1);
		drawText(fitText(levelName, screenWidth - 8), 1, -12303292, screenWidth >> 1, 3 * screenHeight / 5, 3);
		drawText(getText(83), 1, -12303292, screenWidth >> 1, screenHeight - 4 - 6, 33);
		setColor(-16737827);
		// Progress is a 16.16 fraction of 21 steps; step 7 gives 7 * 65536 / 21 = 21845, about a
		// third, and step 21 gives 65536, full.
		drawProgressBar(0, screenHeight - 8, screenWidth, 2, (loadStep << 16) / 21);
	}
}
