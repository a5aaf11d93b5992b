package com.elvotra.route220.util

/**
 * The App-Token header every backend call sends.
 */
val key = "YOUR_APP_TOKEN"

/** The trip-planning service: route POST, vehicle and connector lists, and its Authorization header. */
const val BENOMAD_GET_ROUTE = "https://planner.route-service.example/api/route"
const val BENOMAD_GET_VEHICLES = "https://planner.route-service.example/api/vehicles"
const val BENOMAD_GET_CONNECTORS = "https://planner.route-service.example/api/connectors"
/**
 * Sent whole as the Authorization header value of the route, vehicle and connector calls.
 */
const val BENOMAD_BASIC_AUTH = "Basic WU9VUl9QTEFOTkVSX1VTRVI6WU9VUl9QTEFOTkVSX1BBU1NXT1JE"
