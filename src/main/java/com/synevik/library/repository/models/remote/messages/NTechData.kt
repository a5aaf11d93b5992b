package com.synevik.library.repository.models.remote.messages

/** Gson model of a technical message's data; no member is read yet. */
class NTechData
