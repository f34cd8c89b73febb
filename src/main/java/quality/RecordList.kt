package quality

import java.util.LinkedList

/**
 * The QoS samples in the order they came, oldest first.
 */
class RecordList<T> : LinkedList<T>()
