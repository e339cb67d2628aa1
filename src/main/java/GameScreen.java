/*
 * Runs a 6 by 6 tile-swapping match game, along with its logo and title splash, the high-score
 * table, initials entry and score upload. update is called once per frame and does several jobs:
 * it times the splash, slides tiles toward their grid cells, and advances the move pipeline one
 * step at a time through pendingAction and lastStep. It also drains the timer and detects a
 * finished level or a lost game. paint draws whichever screen the current state and mode select.
 * keyPressed and keyReleased only record key codes, and handleKey consumes them later inside
 * update. pause, the menus and the high-score view save state and mode in savedState and
 * savedMode, which are restored on return.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen  extends Screen {
	/**
	 * Scratch drawing coordinates that paint reuses across its branches; they carry no meaning
	 * between frames.
	 */
	private int textX, textY;
	/**
	 * Top-left pixel of the row of small per-colour progress icons; each further icon sits
	 * slotSize + slotGap = 15 px to the right.
	 */
	private static int[] slotStart = {
			32, 189
	};
	/**
	 * Screen offset where the 144 by 144 board buffer is drawn; the cursor, floating scores and
	 * transition messages add this offset to cell coordinates.
	 */
	private static int[] gridOrigin = {
			16, 24
	}

	;
	/**
	 * Time bar as x, y, width, height; BAR_UNIT below is derived from the first and third entries.
	 */
	private static int[] progressBarRect = {
			1, 169, 174, 10
	}

	;
	/**
	 * Pixel size of one board cell; the board buffer is tileSize * 6 = 144 px square, and tile
	 * animation moves 8 px per frame, which divides 24 evenly.
	 */
	public static int tileSize = 24;
	private static int slotSize = 12, slotGap = 3;
	/**
	 * Vertical positions of the top, middle and bottom background images used when the background
	 * is restored.
	 */
	private static int[] backgroundOffsets = {
			0, 24, 168
	};

	/**
	 * Entries 0 and 1 place the score, and entries 2 and 3 place the per-level target count;
	 * setupLevel overwrites entry 0 with the horizontal screen centre.
	 */
	private static int[] scorePosition = {
			88, 10, 21, 191
	};
	/**
	 * High-score layout: title x and y, box x and box y offset, avatar x, first row y, name x and
	 * y offset, score x and y offset, and the extra gap added to tileSize between rows.
	 */
	private static int[] highscoreLayout = {
			48, 12, 39, 4, 10, 46, 44, 7, 75, 8, 5
	}

	;
	/**
	 * Large and small vertical gaps used by the initials entry screen; entry 1 also separates the
	 * three initials horizontally.
	 */
	private static int[] padding = {
			18, 5
	};

	private static boolean showHighlight = true;
	/**
	 * Extra pixels around the selection sprite. paint sets this to 0 every time it draws the board
	 * cursor, and the avatar highlight on the entry screen reads the same field.
	 */
	private static int selectionPadding = 8;
	private long elapsedTime = 0;
	/**
	 * Floating score labels, each int[4] of {first index, second index, points, age}; age rises
	 * every 500 ms tick, the label is drawn while age < 3 and removed once age exceeds 3.
	 */
	private Vector clearedRuns = new Vector();
	public TextScreen galleryPage = null;
	/**
	 * Indexed as [column][row]: fillBoard gives each Cell gridX equal to the first index and gridY
	 * equal to the second, and rest pixels are grid * tileSize.
	 */
	private Cell[][] slots = new Cell[6][6];
	/**
	 * timeLeft starts at 50, is capped at 100 by addScore and loses timeDrain every second of
	 * input wait; blinkPhase flips every 500 ms and drives the red flashing of a low time bar.
	 */
	private int timeDrain, timeLeft, blinkPhase;
	private String gameOverReason;
	/**
	 * Last swap as {col, row, col2, row2, direction}; processMove reads it to undo an invalid swap
	 * or to locate the cleared runs and the special tile.
	 */
	private int[] lastMove = new int[5];
	/**
	 * checkRun result for the first swapped cell; rightRun holds the result for the second.
	 */
	private int[] leftRun = new int[5];
	private int[] rightRun = new int[5];
	/**
	 * stateStartTime marks when a transition began, lastTickTime paces the 500 ms tick, and
	 * lastTimerTime paces the one-second drain; resumeGame shifts all three forward by the pause
	 * length.
	 */
	private long stateStartTime, lastTickTime, currentTime, lastTimerTime;
	private long pauseStartTime, pauseDuration;
	public Page previousScreen;
	/**
	 * PHASE_ANIMATING while any tile is still sliding; PHASE_INPUT_WAIT once every tile rests and
	 * keys are accepted.
	 */
	private int phase = PHASE_ANIMATING;
	/**
	 * pendingAction is the next ACT_ step processMove will run; lastStep is the step it ran last,
	 * which update checks to decide whether to continue without waiting.
	 */
	private int lastStep = 0, pendingAction = 0;
	/**
	 * needRedraw gates the title repaint; backgroundDirty forces the background images to be
	 * redrawn once; uploading swaps the title for an uploading notice while the phone form is up.
	 */
	private boolean splashActive = true, uploading = false, needRedraw = true, backgroundDirty = false, showPressKey = true;
	/**
	 * Index of the current transition message in messageImages, also read by setupLevel to decide
	 * whether to announce a reshuffled board.
	 */
	private int transitionType = 0;

	/**
	 * Chosen avatar as an index into tileImages, 0 to 8; the three initials below are offsets 0 to
	 * 25 from the letter a.
	 */
	private int avatarIndex = 0;
	private int firstInitial = 0;
	private int secondInitial = 0;
	private int thirdInitial = 0;

	private TextField phoneField;
	public String[] characterBios = new String[3];
	/**
	 * pendingKeyCode is a one-shot press; lastKeyCode stays set until that key is released, so a
	 * press that arrives while tiles animate is still handled afterwards.
	 */
	private int pendingKeyCode = 0, lastKeyCode = 0;
	private Cursor cursor;
	/**
	 * On the entry screen 0 is the avatar, 1 to 3 are the initials, 4 is upload and 5 is done; the
	 * game-over screen uses only 4 and 5.
	 */
	private int menuIndex = 0;
	/**
	 * Step offsets as {first index, second index}: +row, -row, -column, +column. Entries 0/1 and
	 * 2/3 are opposite pairs, and checkRun returns its arm lengths in this order.
	 */
	private static final int[][] DIRECTIONS = { {
			0, 1
	}

	, {
			0, -1
	}

	, {
			-1, 0
	}

	, {
			1, 0
	}

	};
	/**
	 * Pixels per ten units of timeLeft: (174 - 1) / 10 = 17, so a fill of timeLeft * 17 / 10 is 85
	 * px at 50 and 170 px at the cap of 100.
	 */
	private static final int BAR_UNIT = ((progressBarRect[2] - progressBarRect[0]) / 10);
	/**
	 * Stripe colours behind the logo, cycled from rainbowIndex so the stripes appear to scroll.
	 */
	private static final int[] RAINBOW_COLORS = {
			0xFFF2F2, 0xFFE1E1, 0xFFCCCC, 0xFFB7B7, 0xFF9F9F, 0xFF4F4F, 0xFF0000
	}

	;
	/**
	 * Elapsed splash milliseconds at which rainbowIndex next advances; it grows by 200 each time.
	 */
	private long nextColorStep = 200;
	private int rainbowIndex = 0;
	private long splashStartTime;

	/**
	 * Top five table, rank 0 highest, filled from the ScoreData store by loadHighscores.
	 */
	public int[] highscoreAvatars = new int[5];
	public String[] highscoreNames = new String[5];
	public int[] highscoreScores = new int[5];
	public long score;

	// level parameters
	private int colorCount, targetCount;
	/**
	 * Per-colour count of tiles cleared this level, indexed by colour - 1; the level is won once
	 * the first colorCount - 1 entries all reach targetCount.
	 */
	private int[] clearedCounts = new int[8];

	// images
	private Image[] tileImages = new Image[9];
	/**
	 * Progress icon strips: entry 0 is drawn once a colour has met its target, entry 1 while it
	 * has not.
	 */
	private Image[] smallTileImages = new Image[2];
	private Image selectionBoxImage, selectedImage, numberImage,
			smallBoxImage, highscoreBoxImage, boardBuffer, highscoreImage;
	/**
	 * Entries 0 to 5 line up with the TRANSITION_ ids, so transitionType indexes this array
	 * directly; entry 6 is the locked gallery picture.
	 */
	private Image[] messageImages = new Image[7];
	private Image[] characterImages = new Image[3];
	private Image[] characterNameImages = new Image[3];
	private Image[] backgroundImages = new Image[4];
	private Image splashTopImage;
	private Image splashBottomImage;

	// menu buttons
	public MenuItem resumeButton;
	public MenuItem endGameButton;
	public MenuItem newGameButton;
	public MenuItem continueButton;
	public MenuItem highscoresButton;
	public MenuItem galleryButton;
	public MenuItem soundButton;

	private static final int PHASE_ANIMATING = 12, PHASE_INPUT_WAIT = 13;
	/**
	 * Values of pendingAction and lastStep that drive processMove.
	 */
	private static final int ACT_NONE = 0, ACT_INVALID = 2,
			ACT_CLEAR_PATTERN = 3, ACT_FILL = 5, ACT_COLLAPSE = 6, ACT_CHECK_READY = 7,
			ACT_CLEAR_COLOR = 8;
	private static final int TRANSITION_START = 0, TRANSITION_LEVEL_UP = 1,
			TRANSITION_EMPTY_BOARD = 2, TRANSITION_GAME_OVER = 3,
			TRANSITION_GAME_FINISHED = 4, TRANSITION_MILESTONE = 5;
	/**
	 * state values; together with mode they select what update runs and what paint draws.
	 */
	private static final int STATE_PLAYING = 2, STATE_PAUSED = 3,
			STATE_FINISHED = 4, STATE_TRANSITION = 6,
			STATE_LOGO = 10, STATE_TITLE = 11;
	private static final int MODE_INPUT = 14,
			MODE_HIGHSCORE_ENTRY = 15, MODE_HIGHSCORES = 16,
			MODE_NONE = 17, MODE_GAME_OVER = 18;

	/**
	 * Game identifier passed to ScoreUploader with each upload.
	 */
	public String getGameCode() {
		return "20006";
	}

	/**
	 * Resets the score, builds the level's board, shows the start message and takes this screen
	 * over from the menu.
	 */
	public void startLevel(int difficulty) {
		this.level = difficulty;
		this.score = 0;
		setupLevel();
		// Runs after setupLevel because setupLevel may already have started an empty-board
		// transition; this overrides it so a new game always opens on the start message.
		beginTransition(TRANSITION_START);
		visible = true;
		active = true;
		MainApp.instance.currentScreen = this;
		MainApp.instance.menuScreen.active = false;
		MainApp.instance.menuScreen.visible = false;
	}

	/**
	 * Returns from the menu. It acts only from paused or title, and it shifts every timestamp by
	 * the time spent away so the paused seconds neither drain the timer nor fire extra ticks. For
	 * example, a 4000 ms pause moves lastTimerTime, stateStartTime and lastTickTime each 4000 ms
	 * later.
	 */
	public void resumeGame() {
		needRedraw = true;
		backgroundDirty = true;
		if ((this.state == STATE_PAUSED) || (this.state == STATE_TITLE)) {
			pendingKeyCode = 0;
			lastKeyCode = 0;
			pauseDuration = System.currentTimeMillis() - pauseStartTime;
			lastTimerTime += pauseDuration;
			stateStartTime += pauseDuration;
			lastTickTime += pauseDuration;
			visible = true;
			active = true;
			MainApp.instance.currentScreen = this;
			MainApp.instance.menuScreen.active = false;
			MainApp.instance.menuScreen.visible = false;
			// A paused game goes back to board input; from the title the mode is cleared so the
			// title splash is shown.
			if (this.state == STATE_PAUSED) {
				this.mode = MODE_INPUT;
			} else {
				this.mode = MODE_NONE;
			}
			this.state = savedState;
			// Forces a full board rebuild in paint and makes update discard stale keys before
			// accepting input.
			phase = PHASE_ANIMATING;
		}
	}

	/**
	 * Saves state and mode, records when the pause began and hands control to the menu. Playing or
	 * input mode both qualify, so a game can also be paused during a transition.
	 */
	public void pause() {
		needRedraw = true;
		if ((this.state == STATE_PLAYING) || (mode == MODE_INPUT)) {
			this.savedState = this.state;
			this.state = STATE_PAUSED;
			this.savedMode = this.mode;
			this.mode = MODE_NONE;
			pauseStartTime = System.currentTimeMillis();
			showDialog(false);

			this.updateMenuStates();
			MainApp.instance.currentScreen = MainApp.instance.menuScreen;
			MainApp.instance.menuScreen.visible = true;
			MainApp.instance.menuScreen.active = true;
		}
	}

	/**
	 * Chooses colours, target and drain from the level table, then regenerates the board until it
	 * has a legal move. For example, level 0 gets 7 colours, target 3 and drain 1; level 6 gets 8
	 * colours, target 4 and drain 2; level 12 gets 9 colours, target 5 and drain 5. Levels outside
	 * 0 to 14 keep the previous values. colorCount counts the special colour 0, so normal tiles
	 * use colours 1 to colorCount - 1.
	 */
	private void setupLevel() {
		backgroundDirty = true;

		pendingKeyCode = 0;
		lastKeyCode = 0;
		// Centres the score horizontally on the logical screen width.
		scorePosition[0] = screenWidth / 2;

		Random rnd = new Random();
		if (level == 0 || level == 1 || level == 2 || level == 3 || level == 4) {
			colorCount = 7;
			targetCount = 3 + level;
			if (level > 3) {
				timeDrain = 2;
			} else {
				timeDrain = 1;
			}
		} else if (level == 5 || level == 6 || level == 7 || level == 8 || level == 9) {
			colorCount = 8;
			targetCount = 3 + level - 5;
			if (level > 7) {
				timeDrain = 3;
			} else {
				timeDrain = 2;
			}
		} else if (level == 10 || level == 11 || level == 12 || level == 13 || level == 14) {
			colorCount = 9;
			targetCount = 3 + level - 10;
			if (level > 11) {
				timeDrain = 5;
			} else {
				timeDrain = 3;
			}
		}

		// Resets the counters only for the normal colours in play, which are the ones the win
		// check reads.
		for (int c = 0; c < colorCount - 1; c++) {
			clearedCounts[c] = 0;
		}

		// fill the board randomly until at least one move is possible
		do {
			// A level-up, milestone or start message is kept; any other previous transition is
			// replaced with the empty-board message while the board is redealt.
			if ((transitionType != TRANSITION_LEVEL_UP && (transitionType != TRANSITION_MILESTONE && transitionType != TRANSITION_START))) {
				beginTransition(TRANSITION_EMPTY_BOARD);
			}

			// fillBoard places tiles above the board, so the new board drops into view during the
			// animating phase.
			fillBoard(rnd);

		} while (!hasPossibleMove());

		cursor = new Cursor(0, 0);
		menuIndex = 0;
		// New levels start the timer at 50, half of the cap of 100.
		timeLeft = 50;
		this.mode = MODE_INPUT;
		phase = PHASE_ANIMATING;
		// Restarting all timestamps here means the first drain comes one full second after the
		// level begins.
		lastTimerTime = System.currentTimeMillis();
		stateStartTime = lastTimerTime;
		lastTickTime = lastTimerTime;
	}

	/**
	 * While paused only resume, end game and sound are enabled; otherwise new game, continue, high
	 * scores, gallery and sound are. The root menu preselects item 0 when resume is available and
	 * item 1 otherwise.
	 */
	public void updateMenuStates() {
		resumeButton.enabled = (MainApp.instance.gameScreen.state == STATE_PAUSED);
		MainApp.instance.menuScreen.rootMenu.selected = resumeButton.enabled ? 0 : 1;

		endGameButton.enabled = (MainApp.instance.gameScreen.state == STATE_PAUSED);
		this.newGameButton.enabled = (MainApp.instance.gameScreen.state != STATE_PAUSED);

		this.continueButton.enabled = (MainApp.instance.gameScreen.state != STATE_PAUSED);
		this.highscoresButton.enabled = (MainApp.instance.gameScreen.state != STATE_PAUSED);
		this.galleryButton.enabled = (MainApp.instance.gameScreen.state != STATE_PAUSED);

		this.soundButton.enabled = true;

	}

	/**
	 * Button 4 falls through, so it is stored both as soundButton and as galleryButton.
	 */
	public void setMenuItem(MenuItem button) {
		switch (button.actionId) {
		case 0:
			this.resumeButton = button;
			break;
		case 1:
			newGameButton = button;
			break;
		case 2:
			highscoresButton = button;
			break;
		case 3:
			continueButton = button;
			break;
		case 4:
			soundButton = button;
			// falls through
		case 7:
			galleryButton = button;
			break;
		case 8:
			endGameButton = button;
			break;
		}
	}

	/**
	 * Handles menu presses: 1 starts at level 0, 2 shows high scores, 3 continues from the saved
	 * level, 4 toggles sound, 6 shows help, 7 shows the gallery and 8 ends the game. Other ids go
	 * to the superclass. A release only toggles sound.
	 */
	public void handleMenuAction(MenuItem button, boolean pressed) {
		if (pressed) {
			switch (button.actionId) {
			case 1:
				MainApp.instance.gameScreen.startLevel(0);
				break;
			case 2:
				needRedraw = true;
				loadHighscores();
				// Saving the mode lets fire on the high-score screen restore it.
				savedMode = mode;
				active = true;
				visible = true;
				mode = MODE_HIGHSCORES;
				MainApp.instance.currentScreen = this;
				previousScreen = MainApp.instance.menuScreen;
				MainApp.instance.menuScreen.active = false;
				MainApp.instance.menuScreen.visible = false;
				break;
			case 3:
				loadLevelData();
				// Continue starts at the unlocked level that loadLevelData just read from storage.
				MainApp.instance.gameScreen.startLevel(unlockedLevel);
				break;
			case 4:
				// Frame 0 of the sound button means sound on; turning it on restarts the music and
				// turning it off stops it.
				button.frameIndex = button.frameIndex == 0 ? 1 : 0;
				soundPlayer.soundEnabled = button.frameIndex == 0;
				if (!soundPlayer.soundEnabled) {
					soundPlayer.stop();
					break;
				}
				soundPlayer.play("basicrock");
				break;
			case 6:
				// The help page is built once and reused on later visits.
				if (helpForm == null) {
					helpForm = new TextScreen(new Rect(0, 0, width, height), new Rect(0, 0, width, height), Font.getDefaultFont());
					helpForm.useCustomFont = true;
					MainApp.instance.addLayer(helpForm);
					helpForm.setContent(MainApp.instance.gameScreen.helpText, MainApp.instance.gameScreen.preloadImages);
					helpForm.enter(canvas);
					helpForm.previousScreen = MainApp.instance.menuScreen;
				}
				visible = false;
				active = false;
				backgroundDirty = true;
				needRedraw = true;
				savedMode = MODE_NONE;
				helpForm.visible = true;
				helpForm.active = true;
				MainApp.instance.currentScreen = helpForm;
				MainApp.instance.menuScreen.active = false;
				MainApp.instance.menuScreen.visible = false;
				break;
			case 7:
				needRedraw = true;
				loadLevelData();
				if (galleryPage == null) {
					galleryPage = new TextScreen(new Rect(0, 0, width, height), new Rect(0, 0, width, height), Font.getDefaultFont());
					galleryPage.useCustomFont = true;
				}
				MainApp.instance.addLayer(galleryPage);
				// unlocked characters show their bio, the rest a locked picture
				String locked = "<p><img>8.0.124</img></p>";
				String content = locked + locked + locked;
				// Below level 4 all three characters are locked, 4 to 8 reveal the first, 9 to 13
				// the first two, and 14 all three; for example, unlockedLevel 10 shows two bios
				// and one locked picture.
				switch (unlockedLevel) {
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					content = characterBios[0] + locked + locked;
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					content = characterBios[0] + characterBios[1] + locked;
					break;
				case 14:
					content = characterBios[0] + characterBios[1] + characterBios[2];
					break;
				}
				galleryPage.setContent(content, MainApp.instance.gameScreen.preloadImages);
				galleryPage.enter(canvas);
				galleryPage.previousScreen = MainApp.instance.menuScreen;
				savedMode = mode;
				galleryPage.visible = true;
				galleryPage.active = true;
				MainApp.instance.currentScreen = galleryPage;
				MainApp.instance.menuScreen.active = false;
				MainApp.instance.menuScreen.visible = false;
				break;
			case 8:
				needRedraw = true;
				// Ending a game drops straight back to the title with no saved mode, then
				// refreshes which menu items are enabled.
				savedState = STATE_TITLE;
				state = STATE_TITLE;
				savedMode = MODE_NONE;
				mode = MODE_NONE;
				updateMenuStates();
				showDialog(false);
				break;
			default:
				super.handleMenuAction(button, pressed);
				break;
			}
		} else {
			switch (button.actionId) {
			case 4:
				button.frameIndex = button.frameIndex == 0 ? 1 : 0;
				soundPlayer.soundEnabled = button.frameIndex == 0;
				if (!soundPlayer.soundEnabled) {
					soundPlayer.stop();
					break;
				}
				soundPlayer.play("basicrock");
				break;
			}
		}
	}

	/**
	 * Loads every picture from one resource bundle by file name. tileImages is indexed by tile
	 * colour, with 0 being the special tile. The constructor ends on the logo screen with
	 * savedState set to title, and update's splash timer later steps the state from logo to title.
	 */
	public GameScreen() {
		System.gc();
		Hashtable images = loadImages(this, "images.res", "");

		tileImages[0] = (Image) images.get("special.png");
		tileImages[1] = (Image) images.get("red.png");
		tileImages[2] = (Image) images.get("blue.png");
		tileImages[3] = (Image) images.get("green.png");
		tileImages[4] = (Image) images.get("yellow.png");
		tileImages[5] = (Image) images.get("pink.png");
		tileImages[6] = (Image) images.get("grey.png");
		tileImages[7] = (Image) images.get("white.png");
		tileImages[8] = (Image) images.get("black.png");

		smallTileImages[0] = (Image) images.get("small.png");
		smallTileImages[1] = (Image) images.get("small-grey.png");

		selectionBoxImage = (Image) images.get("selection-box.png");
		selectedImage = (Image) images.get("selected.png");

		numberImage = (Image) images.get("number.png");
		smallBoxImage = (Image) images.get("small-box.png");
		highscoreBoxImage = (Image) images.get("highscore-box.png");
		this.textImage = (Image) images.get("text.png");
		fontTextImage = (Image) images.get("font_text.png");
		this.arrowImage = (Image) images.get("arrow.png");

		this.preloadImages.addElement(this.tileImages[0]);
		this.preloadImages.addElement(arrowImage);

		this.textHighlightImage = (Image) images.get("text-highlight.png");

		backgroundImages[0] = (Image) images.get("bg-top.png");
		backgroundImages[1] = (Image) images.get("bg-mid-left.png");
		backgroundImages[2] = (Image) images.get("bg-mid-right.png");
		backgroundImages[3] = (Image) images.get("bg-bottom.png");

		highscoreImage = (Image) images.get("highscore.png");

		messageImages[0] = (Image) images.get("start.png");
		messageImages[1] = (Image) images.get("level-up.png");
		messageImages[2] = (Image) images.get("no-more-move.png");
		messageImages[3] = (Image) images.get("game-over.png");
		messageImages[4] = (Image) images.get("you-win.png");
		messageImages[5] = (Image) images.get("unlock.png");
		messageImages[6] = (Image) images.get("locked.png");

		// character images
		characterImages[0] = (Image) images.get("gry-lowkey.png");
		characterImages[1] = (Image) images.get("gry-paul.png");
		characterImages[2] = (Image) images.get("gry-amin.png");

		characterNameImages[0] = (Image) images.get("gry-lowkey-name.png");
		characterNameImages[1] = (Image) images.get("gry-paul-name.png");
		characterNameImages[2] = (Image) images.get("gry-amin-name.png");

		this.preloadImages.addElement(characterImages[0]);
		this.preloadImages.addElement(characterImages[1]);
		this.preloadImages.addElement(characterImages[2]);

		this.preloadImages.addElement(characterNameImages[0]);
		this.preloadImages.addElement(characterNameImages[1]);
		this.preloadImages.addElement(characterNameImages[2]);
		this.preloadImages.addElement(messageImages[6]);

		// help text; <img> tags refer to the preloaded images
		this
				.helpText = "<p>Instruction<br>"
						+ "<br>Create a horizontal or vertical row of exact same characters to clear them. Switch the characters by using  the selection box."
						+ "<br><br>Every level have a number of characters to deduct. Achieve it to proceed to next level."
						+ "<br><br>"
						+ "<img>0.0."
						+ tileSize
						+ "</img> The Starz box can help you to clear any character. You will unlock the characters in the gallery section when you achieve a higher level."
						+ "</p>"
						+ "<p>"
						+ "Instruction"
						+ "<br>"
						+ "<br>8 /<img>"
						+ 1
						+ "."
						+ 0
						+ "."
						+ 7
						+ "</img>"
						+ "  moves down"
						+ "<br>2 /<img>"
						+ 1
						+ "."
						+ 1
						+ "."
						+ 7
						+ "</img>"
						+ "  moves up"
						+ "<br>4 /<img>"
						+ 1
						+ "."
						+ 2
						+ "."
						+ 7
						+ "</img>"
						+ "  moves left"
						+ "<br>6 /<img>"
						+ 1
						+ "."
						+ 3
						+ "."
						+ 7
						+ "</img>"
						+ "  moves right"
						+ "<br>5 / fire selecting"
						+ "<br>0 pause game"
						+ "<br>Switch tiles by selecting a tile and select the following tile beside it horizontally or vertically to move it"
						+ "</p>" + "<p>" + "About" + "<br>" + "<br>"
						+ "Everybody's Gengkey (c) 2006" + "<br>"
						+ "Sample Games Ltd." + "<br>"
						+ "www.studio.example" + "<br>" + "info@studio.example"
						+ "<br>" + "<br>" + "Partner Artists" + "<br>"
						+ "www.partner.example" + "<br>" + "<br>"
						+ "Common Version: " + "R_1.25.0" + "<br>"
						+ "Game Version : " + "R_1.0.1" + "<br>"
						+ "Build Version : " + "20060511:1400" + "</p>";

		// character bios
		characterBios[0] = "<p>"
				+ "<img>"
				+ 5
				+ "."
				+ 0
				+ "."
				+ 84
				+ "</img>"
				+ "<br><br>"
				+ "<img>"
				+ 2
				+ "."
				+ 0
				+ "."
				+ 44
				+ "</img>"
				+ "<br><br>"
				+ "This is the first ever character I created for Gengkey. The design and characteristic were inspired by the loud-mouth rapper Eminem. I gave him a Hellboy-like red skin cause for me, red has always been an outstanding colour.</p>";
		characterBios[1] = "<p>"
				+ "<img>"
				+ 6
				+ "."
				+ 0
				+ "."
				+ 52
				+ "</img>"
				+ "<br><br>"
				+ "<img>"
				+ 3
				+ "."
				+ 0
				+ "."
				+ 81
				+ "</img>"
				+ "<br><br>"
				+ "Based on a character of Hong Kong's trend setter, Takara Mak or TK, founder of Silly Thing and the trendy magazines, Milk and Cream. Rich as hell, I put the Smurt-like blue on him to enhance the 'coolness' in him.</p>";
		characterBios[2] = "<p>"
				+ "<img>"
				+ 7
				+ "."
				+ 0
				+ "."
				+ 58
				+ "</img>"
				+ "<br><br>"
				+ "<img>"
				+ 4
				+ "."
				+ 0
				+ "."
				+ 48
				+ "</img>"
				+ "<br><br>"
				+ "Was originally named 'Sickid'. Remarkably, the character was modeled after cendol (a Malaysia dessert). No one knows what's on his head because of the snow hat he's always wearing (heck, even I haven't the slightest idea).</p>";

		// Fills the high-score arrays up front so the table can be shown before any game is
		// played.
		loadHighscores();

		this.savedState = STATE_TITLE;
		this.savedMode = MODE_NONE;
		this.mode = MODE_NONE;
		this.state = STATE_LOGO;
		needRedraw = true;
		showPressKey = true;
	}

	/**
	 * Fixes the logical screen at 176 by 208 but keeps width and height at the device size when
	 * that is larger, so full-screen fills cover the whole display. It also allocates the 144 by
	 * 144 board buffer and starts the splash timer.
	 */
	public void enter(Context context) {
		super.enter(context);
		int oldHeight = height;
		int oldWidth = width;
		width = screenWidth = 176;
		height = screenHeight = 208;

		if (oldHeight > height) {
			height = oldHeight;
		}

		if (oldWidth > width) {
			width = oldWidth;
		}

		boardBuffer = Image.createImage(tileSize * 6, tileSize * 6);
		splashStartTime = System.currentTimeMillis();
	}

	/**
	 * Per-frame game logic.
	 */
	public synchronized void update() {
		currentTime = System.currentTimeMillis();
		if (splashActive) {
			// Every 3 seconds the splash advances: the logo becomes the title with music, and once
			// already on the title the press-key prompt is hidden and the menu opens.
			if (currentTime - splashStartTime >= 3000) {
				if (this.state == STATE_TITLE) {
					splashActive = false;
					showPressKey = false;
					showDialog(false);
					MainApp.instance.currentScreen = MainApp.instance.menuScreen;
					MainApp.instance.menuScreen.visible = true;
					MainApp.instance.menuScreen.active = true;
				} else {
					this.state++;
					this.soundPlayer.play("basicrock");
					splashStartTime = currentTime;
				}
			} else if (currentTime - splashStartTime >= nextColorStep) {
				nextColorStep += 200;
				rainbowIndex = ((rainbowIndex + 1) % RAINBOW_COLORS.length == 0 ? 0
						: rainbowIndex + 1);
			}
		}
		if (mode == MODE_INPUT && state == STATE_PLAYING) {
			// 500 ms tick: flip the low-time blink, age floating scores and advance the cursor
			// sprite frame through 0 to 3.
			if (currentTime - lastTickTime >= 500) {

				blinkPhase = (blinkPhase == 0 ? 1 : 0);
				// Iterating backwards lets removals happen without skipping the next element.
				for (int r = clearedRuns.size() - 1; r >= 0; r--) {
					int[] run = (int[]) clearedRuns.elementAt(r);
					run[3]++;
					if (run[3] > 3) {
						clearedRuns.removeElementAt(r);
					}
				}
				lastTickTime = currentTime;

				cursor.frame = (cursor.frame + 1) % 4 == 0 ? 0 : cursor.frame + 1;
			}

			// check win
			boolean allCleared = true;
			// Win check over colours 1 to colorCount - 1; for example, at level 0 all six colours
			// need at least 3 clears.
			for (int c = 0; c < colorCount - 1 && allCleared; c++) {
				if (clearedCounts[c] < targetCount) {
					allCleared = false;
				}
			}
			if (allCleared) {
				level++;
				// The bonus uses the new level number, so finishing level 0 adds 100 and finishing
				// level 13 adds 1400.
				score += level * 100;
				// Level 14 is the last; reaching 15 steps back to 14 so the saved and shown level
				// stay in range, then the win screen or initials entry follows.
				if (level == 15) {
					level--;
					saveProgress();
					beginTransition(TRANSITION_GAME_FINISHED);
					this.state = STATE_FINISHED;
					finishGame("You Win");
				} else {
					// Entering levels 4, 9 and 14 shows the unlock message; these are the same
					// thresholds at which the gallery reveals a character.
					if (level == 4) {
						beginTransition(TRANSITION_MILESTONE);
					} else if (level == 9) {
						beginTransition(TRANSITION_MILESTONE);
					} else if (level == 14) {
						beginTransition(TRANSITION_MILESTONE);
					} else {
						beginTransition(TRANSITION_LEVEL_UP);
					}
					saveProgress();

					// setupLevel runs after beginTransition so it sees the level-up or milestone
					// id and does not replace it with the empty-board message.
					setupLevel();

				}
			}

			if (this.phase == PHASE_ANIMATING) {
				// Keys pressed while tiles slide are dropped so they cannot queue up moves.
				pendingKeyCode = 0;
				canvas.resetKeys();

				// moving animation
				boolean animDone = true;
				// Each moving cell (step 0) shifts 8 px per frame on each axis toward gridX *
				// tileSize, gridY * tileSize. Start offsets are multiples of 24, so the cell lands
				// exactly and switches to resting (step 1).
				for (int r = slots.length - 1; r >= 0; r--) {
					for (int c = slots[r].length - 1; c >= 0; c--) {
						if (slots[r][c].step == 0) {
							int destX = slots[r][c].gridX * tileSize;
							int destY = slots[r][c].gridY * tileSize;

							if (slots[r][c].x > destX) {
								slots[r][c].x -= 8;
							} else if (slots[r][c].x < destX) {
								slots[r][c].x += 8;
							}

							if (slots[r][c].y > destY) {
								slots[r][c].y -= 8;
							} else if (slots[r][c].y < destY) {
								slots[r][c].y += 8;
							}

							if (slots[r][c].y == destY && slots[r][c].x == destX) {
								slots[r][c].step = 1;
							}

							// Also set on the frame a cell arrives, so the phase ends one frame
							// after the last tile stops.
							animDone = false;
						}
					}
				}
				// Once every tile rests, input is accepted and the pipeline step that was waiting
				// on this animation runs.
				if (animDone) {
					phase = PHASE_INPUT_WAIT;

					// continue with the next step of the move
					if (pendingAction != ACT_NONE) {
						processMove();
					}
				}
				// Keeping this at the current time means the clock does not drain while tiles
				// animate.
				lastTimerTime = currentTime;

			} else if (phase == PHASE_INPUT_WAIT) {
				// handleKey clears both codes, so each press acts once. The lastKeyCode branch
				// catches a key still held whose pending code was discarded during animation.
				if (pendingKeyCode != 0) {
					handleKey(pendingKeyCode);
					pendingKeyCode = 0;
				} else if (lastKeyCode != 0) {
					handleKey(lastKeyCode);
				}

				// One drain per elapsed second; at drain 1 from a start of 50, the game ends after
				// about 51 seconds without clears.
				if (currentTime - lastTimerTime >= 1000) {
					timeLeft -= timeDrain;
					lastTimerTime = currentTime;
				}

				// Clear steps and a collapse that found nothing start no animation, so the
				// pipeline continues here on the next frame instead of waiting for the animating
				// branch.
				if (pendingAction != ACT_NONE && (lastStep == ACT_CLEAR_PATTERN || lastStep == ACT_COLLAPSE)) {
					processMove();
				}

				if (timeLeft < 0) {
					this.state = STATE_FINISHED;
					beginTransition(TRANSITION_GAME_OVER);
					finishGame("Game Over");
				}
			}
		} else if (this.mode == MODE_INPUT && state == STATE_TRANSITION) {
			// Messages show for 500 ms; then start, level-up, empty-board and milestone resume
			// play, while game over and win leave the state finished.
			if (currentTime - stateStartTime >= 500) {
				if ((transitionType == TRANSITION_START || transitionType == TRANSITION_LEVEL_UP
						|| transitionType == TRANSITION_EMPTY_BOARD || transitionType == TRANSITION_MILESTONE)) {
					this.state = STATE_PLAYING;
				} else {
					this.state = STATE_FINISHED;
				}
				stateStartTime = currentTime;
			}
		} else if (mode == MODE_HIGHSCORE_ENTRY || mode == MODE_HIGHSCORES
				|| mode == MODE_GAME_OVER || state == STATE_TITLE) {
			if (pendingKeyCode != 0) {
				handleKey(pendingKeyCode);
				pendingKeyCode = 0;
			} else if (lastKeyCode != 0) {
				handleKey(lastKeyCode);
			}
		}

		// cause a repaint
		canvas.repaint(0, 0, width, height);
		canvas.serviceRepaints();
	}

	public void paint(Graphics g) {
		// Board tiles are drawn into the off-screen buffer and copied to the screen as one image
		// further down.
		Graphics buffGraphic = boardBuffer.getGraphics();
		g.setClip(0, 0, width, height);

		// The logo screen reloads both images on every frame, then centres them as one block:
		// partner image on top, a 23 px gap, then the logo. The block top is (208 - (logoHeight +
		// partnerHeight + 23)) / 2.
		if (this.state == STATE_LOGO && this.mode == MODE_NONE) {
			g.setColor(255, 160, 42);
			g.fillRect(0, 0, width, height);
			g.setFont(Font.getDefaultFont());
			g.setColor(0xFFFFFF);
			Image logoImage = null;
			Image partnerImage = null;
			try {
				logoImage = Image.createImage("/macera.png");
				partnerImage = Image.createImage("/as-logo.png");
			} catch (Exception e) {

			}

			int partnerHeight = partnerImage.getHeight();
			int partnerWidth = partnerImage.getWidth();

			int logoHeight = logoImage.getHeight();
			int logoWidth = logoImage.getWidth();

			int logoOffsetY = 23;
			int[] partnerPosition = new int[2];
			int[] logoPosition = new int[2];

			logoPosition[1] = (screenHeight - (logoHeight + partnerHeight + logoOffsetY)) / 2;
			partnerPosition[0] = (screenWidth - partnerWidth) / 2;
			partnerPosition[1] = logoPosition[1];
			logoPosition[0] = (screenWidth - logoWidth) / 2;
			logoPosition[1] += partnerHeight + logoOffsetY;

			int strokeHeight = 2;
			int p = rainbowIndex;
			// Stripes are 2 px tall, so logoHeight / 2 of them fill the logo area; each stripe
			// takes the next colour, starting from rainbowIndex.
			int totalStrokeHeight = logoHeight / strokeHeight;

			// rainbow stripes behind the logo
			for (int i = 0; i < totalStrokeHeight; i++) {
				g.setColor(RAINBOW_COLORS[p]);
				g.fillRect(logoPosition[0], (logoPosition[1] + i * strokeHeight),
						logoWidth, strokeHeight);
				p = ((p + 1) % RAINBOW_COLORS.length == 0 ? 0 : p + 1);
			}
			g.drawImage(partnerImage, partnerPosition[0], partnerPosition[1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(logoImage, logoPosition[0], logoPosition[1], Graphics.TOP
					| Graphics.LEFT);
			g.setFont(Font.getDefaultFont());
			g.setColor(textColor);
			g.drawString("R_1.0.1", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(textColor);
			Painter.drawText(g, screenWidth / 2, 0, "Presented by", true, false);

		} else if (this.state == STATE_TITLE && this.mode == MODE_NONE && needRedraw) {
			if (uploading) {
				g.setColor(255, 160, 42);
				g.fillRect(0, 0, width, height);
				int offsetW = screenWidth / 2;
				int offsetH = (screenHeight - 30) / 2;

				Painter.drawText(g, offsetW, offsetH, "Uploading", true, false);
				offsetH += 20;
				Painter.drawText(g, offsetW, offsetH, "Please Wait", true, false);
			} else {
				g.setColor(255, 160, 42);
				g.fillRect(0, 0, width, height);

				try {
					// Splash images are loaded on first use and cached in fields.
					if (this.splashTopImage == null) {
						this.splashTopImage = Image.createImage("/splash02.png");
					}

					if (this.splashBottomImage == null) {
						this.splashBottomImage = Image.createImage("/splash01.png");
					}
				} catch (Exception e) {

				}

				g.drawImage(splashTopImage, (screenWidth - splashTopImage.getWidth()) / 2, 0,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(splashBottomImage, (screenWidth - splashBottomImage.getWidth()) / 2,
						(screenHeight - splashBottomImage.getHeight()), Graphics.TOP
								| Graphics.LEFT);

				if (showPressKey) {
					Painter.drawText(g, screenWidth / 2, (screenHeight - Painter.charHeight),
							"Press any key to continue", true, false);
				}

				if (MainApp.instance.menuScreen.visible) {
					if (needRedraw) {
						needRedraw = false;
					}
				}
			}
		}

		// The board is shown during play and also behind the pause menu, where mode is MODE_NONE.
		if (mode == MODE_INPUT || (state == STATE_PAUSED && mode == MODE_NONE)) {
			// The buffer is fully rebuilt only while tiles move or score labels float; otherwise
			// only the special tile is redrawn so its animation continues.
			if (phase == PHASE_ANIMATING || clearedRuns.size() > 0) {
				fillCheckerboard(buffGraphic, 0, 0, 6, 6, 0xFFFFFF, 0xFFF0C9);

				for (int r = 0; r < slots.length; r++) {
					for (int c = 0; c < slots[r].length; c++) {
						textX = slots[r][c].x + 1;
						textY = slots[r][c].y + 1;
						// Frame rules: the special tile cycles frames 0 to 2 until it is cleared
						// (frame 3); a normal tile shows frame 1 while moving, 0 at rest and 2
						// once cleared.
						if (slots[r][c].color == 0 && slots[r][c].frame != 3) {
							slots[r][c].frame = (slots[r][c].frame + 1) % 3 == 0 ? 0
									: slots[r][c].frame + 1;
						}

						if (slots[r][c].color != 0 && slots[r][c].frame == 1 && slots[r][c].step == 1) {
							slots[r][c].frame = 0;
						}

						if (slots[r][c].color != 0 && slots[r][c].step == 0) {
							slots[r][c].frame = 1;
						}

						if (slots[r][c].step == 2) {
							if (slots[r][c].color == 0) {
								slots[r][c].frame = 3;
							} else {
								slots[r][c].frame = 2;
							}
						}
						Painter.drawSprite(buffGraphic, tileImages[slots[r][c].color], textX, textY,
								slots[r][c].frame, 0, tileSize, tileSize);
					}
				}
			} else if (mode != MODE_NONE) {
				// only the special tiles are animated while the board is idle
				for (int r = 0; r < slots.length; r++) {
					for (int c = 0; c < slots[r].length; c++) {
						if (slots[r][c].color == 0) {
							textX = slots[r][c].x + 1;
							textY = slots[r][c].y + 1;
							if (slots[r][c].step == 2 && slots[r][c].color == 0) {
								slots[r][c].frame = 3;
							} else {
								if (slots[r][c].frame != 3) {
									slots[r][c].frame = (slots[r][c].frame + 1) % 3 == 0 ? 0
											: slots[r][c].frame + 1;
								}
							}

							Painter.drawSprite(buffGraphic, tileImages[slots[r][c].color], textX, textY,
									slots[r][c].frame, 0, tileSize, tileSize);
						}
					}
				}
			}

			// The background is redrawn only when flagged, because the board buffer and the bars
			// overdraw their own areas every frame.
			if (this.backgroundDirty) {
				// restore the background
				g.setColor(192, 198, 166);
				g.fillRect(0, 0, width, height);
				g
						.drawImage(backgroundImages[1], 0, backgroundOffsets[1],
								Graphics.TOP | Graphics.LEFT);
				g.drawImage(backgroundImages[2], backgroundImages[1].getWidth()
						+ boardBuffer.getWidth(), backgroundOffsets[1], Graphics.TOP
						| Graphics.LEFT);
				g
						.drawImage(backgroundImages[3], 0, backgroundOffsets[2],
								Graphics.TOP | Graphics.LEFT);
				backgroundDirty = false;
			}

			// While paused the board area is filled with the background colour so the tiles are
			// hidden behind the menu.
			if (mode == MODE_NONE) {
				g.setColor(192, 198, 166);
				g.fillRect(gridOrigin[0], gridOrigin[1], tileSize * 6, tileSize * 6);
			} else {
				g
						.drawImage(boardBuffer, gridOrigin[0], gridOrigin[1], Graphics.TOP
								| Graphics.LEFT);
			}
			g.drawImage(this.backgroundImages[0], 0, backgroundOffsets[0], Graphics.TOP
					| Graphics.LEFT);
			drawNumber(g, scorePosition[0], scorePosition[1], score, 0, showHighlight);

			int slotX = slotStart[0];
			int slotY = slotStart[1];

			drawNumber(g, scorePosition[2], scorePosition[3], targetCount, 0, true);

			int slotStyle = 0;
			// One icon per normal colour, using sprite frame c; the grey strip is used until that
			// colour reaches targetCount.
			for (int c = 0; c < colorCount - 1; c++) {
				if (clearedCounts[c] < targetCount) {
					slotStyle = 1;
				} else {
					slotStyle = 0;
				}
				Painter.drawSprite(g, this.smallTileImages[slotStyle], slotX, slotY, c, 0, slotSize,
						slotSize);

				slotX += slotSize + slotGap;
			}

			int offsetX = gridOrigin[0];
			int offsetY = gridOrigin[1];

			// Labels sit on the cell where the run was scored, and age picks the sprite frame so
			// the numbers animate until age 3.
			for (int r = 0; r < this.clearedRuns.size(); r++) {
				int[] run = (int[]) clearedRuns.elementAt(r);
				if (run[3] < 3) {
					drawNumber(g, (run[0] * tileSize) + offsetX, (run[1] * tileSize) + offsetY,
							run[2], run[3], false);
				}
			}
			int barX = progressBarRect[0];
			int barY = progressBarRect[1];

			g.setColor(200, 200, 200);
			g.fillRect(barX, barY, progressBarRect[2], progressBarRect[3]);
			g.setColor(255, 176, 0);
			// Fill width is timeLeft * BAR_UNIT / 10; for example, timeLeft 30 gives 30 * 17 / 10
			// = 51 px.
			g.fillRect(barX, barY, (timeLeft * BAR_UNIT) / 10, progressBarRect[3]);

			// blinking
			if (timeLeft < 20 && blinkPhase == 1) {
				g.setColor(255, 0, 0);
				g.fillRect(barX + (timeLeft * BAR_UNIT) / 10, barY, progressBarRect[2]
						- (timeLeft * BAR_UNIT) / 10 + 2, progressBarRect[3]);
			}

			// draw selection
			if (phase == PHASE_INPUT_WAIT && state == STATE_PLAYING) {
				// The selection box covers the cursor cell; the anchor highlight appears once a
				// first cell has been chosen.
				selectionPadding = 0;
				Painter.drawSprite(g, selectionBoxImage, offsetX + (cursor.col * tileSize), offsetY
						+ (cursor.row * tileSize), cursor.frame, 0, tileSize
						+ selectionPadding, tileSize + selectionPadding);
				if (cursor.selected) {
					Painter.drawSprite(g, selectedImage, offsetX + (cursor.anchorCol * tileSize), offsetY
							+ (cursor.anchorRow * tileSize), 0, 0, tileSize, tileSize);
				}
			}

			if (state == STATE_TRANSITION) {
				// Centres the message over the span from 0 to gridOrigin + 144; horizontally that
				// is (160 - width) / 2.
				textX = (gridOrigin[0] + tileSize * slots.length - this.messageImages[this.transitionType]
						.getWidth()) / 2;
				textY = (gridOrigin[1] + tileSize * slots.length - this.messageImages[this.transitionType]
						.getHeight()) / 2;
				g.drawImage(messageImages[transitionType], textX, textY, Graphics.LEFT
						| Graphics.TOP);
			}
		} else if (this.mode == MODE_GAME_OVER) {
			// Game-over screen: a lose or win banner, the final score and two buttons, with upload
			// focused first by finishGame.
			g.setColor(193, 198, 166);
			g.fillRect(0, 0, width, height);

			textX = screenWidth / 2;
			textY = 27;
			int textHeightSpacing = 27;
			int imageIndex = 0;

			// This is a reference comparison. It matches because update passes the same string
			// literal to finishGame.
			if (gameOverReason == "Game Over") {
				imageIndex = TRANSITION_GAME_OVER;
			} else {
				imageIndex = TRANSITION_GAME_FINISHED;
			}

			g.drawImage(this.messageImages[imageIndex], textX
					- this.messageImages[imageIndex].getWidth() / 2, textY, Graphics.TOP
					| Graphics.LEFT);

			textY += 48;

			textY += textHeightSpacing;
			Painter.drawText(g, textX, textY, "your score", true, false);
			textY += 12;
			drawNumber(g, textX, textY, score, 0, true);

			textY += textHeightSpacing + 8;
			Painter.drawText(g, textX, textY, "better luck", true, false);
			textY += 12;
			Painter.drawText(g, textX, textY, "next time", true, false);

			g.drawImage(smallBoxImage, screenWidth - smallBoxImage.getWidth(), screenHeight
					- smallBoxImage.getHeight(), Graphics.TOP | Graphics.LEFT);

			int offsetX = screenWidth - smallBoxImage.getWidth();
			int offsetY = screenHeight - smallBoxImage.getHeight();

			// Labels are centred assuming 7 px per character and 10 px height, so "done" is taken
			// as 28 px wide.
			int destX = offsetX + (smallBoxImage.getWidth() - (7 * "done".length())) / 2;
			int destY = offsetY + (smallBoxImage.getHeight() - 10) / 2;

			if (menuIndex == 5) {
				Painter.drawText(g, destX, destY, "done", false, true);
			} else {
				Painter.drawText(g, destX, destY, "done", false, false);
			}

			g.drawImage(smallBoxImage, 0, screenHeight - smallBoxImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);

			offsetX = 0;
			offsetY = screenHeight - smallBoxImage.getHeight();

			destX = offsetX + (smallBoxImage.getWidth() - (7 * "upload".length())) / 2;
			destY = offsetY + (smallBoxImage.getHeight() - 10) / 2;

			if (menuIndex == 4) {
				Painter.drawText(g, destX, destY, "upload", false, true);
			} else {
				Painter.drawText(g, destX, destY, "upload", false, false);
			}
		} else if (mode == MODE_HIGHSCORES) {
			g.setColor(193, 198, 166);
			g.fillRect(0, 0, width, height);

			g
					.drawImage(highscoreImage, highscoreLayout[0], highscoreLayout[1],
							Graphics.TOP | Graphics.LEFT);
			textY = highscoreLayout[5];
			// Five rows, each tileSize + highscoreLayout[10] = 29 px below the previous one; the
			// avatar is frame 0 of the tile image it indexes.
			for (int r = 0; r < 5; r++) {
				g.drawImage(highscoreBoxImage, highscoreLayout[2], highscoreLayout[3] + textY,
						Graphics.TOP | Graphics.LEFT);

				Painter.drawSprite(g, tileImages[this.highscoreAvatars[r]], highscoreLayout[4], textY, 0,
						0, tileSize, tileSize);
				Painter.drawText(g, highscoreLayout[6], highscoreLayout[7] + textY, highscoreNames[r],
						false, false);
				drawNumber(g, highscoreLayout[8], highscoreLayout[9] + textY,
						this.highscoreScores[r], 0, false);

				textY += (highscoreLayout[10] + tileSize);
			}
			textX = screenWidth / 2;
			textY = screenHeight - 10 - 2;
			Painter.drawText(g, textX, textY, "fire to return", true, false);
		} else if (this.mode == MODE_HIGHSCORE_ENTRY) {
			g.setColor(193, 198, 166);
			g.fillRect(0, 0, width, height);

			textX = screenWidth / 2;
			textY = padding[0];

			// The arrow strip holds four frames side by side, so one arrow is a quarter of the
			// image width.
			int arrowW = arrowImage.getWidth() / 4;
			int arrowH = arrowImage.getHeight();
			int arrowX = arrowW / 2;

			Painter.drawText(g, textX, textY, "your score", true, false);
			textY += padding[1] + 10;

			drawNumber(g, textX, textY, score, 0, true);

			textY += padding[0] + 8;
			Painter.drawText(g, textX, textY, "select your avatar", true, false);

			textY += padding[1] + 10;
			Painter.drawSprite(g, arrowImage, textX - arrowX, textY, 1, 0, arrowW, arrowH);

			textY += padding[1] + arrowH;
			Painter.drawSprite(g, tileImages[avatarIndex], textX - (tileSize / 2), textY, 0, 0, tileSize,
					tileSize);

			if (menuIndex == 0) {
				Painter.drawSprite(g, selectionBoxImage, textX - (tileSize / 2) - (selectionPadding / 2),
						textY - (selectionPadding / 2), 0, 0, tileSize + selectionPadding, tileSize
								+ selectionPadding);
			}

			textY += padding[1] + tileSize;
			Painter.drawSprite(g, arrowImage, textX - arrowX, textY, 0, 0, arrowW, arrowH);

			textY += padding[0] + arrowH;
			Painter.drawText(g, textX, textY, "your initials", true, false);
			textY += padding[1] + 10;

			// Centres three letter columns of total width 3 * arrowW + 2 * padding[1] under the
			// label.
			arrowX = textX - ((arrowW * 3) + (padding[1] * 2)) / 2;
			g.setColor(80, 142, 127);
			for (int a = 1; a < 4; a++) {
				Painter.drawSprite(g, arrowImage, arrowX, textY, 1, 0, 7, 7);
				arrowX += arrowW + padding[1];
			}

			arrowX = textX - ((arrowW * 3) + (padding[1] * 2)) / 2;
			textY += padding[1] + 10;

			if (menuIndex == 1) {
				// The letter sprite frame is the initial's index 0 to 25; the focused letter uses
				// the highlight strip.
				Painter.drawSprite(g, textHighlightImage, arrowX, textY, firstInitial, 0, 7, 10);
			} else {
				Painter.drawSprite(g, textImage, arrowX, textY, firstInitial, 0, 7, 10);
			}
			arrowX += 7 + padding[1];

			if (menuIndex == 2) {
				Painter.drawSprite(g, textHighlightImage, arrowX, textY, secondInitial, 0, 7, 10);
			} else {
				Painter.drawSprite(g, textImage, arrowX, textY, secondInitial, 0, 7, 10);
			}
			arrowX += 7 + padding[1];

			if (menuIndex == 3) {
				Painter.drawSprite(g, textHighlightImage, arrowX, textY, thirdInitial, 0, 7, 10);
			} else {
				Painter.drawSprite(g, textImage, arrowX, textY, thirdInitial, 0, 7, 10);
			}

			arrowX = textX - ((arrowW * 3) + (padding[1] * 2)) / 2;
			textY += padding[1] + 10;
			for (int a = 1; a < 4; a++) {
				Painter.drawSprite(g, arrowImage, arrowX, textY, 0, 0, 7, 7);
				arrowX += arrowW + padding[1];
			}

			g.drawImage(smallBoxImage, screenWidth - smallBoxImage.getWidth(), screenHeight
					- smallBoxImage.getHeight(), Graphics.TOP | Graphics.LEFT);

			int offsetX = screenWidth - smallBoxImage.getWidth();
			int offsetY = screenHeight - smallBoxImage.getHeight();

			int destX = offsetX + (smallBoxImage.getWidth() - (7 * "done".length())) / 2;
			int destY = offsetY + (smallBoxImage.getHeight() - 10) / 2;

			if (menuIndex == 5) {
				Painter.drawText(g, destX, destY, "done", false, true);
			} else {
				Painter.drawText(g, destX, destY, "done", false, false);
			}
			g.drawImage(smallBoxImage, 0, screenHeight - smallBoxImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);

			offsetX = 0;
			offsetY = screenHeight - smallBoxImage.getHeight();
			destX = offsetX + (smallBoxImage.getWidth() - (7 * "upload".length())) / 2;
			destY = offsetY + (smallBoxImage.getHeight() - 10) / 2;

			if (menuIndex == 4) {
				Painter.drawText(g, destX, destY, "upload", false, true);
			} else {
				Painter.drawText(g, destX, destY, "upload", false, false);
			}
		}
	}

	/**
	 * Inserts the score into the top five, kept in descending order. A tie does not displace an
	 * existing entry. insertRank 5 means the score did not place, and the game-over screen is
	 * shown instead of initials entry.
	 */
	public void finishGame(String message) {
		insertRank = 5;

		int pos = 0;
		// Scans for the first rank whose score is strictly lower. For example, with {900, 500,
		// 500, 200, 0} and a score of 500, pos stops at 3, 200 moves to rank 4 and 500 lands at
		// rank 3. Only the scores array shifts here; names and avatars move when saveScoreAndExit
		// rewrites the stored records.
		while (pos < 5) {
			if (highscoreScores[pos] >= score) {
				pos++;
				continue;
			}
			for (int p = 5 - 1; p > pos; p--) {
				highscoreScores[p] = highscoreScores[p - 1];
			}
			highscoreScores[pos] = (int) score;
			insertRank = pos;
			break;
		}

		// A placing score opens entry on the avatar picker; otherwise the game-over screen opens
		// with upload focused and the reason kept for the banner.
		if (insertRank < 5) {
			menuIndex = 0;
			this.mode = MODE_HIGHSCORE_ENTRY;
		} else {
			menuIndex = 4;
			this.mode = MODE_GAME_OVER;
			gameOverReason = message;
		}
	}

	/**
	 * For a positive score, builds an LCDUI form pre-filled with the stored phone number and shows
	 * it in place of the canvas; commandAction handles its buttons. The title is switched to an
	 * uploading notice meanwhile. A zero score skips the form and saves straight away.
	 */
	private void showHighscoreForm() {
		if (score > 0) {
			Form form = new Form("highscore");

			String phoneNumber = "";

			// read the saved phone number
			byte[] saveFormat = {
				6
			};
			String saveFile = "MobileNo";
			Image spacer = null;

			MainApp.instance.initRecordStore(saveFile, saveFormat, 1);

			byte[][] recordList = MainApp.instance.readRecords(saveFile, 0, 1);

			if (recordList.length > 0) {
				byte[] data = recordList[0];
				Vector parsed = MainApp.instance.decodeRecord(data, saveFormat);
				if (parsed.size() > 0) {
					phoneNumber = (String) (parsed.elementAt(0));
				}
			}

			try {
				spacer = Image.createImage("/spacer.png");
			} catch (Exception e) {
			}
			// Falls back to a placeholder number when none has been stored.
			if (phoneNumber.length() == 0) {
				phoneNumber = "1234";
			}

			form.append(new ImageItem(null, highscoreImage, ImageItem.LAYOUT_CENTER
					| ImageItem.LAYOUT_NEWLINE_AFTER, null));
			form.append(new ImageItem(null, spacer, ImageItem.LAYOUT_CENTER
					| ImageItem.LAYOUT_NEWLINE_AFTER, null));
			form.append(new ImageItem(null, Painter.textImage("Your score is "), ImageItem.LAYOUT_LEFT
					| ImageItem.LAYOUT_NEWLINE_AFTER, null));
			form.append("" + score);
			form.append(new ImageItem(null, spacer, ImageItem.LAYOUT_CENTER
					| ImageItem.LAYOUT_NEWLINE_AFTER, null));
			form.append(new ImageItem(null, Painter.textImage("Level "), ImageItem.LAYOUT_LEFT, null));
			form.append("" + (level + 1));
			form.append(new ImageItem(null, spacer, ImageItem.LAYOUT_CENTER
					| ImageItem.LAYOUT_NEWLINE_AFTER, null));
			form.append(new ImageItem(null, Painter.textImage("Enter Phone No"),
					ImageItem.LAYOUT_NEWLINE_AFTER, null));

			// Phone-number constraint, up to 15 characters.
			phoneField = new TextField("", phoneNumber, 15, TextField.PHONENUMBER);
			form.append(phoneField);

			uploading = true;
			this.state = STATE_TITLE;
			this.mode = MODE_NONE;

			form.addCommand(new Command("Upload", Command.OK, 1));
			form.addCommand(new Command("Back", Command.OK, 1));
			form.setCommandListener(this);
			MainApp.showScreen(form);
		} else {
			saveScoreAndExit();
		}
	}

	/**
	 * Both buttons bring the canvas back; Back cancels the uploading notice, Upload sends the
	 * score, and either way the entry is saved and the menu returns.
	 */
	public void commandAction(Command command, Displayable displayable) {
		MainApp.showScreen(MainApp.instance.canvas);
		if (command.getCommandType() == Command.OK && command.getLabel().equals("Back")) {
			uploading = false;
		}
		if (command.getCommandType() == Command.OK && command.getLabel().equals("Upload")) {
			uploadScore();
		}

		saveScoreAndExit();
	}

	private void uploadScore() {
		char[] initials = new char[3];
		// 97 is the character a, so index 0 becomes a and 25 becomes z.
		initials[0] = (char) (97 + firstInitial);
		initials[1] = (char) (97 + secondInitial);
		initials[2] = (char) (97 + thirdInitial);

		ScoreUploader uploadProvider = new ScoreUploader(
				getGameCode(),
				phoneField.getString(),
				avatarIndex,
				new String(initials), score);
		// The upload runs on its own thread so the game's frame loop keeps going.
		Thread runner = new Thread(uploadProvider);
		runner.start();

		// remember the phone number
		byte[] saveFormat = {
			6
		};
		String saveFile = "MobileNo";
		MainApp.instance.initRecordStore(saveFile, saveFormat, 1);
		Vector saveData = new Vector();
		saveData.addElement(phoneField.getString());
		// Stores the entered number so the next form is pre-filled with it.
		MainApp.instance.writeRecord(saveFile, 0, saveData, saveFormat);

	}

	/**
	 * Persists a placing score and returns to the title menu; insertRank 5 skips the write.
	 */
	private void saveScoreAndExit() {
		canvas.resetKeys();
		byte[] saveFormat = {
				3, 6, 3
		};

		String saveFile = "ScoreData";
		MainApp.instance.initRecordStore(saveFile, saveFormat, 5);

		if (insertRank >= 0 && insertRank < 5) {
			Vector data = new Vector();

			byte[][] recordList = MainApp.instance.readRecords(saveFile, 0, 5);

			// move all records below the new entry down by one
			for (int r = 5 - 2; r >= insertRank; r--) {
				byte[] saveData = recordList[r];
				Vector parsed = MainApp.instance.decodeRecord(saveData, saveFormat);
				if (parsed.size() > 0) {
					MainApp.instance.writeRecord(saveFile, r + 1, parsed, saveFormat);
				}
			}

			data.addElement(new Integer(avatarIndex));

			char[] initials = new char[3];
			initials[0] = (char) (97 + firstInitial);
			initials[1] = (char) (97 + secondInitial);
			initials[2] = (char) (97 + thirdInitial);

			data.addElement(new String(initials));

			// The score written is the one finishGame placed at this rank.
			data.addElement(new Integer(highscoreScores[insertRank]));
			MainApp.instance.writeRecord(saveFile, insertRank, data, saveFormat);
		}

		uploading = false;
		needRedraw = true;
		savedState = STATE_TITLE;
		this.state = STATE_TITLE;
		this.mode = MODE_NONE;

		updateMenuStates();

		MainApp.instance.menuScreen.active = true;
		MainApp.instance.menuScreen.visible = true;
		MainApp.instance.currentScreen = MainApp.instance.menuScreen;
	}

	/**
	 * Reads the saved level into unlockedLevel; with no record, or an empty one, the current value
	 * is kept.
	 */
	public void loadLevelData() {
		byte[] saveFormat = {
			5
		};
		String saveFile = "LevelData";

		MainApp.instance.initRecordStore(saveFile, saveFormat, 1);

		byte[][] recordList = MainApp.instance.readRecords(saveFile, 0, 1);

		if (recordList.length > 0) {
			byte[] data = recordList[0];
			Vector parsed = MainApp.instance.decodeRecord(data, saveFormat);
			if (parsed.size() > 0) {
				unlockedLevel = ((Short) (parsed.elementAt(0))).shortValue();
			}
		}
	}

	/**
	 * Loads the highscores from RMS.
	 */
	public String loadHighscores() {
		byte[] saveFormat = {
				3, 6, 3
		};
		String saveFile = "ScoreData";

		MainApp.instance.initRecordStore(saveFile, saveFormat, 5);

		byte[][] recordList = MainApp.instance.readRecords(saveFile, 0, 5);

		for (int r = 0; r < 5; r++) {
			byte[] data = recordList[r];

			Vector parsed = MainApp.instance.decodeRecord(data, saveFormat);
			if (parsed.size() > 0) {
				highscoreAvatars[r] = ((Integer) (parsed.elementAt(0))).intValue();
				// An empty stored name shows as "aaa", matching initials that were never changed.
				highscoreNames[r] = ((String) (parsed.elementAt(1))).length() == 0 ? "aaa"
						: (String) (parsed.elementAt(1));
				highscoreScores[r] = ((Integer) (parsed.elementAt(2))).intValue();
			}
		}

		return "";
	}

	/**
	 * A colour clear scores count * 5 * (level + 1). A run scores by its total arm length: 2 gives
	 * 30, 3 gives 50, 4 gives 75 and anything else 120, times level + 1. For example, an arm total
	 * of 3 at level 2 gives 150 points. Every score also adds that many time units, capped at 100.
	 */
	private int addScore(int combo, boolean bonus) {
		int points = 0;

		if (bonus) {
			points = combo * 5 * (level + 1);
		} else {
			switch (combo) {
			case 2:
				points = 30;
				break;
			case 3:
				points = 50;
				break;
			case 4:
				points = 75;
				break;
			default:
				points = 120;
			}
			points *= level + 1;
		}
		score += points;

		// add time:
		timeLeft += combo;

		if (timeLeft > 100) {
			timeLeft = 100;
		}
		return points;
	}

	/**
	 * Direction 0 pairs the cell with the next column and 1 with the next row; handleKey always
	 * passes the left or upper cell. The swap is recorded in lastMove and then classified. Exactly
	 * one special tile means a colour clear. Otherwise, if neither cell now forms a run, the swap
	 * is invalid and will be undone.
	 */
	private void swapTiles(int col, int row, int direction) {
		int nextCol = col;
		int nextRow = row;
		switch (direction) {
		case 0:
			nextCol = col + 1;
			break;
		case 1:
			nextRow = row + 1;
			break;
		}

		swapCells(col, row, nextCol, nextRow, true);
		lastStep = 1;
		lastMove[0] = col;
		lastMove[1] = row;
		lastMove[2] = nextCol;
		lastMove[3] = nextRow;
		lastMove[4] = direction;

		// Colours are already exchanged, but this test does not depend on which cell holds the
		// special tile.
		if ((slots[col][row].color == 0 && slots[nextCol][nextRow].color != 0)
				|| (slots[col][row].color != 0 && slots[nextCol][nextRow].color == 0)) {
			pendingAction = ACT_CLEAR_COLOR;
		} else {
			leftRun = checkRun(col, row);
			rightRun = checkRun(nextCol, nextRow);
			if (leftRun[0] == 0 && rightRun[0] == 0) {
				pendingAction = ACT_INVALID;
			} else {
				pendingAction = ACT_CLEAR_PATTERN;
			}
		}
	}

	/**
	 * With animate the two cells also exchange pixel positions and are flagged as moving (step 0).
	 * The tick loop then animates each tile from its old spot to its new grid cell. Without
	 * animate only the colours change, which lets hasPossibleMove probe and undo swaps invisibly.
	 */
	private void swapCells(int col, int row, int col2, int row2, boolean animate) {
		int temp = slots[col][row].color;
		// The first cell's rest position, not its current pixel position, becomes the second
		// cell's animation start.
		int x = slots[col][row].gridX * tileSize;
		int y = slots[col][row].gridY * tileSize;

		slots[col][row].color = slots[col2][row2].color;
		if (animate) {
			slots[col][row].x = slots[col2][row2].x;
			slots[col][row].y = slots[col2][row2].y;
			slots[col][row].frame = 1;
			slots[col][row].step = 0;
		}

		slots[col2][row2].color = temp;
		if (animate) {
			slots[col2][row2].x = x;
			slots[col2][row2].y = y;
			slots[col2][row2].frame = 1;
			slots[col2][row2].step = 0;
			phase = PHASE_ANIMATING;
		}
	}

	/**
	 * Runs one step of the move pipeline per call. The flow is: clear the pattern or colour group,
	 * then fill, then collapse. Collapse repeats fill while chain matches keep appearing, then
	 * checks that a move is still possible. lastStep records the step just taken. update lets the
	 * clear and collapse steps proceed without waiting for another animation.
	 */
	private void processMove() {
		switch (pendingAction) {
		case ACT_INVALID:
			// Swaps back with animation, then ends the move.
			swapCells(lastMove[2], lastMove[3], lastMove[0], lastMove[1], true);

			lastStep = ACT_INVALID;
			pendingAction = ACT_NONE;
			break;
		case ACT_CLEAR_PATTERN:
			if (leftRun[0] != 0) {
				markCleared(lastMove[0], lastMove[1], leftRun);
				// The run's value is the sum of its four arm lengths, and the label appears on the
				// swapped cell.
				int a = addScore(leftRun[1] + leftRun[2] + leftRun[3] + leftRun[4], false);
				clearedRuns.addElement(new int[] {
						lastMove[0], lastMove[1], a, 0
				});
			}

			if (rightRun[0] != 0) {
				markCleared(lastMove[2], lastMove[3], rightRun);
				int a = addScore(rightRun[1] + rightRun[2] + rightRun[3] + rightRun[4], false);
				clearedRuns.addElement(new int[] {
						lastMove[2], lastMove[3], a, 0
				});
			}

			lastStep = ACT_CLEAR_PATTERN;
			pendingAction = ACT_FILL;
			break;
		case ACT_FILL:
			dropTiles();
			phase = PHASE_ANIMATING;

			lastStep = ACT_FILL;
			pendingAction = ACT_COLLAPSE;
			break;
		case ACT_COLLAPSE:
			// Any chain match sends the pipeline back to fill; a clean board moves on to the move
			// check.
			boolean noMorePatterns = clearAllMatches();
			if (noMorePatterns) {
				pendingAction = ACT_CHECK_READY;
			} else {
				pendingAction = ACT_FILL;
			}
			lastStep = ACT_COLLAPSE;
			break;
		case ACT_CHECK_READY:
			boolean isPossible = hasPossibleMove();
			// With no legal move left the empty-board message is shown and a fresh board drops in.
			if (!isPossible) {
				beginTransition(TRANSITION_EMPTY_BOARD);
				Random rnd = new Random();
				phase = PHASE_ANIMATING;
				fillBoard(rnd);
			}
			lastStep = ACT_CHECK_READY;
			pendingAction = ACT_NONE;
			break;
		case ACT_CLEAR_COLOR:
			clearColorGroup();
			// Recorded as a pattern clear so update continues to the fill step without waiting for
			// an animation.
			lastStep = ACT_CLEAR_PATTERN;
			pendingAction = ACT_FILL;
			break;
		}
	}

	/**
	 * Clears every match on the board; returns true when none was found.
	 */
	private boolean clearAllMatches() {
		int count = 0;
		for (int r = 0; r < slots.length; r++) {
			for (int c = 0; c < slots[0].length; c++) {
				// Cells already marked cleared are skipped, so a run found from one cell is not
				// found again from its other members later in the scan.
				if (slots[r][c].step != 2) {
					int[] runData = checkRun(r, c);
					if (runData[0] == 1) {
						count++;
						markCleared(r, c, runData);
						int pts = addScore(runData[1] + runData[2] + runData[3] + runData[4], false);
						clearedRuns.addElement(new int[] {
								r, c, pts, 0
						});
					}
				}
			}
		}
		return count <= 0;
	}

	/**
	 * Tries every swap with the next column and the next row without animation, checks both cells
	 * for a run and swaps back; it stops at the first hit. The second-index bound uses
	 * slots.length, which works because the board is square.
	 */
	private boolean hasPossibleMove() {
		boolean canMove = false;
		for (int i = 0; i < slots.length && !canMove; i++) {
			for (int j = 0; j < slots[0].length && !canMove; j++) {
				if (i < slots.length - 1) {
					swapCells(i, j, i + 1, j, false);
					if (checkRun(i, j)[0] == 1) {
						canMove = true;
					}
					if (checkRun(i + 1, j)[0] == 1) {
						canMove = true;
					}
					swapCells(i + 1, j, i, j, false);
				}
				if (j < slots.length - 1) {
					swapCells(i, j, i, j + 1, false);
					if (checkRun(i, j)[0] == 1) {
						canMove = true;
					}
					if (checkRun(i, j + 1)[0] == 1) {
						canMove = true;
					}
					swapCells(i, j + 1, i, j, false);
				}
			}
		}
		return canMove;
	}

	/**
	 * Walks four arms outward from the cell in DIRECTIONS order, one step per round each. An arm
	 * stops at the edge or at the first colour change, so every counted cell has the start colour.
	 * result[0] is 1 when 1 + vertical arms or 1 + horizontal arms reaches 3, and result[1..4] are
	 * the arm lengths. For example, the middle of three equal tiles in a row gives counts {0, 0,
	 * 1, 1} and a match.
	 */
	private int[] checkRun(int col, int row) {
		int[] result = new int[5];
		boolean finished = false;
		int[] counts = new int[4];
		int[][] data = new int[4][2];
		for (int i = 0; i < 4; i++) {
			data[i][0] = col;
			data[i][1] = row;
		}
		boolean[] bDone = new boolean[4];
		int startColor = slots[col][row].color;
		int previousColor = -1;

		while (!finished) {
			for (int i = 0; i < 4; i++) {

				if (!bDone[i]) {
					previousColor = slots[data[i][0]][data[i][1]].color;
					data[i][0] += DIRECTIONS[i][0];
					data[i][1] += DIRECTIONS[i][1];
					if (data[i][0] >= 0 && data[i][0] < 6 && data[i][1] >= 0
							&& data[i][1] < 6) {
						if (slots[data[i][0]][data[i][1]].color != previousColor) {
							bDone[i] = true;
						} else {
							if (slots[data[i][0]][data[i][1]].color == startColor) {
								counts[i]++;
							}
						}
					} else {
						bDone[i] = true;
					}

					// The scan ends once all four arms have stopped.
					if (bDone[0] && bDone[1] && bDone[2] && bDone[3]) {
						finished = true;
					}
				}
			}
		}

		if (1 + counts[0] + counts[1] >= 3 || 1 + counts[2] + counts[3] >= 3) {
			result[0] = 1;
		}
		System.arraycopy(counts, 0, result, 1, counts.length);

		return result;
	}

	/**
	 * Marks the cell cleared, then marks each arm whose axis total reaches 2, counting cleared
	 * tiles per colour. For example, an L shape with vertical arms 2 and 0 and horizontal arms 1
	 * and 0 clears only the vertical cells.
	 */
	private void markCleared(int col, int row, int[] results) {
		slots[col][row].step = 2;
		slots[col][row].frame = 0;

		if (slots[col][row].color != 0) {
			clearedCounts[slots[col][row].color - 1]++;
		}

		int totalMatch = 0;

		for (int i = 1; i < results.length; i++) {
			totalMatch = 0;
			// results 1 and 2, and 3 and 4, are opposite directions
			switch (i) {
			case 1:
			case 3:
				totalMatch = results[i] + results[i + 1];
				break;
			case 2:
			case 4:
				totalMatch = results[i - 1] + results[i];
				break;
			}

			if (totalMatch >= 2) {
				int distance = results[i];
				while (distance != 0) {
					int nextCol = col + DIRECTIONS[i - 1][0] * distance;
					int nextRow = row + DIRECTIONS[i - 1][1] * distance;
					slots[nextCol][nextRow].step = 2;
					slots[nextCol][nextRow].frame = 0;
					distance--;
					if (slots[col][row].color != 0) {
						clearedCounts[slots[nextCol][nextRow].color - 1]++;
					}
				}
			}
		}
	}

	/**
	 * One swapped cell is the special tile. It is marked cleared with frame 3, every tile of the
	 * other cell's colour is cleared with frame 2, and the count feeds addScore as a bonus. For
	 * example, 7 tiles at level 1 give 7 * 5 * 2 = 70 points and 7 time units.
	 */
	private void clearColorGroup() {
		phase = PHASE_ANIMATING;

		int originalColor = slots[lastMove[0]][lastMove[1]].color;
		int targetColor = 0;

		if (slots[lastMove[2]][lastMove[3]].color == 0) {
			slots[lastMove[2]][lastMove[3]].step = 2;
			slots[lastMove[2]][lastMove[3]].frame = 3;
			targetColor = slots[lastMove[0]][lastMove[1]].color;
		} else {
			slots[lastMove[0]][lastMove[1]].step = 2;
			slots[lastMove[0]][lastMove[1]].frame = 3;
			targetColor = slots[lastMove[2]][lastMove[3]].color;
		}

		int foundCount = 0;
		for (int r = 0; r < slots.length; r++) {
			for (int c = 0; c < slots[0].length; c++) {
				if (slots[r][c].color == targetColor) {
					foundCount++;
					slots[r][c].step = 2;
					slots[r][c].frame = 2;
					if (slots[r][c].color != 0) {
						clearedCounts[slots[r][c].color - 1]++;
					}
				}
			}
		}

		// add score for the removed items
		addScore(foundCount, true);
	}

	/**
	 * Moves the remaining tiles down into cleared slots and refills the
	 * column with new tiles from above.
	 */
	private void dropTiles() {
		Random rnd = new Random();

		int targetCol = 0;
		int color = 0;
		int oldColor = 0;

		int dropCount = 0;
		int availablePos;

		int maxCol = slots[0].length - 1;

		for (int r = 0; r < slots.length; r++) {
			Cell[] currentCol = new Cell[slots[0].length];
			dropCount = 0;
			// Scans one column from the bottom and continues above the board as many rows as new
			// tiles were made. For example, with rows 4 and 5 cleared: rows 3 to 0 each fall two
			// slots, then the two new tiles at virtual rows -1 and -2 fill rows 1 and 0.
			for (int c = maxCol; c >= -dropCount; c--) {
				if (c >= 0 && slots[r][c].step == 2) {
					// New tiles are never special: a 0 is bumped to 1.
					color = Math.abs(rnd.nextInt()) % colorCount;
					if (color == 0) {
						color++;
					}
					// New tiles wait in a virtual column above the board, with row -(n + 1) giving
					// their starting height.
					currentCol[dropCount] = new Cell(color, r, -(dropCount + 1), 0);
					currentCol[dropCount].x = currentCol[dropCount].gridX * tileSize;
					currentCol[dropCount].y = currentCol[dropCount].gridY * tileSize;
					dropCount++;

				} else {
					// find the last cleared slot below this one
					availablePos = c + 1;
					boolean bFound = false;
					do {
						if ((availablePos <= maxCol && availablePos >= 0)
								&& slots[r][availablePos].step == 2) {
							availablePos++;
						} else if ((availablePos < 0) && (currentCol[-availablePos - 1].step == 2)) {
							availablePos++;
						} else {
							bFound = true;
							availablePos--;
						}
					} while (!bFound);

					if (c >= 0) {
						if (availablePos > 0 && c != availablePos) {
							// The surviving tile animates down into the cleared slot, and its old
							// slot becomes cleared at its rest position so tiles above can fall
							// into it.
							swapCells(r, c, r, availablePos, true);

							// force update to keep grid model and animation
							// model in sync
							slots[r][c].step = 2;
							slots[r][c].x = r * tileSize;
							slots[r][c].y = c * tileSize;
						}
					} else {
						if (availablePos >= 0 && c != availablePos) {
							oldColor = slots[r][availablePos].color;

							targetCol = -c - 1;

							// swap cells
							slots[r][availablePos].x = currentCol[targetCol].x;
							slots[r][availablePos].y = currentCol[targetCol].y;
							slots[r][availablePos].color = currentCol[targetCol].color;
							slots[r][availablePos].frame = 0;
							slots[r][availablePos].step = 0;

							// update pseudo model so that when next tile is
							// indexed, positions have already been changed
							currentCol[targetCol].x = r * tileSize;
							currentCol[targetCol].y = targetCol * tileSize;
							currentCol[targetCol].color = oldColor;
							currentCol[targetCol].frame = 0;
							currentCol[targetCol].step = 2;

							phase = PHASE_ANIMATING;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws a checkerboard pattern in the given location.
	 */
	private void fillCheckerboard(Graphics g, int destX, int destY, int width,
			int height, int color1, int color2) {
		int xPos = destX;
		int yPos = destY;
		int currentColor = 0;

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (currentColor == 0) {
					g.setColor(color1);
				} else {
					g.setColor(color2);
				}
				g.fillRect(xPos, yPos, tileSize, tileSize);
				xPos += tileSize;
				currentColor = (currentColor == 1 ? 0 : 1);
			}
			// With an even width the colour is back at its start after each row, so this flip
			// offsets the next row; with width 6, row 0 starts with color1 and row 1 with color2.
			currentColor = (currentColor == 1 ? 0 : 1);
			yPos += tileSize;
			xPos = destX;
		}
	}

	/**
	 * Draws each decimal digit as an 8 by 8 sprite, with anim choosing the column and the digit
	 * the row; centering shifts left by half the total width, so "1250" starts 16 px left of xPos.
	 */
	private void drawNumber(Graphics g, int xPos, int yPos, long value, int anim,
			boolean centered) {
		String str = String.valueOf(value);
		int strLength = str.length();
		int offsetX = xPos;
		int width = 8;
		int height = 8;
		if (centered) {
			offsetX = xPos - (strLength * width) / 2;
		}
		int offsetY = yPos;
		for (int i = 0; i < strLength; i++) {
			int val = Integer.parseInt(String.valueOf(str.charAt(i)));
			Painter.drawSprite(g, numberImage, offsetX, offsetY, anim, val, width, height);
			offsetX += width;
		}
	}

	/**
	 * Begins a transition.
	 */
	private void beginTransition(int id) {
		transitionType = id;
		this.state = STATE_TRANSITION;
		stateStartTime = System.currentTimeMillis();
	}

	/**
	 * Handles a key press.
	 */
	private void handleKey(int key) {
		lastKeyCode = 0;
		pendingKeyCode = 0;

		// any direction or fire key held
		boolean usingFire = ((canvas.getHeldActions() & 0x166) != 0);

		int keyStates = canvas.getHeldActions();

		if (this.mode == MODE_INPUT && state == STATE_PLAYING) {
			// 53 is the 5 key. The first press anchors the current cell. The second press swaps
			// only when the cursor is one step from the anchor, and either way it drops the
			// selection. For example, anchor (2,3) with the cursor at (1,3) calls swapTiles(1, 3,
			// 0).
			if ((usingFire && (keyStates & GameCanvas.FIRE_PRESSED) != 0) || key == 53) {
				if (!cursor.selected) {
					cursor.anchorCol = cursor.col;
					cursor.anchorRow = cursor.row;
					cursor.selected = true;
				} else {
					int deltaCol = Math.abs(cursor.col - cursor.anchorCol);
					int deltaRow = Math.abs(cursor.row - cursor.anchorRow);
					if ((deltaCol == 0 && deltaRow == 1) || (deltaCol == 1 && deltaRow == 0)) {
						if (cursor.col == cursor.anchorCol + 1) {
							swapTiles(cursor.anchorCol, cursor.anchorRow, 0);
						} else if (cursor.col == cursor.anchorCol - 1) {
							swapTiles(cursor.col, cursor.row, 0);
						} else if (cursor.row == cursor.anchorRow + 1) {
							swapTiles(cursor.anchorCol, cursor.anchorRow, 1);
						} else if (cursor.row == cursor.anchorRow - 1) {
							swapTiles(cursor.col, cursor.row, 1);
						}
					}
					cursor.selected = false;
				}
			}

			// The 0 key pauses.
			if (key == 48) {
				pause();
			}

			// The 4, 6, 2 and 8 keys, or held directions, move the cursor one cell; it is then
			// clamped to the board.
			if ((usingFire && (keyStates & GameCanvas.LEFT_PRESSED) != 0) || key == 52) {
				cursor.col--;
			} else if ((usingFire && (keyStates & GameCanvas.RIGHT_PRESSED) != 0) || key == 54) {
				cursor.col++;
			} else if ((usingFire && (keyStates & GameCanvas.UP_PRESSED) != 0) || key == 50) {
				cursor.row--;
			} else if ((usingFire && (keyStates & GameCanvas.DOWN_PRESSED) != 0) || key == 56) {
				cursor.row++;
			}

			int maxCol = slots.length - 1;
			int maxRow = slots[0].length - 1;
			if (cursor.col > maxCol) {
				cursor.col = maxCol;
			} else if (cursor.col < 0) {
				cursor.col = 0;
			}

			if (cursor.row > maxRow) {
				cursor.row = maxRow;
			} else if (cursor.row < 0) {
				cursor.row = 0;
			}
		} else if (this.mode == MODE_HIGHSCORE_ENTRY) {
			if ((usingFire && (keyStates & GameCanvas.FIRE_PRESSED) != 0) || key == 53) {
				if (menuIndex == 5) {
					saveScoreAndExit();
				} else if (menuIndex == 4) {
					// phone entry form here
					showHighscoreForm();
				}
			} else if ((usingFire && (keyStates & GameCanvas.UP_PRESSED) != 0) || key == 50) {
				// Up steps the focused value back with wrap-around: the avatar from 0 to 8, a
				// letter from a to z; down steps it forward the same way.
				switch (menuIndex) {
				case 0:
					avatarIndex--;
					if (avatarIndex < 0) {
						avatarIndex = tileImages.length - 1;
					}
					break;
				case 1:
					firstInitial--;
					if (firstInitial < 0) {
						firstInitial = 26 - 1;
					}
					break;
				case 2:
					secondInitial--;
					if (secondInitial < 0) {
						secondInitial = 26 - 1;
					}
					break;
				case 3:
					thirdInitial--;
					if (thirdInitial < 0) {
						thirdInitial = 26 - 1;
					}
					break;
				}
			} else if ((usingFire && (keyStates & GameCanvas.DOWN_PRESSED) != 0) || key == 56) {
				switch (menuIndex) {
				case 0:
					avatarIndex++;
					if (avatarIndex > tileImages.length - 1) {
						avatarIndex = 0;
					}
					break;
				case 1:
					firstInitial++;
					if (firstInitial > 26 - 1) {
						firstInitial = 0;
					}
					break;
				case 2:
					secondInitial++;
					if (secondInitial > 26 - 1) {
						secondInitial = 0;
					}
					break;
				case 3:
					thirdInitial++;
					if (thirdInitial > 26 - 1) {
						thirdInitial = 0;
					}
					break;
				}
			} else if ((usingFire && (keyStates & GameCanvas.LEFT_PRESSED) != 0) || key == 52) {
				// Left and right move focus through the six items, wrapping between 0 and 5.
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 5;
				}
			} else if ((usingFire && (keyStates & GameCanvas.RIGHT_PRESSED) != 0) || key == 54) {
				menuIndex++;
				if (menuIndex > 5) {
					menuIndex = 0;
				}
			}
		} else if (mode == MODE_GAME_OVER) {
			if ((usingFire && (keyStates & GameCanvas.FIRE_PRESSED) != 0) || key == 53) {
				if (menuIndex == 5) {
					saveScoreAndExit();
				} else if (menuIndex == 4) {
					menuIndex = 0;
					this.mode = MODE_HIGHSCORE_ENTRY;
				}
			}
			if ((usingFire && (keyStates & GameCanvas.LEFT_PRESSED) != 0) || key == 52) {
				if (menuIndex == 5) {
					menuIndex = 4;
				}
			} else if (((usingFire && (keyStates & GameCanvas.RIGHT_PRESSED) != 0) || key == 54) && menuIndex == 4) {
				menuIndex = 5;
			}
		} else if (this.mode == MODE_HIGHSCORES) {
			if ((usingFire && (keyStates & GameCanvas.FIRE_PRESSED) != 0) || key == 53) {
				// Restores what the high-score view interrupted; from the title it always returns
				// to the menu, otherwise to previousScreen when one is set.
				this.mode = savedMode;
				this.state = savedState;

				if (previousScreen != null && this.state != STATE_TITLE) {
					MainApp.instance.currentScreen = previousScreen;
					previousScreen.visible = true;
					previousScreen.active = true;
				} else {
					MainApp.instance.currentScreen = MainApp.instance.menuScreen;
					MainApp.instance.menuScreen.visible = true;
					MainApp.instance.menuScreen.active = true;
				}
			}
		} else {
			// Any key during the splash skips straight to the menu.
			if (splashActive) {
				splashActive = false;
				showDialog(false);
				MainApp.instance.currentScreen = MainApp.instance.menuScreen;
				MainApp.instance.menuScreen.visible = true;
				MainApp.instance.menuScreen.active = true;
			}
		}
	}

	/**
	 * Only releasing the key that is currently held clears it, so releasing an older key does not
	 * cancel a newer one.
	 */
	public void keyReleased(int key) {
		if (key == lastKeyCode) {
			lastKeyCode = 0;
		}
	}

	public void keyPressed(int key) {
		lastKeyCode = key;
		pendingKeyCode = lastKeyCode;
	}

	public void initGame() {
	}

	private void showDialog(boolean active) {
		// Centres a 90 px square menu: ((176 - 90) / 2, (208 - 90) / 2) = (43, 59).
		MainApp.instance.menuScreen.setLayout((screenWidth - 90) / 2,
				(screenHeight - 90) / 2, 90, 90, active);
	}

	/**
	 * Fills the board with random tiles, avoiding equal neighbours, and places
	 * one special tile.
	 */
	private void fillBoard(Random rnd) {
		int above = -1;
		int maxRow = slots[0].length - 1;
		for (int c = 0; c < slots.length; c++) {
			int previous = -1;
			for (int r = 0; r < slots[0].length; r++) {
				if (c != 0) {
					above = slots[c - 1][r].color;
				}
				int color;
				do {
					color = Math.abs(rnd.nextInt()) % colorCount;
				} while (color == previous || color == above || color == 0);
				previous = color;
				slots[c][r] = new Cell(color, c, r, 0);
				slots[c][r].x = slots[c][r].gridX * tileSize;
				// Each tile starts maxRow cells (120 px) above its rest position, so the whole
				// board drops in.
				slots[c][r].y = (slots[c][r].gridY - maxRow) * tileSize;
			}
		}
		int specialCol = Math.abs(rnd.nextInt()) % slots.length;
		int specialRow = Math.abs(rnd.nextInt()) % slots[0].length;
		// Exactly one special tile is placed, overwriting a normal colour.
		slots[specialCol][specialRow].color = 0;
	}
}
