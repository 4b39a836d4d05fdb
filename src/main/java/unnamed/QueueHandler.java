package unnamed;

/**
 * Handler type of a QueueEntry.
 */
interface QueueHandler {
}
