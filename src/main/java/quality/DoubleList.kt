package quality

/**
 * The scores computed so far.
 */
class DoubleList<T : Any> : ArrayList<T>()
