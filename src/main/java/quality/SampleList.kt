package quality

/**
 * A list of samples.
 */
class SampleList<T> : ArrayList<T>()
