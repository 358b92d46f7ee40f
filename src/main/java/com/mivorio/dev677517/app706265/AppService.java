package com.mivorio.dev677517.app706265;

/** The app's service singleton, created at start-up after {@link AppSetup#init()}. */
public class AppService {
    static class Holder {
        static final AppService INSTANCE = new AppService();
    }
}
