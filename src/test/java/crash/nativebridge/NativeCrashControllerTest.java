/*
 * Checks that NativeCrashController, built by a Firebase ComponentRuntime with a deferred
 * NativeCrashBridge dependency, gives no-op answers while the bridge is missing and forwards calls
 * once the bridge is found. The bridge is a dynamic proxy that records each call's name and
 * arguments. The bridge's registrar is served through a provider that returns null until a flag is
 * set. After discoverComponents, the test expects the session opened earlier to reach the bridge,
 * and every later call to go straight through.
 */
package crash.nativebridge;

import static org.junit.Assert.*;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Dependency;
import com.google.firebase.inject.Provider;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import report.SessionData;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashControllerTest {

    /**
     * Builds a JDK proxy that implements only the given interface and routes every method to the
     * handler.
     */
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    @Test
    public void answersNoOpUntilTheDeferredNativeComponentArrivesThenForwardsEveryCall() throws Exception {
        List<String> calls = new ArrayList<>();
        NativeSessionFiles files = proxy(NativeSessionFiles.class, (p, m, a) -> null);
        NativeCrashBridge nativeComponent = proxy(NativeCrashBridge.class, (p, m, a) -> {
            calls.add(m.getName() + Arrays.toString(a));
            // Boolean methods answer true and void methods null; any other method answers the
            // files proxy, so getSessionFiles returns files.
            return m.getReturnType() == boolean.class ? true : m.getReturnType() == void.class ? null : files;
        });
        // The native component's registrar is loaded later (as a dynamic module), the controller gets it deferred.
        boolean[] arrived = {false};
        // While arrived is false the provider yields null, so the lazy registrar adds nothing and
        // the deferred dependency stays empty.
        Provider<ComponentRegistrar> nativeRegistrar = () -> !arrived[0] ? null
                : () -> List.of(Component.of(nativeComponent, NativeCrashBridge.class));
        // Runnable::run makes the runtime run any work it hands to its executor on the calling
        // thread, so discoverComponents takes effect before it returns.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.builder(NativeCrashController.class).add(Dependency.deferred(NativeCrashBridge.class))
                        .factory(c -> new NativeCrashController(c.getDeferred(NativeCrashBridge.class))).build())
                .addLazyComponentRegistrars(List.of(nativeRegistrar)).build();
        NativeCrashController controller = runtime.get(NativeCrashController.class);
        SessionData data = new SessionData();

        controller.openSession("s1", "/sessions/s1", 5L, data);
        NativeSessionFiles noOp = controller.getSessionFiles("s1");
        // Each getter is invoked with no arguments, and each must return null from the no-op
        // files.
        for (Method getter : NativeSessionFiles.class.getMethods()) {
            assertNull(getter.getName(), getter.invoke(noOp));
        }
        assertFalse(controller.hasNativeSession("s1"));
        assertFalse(controller.isNativeAvailable());
        assertEquals(List.of(), calls);

        arrived[0] = true;
        runtime.discoverComponents();
        // Once the bridge resolves, the openSession made before its arrival is forwarded once,
        // with its original arguments.
        assertEquals(List.of("openSession[s1, /sessions/s1, 5, " + data + "]"), calls);
        assertSame(files, controller.getSessionFiles("s2"));
        assertTrue(controller.hasNativeSession("s2"));
        assertTrue(controller.isNativeAvailable());
        controller.openSession("s3", "/sessions/s3", 6L, data);
        // subList(1, ...) skips that forwarded call; isNativeAvailable takes no arguments, so
        // Arrays.toString(null) gives "null".
        assertEquals(List.of("getSessionFiles[s2]", "hasNativeSession[s2]", "isNativeAvailablenull",
                "openSession[s3, /sessions/s3, 6, " + data + "]"), calls.subList(1, calls.size()));
    }
}
