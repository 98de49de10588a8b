package com.valbeza.JExpress.Installer;

/**
 * Names of the install properties, shared by the classes that implement it.
 */
public interface InstallPropertyNames
{
}
