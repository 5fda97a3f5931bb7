public final class StringTable
{
	public static String version;

	// Title menu entries
	public static String[] menuLabels;
	
	// Credits screen lines
	public static String[] creditLabels;
	
	// Setting toggles, on and off for each
	public static String[] settingLabels;
	
	// Quit dialog question
	public static String quitQuestion;
	
	// Splash prompt
	public static String splashText;
	
	// Two-player menu entries
	public static String[] twoPlayerLabels;
	
	// Bluetooth error screen heading
	public static String bluetoothTitle;
	
	// Bluetooth error message
	public static String connectionFailedText;
	
	// Join menu entries
	public static String[] joinLabels;
	
	// Hosting screen heading
	public static String hostTitle;
	
	// Hosting screen, first line
	public static String waitingOnText;
	
	// Hosting screen, second line
	public static String thisDeviceText;
	
	// Left bracket
	public static String openBracket = "[";
	
	// Right bracket
	public static String closeBracket = "]";
	
	// Shown while hosting or searching
	public static String pleaseWaitText;
	
	// Empty device list
	public static String noDevicesText;
	
	// Device search count
	public static String devicesLabel;
	
	// Device search progress
	public static String searchLabel;
	
	// Percent sign
	public static String percentSign = "%";
	
	// Two-player notice: partner paused
	public static String partnerPausedText;
	
	// Sound options
	public static String soundText;
	
	// Two-player notice: waiting for the partner
	public static String waitingForPartnerText;
	
	// Quit dialog note
	public static String quitNote;
	
	// Help page titles
	public static String[] helpTitles;
	
	// Help page lines
	public static String[][] helpPages;
	
	// Story page titles
	public static String[] storyTitles;
	
	// Story page lines
	public static String[][] storyPages;
	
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
		
		// Each pass takes the text before the first "|" and keeps the rest, and the loop stops one
		// short so the remainder fills the last slot. For "A|B|C" into three slots, "A" leaves
		// "B|C", "B" leaves "C", and "C" becomes the last entry. With too few separators indexOf
		// returns -1 and substring throws StringIndexOutOfBoundsException, and extra separators
		// stay inside the last entry.
		for (i = 0; i < (menuLabels.length - 1); ++i)
		{
			int j = strings[1].indexOf("|");
			menuLabels[i] = strings[1].substring(0, j);
			// Writes the shortened line back into the array, so the same index is read again on
			// the next pass.
			strings[1] = strings[1].substring(j + 1);
		}
		
		// After the loop, i equals length - 1, which points at the last slot.
		menuLabels[i] = strings[1];
		settingLabels = new String[6];
		
		for (i = 0; i < (settingLabels.length - 1); ++i)
		{
			int j = strings[2].indexOf("|");
			settingLabels[i] = strings[2].substring(0, j);
			strings[2] = strings[2].substring(j + 1);
		}
		
		settingLabels[i] = strings[2];
		creditLabels = new String[9];
		
		for (i = 0; i < (creditLabels.length - 1); ++i)
		{
			int j = strings[4].indexOf("|");
			creditLabels[i] = strings[4].substring(0, j);
			strings[4] = strings[4].substring(j + 1);
		}
		
		creditLabels[i] = strings[4];
		splashText = strings[5];
		quitQuestion = strings[19];
		quitNote = strings[20];
		helpTitles = new String[7];
		
		for (i = 0; i < (helpTitles.length - 1); ++i)
		{
			int j = strings[22].indexOf("|");
			helpTitles[i] = strings[22].substring(0, j);
			strings[22] = strings[22].substring(j + 1);
		}
		
		helpTitles[i] = strings[22];
		// Help page 2 shares the title of page 1, and pages 5 and 6 share the title of page 4.
		// Line 22 still needs 7 fields, but the text in those slots is discarded.
		helpTitles[2] = helpTitles[1];
		helpTitles[6] = helpTitles[5] = helpTitles[4];
		// Line counts per help page are 6, 6, 4, 5, 4, 4 and 4, read from lines 23 to 29.
		helpPages = new String[7][];
		helpPages[0] = new String[6];
		
		for (i = 0; i < (helpPages[0].length - 1); ++i)
		{
			int j = strings[23].indexOf("|");
			helpPages[0][i] = strings[23].substring(0, j);
			strings[23] = strings[23].substring(j + 1);
		}
		
		helpPages[0][i] = strings[23];
		helpPages[1] = new String[6];
		
		for (i = 0; i < (helpPages[1].length - 1); ++i)
		{
			int j = strings[24].indexOf("|");
			helpPages[1][i] = strings[24].substring(0, j);
			strings[24] = strings[24].substring(j + 1);
		}
		
		helpPages[1][i] = strings[24];
		helpPages[2] = new String[4];
		
		for (i = 0; i < (helpPages[2].length - 1); ++i)
		{
			int j = strings[25].indexOf("|");
			helpPages[2][i] = strings[25].substring(0, j);
			strings[25] = strings[25].substring(j + 1);
		}
		
		helpPages[2][i] = strings[25];
		helpPages[3] = new String[5];
		
		for (i = 0; i < (helpPages[3].length - 1); ++i)
		{
			int j = strings[26].indexOf("|");
			helpPages[3][i] = strings[26].substring(0, j);
			strings[26] = strings[26].substring(j + 1);
		}
		
		helpPages[3][i] = strings[26];
		helpPages[4] = new String[4];
		
		for (i = 0; i < (helpPages[4].length - 1); ++i)
		{
			int j = strings[27].indexOf("|");
			helpPages[4][i] = strings[27].substring(0, j);
			strings[27] = strings[27].substring(j + 1);
		}
		
		helpPages[4][i] = strings[27];
		helpPages[5] = new String[4];
		
		for (i = 0; i < (helpPages[5].length - 1); ++i)
		{
			int j = strings[28].indexOf("|");
			helpPages[5][i] = strings[28].substring(0, j);
			strings[28] = strings[28].substring(j + 1);
		}
		
		helpPages[5][i] = strings[28];
		helpPages[6] = new String[4];
		
		for (i = 0; i < (helpPages[6].length - 1); ++i)
		{
			int j = strings[29].indexOf("|");
			helpPages[6][i] = strings[29].substring(0, j);
			strings[29] = strings[29].substring(j + 1);
		}
		
		helpPages[6][i] = strings[29];
		twoPlayerLabels = new String[3];
		
		for (i = 0; i < (twoPlayerLabels.length - 1); ++i)
		{
			int j = strings[30].indexOf("|");
			twoPlayerLabels[i] = strings[30].substring(0, j);
			strings[30] = strings[30].substring(j + 1);
		}
		
		twoPlayerLabels[i] = strings[30];
		joinLabels = new String[2];
		
		for (i = 0; i < (joinLabels.length - 1); ++i)
		{
			int j = strings[31].indexOf("|");
			joinLabels[i] = strings[31].substring(0, j);
			strings[31] = strings[31].substring(j + 1);
		}
		
		joinLabels[i] = strings[31];
		bluetoothTitle = strings[32];
		connectionFailedText = strings[33];
		hostTitle = strings[34];
		waitingOnText = strings[35];
		thisDeviceText = strings[36];
		// Resets the brackets to the same values as their initializers.
		openBracket = "[";
		closeBracket = "]";
		pleaseWaitText = strings[37];
		noDevicesText = strings[38];
		devicesLabel = strings[39];
		searchLabel = strings[40];
		partnerPausedText = strings[41];
		soundText = strings[42];
		waitingForPartnerText = strings[43];
		storyTitles = new String[7];
		
		for (i = 0; i < (storyTitles.length - 1); ++i)
		{
			int j = strings[44].indexOf("|");
			storyTitles[i] = strings[44].substring(0, j);
			strings[44] = strings[44].substring(j + 1);
		}
		
		storyTitles[i] = strings[44];
		// Story pages 3 and 4 take the title of page 2, replacing what line 44 held for them.
		storyTitles[4] = storyTitles[3] = storyTitles[2];
		// Line counts per story page are 9, 9, 9, 9, 9, 7 and 2, read from lines 45 to 51.
		storyPages = new String[7][];
		storyPages[0] = new String[9];
		
		for (i = 0; i < (storyPages[0].length - 1); ++i)
		{
			int j = strings[45].indexOf("|");
			storyPages[0][i] = strings[45].substring(0, j);
			strings[45] = strings[45].substring(j + 1);
		}
		
		storyPages[0][i] = strings[45];
		storyPages[1] = new String[9];
		
		for (i = 0; i < (storyPages[1].length - 1); ++i)
		{
			int j = strings[46].indexOf("|");
			storyPages[1][i] = strings[46].substring(0, j);
			strings[46] = strings[46].substring(j + 1);
		}
		
		storyPages[1][i] = strings[46];
		storyPages[2] = new String[9];
		
		for (i = 0; i < (storyPages[2].length - 1); ++i)
		{
			int j = strings[47].indexOf("|");
			storyPages[2][i] = strings[47].substring(0, j);
			strings[47] = strings[47].substring(j + 1);
		}
		
		storyPages[2][i] = strings[47];
		storyPages[3] = new String[9];
		
		for (i = 0; i < (storyPages[3].length - 1); ++i)
		{
			int j = strings[48].indexOf("|");
			storyPages[3][i] = strings[48].substring(0, j);
			strings[48] = strings[48].substring(j + 1);
		}
		
		storyPages[3][i] = strings[48];
		storyPages[4] = new String[9];
		
		for (i = 0; i < (storyPages[4].length - 1); ++i)
		{
			int j = strings[49].indexOf("|");
			storyPages[4][i] = strings[49].substring(0, j);
			strings[49] = strings[49].substring(j + 1);
		}
		
		storyPages[4][i] = strings[49];
		storyPages[5] = new String[7];
		
		for (i = 0; i < (storyPages[5].length - 1); ++i)
		{
			int j = strings[50].indexOf("|");
			storyPages[5][i] = strings[50].substring(0, j);
			strings[50] = strings[50].substring(j + 1);
		}
		
		storyPages[5][i] = strings[50];
		storyPages[6] = new String[2];
		
		for (i = 0; i < (storyPages[6].length - 1); ++i)
		{
			int j = strings[51].indexOf("|");
			storyPages[6][i] = strings[51].substring(0, j);
			strings[51] = strings[51].substring(j + 1);
		}
		
		storyPages[6][i] = strings[51];
	}
}
