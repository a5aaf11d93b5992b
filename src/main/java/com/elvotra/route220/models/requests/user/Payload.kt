/*
 * Declares an empty class with no properties, used as UserRequest's optional payload.
 */
package com.elvotra.route220.models.requests.user

class Payload constructor()
