package com.mivorio.dev677517.app706265;

/** Start-up work that runs after the component holder and before the service holder. */
public class AppSetup {
    static void init() {
    }
}
