/*
 * Declares the refactoring calls an editor makes. They cover renames (prepared, run whole, or
 * streamed), text replace and search, operation offers with inspection and planning, and applying
 * or undoing by id. Most calls suspend and answer once, while relatedRenames and renameProgress
 * return Flows that deliver updates as they come.
 */
package app.refactor

import com.altatix.client.request.ApplyPlanRequest
import com.altatix.client.request.FindTextRequest
import com.altatix.client.request.OperationPlanRequest
import com.altatix.client.request.OperationRequest
import com.altatix.client.request.PrepareRenameRequest
import com.altatix.client.request.RenameRequest
import com.altatix.client.request.ReplaceRequest
import com.altatix.client.response.ChangeSetResponse
import com.altatix.client.response.OperationInspectionResponse
import com.altatix.client.response.OperationPlanResponse
import com.altatix.client.response.PreparedRenameResponse
import com.altatix.client.response.RefactorOffersResponse
import com.altatix.client.response.RefactorPlanResponse
import com.altatix.client.response.RelatedRenamesResponse
import com.altatix.client.response.RenameProgressResponse
import com.altatix.client.response.RenameResponse
import com.altatix.client.response.TextMatchesResponse
import kotlinx.coroutines.flow.Flow

/** The calls an editor makes; each failure is a [RefactorException] with an HTTP status. */
interface RefactorApi {
    suspend fun prepareRename(request: PrepareRenameRequest): PreparedRenameResponse
    suspend fun rename(request: RenameRequest): RenameResponse
    /**
     * Streams related-rename responses for the same RenameRequest that rename takes.
     */
    fun relatedRenames(request: RenameRequest): Flow<RelatedRenamesResponse>
    /**
     * Streams the rename's plan as it grows, so an editor can show partial results before the
     * final one.
     */
    fun renameProgress(request: RenameRequest): Flow<RenameProgressResponse>
    suspend fun replace(request: ReplaceRequest): RefactorPlanResponse
    suspend fun findText(request: FindTextRequest): TextMatchesResponse
    suspend fun listOffers(request: OperationRequest): RefactorOffersResponse
    suspend fun inspectOperation(request: OperationRequest): OperationInspectionResponse
    suspend fun planOperation(id: String, request: OperationPlanRequest): OperationPlanResponse
    /**
     * Unlike the other id-based calls, this one does not suspend.
     */
    fun getPlan(id: String): RefactorPlanResponse
    suspend fun applyPlan(id: String, request: ApplyPlanRequest): ChangeSetResponse
    suspend fun undo(id: String): ChangeSetResponse
}
