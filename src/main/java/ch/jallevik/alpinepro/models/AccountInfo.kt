/*
 * AccountInfo holds the account data returned by the server, which Moshi maps from the capitalized
 * JSON keys named in each @Json annotation. Its module flags, role names and required Android
 * version describe which features the account may use.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * RequiredAndroidVersion is parsed into a Float, so a value such as 2.10 reads the same as 2.1.
 */
data class AccountInfo(@field:Json(name = "Id") val id: Int,
                       @field:Json(name = "Name") val name: String,
                       @field:Json(name = "Firstname") val firstName: String,
                       @field:Json(name = "Userhash") val userHash: String,
                       @field:Json(name = "SupervisorId") val supervisor: Long?,
                       @field:Json(name = "Roles") val roles: List<String>,
                       @field:Json(name = "BackgroundColor") val backgroundColor: String,
                       @field:Json(name = "BackgroundImageReference") val backgroundImageReference: Long?,
                       @field:Json(name = "LogoImageReference") val logoImageReference: Long,
                       @field:Json(name = "DashboardModuleEnabled") val isDashboardModuleEnabled: Boolean,
                       @field:Json(name = "TasksEnabled") val isTasksModuleEnabled: Boolean,
                       @field:Json(name = "LightTrackingModuleEnabled") val isFleetModuleEnabled: Boolean,
                       @field:Json(name = "MobileAppEnabled") val isMobileAppEnabled: Boolean,
                       @field:Json(name = "SosModuleEnabled")val isSOSModuleEnabled: Boolean,
                       @field:Json(name = "RequiredAndroidVersion")val requiredVersion:Float?

) {

    /**
     * These constants are the strings expected in roles, so callers can test membership, as in
     * roles.contains(RoleDriver), without repeating the literals.
     */
    companion object{
        const val RoleTaskManager = "TaskManager"
        const val RoleDriver = "Driver"
        const val RoleRescuer = "Rescuer"
    }
}
