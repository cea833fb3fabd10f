/*
 * Writes debug text to standard output through one static helper.
 */
package unnamed;

public final class Log
{

	public static void log(String str)
	{
		System.out.println(str);
	}
}
