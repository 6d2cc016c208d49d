/*
 * Converts between playback milliseconds and whole percentages, cutting both values to whole
 * seconds first.
 */
package seltalin.com.mp3online;

public class ProgressCalculator {
	
	/**
	 * Calculates a % value from two long values.
	 */
	public int percentPlayed(long time, long total) {
		// Example: 65500 of 200000 ms gives 65/200*100 = 32.5, returned as 32.
		Double percentage = ((((double) (int) (time / 1000)) / ((double) (int) (total / 1000))) * 100);

		return percentage.intValue();
	}
	
	public int percentToMs(int percentage, int totalMs) {
		return (int) (percentage / 100.0 * (totalMs / 1000)) * 1000;
	}

}
