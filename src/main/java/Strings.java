/**
 * Text the game screens draw, beside StringTable. It comes from the same localized /su resource,
 * from the lines StringTable.loadStrings does not read.
 */
public final class Strings
{
	public static String messageText;
	public static String[] alphabet;
	public static String cursorChar;
	public static String[] creditLines;
	public static String totalLabel;
	public static String resumeLabel;
	public static String mainMenuLabel;
	public static String loadingLabel;
	public static String stageStartSuffix;
	public static String stageClearSuffix;
	public static String stageScoreLabel;
	public static String itemsLabel;
	public static String bonusLabel;
	public static String bonusHighText;
	public static String bonusMidText;
	public static String bonusNoneText;

	/**
	 * Loads strings
	 */
	public static final void init()
	{
		String[] strings = GameCanvas.readResourceLines("/su", 54, 0);
		messageText = strings[3];
		alphabet = split(strings[6]);
		cursorChar = strings[7];
		creditLines = split(strings[8]);
		totalLabel = strings[9];
		resumeLabel = strings[10];
		mainMenuLabel = strings[11];
		loadingLabel = strings[12];
		stageStartSuffix = strings[13];
		stageClearSuffix = strings[14];
		stageScoreLabel = strings[15];
		itemsLabel = strings[16];
		bonusLabel = strings[17];
		bonusHighText = strings[18];
		bonusMidText = strings[21];
		bonusNoneText = strings[52];
	}

	/**
	 * Splits a '|' separated line into as many fields as it holds, e.g. "A|B|C" gives A, B, C.
	 */
	private static String[] split(String line)
	{
		int count = 1;
		for (int j = line.indexOf('|'); j >= 0; j = line.indexOf('|', j + 1))
		{
			++count;
		}
		String[] fields = new String[count];
		for (int i = 0; i < count - 1; ++i)
		{
			int j = line.indexOf('|');
			fields[i] = line.substring(0, j);
			line = line.substring(j + 1);
		}
		fields[count - 1] = line;
		return fields;
	}
}
