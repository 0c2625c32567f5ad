/*
 * Only declares the five methods. Nothing here fixes their order, their threads or how onData
 * relates to onRawData.
 */
package net.brironor.callback;

/**
 * Events of a connection: a status change, a text message, a data frame and its raw bytes, and
 * readiness.
 */
public interface Callback {

    void onStatus(int opcode, String message);

    void onMessage(String s);

    void onData(byte[] data);

    void onRawData(byte[] data);

    void onReady();
}
