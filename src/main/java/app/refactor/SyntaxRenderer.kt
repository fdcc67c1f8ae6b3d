/*
 * Declares the per-language text renderer for calls, signatures, functions, parameters and types.
 * Its capability flags let callers choose which constructs to emit. The default members turn
 * varargs and named arguments off, write types as a `: Type` suffix, and wrap arguments in
 * parentheses. Implementations override these where their syntax differs.
 */
package app.refactor

import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ParameterSpec

interface SyntaxRenderer {
  val language: String

  val typed: Boolean

  fun supportsVarargs(): Boolean = false

  fun supportsNamedArgs(): Boolean = false

  fun supportsDefaults(): Boolean

  fun supportsOverloads(): Boolean

  fun renderCall(receiver: String?, callee: String, isConstructor: Boolean): String

  fun renderSignature(spec: FunctionSpec, docComment: String?): List<String>

  fun renderFunction(signature: String, body: List<String>, trailing: Boolean, omitVisibility: Boolean): String

  fun renderBody(lines: List<String>): String

  fun renderMethod(header: List<String>, body: String, trailing: Boolean, omitVisibility: Boolean): String

  fun renderParameters(parameters: List<String>): String

  fun renderParameter(spec: ParameterSpec): String

  /** [renderParameter] followed by ` = default` when the parameter has a default value. */
  fun renderParameterField(spec: ParameterSpec): String =
    spec.default?.let { "${renderParameter(spec)} = $it" } ?: renderParameter(spec)

  /** The `: Type` suffix written after a name. */
  fun renderTypeAnnotation(type: String): String = ": $type"

  /**
   * Defaults to false, in step with `renderTypeAnnotation` writing the type after the name.
   */
  fun placesTypeFirst(): Boolean = false

  fun renderFunctionType(result: String, name: String): String

  /** Null where the language has no such form. */
  fun renderTypeArguments(base: String, arguments: List<String>): String? = null

  /**
   * The arguments arrive already joined. This only adds the parentheses, so "a, b" becomes "(a,
   * b)".
   */
  fun renderArguments(arguments: String): String = "($arguments)"
}
