// Stand-in for the engine's threads (not part of this project): the one main thread.
package rs.core.thread

import runtime.MainThread
import runtime.Platform

class Threads {
    fun getMainThread(): MainThread = Platform.mainThread()

    companion object {
        val instance = Threads()
    }
}
