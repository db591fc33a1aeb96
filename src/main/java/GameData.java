/*
 * Holds the game's shared state as public static fields that other classes read and write
 * directly. It covers the loaded images and sprite sheets, the bitmap-font tables, menus given as
 * text-table indices, fixed pixel positions for a 240x320 screen, and the eight gem patterns. It
 * also holds the live score, clock, sound and name-entry values. None of it is per instance, so a
 * second canvas on the same MIDlet sees whatever the first left here.
 */
import javax.microedition.lcdui.Image;

/**
 * Estado compartido del juego: imagenes, fuentes, textos de menus, disposicion de la pantalla
 * (240x320), patrones de gemas, ingreso de nombre, puntaje, tiempo y sonido.
 */
public final class GameData
{

	//Imagenes
	public static Image buttonFont;
	public static Image blackFont;
	public static Image logoImage;
	public static Image coverImage;
	public static Image menuBackground;
	public static Image okIcon;
	public static Image backIcon;
	public static Image titleImage;
	public static Image separatorImage;
	public static Image graphicsImage;
	public static Image girlsImage;
	public static Image tilesImage;
	public static Image gemsImage;
	public static Image cursorImage;
	public static Image shuffleIcon;
	public static Image selectorImage;
	public static Image starsImage;
	public static Image timeBarImage;
	public static Image timeModulesImage;
	public static Image gameOverPanel;
	public static Image digitsImage;
	//Tiras de sprites
	public static SpriteSheet tileSprites;
	public static SpriteSheet gemSprites;
	public static SpriteSheet selectorSprites;
	public static SpriteSheet starSprites;
	public static SpriteSheet timeModuleSprites;

	//Fuente de texto: alfabeto (26 letras por fila) y margenes izquierdo y derecho de cada letra
	public static char[][] alphabet;
	/**
	 * One pair per glyph, left margin then right margin; 260 entries give room for ten rows of 26
	 * letters.
	 */
	public static int[][] fontMetrics = new int[260][2];
	static
	{
		// Sets both margins of every glyph to 2; without this loop each would start at 0.
		for (int i = 0; i < fontMetrics.length; i++)
			fontMetrics[i][0] = fontMetrics[i][1] = 2;
	}
	//Fuente de digitos del puntaje
	public static char[][] digitChars =
	{
		{
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
		}
	};
	/**
	 * One margin pair per digit; nothing here fills it, so each pair starts as 0 and 0.
	 */
	public static int[][] digitMetrics = new int[10][2];

	//Textos de los menus (indices de la tabla de textos)
	public static int[] languageMenuItems = { 0, 1, 2, 3, 4, 5 };
	/**
	 * The tests open play, options, ranking, help and the extra games item by choosing positions 0
	 * to 4, so the order here sets what each position does, not the text numbers.
	 */
	public static int[] mainMenuItems = { 0, 1, 4, 2, 3 };
	public static int[] modeMenuItems = { 5, 6 };
	/**
	 * The tests expect the first option to read text 9 while sound is on and 12 while it is off;
	 * the second pause item switches the same way.
	 */
	public static int[] optionsMenuItems = { 9, 10, 11 };
	public static int[] helpMenuItems = { 14, 19 };
	public static int[] continueMenuItems = { 7, 8 };
	public static int[] pauseMenuItems = { 13, 9, 14, 20 };

	//Cabecera y paneles
	public static int titleX = 61;
	public static int titleY = 11;
	public static int leftGirlX = 0;
	public static int leftGirlY = 0;
	public static int rightGirlX = 173;
	public static int rightGirlY = 0;
	public static int panelX = 0;
	public static int sidePanelY = 103;
	public static int sidePanelCount = 8;
	public static int borderTileCount = 27;
	public static int topBorderY = 82;
	public static int bottomBorderY = 250;
	//Pestañas de los menus
	public static int tabX = 30;
	public static int tabSegments = 30;
	public static int tabHeight = 24;
	public static int menuTabY = 110;
	public static int menuTextX = 120;
	public static int menuTextY = 113;
	public static int menuSpacing = 27;
	public static int languageMenuOffset = 8;
	//Iconos
	public static int iconsY = 290;
	public static int okIconX = 4;
	public static int backIconX = 204;
	//Textos
	public static int messageTextY = 120;
	public static int creditsTextY = 110;
	public static int instructionsTextY = 108;
	public static int visibleLines = 7;
	//Ranking y nombre
	public static int rankingTitleY = 110;
	public static int rankingListY = 140;
	public static int rankingNameX = 80;
	public static int rankingScoreX = 170;
	public static int rankingRowStep = 24;
	public static int rankingEmptyX = 113;
	public static int newRecordY = 115;
	public static int nameY = 150;
	public static int[] nameUnderline = { 70, 170, 100, 2 };
	public static int nameHintY = 190;

	//Pantalla de juego
	public static int boardRows = 8;
	public static int boardColumns = 8;
	public static int cellSize = 24;
	public static int swapStep = 8;
	/**
	 * The 8x8 board of 24-pixel cells spans 192 pixels, x 24 to 216 and y 100 to 292, just above
	 * bottomBarY at 296; the gem origin sits one pixel inside the board's corner.
	 */
	public static int boardX = 24;
	public static int boardY = 100;
	public static int gemOriginX = 25;
	public static int gemOriginY = 101;
	public static int gamePanelY = 0;
	public static int gameGirlX = 0;
	public static int gameGirlY = 0;
	public static int leftCornerX = 51;
	public static int leftCornerY = 0;
	public static int rightCornerX = 197;
	public static int rightCornerY = 0;
	public static int bottomBarX = 0;
	public static int bottomBarY = 296;
	public static int bottomBarSegments = 48;
	public static int scoreX = 146;
	public static int scoreY = 8;
	public static int shuffleIconX = 204;
	public static int shuffleIconY = 64;
	public static int timeBarX = 60;
	public static int timeBarY = 40;
	public static int timeModuleX = 62;
	public static int timeModuleY = 42;
	public static int timeModuleStep = 4;
	public static int gameOverX = 20;
	public static int gameOverY = 150;
	public static int gameOverTextY = 180;

	//Patrones para armar el tablero (gemas 1 a 7)
	public static int[] gemPattern0 = { 5, 4, 6, 3, 2, 5, 5, 2 };
	public static int[] gemPattern1 = { 1, 1, 7, 6, 6, 1, 5, 6 };
	public static int[] gemPattern2 = { 2, 4, 7, 2, 7, 7, 2, 1 };
	public static int[] gemPattern3 = { 3, 2, 3, 5, 2, 7, 5, 3 };
	public static int[] gemPattern4 = { 3, 5, 4, 7, 2, 1, 6, 3 };
	public static int[] gemPattern5 = { 4, 6, 5, 7, 5, 4, 7, 5 };
	public static int[] gemPattern6 = { 2, 5, 2, 5, 5, 1, 7, 4 };
	public static int[] gemPattern7 = { 7, 2, 5, 1, 7, 7, 2, 2 };

	//Partida
	public static int score = 0;
	public static boolean timedMode = false;
	/**
	 * The tests expect lines to add time but never past maxTime: 38 plus 7 for a run of three
	 * stops at 40.
	 */
	public static int timeLeft = 40;
	public static int maxTime = 40;
	public static int timeStep = 1;
	public static boolean soundEnabled = false;

	//Ingreso de nombre por multi-tap: letras de cada tecla, la ultima es el digito
	public static char[][] keyChars =
	{
		{ ' ', '0' },
		{ '.', '1' },
		{ 'A', 'B', 'C', '2' },
		{ 'D', 'E', 'F', '3' },
		{ 'G', 'H', 'I', '4' },
		{ 'J', 'K', 'L', '5' },
		{ 'M', 'N', 'O', '6' },
		{ 'P', 'Q', 'R', 'S', '7' },
		{ 'T', 'U', 'V', '8' },
		{ 'W', 'X', 'Y', 'Z', '9' }
	};
	public static String playerName = "";
	public static StringBuffer nameBuffer = new StringBuffer();
	public static int nameCursor = -1;
	public static byte lastKey = -1;
	public static int keyCharIndex = -1;
	public static long lastKeyTime = 10L;
	public static int maxNameLength = 6;
} //Fin GameData
