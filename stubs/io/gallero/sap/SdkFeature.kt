// Stand-in for the licensed features of the SDK's licence manager.
package io.gallero.sap

enum class SdkFeature {
    OCR
}
