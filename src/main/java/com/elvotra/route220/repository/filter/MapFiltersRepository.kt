/*
 * Declares an empty contract for map filters that implementers need not fill.
 */
package com.elvotra.route220.repository.filter

interface MapFiltersRepository {


}
