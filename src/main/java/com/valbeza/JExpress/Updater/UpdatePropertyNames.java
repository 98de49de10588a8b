package com.valbeza.JExpress.Updater;

/**
 * Names of the update properties, shared by the classes that implement it.
 */
public interface UpdatePropertyNames {
}
