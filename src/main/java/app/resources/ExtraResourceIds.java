/*
 * Declares one compile-time int constant, resMiscA, which javac inlines wherever it is referenced.
 */
package app.resources;

public final class ExtraResourceIds
{
    public static final int resMiscA = 2131689472 ;
}
