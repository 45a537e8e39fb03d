/*
 * Links a stub to the receiver whose onReceiveResult incoming results call.
 */
package app.resultreceiver;

class ResultReceiverStubImpl extends ResultReceiverStub {
    final ResultReceiver receiver;

    ResultReceiverStubImpl(ResultReceiver receiver) {
        this.receiver = receiver;
    }
}
