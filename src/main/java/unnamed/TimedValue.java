/*
 * Plain holder of a level, index, enabled flag and timestamp.
 */
package unnamed;

public final class TimedValue
{

	public int level;
	public int index;
	public boolean enabled;
	public long timestamp;
}
