package com.mivorio.dev677517.app706265;

/** Told on the main thread whether a DeleteTask removed its file. */
public interface DeleteCallback {
    void onResult(boolean success);
}
