package base

/**
 * The base of the objects read from and written to JSON (API answers, stored data). It adds no
 * members: the JSON mapping works on each subclass's own fields.
 */
abstract class Subscription
