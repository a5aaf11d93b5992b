package com.synevik.library.repository.models.time

/** The time of a chat event, as the chat server's models hold it; no member is read yet. */
class TimeData
