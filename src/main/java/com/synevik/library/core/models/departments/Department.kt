package com.synevik.library.core.models.departments

/** A department a customer can write to. */
data class Department(val id: Int, val name: String)
