/**
 * Localized text, filled from the /su resource by loadStrings. Only the bracket and percent fields
 * have values before that call.
 */
public final class StringTable
{
	public static String version;

	// Menu options
	public static String[] menuLabels;
	
	// Option choices
	public static String[] optionLabels;
	
	// Dialog options
	public static String[] dialogLabels;
	
	// Help text
	public static String helpText;
	
	// Title
	public static String titleText;
	
	// Difficulty
	public static String[] difficultyLabels;
	
	// Score
	public static String scoreLabel;
	
	// Life/Lives
	public static String lifeLabel;
	
	// Keys
	public static String[] keyLabels;
	
	// Bomb metric
	public static String bombLabel;
	
	// Power metric
	public static String powerLabel;
	
	// Spell/Spells
	public static String spellLabel;
	
	// Left bracket
	public static String openBracket = "[";
	
	// Right bracket
	public static String closeBracket = "]";
	
	// Pause menu
	public static String pauseText;
	
	// Resume option
	public static String resumeText;
	
	// Restart option
	public static String restartText;
	
	// Quit option
	public static String quitText;
	
	// Percent sign
	public static String percentSign = "%";
	
	// Options menu
	public static String optionsText;
	
	// Sound options
	public static String soundText;
	
	// Language options
	public static String langText;
	
	// About dialog
	public static String aboutText;
	
	// Stage names
	public static String[] stageNames;
	
	// Stage messages
	public static String[][] stageMessages;
	
	// Character names
	public static String[] charNames;
	
	// Character lines
	public static String[][] charLines;
	
	/**
	 * Loads strings
	 */
	public static final void loadStrings()
	{
		// Loads strings
		String[] strings = GameCanvas.readResourceLines("/su", 54, 0);
		version = strings[0];
		
		menuLabels = new String[8];
		
		int i;
		
		// Splits a '|' separated line into exactly N fields. The first N-1 fields are cut before
		// each bar and the remainder fills the last slot. For example, "A|B|C" into 3 gives A, B,
		// C, and into 2 gives "A", "B|C". Fewer than N-1 bars make indexOf return -1, and
		// substring then throws.
		for (i = 0; i < (menuLabels.length - 1); ++i)
		{
			int j = strings[1].indexOf("|");
			menuLabels[i] = strings[1].substring(0, j);
			// Overwrites the array entry, so after parsing the line no longer holds its original
			// text.
			strings[1] = strings[1].substring(j + 1);
		}
		
		menuLabels[i] = strings[1];
		dialogLabels = new String[6];
		
		for (i = 0; i < (dialogLabels.length - 1); ++i)
		{
			int j = strings[2].indexOf("|");
			dialogLabels[i] = strings[2].substring(0, j);
			strings[2] = strings[2].substring(j + 1);
		}
		
		dialogLabels[i] = strings[2];
		optionLabels = new String[9];
		
		for (i = 0; i < (optionLabels.length - 1); ++i)
		{
			int j = strings[4].indexOf("|");
			optionLabels[i] = strings[4].substring(0, j);
			strings[4] = strings[4].substring(j + 1);
		}
		
		optionLabels[i] = strings[4];
		titleText = strings[5];
		helpText = strings[19];
		aboutText = strings[20];
		stageNames = new String[7];
		
		for (i = 0; i < (stageNames.length - 1); ++i)
		{
			int j = strings[22].indexOf("|");
			stageNames[i] = strings[22].substring(0, j);
			strings[22] = strings[22].substring(j + 1);
		}
		
		stageNames[i] = strings[22];
		// Stage 2 shares the name of stage 1, and stages 5 and 6 share the name of stage 4. Line
		// 22 still needs 7 fields, but the text in those slots is discarded.
		stageNames[2] = stageNames[1];
		stageNames[6] = stageNames[5] = stageNames[4];
		// Message counts per stage are 6, 6, 4, 5, 4, 4 and 4, read from lines 23 to 29.
		stageMessages = new String[7][];
		stageMessages[0] = new String[6];
		
		for (i = 0; i < (stageMessages[0].length - 1); ++i)
		{
			int j = strings[23].indexOf("|");
			stageMessages[0][i] = strings[23].substring(0, j);
			strings[23] = strings[23].substring(j + 1);
		}
		
		stageMessages[0][i] = strings[23];
		stageMessages[1] = new String[6];
		
		for (i = 0; i < (stageMessages[1].length - 1); ++i)
		{
			int j = strings[24].indexOf("|");
			stageMessages[1][i] = strings[24].substring(0, j);
			strings[24] = strings[24].substring(j + 1);
		}
		
		stageMessages[1][i] = strings[24];
		stageMessages[2] = new String[4];
		
		for (i = 0; i < (stageMessages[2].length - 1); ++i)
		{
			int j = strings[25].indexOf("|");
			stageMessages[2][i] = strings[25].substring(0, j);
			strings[25] = strings[25].substring(j + 1);
		}
		
		stageMessages[2][i] = strings[25];
		stageMessages[3] = new String[5];
		
		for (i = 0; i < (stageMessages[3].length - 1); ++i)
		{
			int j = strings[26].indexOf("|");
			stageMessages[3][i] = strings[26].substring(0, j);
			strings[26] = strings[26].substring(j + 1);
		}
		
		stageMessages[3][i] = strings[26];
		stageMessages[4] = new String[4];
		
		for (i = 0; i < (stageMessages[4].length - 1); ++i)
		{
			int j = strings[27].indexOf("|");
			stageMessages[4][i] = strings[27].substring(0, j);
			strings[27] = strings[27].substring(j + 1);
		}
		
		stageMessages[4][i] = strings[27];
		System.out.println(28);
		stageMessages[5] = new String[4];
		
		for (i = 0; i < (stageMessages[5].length - 1); ++i)
		{
			int j = strings[28].indexOf("|");
			stageMessages[5][i] = strings[28].substring(0, j);
			strings[28] = strings[28].substring(j + 1);
		}
		
		stageMessages[5][i] = strings[28];
		stageMessages[6] = new String[4];
		
		for (i = 0; i < (stageMessages[6].length - 1); ++i)
		{
			int j = strings[29].indexOf("|");
			stageMessages[6][i] = strings[29].substring(0, j);
			strings[29] = strings[29].substring(j + 1);
		}
		
		stageMessages[6][i] = strings[29];
		difficultyLabels = new String[3];
		
		for (i = 0; i < (difficultyLabels.length - 1); ++i)
		{
			int j = strings[30].indexOf("|");
			difficultyLabels[i] = strings[30].substring(0, j);
			strings[30] = strings[30].substring(j + 1);
		}
		
		difficultyLabels[i] = strings[30];
		keyLabels = new String[2];
		
		for (i = 0; i < (keyLabels.length - 1); ++i)
		{
			int j = strings[31].indexOf("|");
			keyLabels[i] = strings[31].substring(0, j);
			strings[31] = strings[31].substring(j + 1);
		}
		
		keyLabels[i] = strings[31];
		scoreLabel = strings[32];
		lifeLabel = strings[33];
		bombLabel = strings[34];
		powerLabel = strings[35];
		spellLabel = strings[36];
		// Resets the brackets to their defaults on every load.
		openBracket = "[";
		closeBracket = "]";
		pauseText = strings[37];
		resumeText = strings[38];
		restartText = strings[39];
		quitText = strings[40];
		optionsText = strings[41];
		soundText = strings[42];
		langText = strings[43];
		charNames = new String[7];
		
		for (i = 0; i < (charNames.length - 1); ++i)
		{
			int j = strings[44].indexOf("|");
			charNames[i] = strings[44].substring(0, j);
			strings[44] = strings[44].substring(j + 1);
		}
		
		charNames[i] = strings[44];
		// Characters 3 and 4 take the name of character 2, replacing what line 44 held for them.
		charNames[4] = charNames[3] = charNames[2];
		// Line counts per character are 9, 9, 9, 9, 9, 7 and 2, read from lines 45 to 51.
		charLines = new String[7][];
		charLines[0] = new String[9];
		
		for (i = 0; i < (charLines[0].length - 1); ++i)
		{
			int j = strings[45].indexOf("|");
			charLines[0][i] = strings[45].substring(0, j);
			strings[45] = strings[45].substring(j + 1);
		}
		
		charLines[0][i] = strings[45];
		charLines[1] = new String[9];
		
		for (i = 0; i < (charLines[1].length - 1); ++i)
		{
			int j = strings[46].indexOf("|");
			charLines[1][i] = strings[46].substring(0, j);
			strings[46] = strings[46].substring(j + 1);
		}
		
		charLines[1][i] = strings[46];
		charLines[2] = new String[9];
		
		for (i = 0; i < (charLines[2].length - 1); ++i)
		{
			int j = strings[47].indexOf("|");
			charLines[2][i] = strings[47].substring(0, j);
			strings[47] = strings[47].substring(j + 1);
		}
		
		charLines[2][i] = strings[47];
		charLines[3] = new String[9];
		
		for (i = 0; i < (charLines[3].length - 1); ++i)
		{
			int j = strings[48].indexOf("|");
			charLines[3][i] = strings[48].substring(0, j);
			strings[48] = strings[48].substring(j + 1);
		}
		
		charLines[3][i] = strings[48];
		charLines[4] = new String[9];
		
		for (i = 0; i < (charLines[4].length - 1); ++i)
		{
			int j = strings[49].indexOf("|");
			charLines[4][i] = strings[49].substring(0, j);
			strings[49] = strings[49].substring(j + 1);
		}
		
		charLines[4][i] = strings[49];
		charLines[5] = new String[7];
		
		for (i = 0; i < (charLines[5].length - 1); ++i)
		{
			int j = strings[50].indexOf("|");
			charLines[5][i] = strings[50].substring(0, j);
			strings[50] = strings[50].substring(j + 1);
		}
		
		charLines[5][i] = strings[50];
		charLines[6] = new String[2];
		
		for (i = 0; i < (charLines[6].length - 1); ++i)
		{
			int j = strings[51].indexOf("|");
			charLines[6][i] = strings[51].substring(0, j);
			strings[51] = strings[51].substring(j + 1);
		}
		
		charLines[6][i] = strings[51];
	}
}
