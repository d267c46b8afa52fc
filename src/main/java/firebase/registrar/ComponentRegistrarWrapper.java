package firebase.registrar;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import components.ComponentSpec;
import components.DependencyContainer;
import components.RegistrarProcessor;

/**
 * Wraps the factory of each named component so that its creation is traced.
 */
public class ComponentRegistrarWrapper implements RegistrarProcessor {

    /**
     * The section is ended in finally, so a factory that throws still closes it and begin and end
     * stay paired.
     */
    private static Object createTraced(String componentName, ComponentSpec componentRegistration, DependencyContainer container) {
        try {
            Tracing.beginSection(componentName);
            return componentRegistration.getFactory().create(container);
        } finally {
            Tracing.endSection();
        }
    }

    @Override
    public List process(ComponentRegistrar registrar) {
        // The result keeps the registrar's component order, with one entry per input component.
        List traced = new ArrayList();
        for (final ComponentSpec component : (List<ComponentSpec>) registrar.getComponents()) {
            final String name = component.getName();
            ComponentSpec tracedComponent = component;
            // Components without a name keep their original factory and are not traced.
            if (name != null) {
                tracedComponent = component.withFactory(container -> createTraced(name, component, container));
            }
            traced.add(tracedComponent);
        }
        return traced;
    }
}
