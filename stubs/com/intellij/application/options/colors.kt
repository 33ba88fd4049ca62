// Stand-in for the host's colour settings panels: plain Swing panels that list a page's colour descriptors
// and show the description panel of the selected one.
package com.intellij.application.options.colors

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.psi.codeStyle.DisplayPriority
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

class ColorAndFontOptions {
    /**
     * In this stub the selected scheme is the global scheme itself, so applying writes straight
     * into it. The host's colour options edit copies of the schemes and write them back only when
     * the page is applied.
     */
    val selectedScheme = EditorColorsManager.getInstance().globalScheme
}

// A page's descriptor in the scheme being edited.
class ColorAndFontDescription(val descriptor: ColorDescriptor, val scheme: EditorColorsScheme) {
    override fun toString() = descriptor.displayName
}

interface ColorDescriptionPanel {
    val panel: JComponent

    fun reset(description: ColorAndFontDescription)

    fun apply(description: ColorAndFontDescription, scheme: EditorColorsScheme)
}

interface ColorAndFontPanelFactory {
    fun createPanel(options: ColorAndFontOptions): NewColorAndFontPanel

    fun getPanelDisplayName(): String
}

interface ColorAndFontPanelFactoryEx : ColorAndFontPanelFactory {
    fun getPriority(): DisplayPriority

    fun getOriginalClass(): Class<*>
}

/**
 * An empty panel in this stub. The host's schemes panel holds the scheme chooser.
 */
class SchemesPanel(options: ColorAndFontOptions) : JPanel()

interface OptionsPanel {
    val panel: JComponent

    fun show(descriptors: Array<ColorDescriptor>)

    fun apply()
}

class OptionsPanelImpl(
    private val options: ColorAndFontOptions,
    schemesPanel: SchemesPanel,
    category: String,
    private val descriptionPanel: ColorDescriptionPanel
) : JPanel(BorderLayout()), OptionsPanel {
    val list = JList<ColorAndFontDescription>()

    init {
        add(JLabel(category), BorderLayout.NORTH)
        add(JScrollPane(list), BorderLayout.WEST)
        add(descriptionPanel.panel)
        list.addListSelectionListener { list.selectedValue?.let(descriptionPanel::reset) }
    }

    override val panel get() = this

    override fun show(descriptors: Array<ColorDescriptor>) =
        list.setListData(descriptors.map { ColorAndFontDescription(it, options.selectedScheme) }.toTypedArray())

    override fun apply() {
        list.selectedValue?.let { descriptionPanel.apply(it, options.selectedScheme) }
    }
}

class CompositeColorDescriptionPanel : JPanel(BorderLayout()), ColorDescriptionPanel {
    private val panels = ArrayList<Pair<ColorDescriptionPanel, (ColorAndFontDescription) -> Boolean>>()
    private var current: ColorDescriptionPanel? = null

    fun addDescriptionPanel(panel: ColorDescriptionPanel, condition: (ColorAndFontDescription) -> Boolean) {
        panels.add(panel to condition)
    }

    override val panel get() = this

    // Shows the first panel whose condition accepts the description.
    override fun reset(description: ColorAndFontDescription) {
        removeAll()
        current = panels.firstOrNull { it.second(description) }?.first
        current?.let {
            add(it.panel)
            it.reset(description)
        }
        revalidate()
    }

    override fun apply(description: ColorAndFontDescription, scheme: EditorColorsScheme) {
        current?.apply(description, scheme)
    }
}

interface PreviewPanel {
    val panel: JComponent
}

// The host's editor preview; the host stand-in has no editor to show it in.
class SimpleEditorPreview(options: ColorAndFontOptions, page: ColorSettingsPage) : PreviewPanel {
    override val panel = JPanel()
}

class NewColorAndFontPanel(
    schemesPanel: SchemesPanel,
    val optionsPanel: OptionsPanel,
    previewPanel: PreviewPanel,
    category: String,
    optionsToShow: Collection<String>?,
    page: ColorSettingsPage?
) : JPanel(BorderLayout()) {
    init {
        add(schemesPanel, BorderLayout.NORTH)
        add(optionsPanel.panel)
        add(previewPanel.panel, BorderLayout.SOUTH)
        page?.let { optionsPanel.show(it.colorDescriptors) }
    }

    fun apply() = optionsPanel.apply()
}
