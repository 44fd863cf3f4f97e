/*
 * Returns the script source text registered for an entry point.
 */
package de.seldelia.wwt.logic.ejb.general.custom;

public interface CustomScriptFacadeLocal {
  String getScript(String entryPoint);
}
