// Stand-in for the host's cancellation exception.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
