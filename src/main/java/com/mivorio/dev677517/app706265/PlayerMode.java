package com.mivorio.dev677517.app706265;

/** How the pages' player takes its tracks. */
public enum PlayerMode {
    STREAM
}
