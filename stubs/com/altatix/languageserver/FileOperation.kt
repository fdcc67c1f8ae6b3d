// Stand-in for the maker's language-server module: the file operations a plan carries.
package com.altatix.languageserver

/** A file a plan renames, creates or deletes. */
sealed interface FileOperation : WorkspacePlan.Step {
    data class Rename(val oldUri: String, val newUri: String) : FileOperation
    data class Create(val uri: String) : FileOperation
    data class Delete(val uri: String) : FileOperation
}
