package game2;

/**
 * Fixed-point arithmetic utilities.
 *
 * Uses a 12-bit fractional format (4096 = 1.0 in integer space).
 * Division and multiplication use long arithmetic internally to avoid overflow.
 */
public final class FixedMath {

    /**
     * Divides two values and returns the quotient with a 12-bit fractional part.
     * Result = (numerator << 12) / denominator.
     */
    public static final int fixedDivide(int numerator, int denominator) {
        // The shift is done in long so the numerator cannot overflow; 3 / 2 gives 6144 (1.5). A
        // zero denominator throws ArithmeticException.
        return (int)((((long) numerator) << 12) / denominator);
    }

    /**
     * Multiplies two fixed-point values.
     * Result = (a * b) >> 12.
     */
    public static final int fixedMultiply(int a, int b) {
        // Example: 6144 * 8192 >> 12 = 12288, that is 1.5 * 2 = 3.
        return (int)(((long) a * b) >> 12);
    }

    /**
     * Computes the ratio of two integers, producing a fixed-point result.
     */
    public static final int fixedRatio(int a, int b) {
        // fixedDivide shifts in long, so the ratio needs no shift of its own.
        return fixedDivide(a, b);
    }

    /**
     * Shifts a value by n bits: positive shifts left, otherwise shifts right.
     */
    public static final int fixedShift(int value, int shift) {
        // A shift of 0 returns value unchanged.
        return (shift > 0) ? value << Math.abs(shift) : value >> Math.abs(shift);
    }
}
