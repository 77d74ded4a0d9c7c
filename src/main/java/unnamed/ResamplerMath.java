package unnamed;

/**
 * The arithmetic of SincResampler: the Kaiser window's Bessel function and one wing of the
 * windowed-sinc filter (table of 4096 entries per input sample, tableDelta for linear
 * interpolation between them). direction is -1 for the left wing (input samples from index
 * backwards), 1 for the right wing (from index forwards).
 */
public final class ResamplerMath {
    private ResamplerMath() {
    }

    /** Zeroth-order modified Bessel function of the first kind, by its power series. */
    public static double besselI0(double x) {
        double sum = 1.0;
        double term = 1.0;
        double half = x / 2.0;
        int n = 1;
        do {
            double t = half / n++;
            term *= t * t;
            sum += term;
        } while (term >= 1e-21 * sum);
        return sum;
    }

    /** One wing at the output rate of the input (factor >= 1): phase is in input samples. */
    public static float filterSample(float[] table, float[] tableDelta, int tableSize, float[] input, int index,
                                     double phase, int direction) {
        double position = phase * 4096.0;
        int at = (int) position;
        double fraction = position - Math.floor(position);
        int end = tableSize;
        if (direction == 1) {
            // The right wing leaves out its last coefficient, and at phase 0 the centre tap,
            // which the left wing already took.
            end--;
            if (position == 0.0) {
                at += 4096;
            }
        }
        float value = 0.0F;
        while (at < end) {
            value += (float) (table[at] + tableDelta[at] * fraction) * input[index];
            at += 4096;
            index += direction;
        }
        return value;
    }

    /** One wing stretched for downsampling: step is the table step per input sample (< 4096). */
    public static float filterSampleScaled(float[] table, float[] tableDelta, int tableSize, float[] input, int index,
                                           double phase, int direction, double step) {
        double position = phase * step;
        int end = tableSize;
        if (direction == 1) {
            end--;
            if (phase == 0.0) {
                position += step;
            }
        }
        float value = 0.0F;
        int at;
        while ((at = (int) position) < end) {
            value += (float) (table[at] + tableDelta[at] * (position - Math.floor(position))) * input[index];
            position += step;
            index += direction;
        }
        return value;
    }
}
