/**
 * One slice of the road ahead, written by RaceScreen.renderRoad and drawn by drawFrame.
 */
public class RoadSlice
{
	public int scale, pose, flags, offset, height, width, repeat;
	public AnimSprite leftSprite, rightSprite;
}
