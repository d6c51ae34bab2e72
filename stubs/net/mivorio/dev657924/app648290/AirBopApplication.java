// Stand-in for the push-messaging service's application base class. The push service is not
// part of this build, so the base adds nothing to Application.
package net.mivorio.dev657924.app648290;

import android.app.Application;

public class AirBopApplication extends Application {
}
