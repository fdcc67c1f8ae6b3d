/*
 * begin takes a Work and returns a Task, which done, cancel or fail then ends. default() builds a
 * tracker that only writes each ending to the Java logger, with done and cancelled at info level
 * and failed at warning level.
 */
package app.refactor

import com.altatix.notification.Work
import java.util.logging.Logger

/** Keeps track of long work; each task's end goes to the log. */
fun interface TaskTracker {

    fun begin(work: Work): Task

    /** One piece of work under way: it ends exactly once, done, cancelled or failed. */
    interface Task {
        fun done(message: String)
        fun cancel()
        fun fail(message: String)
    }

    companion object {
        private val log = Logger.getLogger(TaskTracker::class.java.name)

        fun default(): TaskTracker = TaskTracker { work ->
            object : Task {
                // trimEnd drops the trailing space when message is empty, giving "title: done".
                override fun done(message: String) = log.info("${work.title}: done $message".trimEnd())
                override fun cancel() = log.info("${work.title}: cancelled")
                override fun fail(message: String) = log.warning("${work.title}: failed: $message")
            }
        }
    }
}
