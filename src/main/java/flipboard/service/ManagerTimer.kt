package flipboard.service

import java.util.Timer

/**
 * The timer of FlipboardManager's delayed work; its thread does not keep the process alive.
 */
internal class ManagerTimer : Timer("FlipboardManager", true)
