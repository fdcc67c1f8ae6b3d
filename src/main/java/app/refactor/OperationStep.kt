/*
 * Describes a prepared card. The kind, subject and range identify it, and fields is the initial
 * form. apply turns the filled-in values, read through a SettingsReader, into an Outcome. Preview
 * adds no members; it only marks steps that return the form again.
 */
package app.refactor

import com.altatix.refactor.form.FormField
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.TextRange

/**
 * A prepared card: what it acts on, its form, and the work it does with the form's values.
 */
interface OperationStep {
    val kind: OperationKind

    /** What the card acts on, as shown in its title (for example "method `f`"). */
    val subject: String

    /** Where that is in the file. */
    val range: TextRange

    /** The form first shown. */
    val fields: List<FormField>

    /** The outcome of the card with the form's values [input]. */
    suspend fun apply(input: SettingsReader): Outcome

    /** A step that gives back its form again with every outcome, so the choices can be changed. */
    interface Preview : OperationStep
}
