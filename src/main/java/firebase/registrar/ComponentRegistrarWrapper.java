/*
 * Rewrites the components of a Firebase registrar so that creating each named one shows up as a
 * system trace section labelled with its name. Unnamed components are kept unchanged, and the
 * returned list keeps the registrar's order.
 */
package firebase.registrar;

import android.os.Trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the factory of each named component so that its creation is traced.
 */
public class ComponentRegistrarWrapper implements ComponentRegistrarProcessor {

    private static Object createTraced(String componentName, Component<?> componentRegistration, ComponentContainer container) {
        try {
            Trace.beginSection(componentName);
            // The finally block closes the section even when the factory throws, so begin and end
            // calls stay paired on this thread.
            return componentRegistration.getFactory().create(container);
        } finally {
            Trace.endSection();
        }
    }

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> traced = new ArrayList<>();
        for (final Component component : registrar.getComponents()) {
            final String name = component.getName();
            Component<?> tracedComponent = component;
            if (name != null) {
                tracedComponent = component.withFactory(container -> createTraced(name, component, container));
            }
            traced.add(tracedComponent);
        }
        return traced;
    }
}
