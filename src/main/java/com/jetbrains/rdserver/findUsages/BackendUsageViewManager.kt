package com.jetbrains.rdserver.findUsages

import com.intellij.openapi.project.Project
import com.intellij.usages.UsageViewManager

/** The usage view manager the host uses for a project while it serves guests. */
class BackendUsageViewManager(val project: Project) : UsageViewManager()
