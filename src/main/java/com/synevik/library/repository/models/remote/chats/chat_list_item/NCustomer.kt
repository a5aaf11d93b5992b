package com.synevik.library.repository.models.remote.chats.chat_list_item

/** Gson model of a chat's customer; no member is read yet. */
class NCustomer
