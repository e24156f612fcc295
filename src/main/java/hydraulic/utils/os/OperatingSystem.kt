/*
 * Reports the host operating system by checking the start of the os.name system property, which is
 * read again on every call.
 */
package hydraulic.utils.os

private val osName: String get() = System.getProperty("os.name")

fun isRunningOnWindows(): Boolean = osName.startsWith("Windows")

fun isRunningOnMac(): Boolean = osName.startsWith("Mac")

fun isRunningOnLinux(): Boolean = osName.startsWith("Linux")
