/*
 * Holds, for one listener class, the objects registered on a StateHandler. callEvent finds the
 * public callback for an event by name through reflection and invokes it once per object. The
 * event names of each delivery kind come from the abstract getters.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the generated event accessors: holds the objects of one class that listen on one
 * {@link StateHandler} and calls their {@code $callEvent_} methods.
 */
public abstract class $EventSet {

    /**
     * The names of the events that the StateHandler has dispatched so far.
     */
    protected Set<String> initStates = Collections.emptySet();
    /**
     * Set by StateHandler when it creates the set.
     */
    StateHandler stateHandler;
    /**
     * Copy-on-write, so callEvent iterates a snapshot while add can run on another thread.
     */
    private final List<Object> objects = new CopyOnWriteArrayList<>();

    public synchronized void add(Object object) {
        objects.add(object);
    }

    protected <T> T getStateModel(Class<T> stateClass) {
        return stateHandler.getStateModel(stateClass);
    }

    public abstract String[] getSynchronyEventNames();

    public abstract String[] getMainThreadEventNames();

    public abstract String[] getWorkerThreadEventNames();

    /**
     * Calls {@code $callEvent_<Model>_<EVENT><suffix>} for every added object, where the suffix is
     * "", "_MAIN_THREAD" or "_WORKER_THREAD".
     */
    void callEvent(String eventName, String suffix) {
        try {
            // E.g. "EditorShowState.PAUSE" with suffix "" gives
            // $callEvent_EditorShowState_PAUSE(Object); getMethod finds public methods only,
            // including inherited ones.
            Method method = getClass().getMethod("$callEvent_" + eventName.replace('.', '_') + suffix, Object.class);
            for (Object object : objects) {
                // Called on this accessor, with each listener as the argument, in the order of
                // registration.
                method.invoke(this, object);
            }
        } catch (InvocationTargetException e) {
            // Rethrows what the callback threw, unwrapped from the reflection exception.
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Raised, e.g., when no matching public method exists.
            throw new IllegalStateException(e);
        }
    }
}
