// Stand-in for the SDK's licence manager, which can't be had here. It always refuses.
package io.gallero.sap

open class SapManager {
    open fun checkLicenseStatus(feature: SdkFeature): Boolean = false
}
