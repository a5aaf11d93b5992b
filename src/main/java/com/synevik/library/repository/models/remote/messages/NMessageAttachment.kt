package com.synevik.library.repository.models.remote.messages

/** Gson model of what a knowledge-base message attaches; no member is read yet. */
class NMessageAttachment
