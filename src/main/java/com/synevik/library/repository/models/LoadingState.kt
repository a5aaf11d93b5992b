/*
 * Models the state of a load as Loading, Error or Loaded; every state carries an optional tag
 * passed up to the sealed base.
 */
package com.synevik.library.repository.models

import com.synevik.library.repository.remote.errors.RepositoryException

sealed class LoadingState<T>(val tag: String? = null) {
    class Loading(tag: String? = null) : LoadingState<Nothing>(tag)

    /**
     * Holds either a message or a repository exception, depending on which constructor built it;
     * the other field stays null.
     */
    class Error : LoadingState<Nothing> {
        private var exception: RepositoryException? = null
        private var message: String? = null

        constructor(message: String?, tag: String? = null) : super(tag) {
            this.message = message
        }

        constructor(exception: RepositoryException, tag: String? = null) : super(tag) {
            this.exception = exception
        }
    }

    class Loaded<T>(val data: T, tag: String? = null) : LoadingState<T>(tag)
}
