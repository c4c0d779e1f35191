/*
 * Runs the three diagnosis server checks one after another on its own thread. Each check is given
 * the matching address stored on the Diagnosis instance.
 */
package net.torrevex.partner.assam.activities;

final class DiagnosisRefreshThread extends Thread {

    final Diagnosis diagnosis;

    DiagnosisRefreshThread(Diagnosis d) {
        super();
        diagnosis = d;
    }

    @Override
    public final void run() {
        Diagnosis.checkSthithiServer(diagnosis, diagnosis.serverUrl);
        Diagnosis.checkCashewServer(diagnosis, diagnosis.amqpHost);
        Diagnosis.checkAmqpServer(diagnosis, diagnosis.amqpQueue);
    }

}
