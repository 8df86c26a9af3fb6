/*
 * Lets initializer code name the core options class from this package.
 */
package com.taptap.sdk.initializer.api.option

typealias TapTapSdkOptions = com.taptap.sdk.core.TapTapSdkOptions
