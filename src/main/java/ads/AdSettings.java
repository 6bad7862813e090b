package ads;

import app.layout.Alignment;
import app.layout.PropertyMap;

import org.json.JSONArray;

public final class AdSettings implements Cloneable {
  public boolean muted = false;
  public Object brightness;
  public Object volume = 100;
  public boolean looping = false;
  public JSONArray tags = null;
  public PropertyMap properties = null;
  public Alignment alignment = null;

  /**
   * Shallow copy: tags, properties, alignment and brightness are shared with the original.
   */
  public final AdSettings clone () {
    try {
      return (AdSettings)super.clone();
    } catch (final CloneNotSupportedException ce) {
      // Unreachable because this class implements Cloneable.
      return null;
    }
  }
}
