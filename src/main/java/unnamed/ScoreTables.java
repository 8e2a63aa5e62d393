/*
 * Two 12-entry byte arrays; final fixes each reference, not the contents.
 */
package unnamed;

public final class ScoreTables {
	public final static byte pointsTable[] = {1, 15, 30, 25, 50, 45, 55, 40, 60, 10, 20, 5};
	public final static byte indexTable[]  = {1, 6, 7, 8, 13, 16, 17, 18, 21, 22, 23, 24};
}
