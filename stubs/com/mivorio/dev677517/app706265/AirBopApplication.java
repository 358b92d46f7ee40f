// Stand-in for the push-message service's application base class: an Application, nothing more.
package com.mivorio.dev677517.app706265;

import android.app.Application;

public class AirBopApplication extends Application {
}
