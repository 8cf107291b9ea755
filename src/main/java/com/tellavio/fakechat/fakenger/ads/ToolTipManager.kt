package com.tellavio.fakechat.fakenger.ads

// The tutorial tooltips go by this name in some callers; they are TapTargetTutorial.
typealias ToolTipManager = TapTargetTutorial
