/*
 * Bridges a Java class and entry point to Clojure functions in the namespace
 * dda.c4k-forgejo.uberjar. The static initializer loads that namespace so its vars get bound. Each
 * Object method and main then reads its matching var and, if it holds a non-null function,
 * delegates to it; otherwise Object's behaviour applies, and main throws instead.
 */
package dda.c4k_forgejo;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

/**
 * This class acts as a proxy for -main, implementing all of the magic fns.
 */
public class uberjar {

  /**
   * Field initializers run before the static block, so these vars exist but stay unbound until
   * loading defines them.
   */
  private static final Var mainVar =
    Var.internPrivate("dda.c4k-forgejo.uberjar", "-main");

  private static final Var equalsVar =
    Var.internPrivate("dda.c4k-forgejo.uberjar", "-equals");

  private static final Var toStringVar =
    Var.internPrivate("dda.c4k-forgejo.uberjar", "-toString");

  private static final Var hashCodeVar =
    Var.internPrivate("dda.c4k-forgejo.uberjar", "-hashCode");

  private static final Var cloneVar =
    Var.internPrivate("dda.c4k-forgejo.uberjar", "-clone");

  static {
    try {
      // A load failure is rethrown unwrapped and aborts class initialization.
      Util.loadWithClass("/dda/c4k_forgejo/uberjar", uberjar.class);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public boolean equals(Object other) {
    Object found = equalsVar.isBound() ? equalsVar.get() : null;
    if (found != null) {
      return (boolean) ((IFn) found).invoke(this, other);
    } else {
      return super.equals(other);
    }
  }

  @Override
  public String toString() {
    Object found = toStringVar.isBound() ? toStringVar.get() : null;
    if (found != null) {
      return (String) ((IFn) found).invoke(this);
    } else {
      return super.toString();
    }
  }

  @Override
  public int hashCode() {
    Object found = hashCodeVar.isBound() ? hashCodeVar.get() : null;
    if (found != null) {
      // The function may return any Number; intValue narrows it, truncating a long hash.
      return ((Number) ((IFn) found).invoke(this)).intValue();
    } else {
      return super.hashCode();
    }
  }

  @Override
  public Object clone() {
    // The try lets super.clone's checked CloneNotSupportedException escape without a throws
    // clause.
    try {
      Object found = cloneVar.isBound() ? cloneVar.get() : null;
      if (found != null) {
        return ((IFn) found).invoke(this);
      } else {
        return super.clone();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public static void main(String[] args) {
      Object found = mainVar.isBound() ? mainVar.get() : null;

      if (found != null) {
        ((IFn) found).applyTo(RT.seq(args));
      } else {
        throw new UnsupportedOperationException(
          "dda.c4k-forgejo.uberjar/-main not defined");
      }
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable propagates; the return type only lets
    // callers write throw.
    throw (T) thrown;
  }

}
