/*
 * Finds a converter by walking a component class's superclass chain, nearest first, to the first
 * class in the factory map. So ShowUsagesTable takes its own converter before JTable's, and a
 * JPanel or JScrollPane falls through to the container converter.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.find.actions.ShowUsagesTable
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import com.jetbrains.rdserver.ui.converters.toTreeGrid.custom.ShowUsagesTableConverter
import java.awt.Component
import java.awt.Container
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JTable

/** The converter of each kind of component; a component takes the converter of its nearest registered class. */
object RdConverterRegistry {
  // Converters are created on first use
  private val factories: Map<Class<*>, () -> RdConverter<*>> = mapOf(
    JButton::class.java to ::JButtonConverter,
    ShowUsagesTable::class.java to ::ShowUsagesTableConverter,
    NewItemSimplePopupPanel::class.java to ::NewItemSimplePopupPanelConverter,
    JList::class.java to ::JListConverter,
    JTable::class.java to ::JTableConverter,
    Container::class.java to ::ContainerConverter,
  )
  private val converters = HashMap<Class<*>, RdConverter<*>>()

  @Suppress("UNCHECKED_CAST")
  fun getConverter(componentClass: Class<out Component>): RdConverter<Component> {
    // Only superclasses are walked, not interfaces. A component that is neither a Container nor a
    // mapped class reaches Object and fails here.
    val registered = generateSequence<Class<*>>(componentClass) { it.superclass }.firstOrNull { it in factories }
                     ?: throw IllegalArgumentException("No converter for ${componentClass.name}")
    // One converter is made per registered class and shared by all its subclasses. The cast holds
    // while the component passed to it is of the class asked for.
    return synchronized(converters) { converters.getOrPut(registered) { factories.getValue(registered)() } } as RdConverter<Component>
  }
}
