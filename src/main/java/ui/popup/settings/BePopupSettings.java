/*
 * Holds how a popup was configured and turns its content into the client's model. getBeModel
 * records the lifetime first and only then calls getBeContent, so the content's conversion is kept
 * in step for as long as the popup's model lives. Subclasses replace getBeContent to show
 * something other than the converted component, and getBeModel wraps whatever it returns with the
 * title.
 */
package ui.popup.settings;

import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.ActiveComponent;
import com.intellij.util.Processor;
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup;
import com.jetbrains.ide.model.uiautomation.BeControl;
import com.jetbrains.rd.util.lifetime.Lifetime;
import com.jetbrains.rdserver.ui.converters.ConverterRegistryKt;
import com.jetbrains.rdserver.ui.converters.TrackOptions;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a popup shown on a client: what it shows, and how it was asked to behave.
 * Declared in Java so that callers may use both the setter form ({@code setTitle(t)}) and the property form ({@code title = t}).
 */
public class BePopupSettings {
  private String title;
  private JComponent content;
  private String adText;
  private JComponent footer;
  private Component leftToolbarComponent;
  private ActiveComponent rightToolbarComponent;
  private Font font;
  private Dimension minimumSize;
  private boolean requestFocus;
  private boolean closeOnEnter;
  private boolean resizable;
  private boolean movable;
  private boolean modal;
  private String dimensionServiceKey;
  private boolean useKeyForXYLocation;
  /**
   * The three cancel flags start true; the other flags start false and the references null until a
   * caller sets them.
   */
  private boolean cancelKeyEnabled = true;
  private boolean cancelOnClickOutside = true;
  private boolean cancelOnWindowDeactivation = true;
  private Computable<Boolean> cancelCallback;
  private Processor<? super JBPopup> pinCallback;
  /**
   * The list is handed out as is, and callers add listeners to it directly. The popup built from
   * these settings reads it at construction, to register the listeners, and again on show, to call
   * beforeShown. So a listener added after the popup exists gets beforeShown but is not registered
   * with the popup.
   */
  private final List<JBPopupListener> popupListeners = new ArrayList<>();

  /**
   * Eternal until getBeModel sets it, so content converted before any model is built is kept in
   * step with no end.
   */
  private Lifetime modelLifetime = Lifetime.Companion.getEternal();

  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }

  public JComponent getContent() { return content; }
  public void setContent(JComponent content) { this.content = content; }

  public void setAdText(String adText) { this.adText = adText; }

  public void setFooter(JComponent footer) { this.footer = footer; }

  public Component getLeftToolbarComponent() { return leftToolbarComponent; }
  public void setLeftToolbarComponent(Component component) { leftToolbarComponent = component; }

  public ActiveComponent getRightToolbarComponent() { return rightToolbarComponent; }
  public void setRightToolbarComponent(ActiveComponent component) { rightToolbarComponent = component; }

  public Font getFont() { return font; }
  public void setFont(Font font) { this.font = font; }

  public void setMinimumSize(Dimension minimumSize) { this.minimumSize = minimumSize; }

  public boolean getRequestFocus() { return requestFocus; }
  public void setRequestFocus(boolean requestFocus) { this.requestFocus = requestFocus; }

  public boolean getCloseOnEnter() { return closeOnEnter; }
  public void setCloseOnEnter(boolean closeOnEnter) { this.closeOnEnter = closeOnEnter; }

  public void setResizable(boolean resizable) { this.resizable = resizable; }

  public void setMovable(boolean movable) { this.movable = movable; }

  public void setModal(boolean modal) { this.modal = modal; }

  public void setDimensionServiceKey(String key) { dimensionServiceKey = key; }

  public void setUseKeyForXYLocation(boolean use) { useKeyForXYLocation = use; }

  public void setCancelKeyEnabled(boolean enabled) { cancelKeyEnabled = enabled; }

  public void setCancelOnClickOutside(boolean cancel) { cancelOnClickOutside = cancel; }

  public void setCancelOnWindowDeactivation(boolean cancel) { cancelOnWindowDeactivation = cancel; }

  public Computable<Boolean> getCancelCallback() { return cancelCallback; }
  public void setCancelCallback(Computable<Boolean> callback) { cancelCallback = callback; }

  public void setPinCallback(Processor<? super JBPopup> callback) { pinCallback = callback; }

  public List<JBPopupListener> getPopupListeners() { return popupListeners; }

  /** The content as the client shows it, kept in step while the popup's model lives. */
  public BeControl getBeContent() {
    // Content that was never set converts as an empty panel, like the panel the popup falls back
    // to, and with the default track options.
    return ConverterRegistryKt.toBeModel(content != null ? content : new JPanel(), TrackOptions.Companion.getInstance(), modelLifetime);
  }

  /** The popup's model, kept in step as long as the lifetime lives. */
  public BeAbstractPopup getBeModel(Lifetime lifetime) {
    // Must come before getBeContent, because the conversion reads this field; a later getBeModel
    // call replaces it for the next conversion only.
    modelLifetime = lifetime;
    return new BeAbstractPopup(getBeContent(), title);
  }
}
