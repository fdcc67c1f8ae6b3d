package app.refactor

/**
 * An extra kind of change a rename may carry besides the language server's own (comments and
 * strings, other text files, dynamic references); each accepted one fills its own slot of the plan.
 */
interface RenameContributor : ContributionSource
