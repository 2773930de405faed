/*
 * Declares an abstract dispatcher base that adds nothing to EventDispatcher.
 */
package app.coroutines

public abstract class DispatcherBase : EventDispatcher()
