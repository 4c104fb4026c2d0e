/*
 * NavigationTarget variant holding a keyword string fixed at construction.
 */
package actions

class KeywordNavigationTarget(val keyword: String) : NavigationTarget()
