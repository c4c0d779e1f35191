package net.torrevex.partner.assam.connection.amqp;

/**
 * Told how many bytes of an upload have been written so far.
 */
interface ProgressCallback {

    void onProgress(long bytes);
}
