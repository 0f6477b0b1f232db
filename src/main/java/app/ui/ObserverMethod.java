/*
 * Pairs a reflected method with an int that ObserverRegistry uses to choose how many arguments the
 * method receives, and makes the method accessible on creation. Equality and hash use only that
 * int and the method's name, so same-named overloads with equal values compare equal.
 */
package app.ui;

import java.lang.reflect.Method;

public final class ObserverMethod {
  public final int priority;
  public final Method method;

  public ObserverMethod(int priority, Method method) {
    this.priority = priority;
    this.method = method;
    method.setAccessible(true);
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof ObserverMethod)) {
      return false;
    } else {
      ObserverMethod that = (ObserverMethod)obj;
      return this.priority == that.priority && this.method.getName().equals(that.method.getName());
    }
  }

  @Override
  public final int hashCode() {
    return this.priority * 31 + this.method.getName().hashCode();
  }
}
