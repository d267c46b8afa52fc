/*
 * Checks that ComponentRegistrarWrapper, installed as the runtime's component processor, runs each
 * named component's factory inside an Android trace section that carries the component's name. The
 * section is closed even when the factory throws. Unnamed components keep their own factory.
 * Robolectric's ShadowTrace records the open and finished sections, which the test reads.
 */
package firebase.registrar;

import static org.junit.Assert.*;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class ComponentRegistrarWrapperTest {

    interface A {}
    interface B {}
    interface C {}

    @Test
    public void namedFactoriesRunInsideTheirTraceSectionEvenWhenThrowingUnnamedKeepTheirFactoryInOrder() {
        List<String> seen = new ArrayList<>();
        // Kept in a variable so that its identity can be compared after processing.
        ComponentFactory<B> unnamedFactory = c -> {
            seen.add("b in " + ShadowTrace.getCurrentSections());
            return new B() {};
        };
        ComponentRegistrar registrar = () -> List.of(
                Component.builder(A.class).name("a").factory(c -> {
                    seen.add("a in " + ShadowTrace.getCurrentSections());
                    return new A() {};
                }).build(),
                Component.builder(B.class).factory(unnamedFactory).build(),
                Component.builder(C.class).name("c").factory(c -> { throw new IllegalStateException("c failed"); }).build());
        // setProcessor makes the runtime build components from the processed registrar output, so
        // the wrapped factories are the ones that run.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponentRegistrar(registrar).setProcessor(new ComponentRegistrarWrapper()).build();

        runtime.get(A.class);
        runtime.get(B.class);
        // The exception from c's factory reaches the caller through the wrapper.
        assertThrows(IllegalStateException.class, () -> runtime.get(C.class));
        // a's factory sees its own section, and b's factory runs with no section open.
        assertEquals(List.of("a in [a]", "b in []"), seen);
        // No section stays open after c's factory threw, so a section ends on failure as well.
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        // Only the named components opened sections, in the order a then c; b opened none.
        assertEquals(List.of("a", "c"), new ArrayList<>(ShadowTrace.getPreviousSections()));

        // Applying the wrapper directly keeps the component order and names, with null for the
        // unnamed one.
        List<Component<?>> processed = new ComponentRegistrarWrapper().processRegistrar(registrar);
        assertEquals(Arrays.asList("a", null, "c"), processed.stream().map(Component::getName).collect(Collectors.toList()));
        // The unnamed component's factory is the same instance, not wrapped.
        assertSame(unnamedFactory, processed.get(1).getFactory());
    }
}
