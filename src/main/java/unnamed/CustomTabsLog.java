package unnamed;

/** What SincResampler.resample returns: the number of floats it wrote to the output array. */
public final class CustomTabsLog {
    public final int outputCount;

    public CustomTabsLog(int outputCount) {
        this.outputCount = outputCount;
    }
}
