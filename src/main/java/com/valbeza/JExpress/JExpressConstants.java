package com.valbeza.JExpress;

/**
 * Constants shared by the JExpress classes that implement it.
 */
public interface JExpressConstants
{
}
