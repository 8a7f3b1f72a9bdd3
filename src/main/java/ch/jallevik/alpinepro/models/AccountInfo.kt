package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * JSON keys are PascalCase and mapped explicitly; for example "LightTrackingModuleEnabled" fills
 * isFleetModuleEnabled.
 */
data class AccountInfo(@Json(name = "Id") val id: Int,
                       @Json(name = "Name") val name: String,
                       @Json(name = "Firstname") val firstName: String,
                       @Json(name = "Userhash") val userHash: String,
                       @Json(name = "SupervisorId") val supervisor: Long?,
                       @Json(name = "Roles") val roles: List<String>,
                       @Json(name = "BackgroundColor") val backgroundColor: String,
                       @Json(name = "BackgroundImageReference") val backgroundImageReference: Long?,
                       @Json(name = "LogoImageReference") val logoImageReference: Long,
                       @Json(name = "DashboardModuleEnabled") val isDashboardModuleEnabled: Boolean,
                       @Json(name = "TasksEnabled") val isTasksModuleEnabled: Boolean,
                       @Json(name = "LightTrackingModuleEnabled") val isFleetModuleEnabled: Boolean,
                       @Json(name = "MobileAppEnabled") val isMobileAppEnabled: Boolean,
                       @Json(name = "SosModuleEnabled")val isSOSModuleEnabled: Boolean,
                       @Json(name = "RequiredAndroidVersion")val requiredVersion:Float?

) {

    /**
     * Role names to check against the strings in roles.
     */
    companion object{
        const val RoleTaskManager = "TaskManager"
        const val RoleDriver = "Driver"
        const val RoleRescuer = "Rescuer"
    }
}
