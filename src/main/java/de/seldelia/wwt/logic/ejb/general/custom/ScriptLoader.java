/*
 * Compiles Groovy source into one cached instance, recompiling only when the source text changes;
 * synchronized so parallel callers share one compile.
 */
package de.seldelia.wwt.logic.ejb.general.custom;

import groovy.lang.GroovyClassLoader;

public class ScriptLoader<T> {
  private final String name;
  private final ClassLoader classLoader;
  private String source;
  private T instance;

  public ScriptLoader(String name, ClassLoader classLoader) {
    this.name = name;
    this.classLoader = classLoader;
  }

  @SuppressWarnings("unchecked")
  public synchronized T load(String source) throws Exception {
    // A null source throws here; a failed compile keeps the old instance and source, so the next
    // call tries again.
    if (!source.equals(this.source)) {
      instance = (T) new GroovyClassLoader(classLoader).parseClass(source, name).newInstance();
      this.source = source;
    }
    return instance;
  }
}
