/*
 * Provides integer fixed-point trigonometry, square roots and 2D/3D vector arithmetic on int
 * arrays. sin folds any angle into 0..90 degrees, reads a quarter-wave table and restores the
 * sign, and cos reuses it with a 90-degree shift. isqrt seeds a root from a lookup table at a
 * scale chosen by the input's size and refines it with Newton steps. magnitude and normalize call
 * isqrt on components shifted down by 5 bits so the squared sum stays small, then shift the root
 * back up. Vector methods write into a caller-supplied array and return it, and expect arrays of
 * length 2 or 3.
 */
package unnamed;

/**
 * Fixed-point math helpers. Angles are in degrees; trigonometric results are scaled by 1024.
 */
public final class MathUtil {
	// Sine of 0..89 degrees as unsigned bytes scaled by 256.
	public static final byte[] SIN_TABLE = new byte[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1};
	// Square root lookup as unsigned bytes, used as the starting estimate for isqrt.
	public static final byte[] SQRT_TABLE = new byte[]{0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109, 110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, -128, -128, -127, -126, -125, -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, -113, -112, -112, -111, -110, -109, -108, -107, -106, -106, -105, -104, -103, -102, -101, -101, -100, -99, -98, -97, -96, -96, -95, -94, -93, -93, -92, -91, -90, -89, -89, -88, -87, -86, -86, -85, -84, -83, -83, -82, -81, -80, -80, -79, -78, -78, -77, -76, -75, -75, -74, -73, -73, -72, -71, -71, -70, -69, -69, -68, -67, -67, -66, -65, -64, -64, -63, -63, -62, -61, -61, -60, -59, -59, -58, -57, -57, -56, -55, -55, -54, -53, -53, -52, -52, -51, -50, -50, -49, -48, -48, -47, -47, -46, -45, -45, -44, -44, -43, -42, -42, -41, -41, -40, -39, -39, -38, -38, -37, -37, -36, -35, -35, -34, -34, -33, -32, -32, -31, -31, -30, -30, -29, -29, -28, -27, -27, -26, -26, -25, -25, -24, -24, -23, -22, -22, -21, -21, -20, -20, -19, -19, -18, -18, -17, -16, -16, -15, -15, -14, -14, -13, -13, -12, -12, -11, -11, -10, -10, -9, -9, -8, -8, -7, -7, -6, -6, -5, -5, -4, -4, -3, -3, -2, -2, -1};

	/**
	 * Returns sine scaled by 1024 by folding the angle. The sign is stripped and remembered,
	 * angles above 180 are reflected to 360 minus angle with a sign flip, and 91..180 use sin(180
	 * - a). For example sin(270) reflects to 90, takes the full-scale 256, negates it and returns
	 * -1024.
	 */
	public static final int sin(int angle) {
		int mirrored = 0;
		int negative = 0;
		if (angle < 0) {
			angle = -angle;
			negative = 1;
		}

		if (angle >= 360) {
			angle %= 360;
		}

		if (angle > 180) {
			angle = 360 - angle;
			mirrored = 1;
		}

		if (angle > 90 && angle <= 180) {
			angle = 180 - angle;
		}

		// The index is just the folded angle 0..90; 90 falls past the 90-entry table and is
		// handled as full scale.
		int index = angle * 90 / 90;
		int value;
		if (index < 90) {
			value = toUnsigned(SIN_TABLE[index]);
		} else {
			value = 256;
		}

		if (mirrored != 0) {
			value *= -1;
		}

		if (negative != 0) {
			value *= -1;
		}

		// Shifting left by 2 turns the table's 256 scale into the 1024 scale, so sin(90) gives
		// 1024.
		return value << 2;
	}

	public static final int cos(int angle) {
		// cos(a) is sin(a + 90), so cos(0) takes the 90-degree case and returns 1024.
		return sin(angle + 90);
	}

	/**
	 * Integer square root: a table estimate refined by Newton steps for larger inputs.
	 */
	public static final int isqrt(int value) {
		boolean smallRange = false;
		boolean midRange = false;
		// Negative input returns 65535 instead of a root.
		if (value < 0) {
			return 65535;
		}

		int root;
		// Each branch picks an even right shift that brings the table index into 64..255, plus a
		// shift of half that amount to rescale the entry. For example 300000 takes index 300000 >>
		// 12 = 73 and shifts the entry left by 2.
		if (value >= 65536) {
			if (value >= 16777216) {
				if (value >= 268435456) {
					if (value >= 1073741824) {
						root = toUnsigned(SQRT_TABLE[value >> 24]) << 8;
					} else {
						root = toUnsigned(SQRT_TABLE[value >> 22]) << 7;
					}
				} else if (value >= 67108864) {
					root = toUnsigned(SQRT_TABLE[value >> 20]) << 6;
				} else {
					root = toUnsigned(SQRT_TABLE[value >> 18]) << 5;
				}
			} else {
				int entry;
				int shift;
				if (value >= 1048576) {
					if (value >= 4194304) {
						entry = toUnsigned(SQRT_TABLE[value >> 16]);
						shift = 4;
					} else {
						entry = toUnsigned(SQRT_TABLE[value >> 14]);
						shift = 3;
					}
				} else if (value >= 262144) {
					entry = toUnsigned(SQRT_TABLE[value >> 12]);
					shift = 2;
				} else {
					entry = toUnsigned(SQRT_TABLE[value >> 10]);
					shift = 1;
				}

				root = entry << shift;
				midRange = true;
			}
		} else {
			if (value < 256) {
				// Below 256 the value indexes the table directly and the entry is shifted right by
				// 4, with no refinement.
				return toUnsigned(SQRT_TABLE[value]) >> 4;
			}

			int entry;
			int shift;
			if (value >= 4096) {
				if (value >= 16384) {
					entry = toUnsigned(SQRT_TABLE[value >> 8]);
					shift = 0;
				} else {
					entry = toUnsigned(SQRT_TABLE[value >> 6]);
					shift = 1;
				}
			} else if (value >= 1024) {
				entry = toUnsigned(SQRT_TABLE[value >> 4]);
				shift = 2;
			} else {
				entry = toUnsigned(SQRT_TABLE[value >> 2]);
				shift = 3;
			}

			// For 256..65535 the entry is shifted right and one is added; this estimate skips the
			// Newton steps and relies only on the final correction.
			root = (entry >> shift) + 1;
			smallRange = true;
		}

		if (!smallRange) {
			if (!midRange) {
				// Inputs of 16777216 and above get two Newton steps and 65536..16777215 get one.
				// Addition binds tighter than >>, so a step computes (root + 1 + value / root) /
				// 2; for example root 10 and value 100 stay at 10.
				root = root + 1 + value / root >> 1;
			}

			root = root + 1 + value / root >> 1;
		}

		// The steps round up, so one decrement brings an overshooting root down.
		if (root * root > value) {
			--root;
		}

		return root;
	}

	/**
	 * Two-dimensional difference; result may be the same array as either input, since each slot is
	 * read before it is written.
	 */
	public static final void subtract(int[] result, int[] left, int[] right) {
		result[0] = left[0] - right[0];
		result[1] = left[1] - right[1];
	}

	public static final int magnitude(int[] vector) {
		// Components are shifted right by 5 before squaring to keep x*x + y*y small, and the root
		// is shifted back. (3200, 2400) becomes (100, 75), and the low 5 bits of each component
		// are lost.
		int x = vector[0] >> 5;
		int y = vector[1] >> 5;
		int length = isqrt(x * x + y * y);
		return length << 5;
	}

	// Reads a byte as an unsigned value 0..255.
	private static int toUnsigned(byte value) {
		// Adding 256 before the modulo maps negative bytes to their unsigned value: -128 gives
		// 128, and 4 stays 4.
		return (value + 256) % 256;
	}

	public static final int clearLowBits(int value) {
		// Masking with -1024 clears the low 10 bits, rounding down to a multiple of 1024: 2047
		// gives 1024 and -1 gives -1024.
		return value & -1024;
	}

	public static final int[] zeroVector(int[] vector) {
		vector[2] = 0;
		vector[1] = vector[2];
		vector[0] = vector[2];
		return vector;
	}

	public static final int[] setVector(int[] vector, int x, int y, int z) {
		vector[0] = x;
		vector[1] = y;
		vector[2] = z;
		return vector;
	}

	public static final int[] normalize(int[] result, int[] vector) {
		// Works on a separate scaled copy, so result may be the same array as vector.
		int[] scaled = new int[3];
		scaled[0] = vector[0] >> 5;
		scaled[1] = vector[1] >> 5;
		scaled[2] = vector[2] >> 5;
		int length = isqrt(scaled[0] * scaled[0] + scaled[1] * scaled[1] + scaled[2] * scaled[2]);
		length <<= 5;
		scaled[0] <<= 5;
		scaled[1] <<= 5;
		scaled[2] <<= 5;
		// A zero length, including vectors whose components all shift to 0, would divide by zero,
		// so the result becomes (0, 0, 0) instead.
		if (length != 0) {
			divideScaled(result, scaled, length);
		} else {
			zeroVector(result);
		}

		return result;
	}

	public static final int[] cross(int[] result, int[] left, int[] right) {
		// Each product of two 1024-scaled components is shifted right by 10 to stay at 1024 scale.
		// All products are taken before result is written, so result may alias left or right.
		int zy = left[2] * right[1] >> 10;
		int zx = left[2] * right[0] >> 10;
		int xz = left[0] * right[2] >> 10;
		int yz = left[1] * right[2] >> 10;
		int xy = left[0] * right[1] >> 10;
		int yx = left[1] * right[0] >> 10;
		result[0] = yz - zy;
		result[1] = zx - xz;
		result[2] = xy - yx;
		return result;
	}

	private static int[] divideScaled(int[] result, int[] vector, int divisor) {
		// Shifting left by 10 before dividing keeps the quotient at 1024 scale, so a component
		// equal to the divisor gives 1024.
		result[0] = (vector[0] << 10) / divisor;
		result[1] = (vector[1] << 10) / divisor;
		result[2] = (vector[2] << 10) / divisor;
		return result;
	}
}
