package com.mivorio.dev677517.app706265;

/** The app's start-up singleton, created when the application starts. */
public class AppComponent {
    static class Holder {
        static final AppComponent INSTANCE = new AppComponent();
    }
}
