package com.synevik.library.repository.remote.errors

/** A request to the chat server that failed. */
class RepositoryException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
