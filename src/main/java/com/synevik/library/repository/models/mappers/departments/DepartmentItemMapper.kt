/*
 * Converts a remote department into a core Department, keeping only its id and name.
 */
package com.synevik.library.repository.models.mappers.departments

import com.synevik.library.core.models.departments.Department
import com.synevik.library.repository.models.remote.departments.NDepartment

internal class DepartmentItemMapper {

    suspend fun mapDepartmentItem(department: NDepartment): Department {
        return Department(department.id, department.name)
    }
}
