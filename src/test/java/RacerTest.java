import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The cars' own driving on a small track of two records, 2 rows and 1 row long, 3 lanes wide.
 */
@Order(2)
class RacerTest
{
	static final byte[] TRACK = {0, 0, 2, 3, 0, 0, 0, 0, 0, 0, 0, 1, 3, 0, 0, 0, 0, 0};
	
	@Test
	void advanceCarriesSubRowsIntoRowsAndRecordsAndSteersToItsLane()
	{
		RaceScreen.trackData = TRACK;
		Racer car = new Racer(0, 0, 32, 16, null);
		car.targetOffset = 10;
		for (int frame = 0; frame < 8; frame++) car.advance();
		// 24 sub-rows a frame, the middle of its band, make 3 rows: round the whole track.
		assertEquals(3, car.row);
		assertEquals(0, car.subRow);
		assertEquals(0, car.segment);
		assertEquals(0, car.segmentRow);
		assertEquals(10, car.lateralOffset);
		car.advance();
		assertEquals(24, car.subRow);
	}
	
	@Test
	void trafficInModeOneChangesToLanesOfTheRoad()
	{
		RaceScreen.trackData = TRACK;
		Racer car = new Racer(0, 0, 44, 44, null);
		car.mode = 1;
		java.util.Set<Integer> lanes = new java.util.HashSet<>();
		for (int frame = 0; frame < 200; frame++)
		{
			car.think();
			lanes.add(car.targetOffset);
		}
		assertTrue(lanes.size() > 1, "changes lanes");
		for (int x : lanes) assertTrue(x == -62 || x == 0 || x == 62, "lane " + x);
	}
}
