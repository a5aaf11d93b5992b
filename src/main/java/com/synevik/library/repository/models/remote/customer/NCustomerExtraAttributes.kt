package com.synevik.library.repository.models.remote.customer

/** The customer's extra attributes, set on a chat after parsing; no member is read yet. */
class NCustomerExtraAttributes
