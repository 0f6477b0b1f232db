/*
 * Groups observer methods by lifecycle event and invokes them reflectively on a target. The
 * constructor turns the given map from method to event into observersByTarget, a map from event to
 * a list of methods in the source map's iteration order. notifyObservers calls the methods of one
 * list from last to first.
 */
package app.ui;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ObserverRegistry {
  public final Map observers;
  public final HashMap observersByTarget;

  public ObserverRegistry(Map observers) {
    this.observers = observers;
    this.observersByTarget = new HashMap();

    List list;
    for (Map.Entry<ObserverMethod, Lifecycle.Event> entry : (Set<Map.Entry<ObserverMethod, Lifecycle.Event>>) observers.entrySet()) {
      Lifecycle.Event key = entry.getValue();
      list = (List) observersByTarget.get(key);
      if (list == null) {
        list = new ArrayList();
        this.observersByTarget.put(key, list);
      }

      list.add(entry.getKey());
    }
  }

  /**
   * A null list does nothing. Priority 0 passes no arguments, 1 passes the owner, 2 passes the
   * owner and the event, and any other value is skipped. An exception thrown inside an observer is
   * rethrown unchecked, with the observer's exception as cause.
   */
  public static void notifyObservers(List list, LifecycleOwner source, Lifecycle.Event key, Object target) {
    if (list != null) {
      for(int i = list.size() - 1; i >= 0; --i) {
        ObserverMethod observerMethod = (ObserverMethod) list.get(i);

        try {
          switch(observerMethod.priority) {
            case 0:
              observerMethod.method.invoke(target);
              break;
            case 1:
              observerMethod.method.invoke(target, source);
              break;
            case 2:
              observerMethod.method.invoke(target, source, key);
          }
        } catch (InvocationTargetException e) {
          throw new RuntimeException("Failed to call observer method", e.getCause());
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
}
