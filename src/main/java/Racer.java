/**
 * A car on the track ahead of the camera: the chased car or the traffic car. Its place is in
 * the camera's units: the record at segment in RaceScreen.trackData, the row segmentRow within
 * it, the sub-row subRow (0..63) within that row, and row, the rows it is ahead of the camera.
 */
public class Racer
{
	/**
	 * Lane numbers 0 .. lanes - 1, indexed by lane count and schedule index.
	 */
	public static int[][] laneTable = new int[5][16];
	
	static
	{
		for (int lanes = 1; lanes < laneTable.length; lanes++)
		{
			for (int i = 0; i < 16; i++) laneTable[lanes][i] = (i * 5 + 1) % lanes;
		}
	}
	
	public int segment, segmentRow, subRow, row;
	public int lateralOffset, targetOffset;
	/**
	 * The band it drives in, in camera speed units; it drives in the middle of the band.
	 */
	public int speedCap, speedFloor;
	/**
	 * Raised by bumps.
	 */
	public int damage = 0;
	public int mode = 0;
	public int sliceIndex = -1, screenX, pose;
	
	/**
	 * speedCap and speedFloor are given in sub-rows a frame. The race passes null as the last
	 * argument, which is not used.
	 */
	public Racer(int segment, int lateralOffset, int speedCap, int speedFloor, Object link)
	{
		this.segment = segment;
		this.lateralOffset = lateralOffset;
		this.targetOffset = lateralOffset;
		this.speedCap = speedCap << 8;
		this.speedFloor = speedFloor << 8;
	}
	
	/**
	 * One frame of driving: ahead by the middle of the band, carrying sub-rows into rows and
	 * rows into the next record, and two pixels a frame toward targetOffset.
	 */
	public final void advance()
	{
		byte[] track = RaceScreen.trackData;
		subRow += (speedFloor + speedCap) >> 9;
		
		while (subRow >= 64)
		{
			subRow -= 64;
			row++;
			if (++segmentRow >= track[segment + 2])
			{
				segmentRow = 0;
				segment += 9;
				if (segment >= track.length) segment -= track.length;
			}
		}
		
		if (lateralOffset < targetOffset) lateralOffset = Math.min(lateralOffset + 2, targetOffset);
		else lateralOffset = Math.max(lateralOffset - 2, targetOffset);
	}
	
	/**
	 * The traffic car's frame: mode 1 picks another lane every fourth row it enters.
	 */
	public final void think()
	{
		int lastRow = row;
		advance();
		
		if (mode == 1 && row != lastRow && (row & 3) == 0)
		{
			int lanes = RaceScreen.trackData[3];
			targetOffset = -(lanes * 62 >> 1) + 31 + laneTable[lanes][segmentRow & 15] * 62;
		}
	}
	
	/**
	 * The camera car touched this car: it takes damage, and the camera car loses a quarter of its
	 * speed, which is returned.
	 */
	public final int applyBump(int speed)
	{
		damage += 2;
		return speed - (speed >> 2);
	}
}
