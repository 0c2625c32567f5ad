/*
 * Answers status, message, data, raw-data and ready callbacks with empty bodies, so a subclass
 * overrides only the events it needs.
 */
package net.brironor.callback;

public class CallbackAdapter implements Callback {

    @Override
    public void onStatus(int opcode, String message) {
    }

    @Override
    public void onMessage(String s) {
    }

    @Override
    public void onData(byte[] data) {
    }

    @Override
    public void onRawData(byte[] data) {
    }

    @Override
    public void onReady() {
    }
}
