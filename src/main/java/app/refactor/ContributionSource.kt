package app.refactor

import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.rename.RenameJob

/** Something that can add its part to a rename: the language server's rename, or an extra kind of change. */
interface ContributionSource {
    /** Whether this source has anything to add to [job]. */
    fun accepts(job: RenameJob): Boolean

    /** This source's changes for [job]. */
    suspend fun contribute(job: RenameJob): Contribution
}
