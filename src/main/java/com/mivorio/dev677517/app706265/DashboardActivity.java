package com.mivorio.dev677517.app706265;

/** Base of the app's list screens. */
public class DashboardActivity extends MivorioActivity
{
    public DashboardActivity() {
    }
}
