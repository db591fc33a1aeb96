/*
 * Runs a match-three gem game on a full-screen MIDP canvas, along with its splash, language, menu,
 * ranking, help and name-entry screens. The constructor starts a thread that requests a repaint
 * about every 100 ms. paint dispatches on screenState to a draw method that also advances timers,
 * animations and screen changes, so nearly all game logic runs inside paint calls, while
 * keyPressed dispatches on the same screenState to handlers that change it. Images live in static
 * GameData fields and are reloaded per screen by loadStateImages. Three DataStores persist the
 * chosen language, one saved game and the ranking.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the canvas itself is the body of its refresh thread; paint and keyPressed
 * are called by the platform's event thread, while run only requests repaints.
 */
public final class JewelGameCanvas extends Canvas
	implements Runnable
{

	public Thread thread;
	public Jewel midlet;
	public SoundPlayer sound = null;
	/**
	 * Index of the highlighted entry in menuItems; key handlers clamp it to 0..menuItems.length -
	 * 1 and reset it to 0 on most screen changes.
	 */
	public int menuIndex = 0;
	/**
	 * Text-table ids of the current menu's entries. It is replaced by a reference to one of the
	 * GameData menu arrays, so writes such as the sound-toggle entries change that GameData array
	 * itself.
	 */
	public int menuItems[] = new int[6];
	//variable para las estrellas que indican la posicion del cursor
	public int starFrame = 1;
	//progreso de la seleccion
	public int pickedRow = 0;
	/**
	 * Cell picked with FIRE; startSwap moves its gem to the cursor cell, and a swap without a
	 * match moves it back here.
	 */
	public int pickedCol = 0;
	//progreso del cursor
	public int cursorRow = 0;
	/**
	 * Cursor cell, kept inside the board by handleGameKey.
	 */
	public int cursorCol = 0;
	//Manejo de Separacion de Paneles
	public int slideBottomY = 166;
	/**
	 * Y of the two border strips in drawPanelSlide. Both start at 166 and move 4 px apart per step
	 * until slideTopY equals 82, so every reset must restore both to 166, keeping 166 - 82 a
	 * multiple of 4 so the == 82 test fires after 21 steps.
	 */
	public int slideTopY = 166;
	/**
	 * Start of the splash wait, or the last toggle of blinkOn on the cover and game screens; each
	 * screen measures its interval from it.
	 */
	public long lastFrameTime = 0L;
	/**
	 * Flips every 300 ms; the cover prompt and the board cursor are drawn only while it is true.
	 */
	public boolean blinkOn = true;
	/**
	 * Base name of the text resource, used as "/" + language + ".txt". It is also stored as the
	 * only langStore entry and compared with "unicode_ru" and "unicode_en" to choose images and
	 * texts.
	 */
	public String language = "unicode_es";
	/**
	 * Shared by every text load: loadAlphabet, loadLanguageText and loadFallbackText each load
	 * into it, and get(id) supplies the texts of the current screen.
	 */
	public TextTable textTable;
	/**
	 * Holds at most one entry, the chosen language; handleLanguageKey writes it and
	 * drawSplashScreen reads it at startup.
	 */
	public DataStore langStore = null;
	/**
	 * Holds the saved game as one entry: 64 board digits, a timed-mode digit, timeLeft, a comma
	 * and the score. It is cleared when a finished game reaches the ranking.
	 */
	public DataStore dataStore = null;
	/**
	 * Ranking entries of the form name,score. There are never more than four, because a full list
	 * is rebuilt with one entry replaced instead of growing.
	 */
	public DataStore rankingStore = null;
	/**
	 * Parsed scores of the four ranking entries. drawGameScreen fills them when game over finds
	 * more than three entries, and handleNameInput reads them to pick the entry to replace.
	 */
	public int[] rankingScores = new int[4];
	/**
	 * False while drawPanelSlide plays; drawMenuScreen draws the tabs only once it is true.
	 */
	public boolean animationDone = false;
	/**
	 * Shared timestamp: drawPanelSlide steps from it, the game clock ticks from it, and the
	 * game-over panel times its 2 s and 4 s marks from it. Each use belongs to a different screen
	 * or game phase.
	 */
	public long animStartTime = 0;
	/**
	 * Tells shared screens where they lead: true when reached from the main menu, false from a
	 * game or the pause menu. For example, confirming screen 14 exits when it is true and saves
	 * the game when it is false.
	 */
	public boolean fromMenu = false;
	/**
	 * Current screen, read by both paint and keyPressed. It stays -1 until run sets 0 after
	 * creating the sound player and stores, and paint draws nothing for -1.
	 */
	public byte screenState = -1;
	/**
	 * Ranking entries as read from rankingStore, each containing a comma; drawRankingScreen reads
	 * only the first rankingStore.count of them.
	 */
	public String rankingLines[] = new String[20];
	/**
	 * Frame 1..4 of the star flash over matched cells; passing 4 ends the flash.
	 */
	public int flashFrame = 1;
	/**
	 * Column (matchXs) and row (matchYs) of each matched cell found by findMatches, matchCount
	 * entries long; a cell in both a row run and a column run is listed twice.
	 */
	public int matchXs[] = new int[36];
	public int matchYs[] = new int[36];
	/**
	 * Number of lines produced by the last wrapText call; the text draw loops and scrolling read
	 * it.
	 */
	public int lineCount = 0;
	/**
	 * First visible line of the instructions text, kept by handleResultKey between 0 and lineCount
	 * - visibleLines.
	 */
	public int scrollOffset = 0;
	public int matchCount = 0;
	/**
	 * Per column, its index and number of empty cells, written when the match flash ends.
	 */
	public int[][] columnStats = new int[8][2];
	/**
	 * True after FIRE picks a gem; the next cursor move inside the board starts a swap with it.
	 */
	public boolean selecting = false;
	/**
	 * Target cell of pieceGem during a swap, copied from the cursor by startSwap.
	 */
	public int swapCol = 0;
	public int swapRow = 0;
	/**
	 * Pixel positions of the two moving gems: pieceX/pieceY start at the swap cell and carry
	 * otherGem to the picked cell, while otherX/otherY carry pieceGem the other way.
	 */
	public int pieceX = 0;
	public int pieceY = 0;
	public int otherX = 0;
	public int otherY = 0;
	/**
	 * Gem taken from the picked cell; otherGem is the gem taken from the cursor cell. Both cells
	 * hold 0 while the gems move.
	 */
	public int pieceGem = 0;
	public int otherGem = 0;
	/**
	 * Time of the last 10 ms swap step.
	 */
	public long lastMoveTime = 0;
	/**
	 * Set when findMatches finds a run, then at each flash frame; frames advance 180 ms after it.
	 */
	public long matchTime = 0;
	public boolean lowRangeNext = false;
	/**
	 * True while animateSwap runs. Together with matchesFound and needsRefill it blocks cursor
	 * moves and picks in handleGameKey.
	 */
	public boolean swapping = false;
	public boolean matchesFound = false;
	/**
	 * False only between a pick and the end of that first swap. If the swap makes no match it
	 * turns true and the gems swap back, and a swap that ends with it true is final.
	 */
	public boolean swapRevert = true;
	/**
	 * Set after a shuffle or a completed refill; drawGameScreen runs findMatches at the next 500
	 * ms check and clears it.
	 */
	public boolean needsMatchCheck = false;
	/**
	 * True while empty cells remain after a flash; refillBoard drops gems one cell per column
	 * every 300 ms until no cell is 0.
	 */
	public boolean needsRefill = false;
	/**
	 * Start of the 500 ms wait before the pending match check; shuffles, completed refills and
	 * clock ticks restart it.
	 */
	public long lastCheckTime = 0L;
    /**
     * Set by a key handler; run exits the MIDlet at its next loop.
     */
    public boolean finished = false;
	/**
	 * True when the last match check found nothing; in untimed mode this triggers the hasMovesLeft
	 * test.
	 */
	public boolean gameOverPending = false;
    public long lastRefillTime = 0L;
	/**
	 * Milliseconds between time-bar decrements. It is 1000 at a new game, lowered by addScore as
	 * the score grows, and set to 30000 at time-up so no further tick lands during the 4 s
	 * game-over display.
	 */
	public int clockInterval = 1000;
    /**
     * Ends the game: it is set when the clock runs out in timed mode, or when hasMovesLeft finds
     * no move in untimed mode.
     */
    public boolean timeUp = false;
	// One generator for every draw: generators made in the same millisecond repeat their numbers.
	private static Random random = new Random();
	/**
	 * Indexed board[row][col]. A 0 marks an empty cell and 1..7 a gem kind, which is also its
	 * sprite frame. Each value is a single digit, which the save format relies on; shuffleBoard or
	 * a loaded save replaces this literal before play.
	 */
	public int board[][] = {
		{
			1, 1, 2, 4, 3, 4, 5, 4
		}, {
			2, 4, 2, 6, 3, 6, 6, 1
		}, {
			5, 1, 3, 6, 5, 4, 7, 6
		}, {
			6, 1, 6, 4, 3, 4, 5, 4
		}, {
			3, 5, 2, 5, 1, 1, 2, 4
		}, {
			4, 1, 3, 7, 2, 4, 3, 1
		}, {
			7, 3, 2, 6, 3, 6, 5, 4
		}, {
			7, 3, 2, 5, 3, 4, 2, 1
		}
	};

	/**
	 * Constructor de JewelGameCanvas.
	 *
	 * @param midlet
	 *            MIDlet del juego.
	 */
	public JewelGameCanvas(Jewel midlet)
	{

		// The thread starts at once, but paint draws nothing until run has moved screenState off
		// -1.
		this.midlet = midlet;
		setFullScreenMode(true);
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Ejecucion del Canvas.
	 */
	public final void run()
	{

		// The sound player and the stores are created on the refresh thread, before screenState
		// leaves -1, so no draw method reaches them earlier.
		sound = new SoundPlayer();
		sound.init((byte) 4);
		//Inicializar DataStores
		langStore = new DataStore("Idioma_Jewwel1");
		dataStore = new DataStore("Datos_Jewwel1");
		rankingStore = new DataStore("Ranking_Jewwel1");
		//Tiempos
		lastFrameTime = System.currentTimeMillis();
		//Cargar tabla de texto
		textTable = new TextTable();
		//Cargar Alfabeto
		GameData.alphabet = loadAlphabet();
		//Logo inicial
		screenState = 0;
		// textTable must exist before loadAlphabet, which loads the alphabet file through it.
		// screenState is set to 0 first so that loadStateImages loads the splash logo.
		loadStateImages();
		//Ciclo de Ejecucion
		do
		{
			// Game updates happen inside paint, so this loop only requests a repaint and checks
			// finished; every timer in the draw methods therefore advances at most once per
			// repaint.
			if (finished)
			{
				//Cerrar Juego
				midlet.exitMIDlet();
				//liberar objetos
				midlet = null;
				// Stops channel 0 after asking the MIDlet to exit and drops the references;
				// returning ends the thread.
				sound.stop((byte) 0);
				sound = null;
				thread = null;
				return;
			}
			repaint();
			try
			{
				// Because each draw call advances at most one step, the 10 ms swap step and the 30
				// ms slide step in practice move once per repaint, roughly every 100 ms plus
				// drawing time.
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
			}
		} while (true);
	}

	/**
	 * Replaces whatever plays on the channel: closes it, loads the MIDI resource, then prefetches
	 * and starts it. When sound is disabled it does nothing, so callers may call it
	 * unconditionally.
	 */
	private void playMidi(byte channel, String path)
	{

		if (GameData.soundEnabled)
		{
			sound.close(channel);
			sound.load(path, channel);
			sound.prefetch(channel);
			sound.start(channel);
		}
	}

	/**
	* Carga Imagenes a Memoria por Estado del Juego.
	*/
	private void loadStateImages()
	{

		// Clears only the game, splash and cover images before loading; the menu images are kept.
		// The game screen therefore still uses menuBackground and girlsImage from an earlier menu
		// state.
		releaseImages();
		try
		{
			//Cargar Imagenes Generales
			GameData.buttonFont = Image.createImage("/font_is2_btn.png");
			GameData.blackFont = Image.createImage("/font_is2_negra.png");
			// States 8 to 15 have no case here, so they load only the two fonts and draw with the
			// images already held.
			switch (screenState)
			{
				case 0: //Logo inicial
					GameData.logoImage = Image.createImage("/kitmaker.png");
					break;
				case 1: //Logo Idioma
					GameData.coverImage = Image.createImage("/cover_ru.png");
					break;
				// Same set as the menu states, except that the back icon is the NO icon instead of
				// UNDO.
				case 16: //Pregunta de sonido
					GameData.menuBackground = Image.createImage("/menu_bg.png");
					GameData.okIcon = Image.createImage("/Icon_OK.png");
					GameData.backIcon = Image.createImage("/Icon_NO.png");
					if (this.language.equals("unicode_ru"))
						GameData.titleImage = Image.createImage("/title_ru.png");
					else
						GameData.titleImage = Image.createImage("/title.png");
					GameData.separatorImage = Image.createImage("/separador.png");
					GameData.graphicsImage = Image.createImage("/graficos1.png");
					GameData.girlsImage = Image.createImage("/chicas.png");
					break;
				case 2: //Selector de Idioma y Menus
				case 3:
				case 5:
				case 6:
				case 7:
					GameData.menuBackground = Image.createImage("/menu_bg.png");
					GameData.okIcon = Image.createImage("/Icon_OK.png");
					GameData.backIcon = Image.createImage("/Icon_UNDO.png");
					if (this.language.equals("unicode_ru"))
						GameData.titleImage = Image.createImage("/title_ru.png");
					else
						GameData.titleImage = Image.createImage("/title.png");
					GameData.separatorImage = Image.createImage("/separador.png");
					GameData.graphicsImage = Image.createImage("/graficos1.png");
					GameData.girlsImage = Image.createImage("/chicas.png");
					break;
				case 4: //INICIO JUEGO
					// Stops the menu music and starts the game tune; playMidi starts it only when
					// sound is enabled.
					sound.stop((byte) 0);
					playMidi((byte) 0, "/ACIERTO.mid");
					GameData.separatorImage = Image.createImage("/separador.png");
					GameData.graphicsImage = Image.createImage("/graficos1.png");
					GameData.tilesImage = Image.createImage("/Tiles_gamefield.png");
					// Each sprite sheet wraps the image loaded just before it.
					GameData.tileSprites = new SpriteSheet(GameData.tilesImage);
					GameData.gemsImage = Image.createImage("/gemas.png");
					GameData.gemSprites = new SpriteSheet(GameData.gemsImage);
					GameData.cursorImage = Image.createImage("/Star_cursor.png");
					GameData.shuffleIcon = Image.createImage("/Icon_SHUFFLE.png");
					GameData.selectorImage = Image.createImage("/Selector.png");
					GameData.selectorSprites = new SpriteSheet(GameData.selectorImage);
					GameData.starsImage = Image.createImage("/Stars_Animated.png");
					GameData.starSprites = new SpriteSheet(GameData.starsImage);
					GameData.timeBarImage = Image.createImage("/barra_tiempo.png");
					GameData.timeModulesImage = Image.createImage("/modulos_barra_tiempo.png");
					GameData.timeModuleSprites = new SpriteSheet(GameData.timeModulesImage);
					GameData.gameOverPanel = Image.createImage("/panel_gameover.png");
					GameData.digitsImage = Image.createImage("/digits_score.png");
					break;
			}
		} catch (Exception e)
		{
			// Any failed load ends loading for this state; images not yet reached keep their old
			// value, or stay null if releaseImages cleared them.
			System.out.println("error al cargar");
		}
	} //Fin loadStateImages()

	/**
	* Carga Textos del Juego por Idioma.
	*/
	private void loadLanguageText()
	{

		try
		{
			// Builds the resource path from language; for example, "unicode_en" gives
			// "/unicode_en.txt".
			InputStream input = getClass().getResourceAsStream((new StringBuffer()).append("/").append(language).append(".txt").toString());
			textTable.load(null, input, 3653, 80);
			input.close();
		} catch (IOException e)
		{
			// On a read error the previously loaded texts stay in textTable.
			return;
		}
	} //Fin loadLanguageText()

	/**
	* Carga Textos por Defecto (unicode_ruen.txt = Generico).
	*/
	private void loadFallbackText()
	{

		try
		{
			// Generic text used while the language selector is shown, both at first start and when
			// the language is changed from the options menu.
			InputStream input = getClass().getResourceAsStream("/unicode_ruen.txt");
			textTable.load(null, input, 1453, 56);
			input.close();
		} catch (IOException e)
		{
			return;
		}
	} //Fin loadFallbackText()

	/**
	 * Carga Alfabeto.
	 *
	 * @return Matriz de Caracteres Alfabeticos.
	 */
	private char[][] loadAlphabet()
	{

		// Ten rows of 34 characters, of which only the first 26 of each row are filled below.
		char[][] alphabet =
		{
			new char[34],
			new char[34],
			new char[34],
			new char[34],
			new char[34],
			new char[34],
			new char[34],
			new char[34],
			new char[34],
			new char[34]
		};
		byte column = 0;
		byte row = 0;
		// Entries start at table index 2; the first character of each entry fills the next slot.
		int i = 2;
		try
		{
			InputStream input = getClass().getResourceAsStream("/Alfabeto_unicode.txt");
			textTable.load(null, input, 58, 630);
			// Reads entries until get returns null, so the number of entries in the file decides
			// how much of the grid is filled.
			for (String s = textTable.get(i); s != null; s = textTable.get(i))
			{
				// Wraps after 26 entries: the 27th entry goes to row 1, column 0.
				if (column > 25)
				{
					column = 0;
					row++;
				}
				alphabet[row][column] = s.charAt(0);
				column++;
				i++;
			}
			input.close();
		} catch (IOException e)
		{
		}
		// On an IOException the partly filled grid is still returned.
		return alphabet;
	} //Fin loadAlphabet()

	/**
	 * Liberar Imagenes
	 */
	private static void releaseImages()
	{

		// Only images tied to the splash, cover and game screens are cleared; menu background,
		// icons, title, separator, graphics and girls images stay loaded.
		GameData.coverImage = null;
		GameData.logoImage = null;
		GameData.tilesImage = null;
		GameData.tileSprites = null;
		GameData.gemsImage = null;
		GameData.gemSprites = null;
		GameData.cursorImage = null;
		GameData.shuffleIcon = null;
		GameData.selectorImage = null;
		GameData.selectorSprites = null;
		GameData.starsImage = null;
		GameData.starSprites = null;
		GameData.timeBarImage = null;
		GameData.timeModulesImage = null;
		GameData.timeModuleSprites = null;
		GameData.gameOverPanel = null;
		GameData.digitsImage = null;
		// Suggests a collection so the released bitmaps can be reclaimed before the next state's
		// images load.
		System.gc();
	} //Fin releaseImages()

	/**
	* Inicia Menu de Seleccion de Idioma.
	*/
	private void drawLanguageMenu(Graphics g)
	{
		int i;
		int l;

		// Anchor 20 is Graphics.TOP | Graphics.LEFT, the anchor used by every drawImage in this
		// class.
		g.drawImage(GameData.menuBackground, 0, 0, 20);
		drawHeader(g);

		g.drawImage(GameData.okIcon, GameData.okIconX, GameData.iconsY, 20);		//Dibujar icono 'OK'

		// Channel 0 is restarted whenever its state differs from 2. With sound disabled playMidi
		// returns at once, so this check repeats every frame without effect.
		if (2 != sound.getState((byte)0))			//Si la musica no está sonando
			playMidi((byte)0, "/MENU.mid");				//Cargar música de Menu

		// The language list starts languageMenuOffset higher and steps menuSpacing - 3 apart,
		// tighter than the menuSpacing used by drawMenuScreen.
		i = GameData.menuTabY - GameData.languageMenuOffset;				//Y para el 1er menu item
		l = GameData.menuTextY - GameData.languageMenuOffset;					//Y del texto del 1er menu item

		for (int k = 0; k < menuItems.length; k++)
		{
			// The highlighted entry gets tab style 1 and the black font; the others get style 2
			// and the button font.
			if (k == menuIndex)				//Si k es igual al menuItem seleccionado
			{
				drawMenuTab(g, 1, i);			//Dibujar fondo de la pestaña
				BitmapText.drawText(g, GameData.menuTextX, l, Graphics.HCENTER, GameData.blackFont, textTable.get(menuItems[k]), GameData.fontMetrics, GameData.alphabet, 12);
			} else
			{
				drawMenuTab(g, 2, i);
				BitmapText.drawText(g, GameData.menuTextX, l, Graphics.HCENTER, GameData.buttonFont, textTable.get(menuItems[k]), GameData.fontMetrics, GameData.alphabet, 12);
			}
			i += GameData.menuSpacing - 3;
			l += GameData.menuSpacing - 3;
		}
		// Restores the full clip that drawMenuTab leaves narrowed.
		g.setClip(0, 0, getWidth(), getHeight());
	}		//Fin drawLanguageMenu()

	/**
	 * Llama al Metodo Grafico segun la Pantalla.
	 */
	public final void paint(Graphics g)
	{
		// States 3, 5, 6, 7, 11 and 13 share drawMenuScreen and differ only in menuItems; states
		// without a case, such as -1, draw nothing.
		switch (screenState)
		{
			case 0:
				drawSplashScreen(g);
				break;
			case 1:
				drawCoverScreen(g);
				break;
			case 2:
				drawLanguageMenu(g);
				break;
			case 3:
			case 5:
			case 6:
			case 7:
			case 11:
			case 13:
				drawMenuScreen(g);
				break;
			case 4:
				drawGameScreen(g);
				break;
			case 8:
				drawRankingScreen(g);
				break;
			case 9:
				drawInstructionsScreen(g);
				break;
			case 10:
				drawCreditsScreen(g);
				break;
			case 12:
				drawScoreScreen(g);
				break;
			case 14:
				drawQuestionScreen(g);
				break;
			case 15:
				drawMessageScreen(g);
				break;
			case 16:
				drawPromptScreen(g);
				break;
		}
	} //Fin paint()

	/**
	 * Inicia Pantalla de Mensajes.
	 */
	private void drawMessageScreen(Graphics g)
	{
		int j;
		String s[] = new String[26];
		String lines[];

		g.drawImage(GameData.menuBackground, 0, 0, 20);
		drawHeader(g);
		j = GameData.messageTextY;
		s[0] = textTable.get(32);
		// Only s[0] is wrapped (count 1), at 24 characters per line; wrapText also sets lineCount,
		// which bounds the loop below.
		lines = wrapText(s, 24, 1);
		for (int l = 0; l < lineCount; l++)
		{
			// Lines are trimmed because wrapText pads them with spaces; each line sits 20 px below
			// the one before.
			BitmapText.drawText(g, getWidth() / 2 - 7, j, Graphics.HCENTER, GameData.blackFont, lines[l].trim(), GameData.fontMetrics, GameData.alphabet, 12);
			j += 20;
		}
		g.drawImage(GameData.okIcon, GameData.okIconX, GameData.iconsY, 20);
		g.drawImage(GameData.backIcon, GameData.backIconX, GameData.iconsY, 20);
	} //Fin drawMessageScreen()

	/**
	 * Inicia Pantalla de Visualizacion de Ranking.
	 */
	private void drawRankingScreen(Graphics g)
	{
		int j;
		int y;

		g.drawImage(GameData.menuBackground, 0, 0, 20);
		drawHeader(g);
		BitmapText.drawText(g, getWidth() / 2 - 7, GameData.rankingTitleY, Graphics.HCENTER, GameData.blackFont, textTable.get(4), GameData.fontMetrics, GameData.alphabet, 12);
		y = GameData.rankingListY;
		// With no entries, a fixed text is shown instead of the list.
		if (rankingStore.count != 0)
		{
			for (byte entry = 0; entry < rankingStore.count; entry++)
			{
				j = 0;
				// Splits each entry at its first comma. For "ANA,120" the scan stops at index 3
				// and j becomes 4, so the name is substring(0, 3) and the score is substring(4).
				while (rankingLines[entry].charAt(j) != ',')
					j++;
				j++;
				BitmapText.drawText(g, GameData.rankingNameX, y, Graphics.HCENTER, GameData.blackFont, rankingLines[entry].substring(0, j - 1), GameData.fontMetrics, GameData.alphabet, 12);
				BitmapText.drawText(g, GameData.rankingScoreX, y, Graphics.HCENTER, GameData.blackFont, rankingLines[entry].substring(j, rankingLines[entry].length()), GameData.fontMetrics, GameData.alphabet, 12);
				y += GameData.rankingRowStep;
			}
		} else
		{
			BitmapText.drawText(g, GameData.rankingEmptyX, y, Graphics.HCENTER, GameData.blackFont, textTable.get(29), GameData.fontMetrics, GameData.alphabet, 12);
		}
		g.drawImage(GameData.okIcon, GameData.okIconX, GameData.iconsY, 20);
	} //Fin drawRankingScreen()

	/**
	 * Inicia Pantalla de Puntajes.
	 */
	private void drawScoreScreen(Graphics g)
	{
		g.drawImage(GameData.menuBackground, 0, 0, 20);
		drawHeader(g);
		// Texts 30 and 31 frame the name being typed; handleNameInput rebuilds GameData.playerName
		// on every key.
		BitmapText.drawText(g, getWidth() / 2 - 7, GameData.newRecordY, Graphics.HCENTER, GameData.blackFont, textTable.get(30), GameData.fontMetrics, GameData.alphabet, 12);
		BitmapText.drawText(g, getWidth() / 2 - 7, GameData.nameY, Graphics.HCENTER, GameData.blackFont, GameData.playerName, GameData.fontMetrics, GameData.alphabet, 12);
		// The underline below the name comes from a four-value x, y, width, height rectangle in
		// GameData.
		g.fillRect(GameData.nameUnderline[0], GameData.nameUnderline[1], GameData.nameUnderline[2], GameData.nameUnderline[3]);
		BitmapText.drawText(g, getWidth() / 2 - 7, GameData.nameHintY, Graphics.HCENTER, GameData.blackFont, textTable.get(31), GameData.fontMetrics, GameData.alphabet, 12);
		g.drawImage(GameData.okIcon, GameData.okIconX, GameData.iconsY, 20);
	} //Fin drawScoreScreen()

	/**
	 * Inicia Pantalla de Preguntas
	 */
	private void drawQuestionScreen(Graphics g)
	{
		int j;
		String s[] = new String[26];
		String lines[];

		g.drawImage(GameData.menuBackground, 0, 0, 20);
		drawHeader(g);
		j = GameData.messageTextY;
		s[0] = textTable.get(26);
		// When fromMenu is false and the language is English, text 16 replaces text 26.
		if (!fromMenu)
			if (language.equals("unicode_en"))
				s[0] = textTable.get(16);
		lines = wrapText(s, 24, 1);
		for (int l = 0; l < lineCount; l++)
		{
			BitmapText.drawText(g, getWidth() / 2 - 7, j, Graphics.HCENTER, GameData.blackFont, lines[l].trim(), GameData.fontMetrics, GameData.alphabet, 12);
			j += 20;
		}

		g.drawImage(GameData.okIcon, GameData.okIconX, GameData.iconsY, 20);
		g.drawImage(GameData.backIcon, GameData.backIconX, GameData.iconsY, 20);
	} //Fin drawQuestionScreen()

	/**
	 * Inicia Pantalla de Creditos.
	 */
	private void drawCreditsScreen(Graphics g)
	{
		int j;
		String s[] = new String[22];
		String lines[];

		g.drawImage(GameData.menuBackground, 0, 0, 20);
		drawHeader(g);
		j = GameData.creditsTextY;
		s[0] = textTable.get(17);
		lines = wrapText(s, 24, 1);
		for (int l = 0; l < lineCount; l++)
		{
			BitmapText.drawText(g, getWidth() / 2 - 7, j, Graphics.HCENTER, GameData.blackFont, lines[l].trim(), GameData.fontMetrics, GameData.alphabet, 12);
			j += 20;
		}

		g.drawImage(GameData.okIcon, GameData.okIconX, GameData.iconsY, 20);
	} //Fin drawCreditsScreen()

	/**
	 * Inicia Pantalla de Visualizacion del Alfabeto.
	 */
	private void drawInstructionsScreen(Graphics g)
	{
		int j;
		String s[] = new String[20];
		int textIds[] =
		{
			35, 36, 37, 38, 39, 40, 41, 42, 43, 44,
			45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
			55, 56, 57, 58, 59, 60, 61
		};
		String lines[];

		g.drawImage(GameData.menuBackground, 0, 0, 20);
		drawHeader(g);
		j = GameData.instructionsTextY;
		// Russian instructions are kept as 27 separate texts, ids 35 to 61, and joined into one
		// string before wrapping; other languages use text 15.
		if (language.equals("unicode_ru"))
		{
			s[0] = "";
			for (byte n = 0; n < 27; n++)
				s[0] = (new StringBuffer()).append(s[0]).append(textTable.get(textIds[n])).toString();
		} else
		{
			s[0] = textTable.get(15);
		}
		lines = wrapText(s, 24, 1);
		// Draws exactly visibleLines lines starting at scrollOffset; handleResultKey keeps
		// scrollOffset + visibleLines within lineCount when scrolling down.
		for (int i = scrollOffset; i < GameData.visibleLines + scrollOffset; i++)
		{
			BitmapText.drawText(g, getWidth() / 2 - 7, j, Graphics.HCENTER, GameData.blackFont, lines[i].trim(), GameData.fontMetrics, GameData.alphabet, 12);
			j += 20;
		}
		g.drawImage(GameData.okIcon, GameData.okIconX, GameData.iconsY, 20);
	} //Fin drawInstructionsScreen()

	/**
	 * Inicia Pantalla del Logo inicial.
	 */
	private void drawSplashScreen(Graphics g)
	{
		// The logo stays for 2 s, measured from the lastFrameTime set in run.
		g.drawImage(GameData.logoImage, 60, 20, 20);
		if (System.currentTimeMillis() - lastFrameTime >= 2000L)
		{
			lastFrameTime = System.currentTimeMillis();
			// A stored language skips the selector and shows the cover screen in that language;
			// with none, the selector appears with the generic text.
			String entries[] = langStore.readAll();
			if (langStore.count == 0)
			{
				screenState = 2;
				menuItems = GameData.languageMenuItems;
				loadFallbackText();
			} else
			{
				screenState = 1;
				language = entries[0];
				loadLanguageText();
			}
			loadStateImages();
		}
	} //Fin drawSplashScreen()

	/**
	 * Inicia Pantalla LogoIdioma
	 */
	private void drawCoverScreen(Graphics g)
	{
		g.drawImage(GameData.coverImage, 0, 0, 20);
		// The prompt blinks: it is drawn only while blinkOn is true, and blinkOn flips every 300
		// ms below.
		if (blinkOn)
		{
			int i = getHeight() - 40;
			String s[] = new String[4];
			String lines[];

			s[0] = textTable.get(34);
			lines = wrapText(s, 24, 1);
			g.setColor(0xffff00);
			// Anchor 17 centres the text horizontally from its top.
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			for (int j = 0; j < lineCount; j++)
			{
				g.drawString(lines[j].trim(), getWidth() / 2, i, 17);
				i += 20;
			}
		}
		if (System.currentTimeMillis() - lastFrameTime >= 300L)
		{
			lastFrameTime = System.currentTimeMillis();
			blinkOn = !blinkOn;
		}
	} //Fin drawCoverScreen()

	/**
	 * Metodo para pintar la cabecera de fondo para todos los cavas.
	 */
	private void drawHeader(Graphics g)
	{
		int j;

		// Draws the title, two slices of the girls sheet, the side panel and the border strips,
		// restoring the full clip after the sliced parts.
		g.drawImage(GameData.titleImage, GameData.titleX, GameData.titleY, 20);	//Dibuja UNICO cintillo arriba
		//Cintillo Arriba
		g.setClip(GameData.leftGirlX, GameData.leftGirlY, 61, GameData.girlsImage.getHeight());		//Dibujar personajes
		// The 61 px clip shows only the left slice of the girls sheet. The right slice is drawn 61
		// px further left under a 67 px clip, so the sheet's second slice lands in that window.
		g.drawImage(GameData.girlsImage, GameData.leftGirlX, GameData.leftGirlY, 20);

		//Cintillo Abajo
		g.setClip(GameData.rightGirlX, GameData.rightGirlY, 67, GameData.girlsImage.getHeight());
		g.drawImage(GameData.girlsImage, GameData.rightGirlX - 61, GameData.rightGirlY, 20);

		//Reestablecer Clip Size
		g.setClip(0, 0, getWidth(), getHeight());

		//Lado Izquierdo
		j = GameData.sidePanelY;

		// Stacks sidePanelCount copies of separatorImage downward from sidePanelY.
		for (byte n = 0; n < GameData.sidePanelCount; n++)
		{
			g.drawImage(GameData.separatorImage, GameData.panelX, j, 20);
			j += GameData.separatorImage.getHeight();
		}
		//Lado Superior
		j = GameData.panelX;
		for (byte n = 0; n < GameData.borderTileCount; n++)
		{
			// Each border tile is a 9 px column of graphicsImage taken at x 156 in the sheet,
			// repeated borderTileCount times; the clip height is 9 px less than the sheet's.
			g.setClip(j, GameData.topBorderY, 9, GameData.graphicsImage.getHeight() - 9);
			g.drawImage(GameData.graphicsImage, j - 156, GameData.topBorderY, 20);
			//Lado Inferior
			g.setClip(j, GameData.bottomBorderY, 9, GameData.graphicsImage.getHeight() - 9);
			g.drawImage(GameData.graphicsImage, j - 156, GameData.bottomBorderY, 20);
			j += 9;
		}
		//Reestablecer Clip Size
		g.setClip(0, 0, getWidth(), getHeight());
	} //Fin drawHeader()

	/**
	 * Inicia Pantalla para activar el sonido.
	 */
	private void drawPromptScreen(Graphics g)
	{
		g.drawImage(GameData.menuBackground, 0, 0, 20);
		drawHeader(g);

		// Text 18 is centred on the full half width, while the other text screens use half width
		// minus 7.
		BitmapText.drawText(g, getWidth() / 2, GameData.messageTextY, Graphics.HCENTER, GameData.blackFont, textTable.get(18), GameData.fontMetrics, GameData.alphabet, 12);

		g.drawImage(GameData.okIcon, GameData.okIconX, GameData.iconsY, 20);
		g.drawImage(GameData.backIcon, GameData.backIconX, GameData.iconsY, 20);
	} //Fin drawPromptScreen()

	/**
	 * Metodo para Pintar los paneles de separacion para las pantallas de selección y submenus.
	 */
	private void drawPanelSlide(Graphics g)
	{

		// k starts at 110, and the clip shows only the band between the moving strips, so the side
		// panel is revealed as the strips separate.
		int k = 110;
		//Dibujar paneles de separacion
		//Lado Izquierdo
		g.setClip(0, slideTopY + GameData.graphicsImage.getHeight() - 9, getWidth(), slideBottomY - slideTopY);
		for (byte n = 0; n < GameData.sidePanelCount; n++)
		{
			g.drawImage(GameData.separatorImage, GameData.panelX, k, 20);
			k += GameData.separatorImage.getHeight();
		}
		//Lado Superior
		k = GameData.panelX;
		for (byte n = 0; n < 27; n++)
		{
			g.setClip(k, slideTopY, 9, GameData.graphicsImage.getHeight() - 9);
			g.drawImage(GameData.graphicsImage, k - 156, slideTopY, 20);
			//Lado Inferior
			g.setClip(k, slideBottomY, 9, GameData.graphicsImage.getHeight() - 9);
			g.drawImage(GameData.graphicsImage, k - 156, slideBottomY, 20);
			k += 9;
		}
		//Reestablecer Clip Size
		g.setClip(0, 0, getWidth(), getHeight());
		// Each step moves the strips 4 px apart. From 166, slideTopY reaches 82 after 21 steps,
		// which ends the slide.
		if (System.currentTimeMillis() - animStartTime >= 30L)
		{
			animStartTime = System.currentTimeMillis();
			slideBottomY += 4;
			slideTopY -= 4;
			if (slideTopY == 82)
				animationDone = true;
		}
	} //Fin drawPanelSlide()

	/**
	 * Inicia Pantallas de Seleccion.
	 */
	private void drawMenuScreen(Graphics g)
	{
		int pos;
		int textY;

		g.drawImage(GameData.menuBackground, 0, 0, 20);
		//Cintillo HEADER Arriba
		g.drawImage(GameData.titleImage, GameData.titleX, GameData.titleY, 20);
		g.setClip(GameData.leftGirlX, GameData.leftGirlY, 61, GameData.girlsImage.getHeight());
		g.drawImage(GameData.girlsImage, GameData.leftGirlX, GameData.leftGirlY, 20);
		g.setClip(GameData.rightGirlX, GameData.rightGirlY, 67, GameData.girlsImage.getHeight());
		//Cintillo HEADER Abajo
		g.drawImage(GameData.girlsImage, GameData.rightGirlX - 61, GameData.rightGirlY, 20);
		//Reestablecer Clip Size
		g.setClip(0, 0, getWidth(), getHeight());
		// During the slide only the header and the opening strips are drawn. Key handlers still
		// act in this time, so menuIndex can change before the tabs appear.
		if (!animationDone)
		{
			drawPanelSlide(g);
			return;
		}
		//Paneles Laterales
		pos = GameData.sidePanelY;
		for (byte n = 0; n < GameData.sidePanelCount; n++)
		{
			g.drawImage(GameData.separatorImage, GameData.panelX, pos, 20);
			pos += GameData.separatorImage.getHeight();
		}
		pos = GameData.panelX;
		for (byte n = 0; n < GameData.borderTileCount; n++)
		{
			g.setClip(pos, GameData.topBorderY, 9, GameData.graphicsImage.getHeight() - 9);
			g.drawImage(GameData.graphicsImage, pos - 156, GameData.topBorderY, 20);
			g.setClip(pos, GameData.bottomBorderY, 9, GameData.graphicsImage.getHeight() - 9);
			g.drawImage(GameData.graphicsImage, pos - 156, GameData.bottomBorderY, 20);
			pos += 9;
		}

		if (2 != sound.getState((byte)0))			//Si la musica no está sonando
			playMidi((byte)0, "/MENU.mid");				//Cargar música de Menu

		//********* Dibuja pestañas *************
		pos = GameData.menuTabY;
		textY = GameData.menuTextY;
		// Tabs step down by the full menuSpacing from menuTabY, with text offset the same way from
		// menuTextY.
		for (int k = 0; k < menuItems.length; k++)
		{
			if (k == menuIndex)
			{
				drawMenuTab(g, 1, pos);
				BitmapText.drawText(g, GameData.menuTextX, textY, Graphics.HCENTER, GameData.blackFont, textTable.get(menuItems[k]), GameData.fontMetrics, GameData.alphabet, 12);
			} else
			{
				drawMenuTab(g, 2, pos);
				BitmapText.drawText(g, GameData.menuTextX, textY, Graphics.HCENTER, GameData.buttonFont, textTable.get(menuItems[k]), GameData.fontMetrics, GameData.alphabet, 12);
			}
			pos += GameData.menuSpacing;
			textY += GameData.menuSpacing;
		}
		//Reestablecer Clip Size
		g.setClip(0, 0, getWidth(), getHeight());
		//Dibujar Iconos y Etiquetas
		g.drawImage(GameData.okIcon, GameData.okIconX, GameData.iconsY, 20);
		if (screenState != 2)
			g.drawImage(GameData.backIcon, GameData.backIconX, GameData.iconsY, 20);
	} //Fin drawMenuScreen()

	/**
	 * Metodo para Pintar el fondo de las pestañas del menu.
	 *
	 * @param g
	 *            Graphics del canvas.
	 * @param style
	 *            Estilo de pestaña (1 seleccionada, otro valor normal).
	 * @param y
	 *            Posicion para pintar pestaña.
	 */
	private static void drawMenuTab(Graphics g, int style, int y)
	{
		//Clip Size para los segmentos de la pestaña
		int x = GameData.tabX;
		// A tab is tabSegments slices 6 px wide. Style 1 takes its slice from x 141 of
		// graphicsImage and any other style from x 132, and the clip shows one 6 px column per
		// segment.
		for (byte n = 0; n < GameData.tabSegments; n++)
		{
			g.setClip(x, y, 6, GameData.tabHeight);
			if (style == 1)
				g.drawImage(GameData.graphicsImage, x - 141, y, 20);
			else
				g.drawImage(GameData.graphicsImage, x - 132, y, 20);
			x += 6;
		}
	} //Fin drawMenuTab()

	private static Image rotateImage(Image image, int angle)
		throws Exception
	{

		// Angle 0 returns the same image; 90, 180 and 270 build a new image, and any other angle
		// throws.
		if (angle == 0)
			return image;
		if (angle != 180 && angle != 90 && angle != 270)
			throw new Exception("Invalid angle");
		int width = image.getWidth();
		int height = image.getHeight();
		int row[] = new int[width];
		int pixels[] = new int[width * height];
		for (int y = 0; y < height; y++)
		{
			// Reads one source row at a time into row, then writes each pixel to its rotated index
			// in pixels.
			image.getRGB(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++)
			{
				int target;
				// For 90, pixel (x, y) goes to new row x, column height - y - 1, a clockwise turn;
				// in a 2-wide, 3-high image, (0, 0) lands at index 2, the top right of the 3-wide
				// result. For 270 it goes to row width - x - 1, column y. For 180 the pixel order
				// is reversed.
				if (angle == 90)
					target = height - y - 1 + x * height;
				else
					if (angle == 270)
						target = y + height * (width - x - 1);
					else
						target = width * height - (y * width + x) - 1;
				pixels[target] = row[x];
			}

		}

		// Quarter turns swap width and height; the alpha channel is kept.
		if (angle == 90 || angle == 270)
			return Image.createRGBImage(pixels, height, width, true);
		else
			return Image.createRGBImage(pixels, width, height, true);
	} //Fin rotateImage()

	/**
	 * Incia Pantalla de Juego.
	 */
	private void drawGameScreen(Graphics g)
	{

		int comma;
		Image image;
		// Draws the whole game frame and advances every game timer. The board is drawn before the
		// swap and match animations overlay it, and the time-up branch returns before the match
		// check and blink updates run.
		drawBackgroundStripes(g);
		if (2 != sound.getState((byte)0))		//Si la musica no está sonando
			playMidi((byte)0, "/ACIERTO.mid");		//Cargar música de juego

		// The girl is a 51 px slice taken from x 251 of the sheet; the corners are 43 px slices,
		// with the right one taken at x 235 of the sheet turned 180 degrees.
		g.setClip(GameData.gameGirlX, GameData.gameGirlY, 51, GameData.girlsImage.getHeight());
		g.drawImage(GameData.girlsImage, GameData.gameGirlX - 251, GameData.gameGirlY, 20);
		g.setClip(GameData.leftCornerX, GameData.leftCornerY, 43, GameData.graphicsImage.getHeight());
		g.drawImage(GameData.graphicsImage, GameData.leftCornerX - 79, GameData.leftCornerY, 20);
		image = null;
		try
		{
			// The rotated copy is built again on every frame.
			image = rotateImage(GameData.graphicsImage, 180);
		} catch (Exception e)
		{
		}
		g.setClip(GameData.rightCornerX, GameData.rightCornerY, 43, GameData.graphicsImage.getHeight());
		g.drawImage(image, GameData.rightCornerX - 235, GameData.rightCornerY, 20);
		g.setClip(1 + GameData.panelX, GameData.gamePanelY, 36, GameData.graphicsImage.getHeight());
		g.drawImage(GameData.graphicsImage, 1 + GameData.panelX - 195, GameData.gamePanelY, 20);

		int barX = GameData.bottomBarX;
		// The bottom bar is made of bottomBarSegments slices, each 5 px wide and taken from x 117.
		for (byte n = 0; n < GameData.bottomBarSegments; n++)
		{
			g.setClip(barX, GameData.bottomBarY, 5, GameData.graphicsImage.getHeight());
			g.drawImage(GameData.graphicsImage, barX - 117, GameData.bottomBarY, 20);
			barX += 5;
		}
		g.setClip(0, 0, getWidth(), getHeight());

		if (GameData.timedMode)
		{
			g.drawImage(GameData.timeBarImage, GameData.timeBarX, GameData.timeBarY, 20);
			int moduleX = GameData.timeModuleX;
			// One module is drawn per unit of timeLeft, timeModuleStep apart; the first 10 use
			// frame 1 and later ones frame 2.
			for (byte n = 0; n < GameData.timeLeft; n++)
			{
				if (n < 10)
					GameData.timeModuleSprites.drawFrame(g, 1, moduleX, GameData.timeModuleY, GameData.timeModulesImage.getHeight(), GameData.timeModulesImage.getWidth() / 2);
				else
					GameData.timeModuleSprites.drawFrame(g, 2, moduleX, GameData.timeModuleY, GameData.timeModulesImage.getHeight(), GameData.timeModulesImage.getWidth() / 2);
				moduleX += GameData.timeModuleStep;
			}
			// Each tick subtracts timeStep. When timeLeft reaches 0 or below, timeUp starts game
			// over, and the animStartTime just set becomes its start time.
			if (System.currentTimeMillis() - animStartTime >= clockInterval)
			{
				// lastCheckTime also restarts, so a tick postpones the next match check by 500 ms.
				lastCheckTime = animStartTime = System.currentTimeMillis();
				GameData.timeLeft -= GameData.timeStep;
				if (GameData.timeLeft <= 0)
				{
					timeUp = true;
					this.clockInterval = 30000;
				}
			}

		}

		drawBoardBackground(g);
		drawBoard(g);
		// The cursor blinks with blinkOn; while a gem is picked, selector frame starFrame is also
		// drawn over the cursor cell.
		if (blinkOn)
			g.drawImage(GameData.cursorImage, GameData.boardX + cursorCol * GameData.cellSize, GameData.boardY + cursorRow * GameData.cellSize, 20);
		if (selecting)
		{
			GameData.selectorSprites.drawFrame(g, starFrame, GameData.boardX + cursorCol * GameData.cellSize, GameData.boardY + cursorRow * GameData.cellSize, GameData.selectorImage.getHeight(), GameData.selectorImage.getWidth() / 4);
		}

		g.drawImage(GameData.shuffleIcon, GameData.shuffleIconX, GameData.shuffleIconY, 20);			//Shuffle Game
		//Score del Juego

		BitmapText.drawText(g, GameData.scoreX, GameData.scoreY, Graphics.HCENTER, GameData.digitsImage, String.valueOf(GameData.score), GameData.digitMetrics, GameData.digitChars, 14);

		//Animaciones del tablero
		if (swapping)
			animateSwap(g);
		// Swap, flash and refill run only while their flag is set, and each stage that finishes
		// sets the next flag: a swap that matches sets matchesFound, the flash sets needsRefill,
		// and a completed refill sets needsMatchCheck.
		if (matchesFound)
			animateMatches(g);
		if (needsRefill)
			refillBoard();
		// Game over: the panel shows for the first 2 s after animStartTime, and at 4 s the ranking
		// decides the next screen.
		if (timeUp)
		{
			if (System.currentTimeMillis() - animStartTime < 2000L)
			{
				g.drawImage(GameData.gameOverPanel, GameData.gameOverX, GameData.gameOverY, 20);
				BitmapText.drawText(g, getWidth() / 2 - 4, GameData.gameOverTextY, Graphics.HCENTER, GameData.blackFont, textTable.get(21), GameData.fontMetrics, GameData.alphabet, 12);
			}
			if (System.currentTimeMillis() - animStartTime >= 4000L)
			{
				String entries[] = rankingStore.readAll();
				// With three or fewer ranking entries any score gets in, so name entry follows
				// without comparing scores.
				if (rankingStore.count <= 3)
				{
					screenState = 12;
					return;
				}
				boolean newRecord = false;
				for (byte n = 0; n < rankingStore.count; n++)
				{
					// Each score is the text after the first comma of its entry.
					for (comma = 0; entries[n].charAt(comma) != ','; comma++);
					comma++;
					rankingScores[n] = Integer.parseInt(entries[n].substring(comma, entries[n].length()));
					if (rankingScores[n] < GameData.score)
						newRecord = true;
				}
				// A score above any stored score leads to name entry; otherwise the ranking is
				// shown with fromMenu false, so confirming it leads to mode selection.
				screenState = newRecord ? (byte) 12 : (byte) 8;
				fromMenu = false;
				rankingLines = rankingStore.readAll();
				return;
			}
			return;
		}
		// Runs the pending match check once 500 ms have passed since lastCheckTime; a check that
		// finds nothing marks gameOverPending.
		if (System.currentTimeMillis() - lastCheckTime >= 500L)
		{
			lastCheckTime = System.currentTimeMillis();
			if (needsMatchCheck)
			{
				gameOverPending = !findMatches();
				needsMatchCheck = false;
			}
		}
		// Only untimed games can end for lack of moves; timed games run until the clock ends them.
		if (!GameData.timedMode && gameOverPending)
		{
            System.out.println("buscando game over");
			gameOverPending = false;
			timeUp = !hasMovesLeft();
			if (timeUp)
				animStartTime = System.currentTimeMillis();
			return;
		}
		// Every 300 ms the cursor blink flips and the selector frame cycles through 1 to 4.
		if (System.currentTimeMillis() - lastFrameTime >= 300L)
		{
			lastFrameTime = System.currentTimeMillis();
			blinkOn = !blinkOn;
			starFrame++;
			if (starFrame > 4)
				starFrame = 1;
		}
	} //Fin drawGameScreen()

	private void refillBoard()
	{
		// Drops each column by one cell per 300 ms call: its topmost empty cell is filled by
		// shifting every gem above it down one row, and a new gem goes into row 0.
		if (System.currentTimeMillis() - lastRefillTime >= 300L)
		{
			lastRefillTime = System.currentTimeMillis();
			for (int col = 0; col < 8; col++)
			{
				for (int row = 0; row < 8; row++)
				{
					if (board[row][col] == 0)
					{
						// When the empty cell is row 0, this loop does nothing and only the new
						// gem is placed.
						for (int above = row - 1; above >= 0; above--)
						{
							board[above + 1][col] = board[above][col];
						}

						// lowRangeNext alternates new gems between the ranges 1..4 and 4..7. Both
						// ranges include 4, so 4 shows up more often than the others.
						if (lowRangeNext)
						{
							lowRangeNext = false;
							board[0][col] = randomInRange(1, 4);
						} else
						{
							lowRangeNext = true;
							board[0][col] = randomInRange(4, 7);
						}
                        System.out.println((new StringBuffer()).append(" fan ").append(board[0][col]).toString());
						// Adding 8 ends this column's scan, so lower empty cells wait for later
						// calls. For example, empty rows 5 and 6 take two calls: row 5 fills
						// first, then row 6 is the topmost empty cell.
						row += 8;
					}
				}

			}

			// Rescans the whole board. Only when no 0 is left is a match check scheduled, and that
			// check can start another flash and refill for new runs.
			needsRefill = false;
			for (byte col = 0; col < 8; col++)
			{
				for (byte row = 0; row < 8; row++)
					if (board[row][col] == 0)
						needsRefill = true;

			}
			if (!needsRefill)
			{
				needsMatchCheck = true;
				lastCheckTime = System.currentTimeMillis();
			}
		}
	} //Fin refillBoard()

	private void animateMatches(Graphics g)
	{
		// Matched cells are set to 0 on every frame of the flash, and they stay 0 until
		// refillBoard fills them.
		for (int j = 0; j < matchCount; j++)
		{
			GameData.starSprites.drawFrame(g, flashFrame, matchXs[j] * GameData.cellSize + GameData.gemOriginX, matchYs[j] * GameData.cellSize + GameData.gemOriginY, GameData.starsImage.getHeight(), GameData.starsImage.getWidth() / 4);
			board[matchYs[j]][matchXs[j]] = 0;
		}

		// Frames advance every 180 ms; after frame 4 the flash ends and the refill is started.
		if (System.currentTimeMillis() - matchTime >= 180L)
		{
			matchTime = System.currentTimeMillis();
			flashFrame++;
			if (flashFrame > 4)
			{
				matchesFound = false;
				flashFrame = 1;
				// Counts each column's empty cells into columnStats before the refill begins.
				for (byte col = 0; col < GameData.boardRows; col++)
				{
					int k = 0;
					columnStats[col][0] = col;
					for (byte row = 0; row < GameData.boardColumns; row++)
						if (board[row][col] == 0)
							k++;

					columnStats[col][1] = k;
				}

				needsRefill = true;
			}
		}
	} //Fin animateMatches()

	private void animateSwap(Graphics g)
	{
		// Draws pieceGem at otherX/otherY and otherGem at pieceX/pieceY, the crossed pairs that
		// startSwap sets up.
		GameData.gemSprites.drawFrame(g, pieceGem, otherX, otherY, GameData.gemsImage.getHeight(), GameData.gemsImage.getWidth() / 7);
		GameData.gemSprites.drawFrame(g, otherGem, pieceX, pieceY, GameData.gemsImage.getHeight(), GameData.gemsImage.getWidth() / 7);
		// Every 10 ms each coordinate moves swapStep toward its target. The swap ends only when
		// all four coordinates equal their targets exactly, so cellSize must be a multiple of
		// swapStep.
		if (System.currentTimeMillis() - lastMoveTime >= 10L)
		{
			lastMoveTime = System.currentTimeMillis();
			if (otherX > swapCol * GameData.cellSize + GameData.gemOriginX)
				otherX -= GameData.swapStep;
			else
				if (otherX < swapCol * GameData.cellSize + GameData.gemOriginX)
					otherX += GameData.swapStep;
			if (otherY > swapRow * GameData.cellSize + GameData.gemOriginY)
				otherY -= GameData.swapStep;
			else
				if (otherY < swapRow * GameData.cellSize + GameData.gemOriginY)
					otherY += GameData.swapStep;
			if (pieceX > pickedCol * GameData.cellSize + GameData.gemOriginX)
				pieceX -= GameData.swapStep;
			else
				if (pieceX < pickedCol * GameData.cellSize + GameData.gemOriginX)
					pieceX += GameData.swapStep;
			if (pieceY > pickedRow * GameData.cellSize + GameData.gemOriginY)
				pieceY -= GameData.swapStep;
			else
				if (pieceY < pickedRow * GameData.cellSize + GameData.gemOriginY)
					pieceY += GameData.swapStep;
			if (pieceX == pickedCol * GameData.cellSize + GameData.gemOriginX && pieceY == pickedRow * GameData.cellSize + GameData.gemOriginY && otherY == swapRow * GameData.cellSize + GameData.gemOriginY && otherX == swapCol * GameData.cellSize + GameData.gemOriginX)
			{
				// The gems enter the board only now; until this point both cells hold 0.
				board[swapRow][swapCol] = pieceGem;
				board[pickedRow][pickedCol] = otherGem;
				// findMatches runs first in every case. A first swap (swapRevert false) that
				// matches ends here, and its matchesFound starts the flash. A first swap without a
				// match sets swapRevert and calls startSwap with the same cells, which moves the
				// gems back; that second swap then ends here with swapRevert true.
				if (findMatches() && !swapRevert || swapRevert)
					swapping = false;
				else
				{
					swapRevert = true;
					startSwap();
				}
			}
		}
	} //Fin animateSwap()

	private void drawBoard(Graphics g)
	{
		// Draws each cell's value as a frame of the gem sheet, whose frame width is one seventh of
		// the image.
		int j = GameData.gemOriginY;
		for (byte row = 0; row < GameData.boardRows; row++)
		{
			int i = GameData.gemOriginX;
			for (byte col = 0; col < GameData.boardColumns; col++)
			{
				GameData.gemSprites.drawFrame(g, board[row][col], i, j, GameData.gemsImage.getHeight(), GameData.gemsImage.getWidth() / 7);
				i += GameData.cellSize;
			}

			j += GameData.cellSize;
		}

	} //Fin drawBoard()

	private static void drawBoardBackground(Graphics g)
	{
		int j = GameData.boardY;
		boolean lightTile = true;
		for (byte row = 0; row < GameData.boardRows; row++)
		{
			int i = GameData.boardX;
			for (byte col = 0; col < GameData.boardColumns; col++)
			{
				if (lightTile)
				{
					GameData.tileSprites.drawFrame(g, 1, i, j, GameData.tilesImage.getHeight(), GameData.tilesImage.getWidth() / 2);
					lightTile = false;
				} else
				{
					GameData.tileSprites.drawFrame(g, 2, i, j, GameData.tilesImage.getHeight(), GameData.tilesImage.getWidth() / 2);
					lightTile = true;
				}
				i += GameData.cellSize;
			}

			// Each row flips lightTile once per cell; with an even column count a row ends on its
			// starting shade, so this extra flip makes the next row start on the other shade,
			// giving a checkerboard.
			lightTile = !lightTile;
			j += GameData.cellSize;
		}
	} //Fin drawBoardBackground()

	/**
	 * Metodo para realizar el fondo para el panel de juego.
	 */
	private static void drawBackgroundStripes(Graphics g)
	{
		int k = GameData.gamePanelY;
		//Relleno del sprite del Background
		g.drawImage(GameData.menuBackground, 0, 0, 20);
		// Draws enough separator copies to cover 320 px from gamePanelY: 320 / height + 1 images,
		// for example 6 for a 64 px image.
		for (byte n = 0; n < 320 / GameData.separatorImage.getHeight() + 1; n++)
		{
			g.drawImage(GameData.separatorImage, GameData.panelX, k, 20);
			k += GameData.separatorImage.getHeight();
		}
	} //Fin drawBackgroundStripes()

	/**
	 * Metodo para leer las teclas presionadas.
	 *
	 * @param keyCode
	 *            Numero de la tecla presionada.
	 */
	public final void keyPressed(int keyCode)
	{

		int action = 0;
		try
		{
			// getGameAction throws IllegalArgumentException for an invalid key code; action then
			// stays 0, meaning no game action.
			action = getGameAction(keyCode);
		} catch (Exception e)
		{
		}
		// States 0 and -1 have no case, so keys do nothing during the splash.
		switch (screenState)
		{
			case 1:
				handleCoverKey(keyCode, action);
				break;
			case 2:
				handleLanguageKey(keyCode, action);
				break;
			case 3:
			case 5:
			case 6:
			case 7:
			case 11:
			case 13:
				handleSelect(keyCode, action);
				break;
			case 4:
				handleGameKey(keyCode, action);
				break;
			case 8:
			case 9:
			case 10:
			case 14:
			case 15:
				handleResultKey(keyCode, action);
				break;
			case 12:
				handleNameInput(keyCode, action, false);
				break;
			case 16:
				handleIntroKey(keyCode, action);
				break;
		}
	} //Fin keyPressed()

	private void handleCoverKey(int keyCode, int action)
	{
		// The keys '2', '8', '4' and '6' stand in for UP, DOWN, LEFT and RIGHT throughout the
		// class.
		if (action == FIRE || keyCode == KEY_NUM5)
		{
			// Leaves the cover for the sound prompt; loadStateImages loads the menu images that
			// state 16 draws.
			screenState = 16;
			loadStateImages();
		}
	} //Fin handleCoverKey()

	private void handleIntroKey(int keyCode, int action)
	{
		// Back declines sound and any confirm key accepts it; both lead to the main menu. In the
		// back branch playMidi does nothing, because soundEnabled is already false.
		if (isBackKey(keyCode, action))
		{
			GameData.soundEnabled = false;
			lastFrameTime = System.currentTimeMillis();
			screenState = 3;
			menuItems = GameData.mainMenuItems;
			sound.stop((byte) 0);
			playMidi((byte) 0, "/MENU.mid");
			loadStateImages();
			return;
		}
		if (action == FIRE || keyCode == KEY_NUM5 || isSelectKey(keyCode, action))
		{
			lastFrameTime = System.currentTimeMillis();
			screenState = 3;
			menuItems = GameData.mainMenuItems;
			GameData.soundEnabled = true;
			sound.stop((byte) 0);
			playMidi((byte) 0,"/MENU.mid");
			loadStateImages();
		}
	} //Fin handleIntroKey()

	private void handleNameInput(int keyCode, int action, boolean fullKeys)
	{
		// Multi-tap name entry. GameData.keyChars[key] gives the characters of each digit key,
		// nameBuffer holds the typed name and nameCursor its last filled index (-1 when empty),
		// and lastKey/keyCharIndex track the character being cycled. Only a select key with a
		// non-empty name confirms; key 5 types a character here.
		int key = -1;
		if (isSelectKey(keyCode, action) && GameData.playerName.length() > 0)
		{
			// Resets entry state for the next name. lastKeyTime 10 makes the first press count as
			// a new key, since its 1500 ms window has long passed.
			GameData.nameCursor = -1;
			GameData.lastKey = -1;
			GameData.keyCharIndex = -1;
			GameData.lastKeyTime = 10L;
			GameData.maxNameLength = 6;
			GameData.nameBuffer.delete(0, GameData.nameBuffer.length());
			// The ranking keeps four "name,score" entries. When it is full, the first entry with
			// the lowest score is replaced by the new one; lowest then becomes -1, which no score
			// equals. rankingScores must already hold the parsed scores; drawGameScreen fills
			// them only when more than three entries exist.
			String entries[] = rankingStore.readAll();
			if (rankingStore.count > 3)
			{
				int lowest = Integer.MAX_VALUE;
				for (byte n = 0; n < rankingStore.count; n++)
					if (rankingScores[n] < lowest)
						lowest = rankingScores[n];

				// The store is rebuilt from entries in their original order, so the replaced entry
				// keeps its position.
				rankingStore.clear();
				for (byte n = 0; n < 4; n++)
					if (rankingScores[n] == lowest)
					{
						rankingStore.add((new StringBuffer()).append(GameData.playerName).append(",").append(String.valueOf(GameData.score)).toString());
						lowest = -1;
					} else
						rankingStore.add(entries[n]);

			} else
			{
				rankingStore.add((new StringBuffer()).append(GameData.playerName).append(",").append(String.valueOf(GameData.score)).toString());
			}
			// Shows the ranking with fromMenu false, so confirming it leads to mode selection.
			fromMenu = false;
			rankingLines = rankingStore.readAll();
			screenState = 8;
			GameData.playerName = "";
			loadStateImages();
		}
		// Any other key, including the confirming one, returns here without updating playerName.
		switch (keyCode)
		{
			default:
				return;
			// Keys 1 and 0 type characters only when fullKeys is true. keyPressed passes false, so
			// 1 does nothing and 0 acts as backspace.
			case KEY_NUM1:
				if (fullKeys)
					key = 1;
				break;
			case KEY_NUM8:
				key = 8;
				break;
			case KEY_NUM2:
				key = 2;
				break;
			case KEY_NUM5:
				key = 5;
				break;
			case KEY_NUM3:
				key = 3;
				break;
			case KEY_NUM6:
				key = 6;
				break;
			case KEY_NUM7:
				key = 7;
				break;
			case KEY_NUM9:
				key = 9;
				break;
			case KEY_NUM4:
				key = 4;
				break;
			case KEY_NUM0:
				if (fullKeys)
					key = 0;
				else
					if (GameData.nameCursor != -1)
					{
						// Backspace: with ABC typed, nameCursor goes from 2 to 1 and the buffer is
						// cut to AB. lastKey 0 makes the next press start a new character.
						GameData.nameCursor--;
						GameData.nameBuffer.setLength(GameData.nameCursor + 1);
						GameData.keyCharIndex = 0;
						GameData.lastKey = 0;
					}
				break;
		}
		if (key != -1)
		{
			// The same key pressed within 1.5 s cycles the current character, and without fullKeys
			// the last character in the key's list is skipped. For example, pressing 2 twice
			// quickly types keyChars[2][0] and then replaces it with keyChars[2][1].
			if (key == GameData.lastKey && System.currentTimeMillis() - GameData.lastKeyTime <= 1500L)
			{
				GameData.keyCharIndex++;
				int length = GameData.keyChars[GameData.lastKey].length;
				if (!fullKeys)
					length--;
				if (GameData.keyCharIndex == length)
					GameData.keyCharIndex = 0;
			} else
			{
				// A new key moves to the next position, capped at maxNameLength; at the cap the
				// cursor stays on the last position, which is then overwritten.
				GameData.nameCursor++;
				if (GameData.nameCursor == GameData.maxNameLength)
					GameData.nameCursor--;
				else
					if (GameData.nameBuffer.length() < GameData.nameCursor + 1)
						GameData.nameBuffer.setLength(GameData.nameCursor + 1);
				GameData.lastKey = (byte) key;
				GameData.keyCharIndex = 0;
			}
			GameData.nameBuffer.setCharAt(GameData.nameCursor, GameData.keyChars[GameData.lastKey][GameData.keyCharIndex]);
			GameData.lastKeyTime = System.currentTimeMillis();
		}
		GameData.playerName = GameData.nameBuffer.toString();
	} //Fin handleNameInput()

	/**
	 * Manejo de Teclas para el Selector de Idioma.
	 */
	private void handleLanguageKey(int keyCode, int action)
	{
		// The menu index picks one of six language resources; the choice becomes the only
		// langStore entry, and its text loads at once.
		if (action == FIRE || keyCode == KEY_NUM5 || isSelectKey(keyCode, action))
		{
			switch (menuIndex)
			{
				case 0:
					language = "unicode_en";
					break;
				case 1:
					language = "unicode_ru";
					break;
				case 2:
					language = "unicode_fr";
					break;
				case 3:
					language = "unicode_pt";
					break;
				case 4:
					language = "unicode_it";
					break;
				case 5:
					language = "unicode_pl";
					break;
			}
			langStore.clear();
			langStore.add(language);
			loadLanguageText();
			// The language menu is reached both at first start and from the options screen.
			// fromMenu tells which screen to return to.
			if (!fromMenu)
				screenState = 1;
			else
			{
				screenState = 6;
				menuItems = GameData.optionsMenuItems;
			}
			// Restarts the panel slide for the next menu screen.
			animationDone = false;
			slideBottomY = 166;
			slideTopY = 166;
			loadStateImages();
			menuIndex = 0;
			return;
		}
		if (action == UP || keyCode == KEY_NUM2)
		{
			menuIndex--;
			if (menuIndex < 0)
				menuIndex++;
		} else
			if (action == DOWN || keyCode == KEY_NUM8)
			{
				menuIndex++;
				if (menuIndex > menuItems.length - 1)
					menuIndex--;
			}
	} //Fin handleLanguageKey()

	/**
	 * Manejo de Teclar para las Pantallas de Resulatdo.
	 */
	private void handleResultKey(int keyCode, int action)
	{
		// Confirm leaves screens 8, 9, 10, 14 and 15; back leaves only 14 and 15; up and down
		// scroll the wrapped text.
		if (isSelectKey(keyCode, action) || action == FIRE || keyCode == KEY_NUM5)
		{
			switch (screenState)
			{
				case 8:
					// After a game, the ranking leads to mode selection and the saved game is
					// erased.
					if (!fromMenu)
					{
						dataStore.clear();
						dataStore.readAll();
						screenState = 5;
						menuItems = GameData.modeMenuItems;
					} else
						screenState = 3;
					animationDone = false;
					slideBottomY = 166;
					slideTopY = 166;
					break;
				case 9:
				case 10:
					// Help text opened from the pause menu returns there; opened from the help
					// menu, it returns to the help menu.
					if (!fromMenu)
						screenState = 11;
					else
						screenState = 7;
					animationDone = false;
					slideBottomY = 166;
					slideTopY = 166;
					break;
				case 14: {
					String s = "";
					String s1;
					// Confirming from the main menu exits the application; from the pause menu it
					// saves the game and goes to mode selection.
					if (fromMenu)
					{
						finished = true;
					} else
					{
						dataStore.clear();
                        // Save format: 64 board digits row by row, then 1 or 0 for timed mode,
                        // then timeLeft, a comma and the score, for example the 64 digits followed
                        // by "145,120". handleSelect reads it back by the same positions.
                        for (byte row = 0; row < 8; row++)
                        {
                            for (byte col = 0; col < 8; col++)
                                s = (new StringBuffer()).append(s).append(String.valueOf(board[row][col])).toString();

                        }
                        if (GameData.timedMode)
                            s1 = (new StringBuffer()).append(s).append("1").toString();
                        else
                            s1 = (new StringBuffer()).append(s).append("0").toString();
                        dataStore.add((new StringBuffer()).append(s1).append(String.valueOf(GameData.timeLeft)).append(",").append(String.valueOf(GameData.score)).toString());
                        menuItems = GameData.modeMenuItems;
                        screenState = 5;
                        animationDone = false;
                        slideBottomY = 166;
                        slideTopY = 166;
                    }
                }
                break;
			case 15:
                // Confirming screen 15 empties the ranking.
                rankingStore.clear();
				screenState = 6;
				animationDone = false;
				slideBottomY = 166;
				slideTopY = 166;
				break;
			default:
				break;
			}
			return;
		}
		if (isBackKey(keyCode, action))
		{
			switch (screenState)
			{
				case 15:
					screenState = 6;
					break;
				case 14:
					if (!fromMenu)
						screenState = 11;
					else
						screenState = 3;
					break;
				default:
					return;
			}
			animationDone = false;
			slideBottomY = 166;
			slideTopY = 166;
			return;
		}
		// Scrolling up stops at 0, and scrolling down stops once scrollOffset + visibleLines would
		// pass lineCount; with 12 lines and 8 visible, scrollOffset stays between 0 and 4.
		if (action == UP || keyCode == KEY_NUM2)
		{
			scrollOffset--;
			if (scrollOffset < 0)
				scrollOffset++;
			return;
		}
		if (action == DOWN || keyCode == KEY_NUM8)
		{
			scrollOffset++;
			if (scrollOffset + GameData.visibleLines > lineCount)
				scrollOffset--;
		}
	} //Fin handleResultKey()

	/**
	 * Manejo de Teclas para la Pantalla GameScreen.
	 */
	private void handleGameKey(int keyCode, int action)
	{

        // A select key pauses at once. It is tested before FIRE, so a key that matches isSelectKey
        // pauses even when its game action is FIRE.
        if (isSelectKey(keyCode, action))
        {
            screenState = 11;
            menuItems = GameData.pauseMenuItems;
            // Writes through to GameData.pauseMenuItems, since menuItems now refers to that array;
            // the entry shows text 9 or 12 depending on the sound setting.
            menuItems[1] = GameData.soundEnabled ? 9 : 12;
            animationDone = false;
            slideBottomY = 166;
            slideTopY = 166;
            return;
        }
        if (action == FIRE || keyCode == KEY_NUM5)
        {
            // Selecting or moving is ignored while gems swap, flash or fall, so the board cannot
            // change under an animation.
            if (!swapping && !matchesFound && !needsRefill)
            {
                // Picking only records the cell; nothing moves until a direction key follows.
                selecting = true;
                swapRevert = false;
                pickedRow = cursorRow;
                pickedCol = cursorCol;
            }
            return;
        }
        if (action == UP || keyCode == KEY_NUM2)
        {
            if (!swapping && !matchesFound && !needsRefill)
            {
                cursorRow--;
                // At the board edge the move is undone and any pick is dropped, so a pick cannot
                // swap off the board.
                if (cursorRow < 0)
                {
                    cursorRow++;
                    selecting = false;
                    swapRevert = true;
                }
                // With a pick active, one cursor step makes the new cursor cell the swap partner,
                // so a swap is always with a direct neighbour.
                if (selecting)
                {
                    startSwap();
                    return;
                }
            }
        } else if (action == DOWN || keyCode == KEY_NUM8)
        {
            if (!swapping && !matchesFound && !needsRefill)
            {
                cursorRow++;
                if (cursorRow > GameData.boardRows - 1)
                {
                    cursorRow--;
                    selecting = false;
                    swapRevert = true;
                }
                if (selecting)
                {
                    startSwap();
                    return;
                }
            }
        } else if (action == LEFT || keyCode == KEY_NUM4)
        {
            if (!swapping && !matchesFound && !needsRefill)
            {
                cursorCol--;
                if (cursorCol < 0)
                {
                    cursorCol++;
                    selecting = false;
                    swapRevert = true;
                }
                if (selecting)
                {
                    startSwap();
                    return;
                }
            }
        } else if ((action == RIGHT || keyCode == KEY_NUM6) && !swapping && !matchesFound && !needsRefill)
        {
            cursorCol++;
            if (cursorCol > GameData.boardColumns - 1)
            {
                cursorCol--;
                selecting = false;
                swapRevert = true;
            }
            if (selecting)
                startSwap();
        }
    }

	/**
	* Inicia el intercambio entre la gema del cursor y la seleccionada.
	*/
    private void startSwap()
    {
        // Both cells are emptied while their gems are in flight; animateSwap writes the gems back
        // into the exchanged cells.
        selecting = false;
        pieceGem = board[pickedRow][pickedCol];
        board[pickedRow][pickedCol] = 0;
        swapCol = cursorCol;
        swapRow = cursorRow;
        otherGem = board[swapRow][swapCol];
        board[swapRow][swapCol] = 0;
        swapping = true;
        // Each gem starts at the other's cell and slides back toward it. pieceGem ends at
        // (swapRow, swapCol) and otherGem at (pickedRow, pickedCol).
        pieceX = swapCol * GameData.cellSize + GameData.gemOriginX;
        pieceY = swapRow * GameData.cellSize + GameData.gemOriginY;
        otherY = pickedRow * GameData.cellSize + GameData.gemOriginY;
        otherX = pickedCol * GameData.cellSize + GameData.gemOriginX;
    } //Fin startSwap()

	/**
	 * Metodo para Buscar Coincidencias.
	 */
	private boolean findMatches()
	{
		// Scans rows, then columns, for runs of three or more equal values; run counts the
		// following cells equal to the current one, so run 2 means three gems. Each run scores
		// through addScore and appends its cells to matchXs/matchYs. For example, a row starting
		// 1, 1, 1, 4 stops end at 3 with run 2, adding 10 points and 7 time and recording columns
		// 0 to 2.
		boolean found = false;
		int end = 0;
		// Resets the match list and flag, so a call that finds nothing leaves matchesFound false.
		matchCount = 0;
		matchesFound = false;

		for (int row = 0; row < GameData.boardRows; row++)
		{
			int gem = 0;
			for (int col = 0; col < GameData.boardColumns; col++)
			{
				int run = 0;
				gem = board[row][col];
				for (end = col + 1; end <= 7 && gem == board[row][end];)
				{
					run++;
					end++;
				}

				if (run >= 2)
				{
					addScore(run);
					found = true;
					for (int n = col; n < end; n++)
					{
						matchXs[matchCount] = n;
						matchYs[matchCount] = row;
						matchCount++;
					}

					// Setting col to end - 1 makes the loop resume at end, so cells of a run are
					// not counted again in the same row.
					col = end - 1;
					matchesFound = true;
					matchTime = System.currentTimeMillis();
				}
			}

		}

		// Column pass, mirroring the row pass; a cell where a row run and a column run cross is
		// recorded by both passes.
		for (int col = 0; col < GameData.boardRows; col++)
		{
			int gem = 0;
			for (int row = 0; row < GameData.boardColumns; row++)
			{
				int run = 0;
				gem = board[row][col];
				for (end = row + 1; end <= 7 && gem == board[end][col];)
				{
					run++;
					end++;
				}

				if (run >= 2)
				{
					addScore(run);
					found = true;
					for (int n = row; n < end; n++)
					{
						matchXs[matchCount] = col;
						matchYs[matchCount] = n;
						matchCount++;
					}

					row = end - 1;
					matchesFound = true;
					matchTime = System.currentTimeMillis();
				}
			}
		}

		return found;
	} //Fin findMatches()

	/**
	 * Returns true as soon as some swap of two neighbours would form three in a line, testing
	 * fixed patterns around each cell; false ends an untimed game.
	 */
	private boolean hasMovesLeft()
	{
		int gem = 0;
		int rows = GameData.boardRows;
		int cols = GameData.boardColumns;
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				gem = board[row][col];
				if (row > 0 && row < rows - 1)
				{
					System.out.println("izq");
					// Vertical pair: the gem equals the cell above it, and a cell diagonally below
					// matches, so sliding that gem sideways into the cell below completes a column
					// of three. The next test mirrors this for the cell below.
					if (gem == board[row - 1][col])
						if (col > 0 && gem == board[row + 1][col - 1] || col < cols - 1 && gem == board[row + 1][col + 1])
							return true;
					System.out.println("der");
					if (gem == board[row + 1][col])
						if (col > 0 && gem == board[row - 1][col - 1] || col < cols - 1 && gem == board[row - 1][col + 1])
							return true;
					System.out.println("der++");
					// Gap pattern: rows r - 1, r and r + 2 hold the same gem in one column, so
					// swapping rows r + 1 and r + 2 makes three; the next test mirrors it upward.
					if (row < rows - 2 && gem == board[row - 1][col] && gem == board[row + 2][col])
						return true;
					System.out.println("izq--");
					if (row > 1 && gem == board[row + 1][col] && gem == board[row - 2][col])
						return true;
				}
				if (col > 0 && col < cols - 1)
				{
					System.out.println("arr");
					// The same pair and gap tests along the row.
					if (gem == board[row][col - 1])
						if (row > 0 && gem == board[row - 1][col + 1] || row < rows - 1 && gem == board[row + 1][col + 1])
							return true;
					System.out.println("aba");
					if (gem == board[row][col + 1])
						if (row > 0 && gem == board[row - 1][col - 1] || row < rows - 1 && gem == board[row + 1][col - 1])
							return true;
					System.out.println("abb --");
					if (col < cols - 2 && gem == board[row][col - 1] && gem == board[row][col + 2])
						return true;
					System.out.println("arr ++");
					if (col > 1 && gem == board[row][col + 1] && gem == board[row][col - 2])
						return true;
				}
				if (col > 0 && col < cols - 1)
				{
					// Missing middle: the gem matches both diagonal neighbours above, or both
					// below, so moving it up or down fills the gap between them.
					System.out.println("d izq");
					if (row > 0 && gem == board[row - 1][col - 1] && gem == board[row - 1][col + 1])
						return true;
					System.out.println("d der");
					if (row < rows - 1 && gem == board[row + 1][col - 1] && gem == board[row + 1][col + 1])
						return true;
				}
				if (row > 0 && row < rows - 1)
				{
					// Column form of the same test: the gem matches the cells left-above and
					// left-below, or right-above and right-below, so moving it sideways completes
					// that column.
					System.out.println("d arr");
					if (col > 0 && gem == board[row - 1][col - 1] && gem == board[row + 1][col - 1])
						return true;
					System.out.println("d ab");
					if (col < cols - 1 && gem == board[row - 1][col + 1] && row < rows - 1 && gem == board[row + 1][col + 1])
						return true;
				}
			}
		}
		return false;
	} //Fin hasMovesLeft()

	/**
	 * run is the extra-cell count from findMatches. 2 means three gems (+10 points, +7 time), 3
	 * means four gems (+30, +12) and 4 means five gems (+70, +18). Other values add nothing, but
	 * they still go through the clamp and the speed update.
	 */
	private void addScore(int run)
	{
		switch (run)
		{
			case 4:
				GameData.score += 70;
				GameData.timeLeft += 18;
				break;
			case 3:
				GameData.score += 30;
				GameData.timeLeft += 12;
				break;
			case 2:
				GameData.score += 10;
				GameData.timeLeft += 7;
				break;
		}
		// timeLeft is capped at maxTime, so a bonus earned near a full bar is partly lost.
		if (GameData.timeLeft > GameData.maxTime)
			GameData.timeLeft = GameData.maxTime;
		// Higher scores shorten the clock interval; for example, score 1010 gives 700 ms. Up to
		// 300 points the interval keeps its value, which is 1000 after a new game.
		if (GameData.score > 1500)
			clockInterval = 500;
		else
			if (GameData.score > 1000)
				clockInterval = 700;
			else
				if (GameData.score > 500)
					clockInterval = 800;
				else
					if (GameData.score > 300)
						clockInterval = 900;
	} //Fin addScore()

	/**
	 * Metodo para leer las teclas de Opción para todas las pantallas
	 *		cuyo menu de pestañas tengan opciones de seleccion.
	 */
	private void handleSelect(int keyCode, int action)
	{
		// Back from the main menu opens screen 14 with fromMenu true, whose confirm exits. Back
		// from the pause menu opens it with fromMenu false, whose confirm saves the game. Other
		// menus return to the main menu, except mode selection, which goes to the continue menu
		// when a saved game exists.
		if (isBackKey(keyCode, action))
		{
			switch (screenState)
			{
				case 3:
					screenState = 14;
					menuIndex = 0;
					fromMenu = true;
					break;
				case 5:
					dataStore.readAll();
					if (dataStore.count == 0)
					{
						screenState = 3;
						menuItems = GameData.mainMenuItems;
					} else
					{
						screenState = 13;
						menuItems = GameData.continueMenuItems;
					}
					animationDone = false;
					slideBottomY = 166;
					slideTopY = 166;
					break;
				case 11:
					screenState = 14;
					menuIndex = 0;
					fromMenu = false;
					break;
				case 6:
					screenState = 3;
					menuItems = GameData.mainMenuItems;
					animationDone = false;
					slideBottomY = 166;
					slideTopY = 166;
					break;
				case 7:
					screenState = 3;
					menuItems = GameData.mainMenuItems;
					animationDone = false;
					slideBottomY = 166;
					slideTopY = 166;
					break;
				case 8:
					screenState = 3;
					menuItems = GameData.mainMenuItems;
					animationDone = false;
					slideBottomY = 166;
					slideTopY = 166;
					break;
				case 13:
					screenState = 3;
					menuItems = GameData.mainMenuItems;
					animationDone = false;
					slideBottomY = 166;
					slideTopY = 166;
					break;
				default:
					break;
			}
			menuIndex = 0;
			return;
		}
		if (action == FIRE || keyCode == KEY_NUM5 || isSelectKey(keyCode, action))
		{
			switch (screenState)
			{
				default:
					break;
				case 3:
					switch (menuIndex)
					{
						case 0:
							// Play opens the continue menu when a saved game exists, and mode
							// selection otherwise.
							dataStore.readAll();
							if (dataStore.count == 0)
							{
								screenState = 5;
								menuItems = GameData.modeMenuItems;
							} else
							{
								screenState = 13;
								menuItems = GameData.continueMenuItems;
							}
							break;
						case 1:
							screenState = 6;
							menuItems = GameData.optionsMenuItems;
							// Writes the sound entry of GameData.optionsMenuItems through the
							// shared reference.
							menuItems[0] = GameData.soundEnabled ? 9 : 12;
							break;
						case 2:
							rankingLines = rankingStore.readAll();
							if (rankingStore.count == 0)
								rankingLines[0] = textTable.get(29);
							fromMenu = true;
							screenState = 8;
							break;
						case 3:
							screenState = 7;
							menuItems = GameData.helpMenuItems;
							fromMenu = true;
							break;
						case 4:
							try
							{
								// Hands a request to the platform and sets finished either way, so
								// the application exits whether or not the request fails.
								midlet.platformRequest("http://wap.games.example/?srcinfo=GMG");
							} catch (ConnectionNotFoundException e)
							{
                                finished = true;
							}
                            finished = true;
							break;
					}
					menuIndex = 0;
					animationDone = false;
					slideBottomY = 166;
					slideTopY = 166;
					break;
				case 5:
					switch (menuIndex)
					{
						case 0:
							GameData.timedMode = false;
							break;
						case 1:
							GameData.timedMode = true;
							break;
					}
					// Starting a game resets the score, time, clock speed and flags, then builds a
					// new board; loadStateImages at the end loads the game images and starts the
					// game music.
					GameData.score = 0;
					GameData.timeLeft = GameData.maxTime;
					clockInterval = 1000;
					timeUp = false;
					selecting = false;
					sound.stop((byte) 0);
					screenState = 4;
					menuIndex = 0;
					shuffleBoard();
					break;
				case 6:
					switch (menuIndex)
					{
						case 0:
							if (!GameData.soundEnabled)
							{
								// Toggling sets the entry's text id to 9 while sound is on and 12
								// while it is off, and starts or stops the menu music.
								menuItems[0] = 9;
								GameData.soundEnabled = true;
                                sound.stop((byte) 0);
								playMidi((byte) 0, "/MENU.mid");
							} else
							{
								menuItems[0] = 12;
								GameData.soundEnabled = false;
								sound.stop((byte) 0);
							}
							break;
						case 1:
							// Opens the language selector with the generic text; because fromMenu
							// is true, handleLanguageKey returns to the options menu.
							screenState = 2;
							loadFallbackText();
							menuItems = GameData.languageMenuItems;
							menuIndex = 0;
							fromMenu = true;
							break;
						case 2:
							screenState = 15;
							break;
					}
					break;
				case 7:
					switch (menuIndex)
					{
						case 0:
							scrollOffset = 0;
							screenState = 9;
							break;
						case 1:
							screenState = 10;
							break;
					}
					break;
				case 13:
					switch (menuIndex)
					{
						case 0:
							// Reads the save written by handleResultKey: characters 0 to 63 are
							// cells, character 64 is the timed flag, then comes timeLeft up to the
							// comma, then the score. For example, a tail of "145,120" gives timed
							// mode, timeLeft 45 and score 120.
							String entries[] = dataStore.readAll();
							byte start = 0;
							int i = 1;
							for (byte row = 0; row < 8; row++)
							{
                                for (byte col = 0; col < 8; col++)
								{
									board[row][col] = Integer.parseInt(entries[0].substring(start, i));
									start++;
									i++;
								}

							}

                            GameData.timedMode = entries[0].substring(start, i).equals("1");
                            start++;
                            i++;
                            // After the flag, start is 65 and i scans from 66 to the comma, so
                            // timeLeft may have any number of digits.
                            for (; entries[0].charAt(i) != ','; i++);
                            GameData.timeLeft = Integer.parseInt(entries[0].substring(start, i));
                            System.out.println((new StringBuffer()).append("Reloj ").append(GameData.timeLeft).toString());
                            GameData.score = Integer.parseInt(entries[0].substring(i + 1, entries[0].length()));
                            System.out.println((new StringBuffer()).append("puntos ").append(GameData.score).toString());
                            screenState = 4;
							break;
						case 1:
							screenState = 5;
							menuItems = GameData.modeMenuItems;
							menuIndex = 0;
							animationDone = false;
							slideBottomY = 166;
							slideTopY = 166;
							break;
					}
					break;
				case 11:
					switch (menuIndex)
					{
						case 0:
							// Resuming reloads the game images, which any loadStateImages call
							// made while in the pause menu has released.
							screenState = 4;
							loadStateImages();
							break;
						case 1:
							if (!GameData.soundEnabled)
							{
								menuItems[1] = 9;
								GameData.soundEnabled = true;
                                sound.stop((byte) 0);
                                playMidi((byte) 0, "/MENU.mid");
							} else
							{
								menuItems[1] = 12;
								GameData.soundEnabled = false;
								sound.stop((byte) 0);
							}
							break;
						case 2:
							fromMenu = false;
							scrollOffset = 0;
							screenState = 9;
							break;
						case 3:
							screenState = 14;
							menuIndex = 0;
							fromMenu = false;
							break;
					}
					break;
			}
			// Runs after every confirm, even when the screen stays the same, loading that state's
			// images again.
			loadStateImages();
		} else
		{
			if (action == UP || keyCode == KEY_NUM2)
			{
				menuIndex--;
				if (menuIndex < 0)
					menuIndex++;
				return;
			}
			if (action == DOWN || keyCode == KEY_NUM8)
			{
				menuIndex++;
				if (menuIndex > menuItems.length - 1)
					menuIndex--;
			}
		}
	} //Fin handleSelect()

	/**
	* Metodo para Partir las Lineas de Texto seteando el
	*		ancho de linea y el maximo de lineas.
	*/
	private String[] wrapText(String texts[], int width, int count)
	{
		// Splits each of the first count texts into lines of at most width characters. It breaks
		// at the last space inside a slice and pads that line back to width with spaces, drops
		// leading spaces, makes the rest of the text the last line, and sets lineCount. Callers
		// trim each line.
		String lines[] = new String[100];
		byte lineIndex = 0;
		int lead = 0;
		for (byte text = 0; text < count; text++)
		{
			int shift = 0;
			int start = 0;
			int end = width;
			// pieces is the number of full-width slices; it is recomputed after each early break,
			// because breaking early pushes width - cut characters into later lines.
			int pieces = texts[text].length() / width;
			for (int piece = 0; piece < pieces; piece++)
			{
				lines[lineIndex] = texts[text].substring(start, end);
				if (lines[lineIndex].charAt(width - 1) != ' ')
				{
					for (int cut = width - 1; cut > 0; cut--)
						if (lines[lineIndex].charAt(cut) == ' ')
						{
							// For example, width 8 with "hello world foo": slice "hello wo" breaks
							// at index 5, giving "hello   ". The next slice starts at 5; " world
							// f" breaks at 6 and becomes "world  " once its leading space is
							// dropped. The remainder from index 11 is " foo", so lineCount is 3.
							lines[lineIndex] = lines[lineIndex].substring(0, cut);
							for (byte pad = 0; pad < width - cut; pad++)
								lines[lineIndex] = (new StringBuffer()).append(lines[lineIndex]).append(" ").toString();

							start = cut + start;
							end = start + width;
							shift += width - cut;
							pieces = (texts[text].length() + shift) / width;
							break;
						}

				} else
				{
					start = end;
					end += width;
				}
				// Drops leading spaces; substring(lead, width) keeps the line within width
				// characters.
				for (lead = 0; lines[lineIndex].charAt(lead) == ' '; lead++);
				lines[lineIndex] = lines[lineIndex].substring(lead, width);
				lineIndex++;
			}

			// The remainder starts where the next slice would have started.
			start = end - width;
			end = texts[text].length();
			lines[lineIndex] = texts[text].substring(start, end);
			lineIndex++;
		}

		lineCount = lineIndex;
		return lines;
	} //Fin wrapText()

	/**
	 * Metodo para Armar Tablero de Coincidencias.
	 */
	private void shuffleBoard()
	{
		// Each row uses the next of GameData's eight gem patterns, starting from a random one and
		// wrapping after pattern 7. Cells take consecutive pattern entries from a random offset
		// and wrap after entry 7, so each pattern needs at least eight entries. Since a row takes
		// exactly eight entries, every row starts at the same offset; start 6 with offset 3 gives
		// pattern 6 from entry 3, then pattern 7 from entry 3.
		int pattern[] = new int[7];
		int patternIndex = randomInRange(0, 7);
		int gemIndex = randomInRange(0, 7);
		for (byte row = 0; row < 8; row++)
		{
			switch (patternIndex)
			{
				case 0:
					pattern = GameData.gemPattern0;
					break;
				case 1:
					pattern = GameData.gemPattern1;
					break;
				case 2:
					pattern = GameData.gemPattern2;
					break;
				case 3:
					pattern = GameData.gemPattern3;
					break;
				case 4:
					pattern = GameData.gemPattern4;
					break;
				case 5:
					pattern = GameData.gemPattern5;
					break;
				case 6:
					pattern = GameData.gemPattern6;
					break;
				case 7:
					pattern = GameData.gemPattern7;
					break;
			}
			patternIndex++;
			if (patternIndex > 7)
				patternIndex = 0;
			for (byte col = 0; col < 8; col++)
			{
				board[row][col] = pattern[gemIndex];
				gemIndex++;
				if (gemIndex > 7)
					gemIndex = 0;
			}

		}

		// Schedules a match check, so runs already present in the new board are cleared before
		// play.
		needsMatchCheck = true;
		lastCheckTime = System.currentTimeMillis();
	} //Fin shuffleBoard()

	/**
	 * Genera numeros Aleatorios.
	 *
	 * @param min
	 *            Rango minimo.
	 * @param max
	 *            Rango maximo.
	 * @return Numero generado.
	 */
	private static int randomInRange(int min, int max)
	{

		int value = 0;
		do
		{
			// nextInt() % (max + 1) lies between -max and max; draws below min, including every
			// negative one, are repeated, so the result is in min..max inclusive. For example, (4,
			// 7) only ever returns 4, 5, 6 or 7.
			value = random.nextInt() % (max + 1);
            System.out.println("");
		} while (value < min);
		return value;
	} //Fin randomInRange()

	/**
	 * Metodo booleano para las Teclas de Regreso.
	 */
	private static boolean isBackKey(int keyCode, int action)
	{

		// Accepts a fixed set of key code and game action pairs. Several pairs require action 0,
		// so those codes count only when the platform maps them to no game action.
		if (action == 0 && keyCode == -22 || (action == 0x80000000 || action == 0) && keyCode == -7 || (action == FIRE || action == 0) && keyCode == -4 || action == 0 && keyCode == 57346 || action == FIRE && keyCode == -7 || action == 0 && keyCode == 22 || action == 0 && keyCode == -203)
			return true;
		return false;
	} //Fin isBackKey()

	/**
	 * Metodo booleano paras las Teclas de Seleccion.
	 */
	private static boolean isSelectKey(int keyCode, int action)
	{
		// Same scheme as isBackKey with its own pairs; most handlers accept it alongside FIRE and
		// key 5, but handleGameKey uses it to pause and handleNameInput as the only confirm.
		if (action == 0 && keyCode == -21 || (action == 0x80000000 || action == 0) && keyCode == -6 || (action == FIRE || action == 0) && keyCode == -1 || action == 0 && keyCode == 57345 || action == FIRE && keyCode == -6 || action == 0 && keyCode == 21 || action == 0 && keyCode == -202)
			return true;
		return false;
	} //Fin isSelectKey()
}
