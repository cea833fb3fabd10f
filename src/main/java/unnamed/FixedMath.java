/*
 * Integer-only trigonometry, square root and 2D/3D vector helpers in which 1024 stands for 1.0 and
 * angles are whole degrees. sin folds the angle into 0..90 and reads a byte table through
 * toUnsigned, cos shifts by 90, and acos turns a clamped ratio into an index of angleTable. sqrt
 * picks a table seed by magnitude and refines it with Newton steps; length, normalize and heading
 * build on it in 2D, as unitVector and divideVector do in 3D. Every method is static and the only
 * shared state is the tables.
 */
package unnamed;

public class FixedMath
{
	/**
	 * Indexed by whole degree 0..89; entries are stored signed and must be read through
	 * toUnsigned, which gives 0..255, while degree 90 is handled in sin as 256.
	 */
	public static final byte sineTable[] = { 0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 
		87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, 
		-125, -121, -117, -113, -110, -106, -102, -99, -95, 
		-92, -89, -85, -82, -79, -75, -72, -69, -66, -63, 
		-60, -58, -55, -52, -49, -47, -44, -42, -39, -37, 
		-35, -33, -30, -28, -26, -24, -23, -21, -19, -18, 
		-16, -14, -13, -12, -10, -9, -8, -7, -6, -5, 
		-4, -4, -3, -2, -2, -1, -1, -1, -1, -1 };

	/**
	 * Limits a fixed-point ratio to -1024..1024 (-1.0..1.0) so acos always indexes inside
	 * angleTable.
	 */
	public final static int clamp(int value)
	{
		if (value < -1024)
		{
			value = - 1024;
		}
		else
			if (value > 1024)
			{
				value = 1024;
			}

		return value;
	}

	public final static int sin(int i)
	{
		int angle = i;
		int mirrored = 0;
		int negative = 0;
		int index;

		// The sign is removed first and restored at the end, using sin(-x) = -sin(x).
		if (angle < 0)
		{
			angle = -angle;
			negative = 1;
		}

		if (angle >= 360)
		{
			angle %= 360;
		}

		// Angles past 180 are reflected and negated: sin(270) folds to 90, reads 256, becomes -256
		// and finally -1024.
		if (angle > 180)
		{
			angle = 360 - angle;
			mirrored = 1;
		}

		// The second quadrant uses sin(180 - a), so 120 reads the entry for 60.
		if (angle > 90 && angle <= 180)
		{
			angle = 180 - angle;
		}
		// index equals angle here (0..90); only 90 falls outside the table and gets the full-scale
		// 256.
		if (((index = angle * 90 / 90) < 90))
		{
			i = toUnsigned(sineTable[index]);
		}
		else
		{
			i = 256;
		}

		if (mirrored != 0)
		{
			i *= -1;
		}

		if (negative != 0)
		{
			i *= -1;
		}

		// Scales the 0..256 range to the 1024-based unit, so sin(90) returns 1024.
		i = i << 2;

		return i;
	}

	public final static int cos(int angle)
	{
		// cos(0) = sin(90) = 1024; a negative sum is handled by sin's sign step.
		return sin(angle + 90);
	}

	/**
	 * acos results in degrees for 91 evenly spaced ratios, from -1.0 at index 0 (180) to 1.0 at
	 * index 90 (0).
	 */
	public static final int[] angleTable = new int[]
		{				
			180, 167, 162, 158, 155, 152, 150, 147, 145, 143,
			
			141, 139, 137, 135, 133, 131, 130, 128, 126, 125, 
			
			123, 122, 120, 119, 117, 116, 114, 113, 112, 110, 
			109, 108, 106, 105, 104, 102, 101, 100, 98, 97, 
			
			96, 95, 93, 92, 91, 89, 88, 87, 86, 84, 
			
			83, 82, 81, 79, 78, 77, 75, 74, 73, 71, 
			
			70, 69, 67, 66, 65, 63, 62, 60, 59, 57, 
			
			56, 54, 53, 51, 49, 48, 46, 44, 42, 40, 

			38, 36, 34, 32, 29, 27, 24, 21, 17, 12, 

			0
		};


	public final static int acos(int i)
	{
		// offset runs 0..2048 after clamping and index = 90 - offset*90/2048: input 0 gives offset
		// 1024, 92160 >> 11 = 45, so index 45; input -1024 gives index 0.
		int offset = 1024 - (clamp(i));
		int index;

		index = 90 - ((offset * 90) >> 11);

		return angleTable[index];
	}

	/**
	 * Seed values for sqrt, read unsigned; sqrt shifts each input so its index lands in 0..255 and
	 * then rescales the entry by a power of two.
	 */
	public static final byte sqrtTable[]= { 0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 
		71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 
		101, 102, 103, 104, 106, 107, 108, 109, 110, 112, 113, 114, 115, 116, 117, 118, 119, 
		120, 121, 122, 123, 124, 125, 126, -128, -128, -127, -126, -125, -124, -123, -122, 
		-121, -120, -119, -118, -117, -116, -115, -114, -113, -112, -112, -111, -110, -109, 
		-108, -107, -106, -106, -105, -104, -103, -102, -101, -101, -100, -99, -98, -97, 
		-96, -96, -95, -94, -93, -93, -92, -91, -90, -89, -89, -88, -87, -86, -86, -85, 
		-84, -83, -83, -82, -81, -80, -80, -79, -78, -78, -77, -76, -75, -75, -74, -73, 
		-73, -72, -71, -71, -70, -69, -69, -68, -67, -67, -66, -65, -64, -64, -63, -63, 
		-62, -61, -61, -60, -59, -59, -58, -57, -57, -56, -55, -55, -54, -53, -53, -52, 
		-52, -51, -50, -50, -49, -48, -48, -47, -47, -46, -45, -45, -44, -44, -43, -42, 
		-42, -41, -41, -40, -39, -39, -38, -38, -37, -37, -36, -35, -35, -34, -34, -33, 
		-32, -32, -31, -31, -30, -30, -29, -29, -28, -27, -27, -26, -26, -25, -25, -24, 
		-24, -23, -22, -22, -21, -21, -20, -20, -19, -19, -18, -18, -17, -16, -16, -15, 
		-15, -14, -14, -13, -13, -12, -12, -11, -11, -10, -10, -9, -9, -8, -8, -7, 
		-7, -6, -6, -5, -5, -4, -4, -3, -3, -2, -2, -1 };

	/**
	 * Approximate integer square root; negative input returns 65535 at once.
	 */
	public final static int sqrt(int value)
	{
		if (value < 0)
		{
			return ((1024 * 64) - 1);   // 0-64K limit
		}

		int result, sum;
		boolean smallRange, midRange;

		smallRange = false;
		midRange = false;

		// Each range shifts the index right by an even amount and the entry left by half that
		// minus 4 (24 with 8, 22 with 7, down to 10 with 1), matching sqrt(4v) = 2 sqrt(v).
		if (value >= 65536)
		{
			if (value >= 16777216)
			{
				if (value >= 268435456)
				{
					if (value >= 1073741824)
					{
						result = toUnsigned(sqrtTable[value >> 24]) << 8;
					}
					else
					{
						result = toUnsigned(sqrtTable[value >> 22]) << 7;
					}
				}
				else
				{
					if (value >= 67108864)
					{
						result = toUnsigned(sqrtTable[value >> 20]) << 6;
					}
					else
					{
						result = toUnsigned(sqrtTable[value >> 18]) << 5;
					}
				}
			}
			else
			{
				if (value >= 1048576)
				{
					if (value >= 4194304)
					{
						result = toUnsigned(sqrtTable[value >> 16]) << 4;
					}
					else
					{
						result = toUnsigned(sqrtTable[value >> 14]) << 3;
					}
				}
				else
				{
					if (value >= 262144)
					{
						result = toUnsigned(sqrtTable[value >> 12]) << 2;
					}
					else
					{
						result = toUnsigned(sqrtTable[value >> 10]) << 1;
					}
				}
				// The mid range 65536..16777215 gets one Newton step below, larger inputs get two,
				// and inputs under 65536 get none.
				midRange = true;
			}
		}
		else
		{
			if (value < 256)
			{
				result = toUnsigned(sqrtTable[value]);

				return result >> 4;
			}
			else
			{
				if (value >= 4096)
				{
					if (value >= 16384)
					{
						result = toUnsigned(sqrtTable[value >> 8]);
						// Under 65536 the entry is scaled down instead of up and bumped by 1; the
						// check at the end takes back one step if that overshoots.
						result = (result >> 0) + 1;
					}
					else
					{
						result = toUnsigned(sqrtTable[value >> 6]);
						result = (result >> 1) + 1;
					}
				}
				else
				{
					if (value >= 1024)
					{
						result = toUnsigned(sqrtTable[value >> 4]);
						result = (result >> 2) + 1;
					}
					else
					{
						result = toUnsigned(sqrtTable[value >> 2]);
						result = (result >> 3) + 1;
					}
				}
			}

			smallRange = true;
		}                  

		if (!smallRange)
		{
			if (midRange)
			{
				// Newton step: the new estimate is (result + 1 + value/result) / 2, the mean of
				// the guess and value/guess rounded up.
				sum = (result + 1 + (value / result));

				result = (sum >> 1);
			}
			else
			{
				sum = (result + 1 + (value / result));

				result = (sum >> 1);

				sum = (result + 1 +(value / result));

				result = (sum >> 1);
			}
		}

		// Only one decrement is applied when the square of the estimate exceeds the input.
		if ((result * result) > value)
		{
			result--;
		}

		return result;

	}

	public static final void subtract(int result[], int vecA[], int vecB[])
	{
		result[0] = vecA[0]-vecB[0];
		result[1] = vecA[1]-vecB[1];
	}

	/**
	 * Divides in 1024-unit fixed point, (v << 10) / base, so a component equal to base becomes
	 * 1024.
	 */
	public static final void scaleDown(int result[], int vecA[], int base)
	{          
		result[0] = (vecA[0]<<10)/base;
		result[1] = (vecA[1]<<10)/base;
	}

	public static final void normalize(int result[], int vecA[])
	{
		int factor;
		// A zero length yields the zero vector rather than a division by zero.
		if((factor=length(vecA)) != 0)
			scaleDown(result, vecA, factor);
		else
		{
			result[0] = result[1] = 0;
		}
	}

	public static final int length(int vec[])
	{
		int component;

		// Components drop 5 bits before squaring to keep the sum within int range and the root is
		// shifted back by 5, so lengths are multiples of 32: (3000, 4000) becomes (93, 125), sum
		// 24274, root about 155, length about 4960.
		component = vec[0]>>5;
		return sqrt((component*component) + ((component = vec[1]>>5)*component)) << 5;

	}

	public static final int heading(int vec[])
	{
		int[] unit = new int[2];
		int angle;

		normalize(unit, vec);
		// acos of the unit x component gives 0..180 degrees; the sign of y then picks the lower
		// half-plane.
		angle = acos(unit[0]);

		/* verify angle */
		if(((vec[1]) < 0) && (angle != 0))
		{
			// Negative y mirrors to 360 - angle, e.g. 90 becomes 270; angle 0 stays 0, so 360 is
			// never returned.
			angle = 360 - angle;
		}

		/* return angle */
		return angle;
	}	

	public static final int toUnsigned(byte b)
	{
		// Maps -128..-1 to 128..255 and keeps 0..127 as is.
		return (b + 256) % 256;
	}

	public static final int floorTo1024(int value)
	{
		// Clears the low 10 bits, rounding down to a multiple of 1024; for negatives that goes
		// toward minus infinity, e.g. -1 gives -1024.
		return value & 0xFFFFFC00;
	}

	// 3D math

	public static final int[] clearVector(int vector[])
	{
		vector[2] = vector[1] = vector[0] = 0;

		return vector;
	}

	public static final int[] setVector(int vector[], int x, int y, int z)
	{
		vector[0] = x;
		vector[1] = y;
		vector[2] = z;

		return vector;
	}		

	public static final int[] unitVector(int[] unityV, int[] V)
	{
		// Same trick as length in 3D: the >> 5 keeps the three squares within int range, and
		// shifting back up by 5 drops the low 5 bits of each component.
		int[] scaled=new int[3];
		int magnitude=0;	

		// Scale fixed-point vector down by 1/32
		scaled[0]=(V[0])>>5;
		scaled[1]=(V[1])>>5;
		scaled[2]=(V[2])>>5;

		// Get magnitude
		magnitude = sqrt((scaled[0]*scaled[0])+(scaled[1]*scaled[1])+(scaled[2]*scaled[2]))<<5;

		// Scale up vector elements
		scaled[0] <<= 5;
		scaled[1] <<= 5;
		scaled[2] <<= 5;

		if (magnitude != 0)
		{
			// divideVector gives components in 1024 units; a zero magnitude clears the result
			// instead.
			divideVector(unityV,scaled,magnitude);
		}
		else
		{
			clearVector(unityV);
		}

		return unityV;
	}

	/**
	 * A = B x V in 1024-based fixed point, each product shifted down by 10 on its own; every read
	 * of B and V happens before the A write that could overlap it, so A may be the same array as B
	 * or V.
	 */
	public static final int[] crossProduct(int[] A, int[] B, int[] V)
	{
		int xy=0,xz=0,zy=0,zx=0;
		int yx=0;

		// Cross product
		zy = (B[2]*V[1])>>10;
		zx = (B[2]*V[0])>>10;
		xz = (B[0]*V[2])>>10;
		xy = (B[0]*V[1])>>10;
		yx = (B[1]*V[0])>>10;

		A[0]= ((B[1]*V[2])>>10)-zy;
		A[1]= zx-xz;
		A[2]= xy-yx;

		return A;
	}

	public static final int[] divideVector(int[] A, int[] V, int divisor)
	{
		// A zero divisor throws ArithmeticException; unitVector checks for it first.
		A[0] = (V[0]<<10)/divisor;
		A[1] = (V[1]<<10)/divisor;
		A[2] = (V[2]<<10)/divisor;

		return A;
	}

}
