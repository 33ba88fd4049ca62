// Stand-in for the host's popup window contexts.
package com.jetbrains.ide.model.popups

abstract class RdPopupWindowContextBase

class RdEditorOffsetPopupWindowContext(val editorOffset: Int) : RdPopupWindowContextBase()
