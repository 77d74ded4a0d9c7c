package unnamed;

public interface DataSink {
    /**
     * A single abstract method, so implementations can be written as lambdas.
     */
    Object execute();
}
