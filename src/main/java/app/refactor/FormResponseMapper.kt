/*
 * Turns refactoring domain objects into the client's response types. Offers are mapped on their
 * own. An operation step is mapped together with a file path supplied by the caller, along with
 * its range and each of its form fields in turn. Form fields are dispatched by variant, and the
 * private extension helpers convert nested options, items and text ranges so every branch shares
 * one conversion. The object holds no state, so its functions can be called in any order.
 */
package app.refactor

import com.altatix.client.response.FormFieldResponse
import com.altatix.client.response.FormItemResponse
import com.altatix.client.response.FormOptionResponse
import com.altatix.client.response.OperationInspectionResponse
import com.altatix.client.response.ParameterRowResponse
import com.altatix.client.response.RefactorOfferResponse
import com.altatix.client.response.TextRangeResponse
import com.altatix.refactor.form.FormField
import com.altatix.refactor.form.FormItem
import com.altatix.refactor.form.FormOption
import com.altatix.refactor.operation.Offer
import com.altatix.refactor.plan.TextRange

object FormResponseMapper {
    /**
     * Id and title come from the offer's kind, while the subject is the offer's own label.
     */
    fun toOfferResponse(offer: Offer): RefactorOfferResponse =
        RefactorOfferResponse(
            id = offer.kind.id,
            title = offer.kind.title,
            subject = offer.label,
        )

    /**
     * The file path is not read from the step; the caller passes it in. Fields keep the step's
     * order because map preserves order.
     */
    fun toOperationInspectionResponse(path: String, step: OperationStep): OperationInspectionResponse =
        OperationInspectionResponse(
            file = path,
            id = step.kind.id,
            title = step.kind.title,
            subject = step.subject,
            range = step.range.toTextRangeResponse(),
            fields = step.fields.map(::toFormFieldResponse),
        )

    /**
     * Each branch writes a fixed kind string the client can switch on, plus only the properties
     * that variant carries; every other response property is left at the constructor's default.
     * The File branch sends its suggestions as options, and the Facts branch sends no label.
     */
    fun toFormFieldResponse(field: FormField): FormFieldResponse = with(field) {
        // This when is the function's value, so it must cover every FormField variant; adding a
        // variant fails to compile until a branch is added here.
        when (this) {
            is FormField.Name -> FormFieldResponse(
                kind = "name",
                key = key,
                label = label,
                value = value,
                suggestions = suggestions,
            )
            is FormField.Text -> FormFieldResponse(
                kind = "text",
                key = key,
                label = label,
                value = value,
                placeholder = placeholder,
                required = required,
            )
            is FormField.Toggle -> FormFieldResponse(
                kind = "toggle",
                key = key,
                label = label,
                value = value,
                hint = hint,
                ranges = ranges.map { it.toTextRangeResponse() },
            )
            is FormField.Choice -> FormFieldResponse(
                kind = "choice",
                key = key,
                label = label,
                value = value,
                options = options.map { it.toFormOptionResponse() },
            )
            is FormField.Picks -> FormFieldResponse(
                kind = "picks",
                key = key,
                label = label,
                options = options.map { it.toFormOptionResponse() },
                values = values.toList(),
            )
            is FormField.Parameters -> FormFieldResponse(
                kind = "parameters",
                key = key,
                label = label,
                parameterRows = rows.map {
                    // Each parameter row is copied property for property, carrying both value and
                    // original through unchanged.
                    ParameterRowResponse(
                        id = it.id,
                        name = it.name,
                        type = it.type,
                        default = it.default,
                        value = it.value,
                        original = it.original,
                    )
                },
                typed = typed,
                fixed = fixed,
            )
            is FormField.File -> FormFieldResponse(
                kind = "file",
                key = key,
                label = label,
                value = value,
                options = suggestions.map { it.toFormOptionResponse() },
            )
            is FormField.Facts -> FormFieldResponse(
                kind = "facts",
                key = key,
                items = items.map { it.toFormItemResponse() },
            )
            is FormField.Places -> FormFieldResponse(
                kind = "places",
                key = key,
                label = label,
                items = items.map { it.toFormItemResponse() },
            )
        }
    }

    /**
     * A missing range stays null in the response rather than being converted.
     */
    private fun FormOption.toFormOptionResponse(): FormOptionResponse =
        FormOptionResponse(
            value = value,
            label = label,
            detail = detail,
            range = range?.toTextRangeResponse(),
        )

    /**
     * Items handle a null range the same way; tone, path and test pass through unchanged.
     */
    private fun FormItem.toFormItemResponse(): FormItemResponse =
        FormItemResponse(
            label = label,
            value = value,
            tone = tone,
            path = path,
            range = range?.toTextRangeResponse(),
            test = test,
        )

    private fun TextRange.toTextRangeResponse(): TextRangeResponse =
        TextRangeResponse(
            startLine = startLine,
            startColumn = startColumn,
            endLine = endLine,
            endColumn = endColumn,
        )
}
