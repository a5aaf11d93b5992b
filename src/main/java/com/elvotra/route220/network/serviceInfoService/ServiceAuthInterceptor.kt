/*
 * Declares an OkHttp Interceptor subtype that adds no members of its own.
 */
package com.elvotra.route220.network.serviceInfoService

import okhttp3.Interceptor

interface ServiceAuthInterceptor : Interceptor
