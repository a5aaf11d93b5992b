/*
 * Maps remote departments to core Department values in list order, using one item mapper for all;
 * an empty list gives an empty result.
 */
package com.synevik.library.repository.models.mappers.departments

import com.synevik.library.core.models.departments.Department
import com.synevik.library.repository.models.remote.departments.NDepartment

internal class DepartmentItemsListMapper {

    suspend fun mapDepartmentItems(list: List<NDepartment>): List<Department> {
        val mapper = DepartmentItemMapper()
        return list.map {
            mapper.mapDepartmentItem(it)
        }
    }
}
