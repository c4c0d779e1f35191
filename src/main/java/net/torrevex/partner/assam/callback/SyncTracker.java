package net.torrevex.partner.assam.callback;

/**
 * Held by MessageHandlers as its message-records handler; nothing reads it.
 */
final class SyncTracker {
}
