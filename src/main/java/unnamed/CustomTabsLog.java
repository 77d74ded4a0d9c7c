package unnamed;

/**
 * What SincResampler.resample returns: the number of floats it read from the input array, which
 * may be fewer than given when the output array is full, and the number it wrote to the output.
 */
public final class CustomTabsLog {
    public final int inputCount;
    public final int outputCount;

    public CustomTabsLog(int inputCount, int outputCount) {
        this.inputCount = inputCount;
        this.outputCount = outputCount;
    }
}
