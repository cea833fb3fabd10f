package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The cross product of the two fixed-point maths classes (1024 = 1). */
public class MathRulesTest {

	@Test
	public void crossProductOfGeneralVectors() {
		int[] left = {1024, 2048, 3072}, right = {4096, 5120, 6144};
		int[] expected = {-3072, 6144, -3072};
		assertArrayEquals(expected, MathUtil.cross(new int[3], left, right));
		assertArrayEquals(expected, FixedMath.crossProduct(new int[3], left, right));
	}
}
