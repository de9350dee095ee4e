/*
 * The README's start command: starts the backend stand-in, chooses the LOCAL server, launches the
 * app's launcher (InitActivity) under Robolectric, follows to the first screen it opens and prints
 * the texts that screen shows. Run with
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package backend;

import android.app.Activity;

import com.lorlavel.textplusgold.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.startBackend();
        try {
            Activity screen = TestSupport.openApp();
            System.out.println(screen.getClass().getSimpleName() + ":");
            for (String text : TestSupport.texts(screen)) {
                if (text.length() > 0) {
                    System.out.println("  " + text);
                }
            }
        } finally {
            TestSupport.tearDown();
        }
    }
}
