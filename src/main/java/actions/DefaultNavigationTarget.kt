/*
 * NavigationTarget variant that carries no data, unlike the keyword variant.
 */
package actions

class DefaultNavigationTarget : NavigationTarget()
